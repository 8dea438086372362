// Stand-in for the host's plug-in API: receives the result or the error of a node operation.
package com.intel.dcm.intf.plugin.helpers;

public interface NodeCommEventHandler {

    int handleEvent(Object result, Throwable error);
}
