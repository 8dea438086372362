/*
 * Serves one managed node for the host. setNodeProperties must run first, since it points the IPMI
 * layer at the BMC and builds the SSH helpers that later calls use. Each host operation starts a
 * handler that reports through the given NodeCommEventHandler. getNodeSysInfo records the reported
 * vendor, and getHealthData reads health over the BMC's SSH command line once that vendor is
 * Vendor.HUAWEI, else through an IPMI handler. The thermal methods send NM requests directly and
 * fall back to an inlet sensor reading.
 */
package talbeza;

import com.intel.dcm.intf.plugin.NodeMgmt;
import com.intel.dcm.intf.plugin.NodeMonitoring;
import com.intel.dcm.intf.plugin.helpers.EntityProperty;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.NodeSysInfo;
import com.intel.dcm.intf.plugin.helpers.Vendor;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginIllegalArgumentException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

import java.util.Properties;

import ni.ipmilib.BasePlugin;
import ni.ipmilib.IpmiCommands;
import ni.ipmilib.utils.IpmiPayloadResponse;
import ni.ipmilib.utils.IpmiSdr;
import ni.nmlib.Nm15IpmiPayloadRequest;
import ni.nmlib.Nm20Commands;

import nm15plugin.Nm15Config;

/**
 ************************************************
 * One Node Manager 2.0 node: each operation runs through its handler.
 ************************************************
 */
public class PluginNm20Impl extends BasePlugin implements NodeMgmt, NodeMonitoring {

    /**
     * NM commands: Set NM Policy and Get NM Statistics, in global inlet temperature mode.
     */
    static final int SET_NM_POLICY = 0xC1;
    static final int GET_NM_STATISTICS = 0xC8;
    static final int INLET_TEMPERATURE_MODE = 0x02;

    /**
     * ID of the thermal policy before the policy ID shift is added.
     */
    static final int THERMAL_POLICY_ID = 1;

    /**
     * Shared with every handler this node starts; its IPMI instance gets the BMC settings in
     * setNodeProperties and supplies the SDR set searched for an inlet sensor.
     */
    Nm20Commands nmCommands;
    /**
     * Null until setNodeProperties; logs in to the BMC's SSH port from Nm20Config with the same
     * user and password as IPMI.
     */
    HuaweiServerSSHCommand hwSSH;
    String inbandAddress;
    String inbandUser;
    String inbandPassword;
    String inbandOsType;
    /**
     * Null unless all four inband properties were non-empty when setNodeProperties ran.
     */
    InbandCommand inbandCommand;

    /**
     * Vendor of the last system info reported; it chooses the health source.
     */
    private Vendor vendor;

    public PluginNm20Impl() {
        nmCommands = new Nm20Commands(new IpmiCommands());
    }

    @Override
    public void setNodeProperties(Properties nodeProperties) {
        // Only the address has no default, so a missing BMC_ADDRESS reaches setBmc and hwSSH as
        // null. A non-numeric port or timeout throws NumberFormatException before setBmc is
        // called, which leaves the IPMI settings and hwSSH as they were.
        String address = nodeProperties.getProperty(EntityProperty.BMC_ADDRESS.toString());
        String user = nodeProperties.getProperty(EntityProperty.BMC_USER.toString(), "");
        String password = nodeProperties.getProperty(EntityProperty.BMC_PASSWORD.toString(), "");
        nmCommands.getIpmiInstance().setBmc(address,
                Integer.parseInt(nodeProperties.getProperty(EntityProperty.BMC_PORT.toString(), "623")), user, password,
                Integer.parseInt(nodeProperties.getProperty(EntityProperty.REQUESTED_TIMEOUT.toString(), "3")));
        hwSSH = new HuaweiServerSSHCommand(address, Nm20Config.bmcSshPort, user, password);

        inbandAddress = nodeProperties.getProperty("INBAND_ADDRESS", "");
        inbandUser = nodeProperties.getProperty("INBAND_USERNAME", "");
        inbandPassword = nodeProperties.getProperty("INBAND_PASSWORD", "");
        inbandOsType = nodeProperties.getProperty("INBAND_OS_TYPE", "");
        if (inbandAddress.length() > 0 && inbandUser.length() > 0 && inbandPassword.length() > 0
                && inbandOsType.length() > 0) {
            int port = Integer.parseInt(nodeProperties.getProperty("INBAND_SSH_PORT", "22"));
            inbandCommand = new InbandCommand(new HuaweiServerSSHCommand(inbandAddress, port, inbandUser, inbandPassword),
                    inbandOsType);
        }
    }

