// Stand-in for the maker's NM library: NM requests to the node's ME through the IPMI instance.
package ni.nmlib;

import com.intel.dcm.intf.plugin.helpers.NodeCapabilities;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;

import ni.ipmilib.IpmiCommands;
import ni.ipmilib.utils.IpmiPayloadResponse;
import ni.ipmilib.utils.IpmiSdr;

public class Nm15Commands {

    /** The ME's default slave address. */
    public static final int ME_ADDRESS = 0x2C;
    public static final int NM_NETFN = 0x2E;
    public static final int GET_NM_CAPABILITIES = 0xC9;
    public static final int GET_NM_VERSION = 0xCA;

    private final IpmiCommands ipmi;
    private int meAddress = ME_ADDRESS;
    private NodeCapabilities ipmiNodeCapabilities = new NodeCapabilities();
    private String nmVersion;
    private boolean connectionState;
    private String model;

    public Nm15Commands(IpmiCommands ipmi) {
        this.ipmi = ipmi;
    }

    public IpmiCommands getIpmiInstance() {
        return ipmi;
    }

    public String getBmcIp() {
        return ipmi.getAddress();
    }

    public NodeCapabilities getIpmiNodeCapabilities() {
        return ipmiNodeCapabilities;
    }

    public void setIpmiNodeCapabilities(NodeCapabilities caps) {
        ipmiNodeCapabilities = caps;
    }

    public void setNmVersion(String version) {
        nmVersion = version;
    }

    public void setConnectionState(boolean connected) {
        connectionState = connected;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    /**
     * Looks for Intel's NM OEM record (type C0, manufacturer 57 01 00, subtype 0D) in the SDR and
     * takes the ME address from it.
     */
    public boolean scanNmSdr() {
        meAddress = ME_ADDRESS;
        for (IpmiSdr sdr : ipmi.getSdrHashSet()) {
            if (sdr.getRecordType() == 0xC0 && sdr.getByte(5) == 0x57 && sdr.getByte(6) == 0x01
                    && sdr.getByte(7) == 0x00 && sdr.getByte(8) == 0x0D) {
                meAddress = sdr.getByte(10);
                return true;
            }
        }
        return false;
    }

    public void getNodeManagerVersion(NodeCommEventHandler handler) {
        sendNmRequest(GET_NM_VERSION, handler);
    }

    /** Get NM Version at the ME's default address. */
    public void getNmMEConfig(NodeCommEventHandler handler) {
        meAddress = ME_ADDRESS;
        sendNmRequest(GET_NM_VERSION, handler);
    }

    public void getNodeManagerCapabilities(byte trigger, NodeCommEventHandler handler) {
        sendNmRequest(GET_NM_CAPABILITIES, handler, 0, trigger);
    }

    /**
     * Sends one NM command, IANA ID first, to the ME; the handler gets an IpmiPayloadResponse.
     */
    public void sendNmRequest(int command, NodeCommEventHandler handler, int... data) {
        byte[] request = new byte[data.length + 3];
        request[0] = 0x57;
        request[1] = 0x01;
        for (int i = 0; i < data.length; i++) {
            request[i + 3] = (byte) data[i];
        }
        // The request is addressed straight to the ME as the datagram's target, without the Send
        // Message bridging through the BMC that IPMI uses to reach a controller on IPMB.
        ipmi.answer(handler, () -> new IpmiPayloadResponse(ipmi.request(meAddress, NM_NETFN, command, request)));
    }
}
