// Stand-in for the host's plug-in API: one sensor of a node.
package com.intel.dcm.intf.plugin.helpers;

public class SensorConfig {

    public final int number;
    public final int type;
    public final String name;

    public SensorConfig(int number, int type, String name) {
        this.number = number;
        this.type = type;
        this.name = name;
    }
}
