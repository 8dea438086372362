/*
 * Probes a node's operating system over SSH to decide whether its CPU load can be monitored. The
 * OS type picks a command, and any non-blank output adds the capability. Failures are logged as
 * warnings rather than thrown, so callers always get a capabilities object, which is empty on
 * failure.
 */
package talbeza;

import com.intel.dcm.core.PluginLogger;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilities;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilityType;

/**
 * Capabilities read from the node's own operating system over SSH.
 */
public class InbandCommand {

    private final HuaweiServerSSHCommand os;
    private final String osType;

    public InbandCommand(HuaweiServerSSHCommand os, String osType) {
        this.os = os;
        this.osType = osType;
    }

    /**
     * MONITORING_NODE_CPU_UTIL when the OS answers its CPU-load command.
     */
    public NodeCapabilities getNodeCapabilities() {
        NodeCapabilities caps = new NodeCapabilities();
        // The OS type is matched ignoring case; any other type gives null, and no SSH login is
        // tried.
        String cmd = "Linux".equalsIgnoreCase(osType) ? "cat /proc/stat"
                : "Windows".equalsIgnoreCase(osType) ? "wmic cpu get loadpercentage" : null;
        try {
            if (cmd != null && os.run(cmd).trim().length() > 0) {
                caps.addCapability(NodeCapabilityType.MONITORING_NODE_CPU_UTIL);
            }
        } catch (Exception e) {
            PluginLogger.warn("Inband command on " + os.address + " failed: " + e.getMessage());
        }
        return caps;
    }
}
