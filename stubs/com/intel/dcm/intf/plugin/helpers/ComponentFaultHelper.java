// Stand-in for the host's plug-in API: health states.
package com.intel.dcm.intf.plugin.helpers;

public class ComponentFaultHelper {

    public enum HEALTHSTATUS {
        NORMAL, ERROR
    }
}