    @Override
    public void connect(NodeCommEventHandler handler) {
        new Nm20ConnectHandler(handler, nmCommands).start();
    }

    @Override
    public void getNodeCapabilities(NodeCommEventHandler handler) {
        new Nm20GetNodeCapabilitiesHandler(this, handler, nmCommands).start();
    }

    @Override
    public void getNodeSysInfo(final NodeCommEventHandler handler) {
        // The host's handler is wrapped so that a reply carrying info first stores its vendor. An
        // error reply leaves the earlier vendor in place, and the host handler's return value is
        // passed back unchanged.
        new Nm20GetSysInfoHandler((info, e) -> {
            if (info != null) {
                vendor = ((NodeSysInfo) info).vendor;
            }
            return handler.handleEvent(info, e);
        }, nmCommands).start();
    }

    @Override
    public void getHealthData(NodeCommEventHandler handler) throws PluginIllegalArgumentException {
        // vendor stays null until getNodeSysInfo has delivered info, so until then health comes
        // from IPMI even on a Vendor.HUAWEI node.
        if (vendor == Vendor.HUAWEI) {
            new HuaweiServerSSHSystemHealth(this, hwSSH).getHealthData(handler);
        } else {
            new Nm20GetHealthDataHandler(handler, nmCommands).start();
        }
    }

    /**
     * Sets the inlet-temperature policy whose statistics reporting period is the given one; the
     * reply goes to the handler.
     */
    public void setThermalSamplingPeriod(NodeCommEventHandler handler, int seconds) {
        // The period goes in as two values, low byte first: 300 seconds gives 300 & 0xFF = 44 and
        // 300 >> 8 = 1. The policy ID adds the shift, so with a shift of 1 it is 2.
        nmCommands.sendNmRequest(SET_NM_POLICY, handler, 0x10, THERMAL_POLICY_ID + nmCommands.policyIdShift,
                Nm15IpmiPayloadRequest.inletThermalTrigger, 0, 0, 0, 0, 0, 0, 0, 0, 0, seconds & 0xFF, seconds >> 8);
    }

    /**
     * The current inlet temperature (Integer): from NM statistics when NM keeps them, else from
     * the configured sensor or the SDR's inlet temperature sensor.
     */
    public void getNodeThermalMeasurement(final NodeCommEventHandler handler) {
        if (nmCommands.isNmSupportsThermalStats()) {
            nmCommands.sendNmRequest(GET_NM_STATISTICS, (reply, e) -> {
                if (e != null) {
                    return handler.handleEvent(null, e);
                }
                byte[] data = ((IpmiPayloadResponse) reply).getAddData();
                // Bytes 3 and 4 form a 16-bit value, low byte first: 0x1A and 0x00 give 26.
                // Masking with 0xFF keeps a byte such as 0xC8 at 200 rather than -56. The reply
                // must hold at least five bytes.
                return handler.handleEvent((data[3] & 0xFF) | (data[4] & 0xFF) << 8, null);
            }, INLET_TEMPERATURE_MODE, 0, 0);
            // The reading arrives later through the callback, so the sensor fallback below must
            // not run as well.
            return;
        }
        // -1 means no sensor is configured. A configured number is used as it is, without being
        // checked against the SDR set.
        int sensor = Nm15Config.thermalSensorNum;
        for (IpmiSdr sdr : nmCommands.getIpmiInstance().getSdrHashSet()) {
            // Once sensor is set the first test fails, so the first match in iteration order wins.
            // The "Inlet" match is case-sensitive.
            if (sensor == -1 && sdr.isSensor() && sdr.getSensorType() == 0x01 && sdr.getDeviceString().contains("Inlet")) {
                sensor = sdr.getSensorNumber();
            }
        }
        if (sensor == -1) {
            handler.handleEvent(null, new PluginOperationFailedException("No inlet temperature sensor"));
        } else {
            nmCommands.getIpmiInstance().getSensorReading(sensor, handler);
        }
    }
}
