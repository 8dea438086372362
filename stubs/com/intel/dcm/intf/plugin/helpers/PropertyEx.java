// Stand-in for the host's plug-in API: a node property descriptor.
package com.intel.dcm.intf.plugin.helpers;

import java.util.Arrays;

public class PropertyEx {

    private final String name;
    private final Option[] options;

    public PropertyEx(String name, Option[] options) {
        this.name = name;
        this.options = options;
    }

    @Override
    public String toString() {
        return name + Arrays.toString(options);
    }
}
