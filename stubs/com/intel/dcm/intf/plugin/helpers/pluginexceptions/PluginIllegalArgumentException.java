// Stand-in for the host's plug-in API: a plug-in exception.
package com.intel.dcm.intf.plugin.helpers.pluginexceptions;

public class PluginIllegalArgumentException extends Exception {

    public PluginIllegalArgumentException(String message) {
        super(message);
    }
}
