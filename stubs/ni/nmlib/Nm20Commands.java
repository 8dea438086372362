// Stand-in for the maker's NM library: the NM 2.0 additions.
package ni.nmlib;

import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;

import ni.ipmilib.IpmiCommands;

public class Nm20Commands extends Nm15Commands {

    /** Added to the policy IDs this node uses. */
    public byte policyIdShift;
    private boolean nmSupportsThermalStats;

    public Nm20Commands(IpmiCommands ipmi) {
        super(ipmi);
    }

    public void shiftPolicyId(byte shift) {
        policyIdShift = shift;
    }

    public void getNodeManagerCapabilities(byte trigger, byte domain, NodeCommEventHandler handler) {
        sendNmRequest(GET_NM_CAPABILITIES, handler, domain, trigger);
    }

    public void setIsNmSupportsThermalStats(boolean supported) {
        nmSupportsThermalStats = supported;
    }

    public boolean isNmSupportsThermalStats() {
        return nmSupportsThermalStats;
    }
}
