// Stand-in for the host's plug-in API: one option of a property descriptor.
package com.intel.dcm.intf.plugin.helpers;

public class Option {

    private final OptionType type;
    private final String value;

    public Option(OptionType type, String value) {
        this.type = type;
        this.value = value;
    }

    @Override
    public String toString() {
        return type + "=" + value;
    }
}
