/*
 * An OSGi bundle activator that makes the plug-in available to the host and sets up and tears down
 * its shared state. On start it reads the plug-in configuration, then registers a PluginMgmt
 * factory that builds one management object per node, then reads the second configuration and
 * creates the static Timer used by the power-control-policy handler. On stop it cancels and clears
 * that timer before unregistering the factory. The nested factory hands out a single static
 * property schema and capability set, and applies the configured policy-ID shift to each node
 * object it builds.
 */
package talbeza;

import com.intel.dcm.core.PluginLogger;
import com.intel.dcm.intf.plugin.NodeMgmt;
import com.intel.dcm.intf.plugin.PluginContextKey;
import com.intel.dcm.intf.plugin.PluginMgmt;
import com.intel.dcm.intf.plugin.ServerMgmt;
import com.intel.dcm.intf.plugin.helpers.EntityProperty;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilities;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilityType;
import com.intel.dcm.intf.plugin.helpers.Option;
import com.intel.dcm.intf.plugin.helpers.OptionType;
import com.intel.dcm.intf.plugin.helpers.PropertyEx;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginIllegalArgumentException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginInitializationException;

import java.util.Properties;
import java.util.Timer;
import java.util.concurrent.ConcurrentMap;

import ni.ipmilib.BasePlugin;

import nm15plugin.Nm15Config;
import nm15plugin.Nm15SetNodePowerControlPolicyHandler;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

/**
 ************************************************
 * Node Manager 2.0 plug-in implementation.
 * 
 * 
 ************************************************
 */
public class Activator implements BundleActivator {

    /**
     * Handle returned by the framework when start registers the factory; stop uses it to withdraw
     * the service.
     */
    private ServiceRegistration talbeZaReg;

    @Override
    public void start(BundleContext context) throws Exception {
        PluginLogger.info("Node Manager 2.0 plug-in launched...");
        /*
         * Read the plug-in configuration.
         */
        Nm20Config.readConfig("talbeza");
        // Registration comes after Nm20Config.readConfig, so nodes built by the factory see the
        // configured policy-ID shift. It comes before the timer exists, though. No service
        // properties are passed, so consumers find the service by the PluginMgmt interface name
        // alone.
        talbeZaReg = context.registerService(PluginMgmt.class.getName(), new TalbeZaMgmt(), null);
        /**
         * Init the config.
         */
        Nm15Config.readConfig();
        /** Init the static timer in the class. */
        if (Nm15SetNodePowerControlPolicyHandler.timer == null) {
            // The timer is a static shared with the policy handler, so the null check keeps one
            // Timer per bundle lifetime. stop sets it back to null because a cancelled
            // java.util.Timer rejects new tasks with IllegalStateException, and the next start
            // must build a fresh one.
            Nm15SetNodePowerControlPolicyHandler.timer = new Timer();
        }
    }

    @Override
    public void stop(BundleContext context) throws Exception {
        /**
         * Stop the timer.
         */
        if (Nm15SetNodePowerControlPolicyHandler.timer != null) {
            // Cancelling discards every task still scheduled on the timer, so no policy task
            // outlives the bundle.
            Nm15SetNodePowerControlPolicyHandler.timer.cancel();
            // Clearing the field lets the next start create a usable timer instead of keeping the
            // cancelled one.
            Nm15SetNodePowerControlPolicyHandler.timer = null;
        }
        // The factory is withdrawn only after the timer is stopped; talbeZaReg is set only by a
        // start that reached the registration.
        talbeZaReg.unregister();
        PluginLogger.info("Node Manager 2.0 plug-in stopped...");
    }
    
    /**
     * Factory registered as the PluginMgmt service. Its schema and capabilities are static, so
     * every caller and every node share the same objects.
     */
    private static class TalbeZaMgmt implements PluginMgmt {

