// Stand-in for the host's plug-in API: kinds of property options.
package com.intel.dcm.intf.plugin.helpers;

public enum OptionType {
    MANDATORY, UNIQUE, DEFAULT, HIDDEN, ACCESS_MODE, SELECTION, INTERNAL
}
