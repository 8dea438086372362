/*
 * Exercises the plug-in as the host would use it. setUp starts Felix on a fresh storage folder,
 * starts the Activator with its context, and points the node properties and Nm20Config.bmcSshPort
 * at bmc's ports. Nodes always come from the registered PluginMgmt service, and operations go
 * through run, which collects what a handler was given. tearDown closes bmc and stops the
 * activator and Felix, so no ports or framework instances carry over.
 */
package talbeza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.intel.dcm.intf.plugin.PluginContextKey;
import com.intel.dcm.intf.plugin.PluginMgmt;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilities;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilityType;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.NodeSysInfo;
import com.intel.dcm.intf.plugin.helpers.PropertyEx;
import com.intel.dcm.intf.plugin.helpers.Vendor;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginCommunicationException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailureReason;

import java.net.DatagramSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import nm15plugin.Nm15SetNodePowerControlPolicyHandler;

import org.apache.felix.framework.Felix;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;

import standin.BmcStandin;

/**
 * Each job through Activator, the PluginMgmt service it registers in Felix and the node it
 * creates, against the BMC stand-in answering as stubs/nm20-node.txt.
 */
public class PluginTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Felix felix;
    private BundleContext context;
    private final Activator activator = new Activator();
    private BmcStandin bmc;
    private final Properties nodeProperties = new Properties();

    /** One job as the host runs it: its handler's result and error. */
    private interface Job {
        void run(NodeCommEventHandler handler) throws Exception;
    }

    @Before
    public void setUp() throws Exception {
        // Static config outlives each test. Without this reset, a test that sets a shift would
        // change the policy IDs and event capabilities of later tests.
        Nm20Config.policyIdShift = 0;
        // Storage in the rule's folder gives every test an empty framework cache, which is removed
        // when the test ends.
        felix = new Felix(Map.of(Constants.FRAMEWORK_STORAGE, folder.getRoot().getPath()));
        felix.start();
        context = felix.getBundleContext();
        // The activator is started directly with the framework's own context, so the service it
        // registers is looked up through that same context.
        activator.start(context);

        // The ports bmc listens on are read back from bmc.ipmiPort and bmc.sshPort rather than
        // being fixed.
        bmc = new BmcStandin(0, 0, "stubs/nm20-node.txt");
        // This must be set before any node is created, because setNodeProperties reads it when it
        // builds hwSSH.
        Nm20Config.bmcSshPort = bmc.sshPort;
        nodeProperties.setProperty("BMC_ADDRESS", "127.0.0.1");
        nodeProperties.setProperty("BMC_PORT", "" + bmc.ipmiPort);
        nodeProperties.setProperty("BMC_USER", "admin");
        nodeProperties.setProperty("BMC_PASSWORD", "secret");
        nodeProperties.setProperty("REQUESTED_TIMEOUT", "1");
    }

    @After
    public void tearDown() throws Exception {
        bmc.close();
        // The activator is stopped while the context is still valid, since after felix.stop the
        // context can no longer be used. waitForStop(0) then waits with no time limit until the
        // framework is down.
        activator.stop(context);
        felix.stop();
        felix.waitForStop(0);
    }

    private PluginMgmt mgmt() {
        return context.getService(context.getServiceReference(PluginMgmt.class));
    }

    /**
     * run does not wait: it returns the values as they stand when job.run returns, so a result is
     * seen only if the job called the handler before returning. If the handler is called twice,
     * the second call's values remain.
     */
    private static Object[] run(Job job) throws Exception {
        Object[] reply = new Object[2];
        job.run((result, error) -> {
            reply[0] = result;
            reply[1] = error;
            return 0;
        });
        return reply;
    }

    /** A node created by the service, with the stand-in changed by the given lines. */
    private PluginNm20Impl node(String... lines) throws Exception {
        Arrays.stream(lines).forEach(bmc::put);
        return (PluginNm20Impl) mgmt().getNodeMgmtInstance(nodeProperties);
    }

    private PluginNm20Impl connected(String... lines) throws Exception {
        PluginNm20Impl node = node(lines);
        assertEquals(true, run(node::connect)[0]);
        return node;
    }

    private void huawei() throws Exception {
        Files.readAllLines(Paths.get("stubs/huawei-node.txt")).forEach(bmc::put);
    }

    @Test
    public void loadAndUnloadRegistersServiceAndTimer() throws Exception {
        // Stopping must remove both the service and the static timer, and starting again must
        // restore both within one framework. tearDown then stops the restarted activator.
        assertNotNull(context.getServiceReference(PluginMgmt.class));
        assertNotNull(Nm15SetNodePowerControlPolicyHandler.timer);
        activator.stop(context);
        assertNull(context.getServiceReference(PluginMgmt.class));
        assertNull(Nm15SetNodePowerControlPolicyHandler.timer);
        activator.start(context);
        assertNotNull(context.getServiceReference(PluginMgmt.class));
        assertNotNull(Nm15SetNodePowerControlPolicyHandler.timer);
    }

    @Test
    public void pluginPropertiesDescribeNode() {
        // Descriptors print as the name followed by their options in brackets, each as TYPE=value.
        // Only the first two and the last are checked, and INBAND_OS_TYPE has no options.
        PropertyEx[] properties = mgmt().getPluginProperties();
        assertEquals("BMC_ADDRESS[MANDATORY=True, UNIQUE=True]", properties[0].toString());
        assertEquals("BMC_PORT[DEFAULT=623]", properties[1].toString());
        assertEquals("INBAND_OS_TYPE[]", properties[properties.length - 1].toString());
    }

    @Test
    public void pluginCapabilities() {
        // This checks the plug-in-wide set, which holds CPU utilisation even though a node without
        // inband properties leaves it out.
        NodeCapabilities caps = mgmt().getPluginCapabilities();
        assertTrue(caps.isCapabilitySupported(NodeCapabilityType.MONITORING_NODE_CPU_UTIL));
        assertFalse(caps.isCapabilitySupported(NodeCapabilityType.MEM_POWER));
    }

    @Test
    public void nodeInstanceTakesShiftAndContext() throws Exception {
        // 257 handed on as a byte becomes 1, since 257 = 256 + 1, and the node's nmCommands must
        // hold that 1.
        Nm20Config.policyIdShift = 257;
        ConcurrentMap<PluginContextKey, Object> nodeContext = new ConcurrentHashMap<PluginContextKey, Object>();
        PluginNm20Impl node = (PluginNm20Impl) mgmt().getNodeMgmtInstance(nodeProperties, nodeContext);
        assertEquals(1, node.nmCommands.policyIdShift);
        assertSame(nodeContext, node.context);
        assertNull(mgmt().getNodeMgmtInstance(null));
        assertNull(mgmt().getServerMgmtInstance(nodeProperties));
    }

    @Test
    public void connect() throws Exception {
        assertEquals(Arrays.asList(true, null), Arrays.asList(run(node()::connect)));
    }

    @Test
    public void connectRefusesOtherNmVersion() throws Exception {
        // With this reply line, connect must give false and an exception whose reason is
        // WRONG_VERSION.
        PluginNm20Impl node = node("2c 2e ca 57 01 00 = 00 57 01 00 02 02 01 02 00");
        Object[] reply = run(node::connect);
        assertEquals(false, reply[0]);
        assertEquals(PluginOperationFailureReason.WRONG_VERSION, ((PluginOperationFailedException) reply[1]).getReason());
    }

    @Test
    public void connectFailsWithWrongPasswordOrSilentPort() throws Exception {
        nodeProperties.setProperty("BMC_PASSWORD", "wrong");
        assertEquals(false, run(node()::connect)[0]);
        // Port 0 makes the socket take a free port. Once the socket is closed nothing in the test
        // listens there, so connect gets no answer.
        try (DatagramSocket free = new DatagramSocket(0)) {
            nodeProperties.setProperty("BMC_PORT", "" + free.getLocalPort());
        }
        // The right password is restored so that the second failure comes from the port alone and
        // must be a communication error.
        nodeProperties.setProperty("BMC_PASSWORD", "secret");
        Object[] reply = run(node()::connect);
        assertEquals(false, reply[0]);
        assertTrue(reply[1] instanceof PluginCommunicationException);
    }

    @Test
    public void connectWithoutNmRecordAsksMe() throws Exception {
        connected("20 0a 23 00 00 08 00 = 00 ff ff 08 00 51 c0 08 57 01 00 0c 01 2c 00 00");
    }

    @Test
    public void nodeCapabilities() throws Exception {
        PluginNm20Impl node = connected();
        // The expected text lists capabilities in the declaration order of NodeCapabilityType,
        // because NodeCapabilities prints its EnumSet. No inband properties are set, so
        // MONITORING_NODE_CPU_UTIL is absent.
        assertEquals("[POWER, CPU_POWER, MEM_POWER, PSU_POWER, THERMAL, OUTLET_THERMAL, AIRFLOW, CONTROL_POWER_LIMIT, "
                + "CPU_PWR_LIMIT, MEM_PWR_LIMIT, CORE_CONFIGURATION, MONITORING_SYSTEM_ON_STATUS, MONITORING_SEL_STATUS, "
                + "MONITORING_SENSOR, MONITORING_TEMP_HEALTH_SENSOR, MONITORING_HEALTH_CAPABILITY, FAN_SPEED_MONITORING, "
                + "FAN_EVENT, POWER_SUPPLY_EVENT, POWER_UNIT_EVENT, PROCESSOR_THERMAL_TRIP, TEST_EVENT, POWER_ON, "
                + "SOFT_POWER_OFF, HARD_POWER_OFF, POWER_IN_CORRECTION_TIME]", run(node::getNodeCapabilities)[0].toString());
        // After connect and getNodeCapabilities, nmCommands says NM keeps thermal statistics, so
        // getNodeThermalMeasurement would ask NM directly.
        assertTrue(node.nmCommands.isNmSupportsThermalStats());
    }

    @Test
    public void policyIdShiftLeavesOutEvents() throws Exception {
        // The shift is set before the node is created; with a shift of 1, FAN_EVENT must be
        // missing from the node's capabilities.
        Nm20Config.policyIdShift = 1;
        NodeCapabilities caps = (NodeCapabilities) run(connected()::getNodeCapabilities)[0];
        assertFalse(caps.isCapabilitySupported(NodeCapabilityType.FAN_EVENT));
    }

    @Test
    public void thermalFallsBackToSensor() throws Exception {
        // With this line THERMAL is still reported, but nmCommands no longer claims NM thermal
        // statistics, so readings would come from a sensor.
        PluginNm20Impl node = connected("2c 2e c8 57 01 00 02 00 00 = c1");
        NodeCapabilities caps = (NodeCapabilities) run(node::getNodeCapabilities)[0];
        assertTrue(caps.isCapabilitySupported(NodeCapabilityType.THERMAL));
        assertFalse(node.nmCommands.isNmSupportsThermalStats());
        // The same node is asked again after each new line. The first line removes THERMAL while
        // CPU_POWER stays, and the next brings THERMAL back.
        bmc.put("20 04 2d 30 = 00 00 20 00");
        caps = (NodeCapabilities) run(node::getNodeCapabilities)[0];
        assertFalse(caps.isCapabilitySupported(NodeCapabilityType.THERMAL));
        assertTrue(caps.isCapabilitySupported(NodeCapabilityType.CPU_POWER));
        bmc.put("2c 2e c9 57 01 00 00 01 = c1");
        caps = (NodeCapabilities) run(node::getNodeCapabilities)[0];
        assertTrue(caps.isCapabilitySupported(NodeCapabilityType.THERMAL));
    }

    @Test
    public void wrongLengthNmCapabilitiesFail() throws Exception {
        Object[] reply = run(connected("2c 2e c9 57 01 00 00 01 = 00 57 01 00 01")::getNodeCapabilities);
        assertNull(reply[0]);
        assertTrue(reply[1] instanceof PluginOperationFailedException);
    }

    @Test
    public void sysInfo() throws Exception {
        // The receiver connected() is evaluated when the method reference is built, so the node is
        // created and connected before run calls getNodeSysInfo. The expected text follows
        // NodeSysInfo.toString.
        assertEquals("firmware 1.23, Node Manager 2.0, model Node Manager 2.0 S2600WT, Server, MAC 00:1e:67:a1:b2:c3, "
                + "platform 00:1E:67:A1:B2:C3, vendor INTEL, asset tag BQWL12345678, user tag RACK7-U12, "
                + "GUID 3a8f1e2c-5b7d-4e9f-a1b2-c3d4e5f60718, management RMM4 Lite",
                run(connected()::getNodeSysInfo)[0].toString());
    }

    @Test
    public void sysInfoWithoutBaseBoardOrRmm() throws Exception {
        NodeSysInfo info = (NodeSysInfo) run(connected(
                "20 0a 23 00 00 00 00 = 00 02 00 01 00 51 11 12 20 00 80 00 00 10 00 07 01 00 c7 43 68 61 73 73 69 73",
                "20 30 4a = c1")::getNodeSysInfo)[0];
        assertEquals(Vendor.OTHERS, info.vendor);
        assertNull(info.mngFirmwareType);
    }

    @Test
    public void ipmiHealth() throws Exception {
        // getNodeSysInfo is never called here, so vendor is still null and health comes from IPMI.
        assertEquals("[FAN NORMAL (DESC: Fan 1, SOURCE: IPMI), POWER_SUPPLY NORMAL (DESC: PS1 Status, SOURCE: IPMI), "
                + "SYSTEM NORMAL (DESC: OK, SOURCE: IPMI)]", Arrays.toString((Object[]) run(connected()::getHealthData)[0]));
    }

    @Test
    public void healthFromRmmStates() throws Exception {
        PluginNm20Impl node = connected("20 04 2d 40 = 00 00 c0 12", "20 30 4b = c1");
        assertEquals("[FAN ERROR (DESC: Fan 1, SOURCE: IPMI), POWER_SUPPLY NORMAL (DESC: PS1 Status, SOURCE: IPMI), "
                + "SYSTEM ERROR (DESC: Not OK, SOURCE: INFERRED)]", Arrays.toString((Object[]) run(node::getHealthData)[0]));
        // The later lines use the same request text as the second line given to connected(). Only
        // the SYSTEM entry's source changes, first to IPMI and then back to INFERRED, while it
        // stays ERROR.
        bmc.put("20 30 4b = 00 08");
        assertEquals("SYSTEM ERROR (DESC: Not OK, SOURCE: IPMI)", ((Object[]) run(node::getHealthData)[0])[2].toString());
        bmc.put("20 30 4b = 00 0c");
        assertEquals("SYSTEM ERROR (DESC: Not OK, SOURCE: INFERRED)", ((Object[]) run(node::getHealthData)[0])[2].toString());
    }

    @Test
    public void huaweiHealthOverSsh() throws Exception {
        // getNodeSysInfo must run before getHealthData, because it stores HUAWEI in the node, and
        // that is what switches health to SSH.
        huawei();
        PluginNm20Impl node = connected();
        assertEquals(Vendor.HUAWEI, ((NodeSysInfo) run(node::getNodeSysInfo)[0]).vendor);
        assertEquals("[SYSTEM NORMAL (DESC: OK, SOURCE: SSH)]", Arrays.toString((Object[]) run(node::getHealthData)[0]));
        bmc.put("ssh ipmcget -d health = System in health state: Critical\\n2 Critical   Events");
        assertEquals("[SYSTEM ERROR (DESC: Not OK, SOURCE: SSH)]", Arrays.toString((Object[]) run(node::getHealthData)[0]));
        // Blank output counts as a failed operation, not as a normal state.
        bmc.put("ssh ipmcget -d health = ");
        assertTrue(run(node::getHealthData)[1] instanceof PluginOperationFailedException);
        // After this line the SSH login fails, which must surface as a communication error rather
        // than the operation failure above.
        bmc.put("password = other");
        assertTrue(run(node::getHealthData)[1] instanceof PluginCommunicationException);
    }

    @Test
    public void inbandCapabilitiesNeedAllProperties() throws Exception {
        huawei();
        nodeProperties.setProperty("INBAND_ADDRESS", "127.0.0.1");
        nodeProperties.setProperty("INBAND_SSH_PORT", "" + bmc.sshPort);
        nodeProperties.setProperty("INBAND_USERNAME", "admin");
        nodeProperties.setProperty("INBAND_PASSWORD", "secret");
        nodeProperties.setProperty("INBAND_OS_TYPE", "Linux");
        NodeCapabilities caps = (NodeCapabilities) run(connected()::getNodeCapabilities)[0];
        assertTrue(caps.isCapabilitySupported(NodeCapabilityType.MONITORING_NODE_CPU_UTIL));
        // Dropping just one of the four properties stops setNodeProperties from building
        // inbandCommand. connected() makes a new node, so the change takes effect.
        nodeProperties.remove("INBAND_OS_TYPE");
        caps = (NodeCapabilities) run(connected()::getNodeCapabilities)[0];
        assertFalse(caps.isCapabilitySupported(NodeCapabilityType.MONITORING_NODE_CPU_UTIL));
    }
}