        /**
         * Schema of the node properties, pairing each name with option flags. For example,
         * BMC_ADDRESS is mandatory and unique, BMC_PORT defaults to 623 (the standard IPMI over
         * LAN port), passwords are hidden and write-only, and PLATFORM_ID can be written once and
         * must be unique. Entries with an empty Option array carry no constraints.
         */
        private static PropertyEx[] talbeZaProperties = new PropertyEx[] {
                new PropertyEx(EntityProperty.BMC_ADDRESS.toString(), 
                        new Option[] {
                                new Option(OptionType.MANDATORY, "True"),
                                new Option(OptionType.UNIQUE, "True")
                        }),
                new PropertyEx(EntityProperty.BMC_PORT.toString(),
                        new Option[] {
                                new Option(OptionType.DEFAULT, "623")
                        }),
                new PropertyEx(EntityProperty.BMC_USER.toString(), 
                        new Option[] {
                                
                        }),
                new PropertyEx(EntityProperty.BMC_PASSWORD.toString(), 
                        new Option[] {
                                new Option(OptionType.HIDDEN, "True"),
                                new Option(OptionType.ACCESS_MODE, "WRITE_ONLY")
                        }),
                new PropertyEx(EntityProperty.BMC_KEY.toString(), 
                        new Option[] {
                                new Option(OptionType.ACCESS_MODE, "WRITE_ONLY")
                        }),
                new PropertyEx("NM20_NODE_MODEL", 
                        new Option[] {
                                new Option(OptionType.SELECTION, "NCL"),
                                new Option(OptionType.INTERNAL, "True")
                        }),               
                new PropertyEx(EntityProperty.BMC_MAC_ADDRESS.toString(), 
                        new Option[] {
                                new Option(OptionType.ACCESS_MODE, "READ_ONLY")
                        }),
                new PropertyEx(EntityProperty.PLATFORM_ID.toString(), 
                        new Option[] {
                                new Option(OptionType.ACCESS_MODE, "WRITE_ONCE"),
                                new Option(OptionType.UNIQUE, "True")
                        }),
                new PropertyEx(EntityProperty.DEVICE_TYPE.toString(),
                        new Option[] {
                                new Option(OptionType.ACCESS_MODE, "READ_ONLY"),
                                new Option(OptionType.DEFAULT, "Server")
                        }), 
                new PropertyEx(EntityProperty.DEVICE_MODEL.toString(),
                        new Option[] {
                                new Option(OptionType.ACCESS_MODE, "READ_ONLY"),
                                new Option(OptionType.DEFAULT, "Node Manager 2.0")
                        }), 
                 new PropertyEx(EntityProperty.REQUESTED_TIMEOUT.toString(),
                        new Option[] {
                                new Option(OptionType.DEFAULT, "3")
                        }), 
                new PropertyEx(EntityProperty.IPMI_CIPHER_SUITE.toString(),
                        new Option[] {
                                new Option(OptionType.DEFAULT, "AUTO"),
                                new Option(OptionType.SELECTION, "AUTO|0|1|2|3")
                        }), 
                new PropertyEx(EntityProperty.ASSET_TAG.toString(),
                        new Option[] {
                                new Option(OptionType.ACCESS_MODE, "READ_ONLY"),
                        }), 
                new PropertyEx(EntityProperty.USER_DEFINED_TAG.toString(),
                        new Option[] {
                                new Option(OptionType.ACCESS_MODE, "READ_ONLY"),
                        }),
                new PropertyEx(EntityProperty.MGMT_PROCESSOR_TYPE.toString(),
                        new Option[] {
                                new Option(OptionType.ACCESS_MODE, "READ_ONLY"),
                        }),
                new PropertyEx(EntityProperty.BMC_GUID.toString(),
                        new Option[] {
                                new Option(OptionType.ACCESS_MODE, "READ_ONLY"),
                        }),
                new PropertyEx(EntityProperty.FIRMWARE_VERSION.toString(),
                        new Option[] {
                                new Option(OptionType.ACCESS_MODE, "READ_ONLY"),
                        }),
                new PropertyEx(EntityProperty.MGMT_CONSOLE_URL.toString(),
                        new Option[] {
                                new Option(OptionType.ACCESS_MODE, "READ_ONLY"),
                        }),
                new PropertyEx("INBAND_ADDRESS",
                        new Option[] {
                                new Option(OptionType.UNIQUE, "True")
                        }),
                new PropertyEx("INBAND_USERNAME",
                        new Option[] {
                        }),
                new PropertyEx("INBAND_PASSWORD",
                        new Option[] {
                                new Option(OptionType.HIDDEN, "True"),
                                new Option(OptionType.ACCESS_MODE, "WRITE_ONLY"),
                        }),
                new PropertyEx("INBAND_SSH_PORT",
                        new Option[] {
                                new Option(OptionType.ACCESS_MODE, "READ_WRITE"),
                        }),
                new PropertyEx("INBAND_OS_TYPE"  ,
                        new Option[] {
                        })        
        };

