// Stand-in for the host's plug-in API: the components health is reported for.
package com.intel.dcm.intf.plugin.helpers;

public enum Component {
    SYSTEM, FAN, PROCESSOR, POWER_SUPPLY, MEMORY
}
