// Stand-in for the host's plug-in API: a plug-in exception with an optional reason.
package com.intel.dcm.intf.plugin.helpers.pluginexceptions;

public class PluginOperationFailedException extends Exception {

    private final PluginOperationFailureReason reason;

    public PluginOperationFailedException(String message) {
        this(message, null);
    }

    public PluginOperationFailedException(String message, PluginOperationFailureReason reason) {
        super(message);
        this.reason = reason;
    }

    public PluginOperationFailureReason getReason() {
        return reason;
    }
}