        /**
         * Capability set built once in the static block below. Every node of this plug-in reports
         * the same set, whatever hardware it actually has.
         */
        private static NodeCapabilities nodeCaps = new NodeCapabilities();
        static {
            // Monitoring and power-limit capabilities come first, then the alert capabilities.
            nodeCaps.addCapability(NodeCapabilityType.POWER);
            nodeCaps.addCapability(NodeCapabilityType.CPU_POWER);
            nodeCaps.addCapability(NodeCapabilityType.THERMAL);
            nodeCaps.addCapability(NodeCapabilityType.OUTLET_THERMAL);
            nodeCaps.addCapability(NodeCapabilityType.AIRFLOW);
            nodeCaps.addCapability(NodeCapabilityType.CONTROL_POWER_LIMIT);
            nodeCaps.addCapability(NodeCapabilityType.CPU_PWR_LIMIT);
            nodeCaps.addCapability(NodeCapabilityType.MEM_PWR_LIMIT);
            
            /*
             * Alerts capabilities.
             */
            nodeCaps.addCapability(NodeCapabilityType.MONITORING_SYSTEM_ON_STATUS);
            nodeCaps.addCapability(NodeCapabilityType.MONITORING_SEL_STATUS);
            nodeCaps.addCapability(NodeCapabilityType.FAN_EVENT);
            nodeCaps.addCapability(NodeCapabilityType.POWER_SUPPLY_EVENT);
            nodeCaps.addCapability(NodeCapabilityType.POWER_UNIT_EVENT);
            nodeCaps.addCapability(NodeCapabilityType.PROCESSOR_THERMAL_TRIP);
            nodeCaps.addCapability(NodeCapabilityType.TEST_EVENT);
            nodeCaps.addCapability(NodeCapabilityType.POWER_POLICY_LIMITS_EVENT);

            
            // Power on/off, power-correction-time and CPU-utilisation capabilities complete the
            // set.
            nodeCaps.addCapability(NodeCapabilityType.POWER_ON);
            nodeCaps.addCapability(NodeCapabilityType.SOFT_POWER_OFF);
            nodeCaps.addCapability(NodeCapabilityType.HARD_POWER_OFF);
            nodeCaps.addCapability(NodeCapabilityType.POWER_IN_CORRECTION_TIME);
            nodeCaps.addCapability(NodeCapabilityType.MONITORING_NODE_CPU_UTIL);
        }
        
        @Override
        public PropertyEx[] getPluginProperties() {
            // Returns the shared static array itself, so any change a caller makes to it is seen
            // by all later callers.
            return talbeZaProperties;
        }

        @Override
        public NodeCapabilities getPluginCapabilities() {
            // Also the shared instance, not a copy.
            return nodeCaps;
        }

        @Override
        public NodeMgmt getNodeMgmtInstance(Properties nodeProperties) throws PluginIllegalArgumentException,
                PluginInitializationException {
            // Missing properties give a null node rather than an exception.
            if(nodeProperties == null) {
                return null;
            }
            
            // Each call builds a new node object. The policy-ID shift is applied before the
            // properties are set, and the config value is cast to byte, so only its low 8 bits
            // survive (256 becomes 0).
            PluginNm20Impl plugin = new PluginNm20Impl(); 
            /*
             * Setting the policy ID Shift.
             */
            plugin.nmCommands.shiftPolicyId( (byte) Nm20Config.policyIdShift);
            
            plugin.setNodeProperties(nodeProperties);
            
            return plugin;
        }

        @Override
        public NodeMgmt getNodeMgmtInstance(Properties nodeProperties, ConcurrentMap<PluginContextKey, Object> context) throws PluginIllegalArgumentException,
                PluginInitializationException {
            // Delegates to the one-argument overload, then attaches the shared context. The cast
            // requires the returned node to extend BasePlugin.
            NodeMgmt node = getNodeMgmtInstance(nodeProperties);
            ((BasePlugin) node).setContext(context);
            return node;
        }

        // Nm20 plugin only support node
        @Override
        public ServerMgmt getServerMgmtInstance(Properties serverProperties) throws PluginIllegalArgumentException,
                PluginInitializationException {
            // Server-level management objects are never provided; this plug-in only manages nodes.
            return null;
        }
        
    }

}
