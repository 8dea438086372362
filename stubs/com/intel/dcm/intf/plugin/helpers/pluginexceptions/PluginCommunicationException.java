// Stand-in for the host's plug-in API: a plug-in exception.
package com.intel.dcm.intf.plugin.helpers.pluginexceptions;

public class PluginCommunicationException extends Exception {

    public PluginCommunicationException(String message) {
        super(message);
    }
}
