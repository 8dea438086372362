// Stand-in for the host's plug-in API: server management, which talbeza does not offer.
package com.intel.dcm.intf.plugin;

public interface ServerMgmt {
}
