/*
 * Probes which management capabilities a node supports and delivers one NodeCapabilities result to
 * the external event handler. start() adds a fixed set of capabilities, then some copied from the
 * IPMI layer, then sensor-based ones. It then sends the first Node Manager query with this handler
 * as the callback. Each reply to handleEvent() is handled by the case for the current phase, which
 * records what the reply shows, moves to the next phase and sends the next query. The chain ends
 * in CHECK_HEALTH_CAP, which reports nodeCaps. A reply whose additional data has an unexpected
 * length stops the chain with a PluginOperationFailedException instead.
 */
package talbeza;

import com.intel.dcm.core.PluginLogger;
import com.intel.dcm.intf.plugin.PluginMgmt;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilities;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilityType;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.SensorConfig;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

import ni.ipmilib.utils.IpmiPayloadResponse;
import ni.nmlib.Nm15IpmiPayloadRequest;
import ni.nmlib.Nm20Commands;

import nm15plugin.Nm15Config;
import nm15plugin.Nm15HandlerBase;

/**
 * <p>
 * Node capabilities handler for Nm2.0:
 * Check both NM power capablity and RMM system health capability
 * For NM power capability, if error is thrown, then node doesn't support NM power capability
 * </p>
 */


public class Nm20GetNodeCapabilitiesHandler extends Nm15HandlerBase {
    /**
     * Holds the same commands object passed to the base constructor, typed as Nm20Commands so the
     * NM 2.0 queries and flags used here can be reached.
     */
    private Nm20Commands nm20Commands;
    /**
     *  Capabilities to be probed.
     */
    enum PHASE {
        CHECK_INLET_TEMP_CAP,
        CHECK_MEM_POWER_CAP,
        SET_THERMAL_SAMPLE_PERIOD,
        CHECK_INLET_NM_VAL,
        CHECK_INLET_SENSOR_VAL,
        CHECK_CORE_CONFIGURATION,
        CHECK_CPU_POWER_CAP,
        CHECK_HEALTH_CAP
    }

    int validMin = 0;
    int validMax = 100;

    /**
     * Collects the results of start() and every later phase. It is created once in the constructor
     * and handed whole to the external handler at the end.
     */
    NodeCapabilities nodeCaps;

    /**
     * Tells handleEvent which query the incoming reply belongs to. Each step sets it before
     * sending its request, so the reply goes to the matching case even if it arrives during the
     * call.
     */
    private PHASE phase;

    public Nm20GetNodeCapabilitiesHandler(PluginNm20Impl node, NodeCommEventHandler eventHandler, Nm20Commands commands) {
        super(eventHandler, commands);
        nodeCaps = new NodeCapabilities();
        this.nm20Commands = commands;
        this.node = node;

    }
    /**
     * The NM 2.0 node, used for thermal sampling and measurement calls and for its inband
     * connection settings.
     */
    PluginNm20Impl node;

    public int start() {

        nodeCaps.addCapability(NodeCapabilityType.POWER);
        nodeCaps.addCapability(NodeCapabilityType.CONTROL_POWER_LIMIT);
        nodeCaps.addCapability(NodeCapabilityType.MONITORING_SYSTEM_ON_STATUS);
        nodeCaps.addCapability(NodeCapabilityType.MONITORING_SEL_STATUS);

        // The five event capabilities are added only when the commands report a policyIdShift of
        // zero. The other fixed capabilities are added either way.
        if (nm20Commands.policyIdShift == 0) {
            nodeCaps.addCapability(NodeCapabilityType.FAN_EVENT);
            nodeCaps.addCapability(NodeCapabilityType.POWER_SUPPLY_EVENT);
            nodeCaps.addCapability(NodeCapabilityType.POWER_UNIT_EVENT);
            nodeCaps.addCapability(NodeCapabilityType.TEST_EVENT);
            nodeCaps.addCapability(NodeCapabilityType.PROCESSOR_THERMAL_TRIP);
        }
        nodeCaps.addCapability(NodeCapabilityType.POWER_ON);
        nodeCaps.addCapability(NodeCapabilityType.SOFT_POWER_OFF);
        nodeCaps.addCapability(NodeCapabilityType.HARD_POWER_OFF);
        nodeCaps.addCapability(NodeCapabilityType.POWER_IN_CORRECTION_TIME);

        // Extra capabilities already discovered by the IPMI layer
        if (nm20Commands.getIpmiNodeCapabilities().isCapabilitySupported(NodeCapabilityType.OUTLET_THERMAL)) {
            nodeCaps.addCapability(NodeCapabilityType.OUTLET_THERMAL);
        }
        if (nm20Commands.getIpmiNodeCapabilities().isCapabilitySupported(NodeCapabilityType.AIRFLOW)) {
            nodeCaps.addCapability(NodeCapabilityType.AIRFLOW);
        }
        if (nm20Commands.getIpmiNodeCapabilities().isCapabilitySupported(NodeCapabilityType.PSU_POWER)) {
            nodeCaps.addCapability(NodeCapabilityType.PSU_POWER);
        }

        // Sensor detection is best effort. If it throws, the exception is only traced,
        // capabilities added before the failure are kept, and probing still goes on to the NM
        // queries below.
        try {
          // The plugin key passed here comes from a string replacement on PluginMgmt's class name.
          // "com.intel.dcm.intf.plugin.PluginMgmt" becomes "com.intel.dcm.plugin.TalbeZa".
          SensorConfig [] configList = nm20Commands.getIpmiInstance().getSensorConfigList(
              PluginMgmt.class.getName().replace("intf.plugin.PluginMgmt", "plugin.TalbeZa"), nm20Commands.getModel(),
              nm20Commands.getIpmiInstance().getManufacturerId(), nm20Commands.getIpmiInstance().getProductId());

          if (nm20Commands.getIpmiInstance().isSensorExisting(NodeCapabilityType.MONITORING_SENSOR, configList))
            nodeCaps.addCapability(NodeCapabilityType.MONITORING_SENSOR);

          if (nm20Commands.getIpmiInstance().initTempHealthMonitor())
            nodeCaps.addCapability(NodeCapabilityType.MONITORING_TEMP_HEALTH_SENSOR);
          if (nm20Commands.getIpmiInstance().initFanFailureMonitor())
            nodeCaps.addCapability(NodeCapabilityType.FAN_SPEED_MONITORING);
          if (nm20Commands.getIpmiInstance().initComponentHealthMonitor(nm20Commands.getModel()))
            nodeCaps.addCapability(NodeCapabilityType.MONITORING_HEALTH_CAPABILITY);
        } catch (Exception e) {
          PluginLogger.trace("Detect sensor failed with exception: " + e.getMessage());
        }

        // The phase must be set before this request so the first reply is handled by the inlet
        // temperature case.
        phase = PHASE.CHECK_INLET_TEMP_CAP;

        nm20Commands.getNodeManagerCapabilities(Nm15IpmiPayloadRequest.inletThermalTrigger, this);
        return 0;
    }


    @Override
    public int handleEvent(Object evt, Throwable exc) {
        switch (phase) {
        case CHECK_INLET_TEMP_CAP: {
            // When the NM inlet thermal query fails, the node is marked as not supporting NM
            // thermal stats. If a thermal sensor number is configured, it is read directly. A
            // value of -1 skips that read and THERMAL is added only if the IPMI layer already
            // lists it and the sensor exists.
            if (exc != null) {
              nm20Commands.setIsNmSupportsThermalStats(false);
              if (Nm15Config.thermalSensorNum != -1) {
                phase = PHASE.CHECK_INLET_SENSOR_VAL;
                nm20Commands.getIpmiInstance().getSensorReading(Nm15Config.thermalSensorNum, this);
                break;
              } else {
                if (nm20Commands.getIpmiNodeCapabilities().isCapabilitySupported(NodeCapabilityType.THERMAL)) {
                  if (nm15Commands.getIpmiInstance().isSensorExisting(NodeCapabilityType.THERMAL))
                    nodeCaps.addCapability(NodeCapabilityType.THERMAL);
                }

                phase = PHASE.CHECK_MEM_POWER_CAP;
                nm20Commands.getNodeManagerCapabilities(Nm15IpmiPayloadRequest.noPolicyTrigger, (byte) 2,
                    this);
                break;
              }
            }

            IpmiPayloadResponse ipmiPayloadRes = (IpmiPayloadResponse) evt;
            // Every NM capability reply handled here must carry exactly ianaIdBytesLen + 18 bytes
            // of additional data. Any other length is reported as a failure to the external
            // handler and no further query is sent.
            if (ipmiPayloadRes.getAddDataLength() != (ianaIdBytesLen + 18)) {
                debugPrint(ipmiPayloadRes.toString());
                debugPrint("Additional data result unexpected!");
                PluginOperationFailedException ex = new PluginOperationFailedException("Additional data result unexpected!");
                this.externalEventHandler.handleEvent(null, ex);
                break;
            }
            nm20Commands.setIsNmSupportsThermalStats(true);
            debugPrint("NM supports thermal!");
            phase = PHASE.SET_THERMAL_SAMPLE_PERIOD;
            try {
              // Sets a sampling period of 60 on the node, and its reply enters
              // SET_THERMAL_SAMPLE_PERIOD. If the call throws at once, probing skips the thermal
              // steps and goes on to the memory power query.
              node.setThermalSamplingPeriod(this, 60);
            } catch (Exception e) {
              PluginLogger.trace("Detect innet temp failed with exception: " + e.getMessage());
              phase = PHASE.CHECK_MEM_POWER_CAP;
              nm20Commands.getNodeManagerCapabilities(Nm15IpmiPayloadRequest.noPolicyTrigger, (byte) 2,
                  this);
            }

            break;
        }

        // Whatever the result of setting the sampling period, this case asks for a thermal
        // measurement. The outcome of that measurement decides whether THERMAL is added.
        case SET_THERMAL_SAMPLE_PERIOD: {
          phase = PHASE.CHECK_INLET_NM_VAL;
          try {
            node.getNodeThermalMeasurement(this);
          } catch (Exception e) {
            PluginLogger.trace("Detect innet temp failed with exception: " + e.getMessage());
            phase = PHASE.CHECK_MEM_POWER_CAP;
            nm20Commands.getNodeManagerCapabilities(Nm15IpmiPayloadRequest.noPolicyTrigger, (byte) 2,
                this);
          }

          break;
        }
        case CHECK_INLET_NM_VAL: {
          // A successful measurement adds THERMAL. On failure, thermal stats are marked
          // unsupported, the measurement is requested once more, and its reply is judged by
          // CHECK_INLET_SENSOR_VAL. Only if that request throws does control fall through to the
          // memory power query.
          if (exc == null) {
            nodeCaps.addCapability(NodeCapabilityType.THERMAL);
            debugPrint("NM supports thermal!");
          } else {
            nm20Commands.setIsNmSupportsThermalStats(false);
            phase = PHASE.CHECK_INLET_SENSOR_VAL;
            try {
              node.getNodeThermalMeasurement(this);
              break;
            } catch (Exception e) {
              PluginLogger.trace("Detect innet temp failed with exception: " + e.getMessage());
            }
          }

          phase = PHASE.CHECK_MEM_POWER_CAP;
          nm20Commands.getNodeManagerCapabilities(Nm15IpmiPayloadRequest.noPolicyTrigger, (byte) 2,
              this);
          break;
        }
        // THERMAL is added only if this last thermal read succeeds. Either way, probing continues
        // with the memory power query.
        case CHECK_INLET_SENSOR_VAL: {
          if (exc != null) {
              debugPrint("NM20 CHECK_INLET_SENSOR_VAL failed!");
          } else {
            nodeCaps.addCapability(NodeCapabilityType.THERMAL);
          }
          phase = PHASE.CHECK_MEM_POWER_CAP;
          nm20Commands.getNodeManagerCapabilities(Nm15IpmiPayloadRequest.noPolicyTrigger, (byte) 2,
              this);
          break;
        }
        // A failed memory query only skips MEM_POWER and MEM_PWR_LIMIT. A reply with the wrong
        // data length ends the whole probe.
        case CHECK_MEM_POWER_CAP: {
            if (exc != null) {
                debugPrint("NM20 CHECK_MEM_POWER_CAP failed!");
            } else {
                IpmiPayloadResponse ipmiPayloadRes = (IpmiPayloadResponse) evt;
                if (ipmiPayloadRes.getAddDataLength() != (ianaIdBytesLen + 18)) {
                    debugPrint(ipmiPayloadRes.toString());
                    debugPrint("Additional data result unexpected!");
                    PluginOperationFailedException ex = new PluginOperationFailedException("Additional data result unexpected!");
                    this.externalEventHandler.handleEvent(null, ex);
                    break;
                }
                debugPrint("NM supports memory power!");
                nodeCaps.addCapability(NodeCapabilityType.MEM_POWER);
                nodeCaps.addCapability(NodeCapabilityType.MEM_PWR_LIMIT);
            }

            phase = PHASE.CHECK_CORE_CONFIGURATION;
            // Query with the boot time policy trigger
            nm20Commands.getNodeManagerCapabilities((byte) 4, this);
            break;
        }

        // CORE_CONFIGURATION is added only when the query succeeds with the expected data length.
        // A failed query still moves on to the CPU power query.
        case CHECK_CORE_CONFIGURATION: {
            if (exc != null) {
                debugPrint("NM20 CHECK_CORE_CONFIGURATION failed!");
            } else {
                IpmiPayloadResponse ipmiPayloadRes = (IpmiPayloadResponse) evt;
                if (ipmiPayloadRes.getAddDataLength() != (ianaIdBytesLen + 18)) {
                    debugPrint(ipmiPayloadRes.toString());
                    debugPrint("Additional data result unexpected!");
                    exc = new PluginOperationFailedException("Additional data result unexpected!");
                    this.externalEventHandler.handleEvent(null, exc);
                    break;
                }
                nodeCaps.addCapability(NodeCapabilityType.CORE_CONFIGURATION);
            }

            phase = PHASE.CHECK_CPU_POWER_CAP;
            nm20Commands.getNodeManagerCapabilities(Nm15IpmiPayloadRequest.noPolicyTrigger, (byte) 1,
                this);
            break;
        }

        case CHECK_CPU_POWER_CAP: {
          // Inband capabilities are merged before the CPU query result is examined, so they are
          // added even when that query failed. This needs all four inband settings to be non-empty
          // and an inband command object to be present.
          if ((node.inbandAddress.length() > 0) && (node.inbandUser.length() > 0)
              && (node.inbandPassword.length() > 0) && (node.inbandOsType.length() > 0) && (node.inbandCommand != null)) {
            nodeCaps.addCapabilities(node.inbandCommand.getNodeCapabilities());
          }

          // A failed CPU query still moves on to the health check without adding CPU_POWER or
          // CPU_PWR_LIMIT.
          if (exc != null) {
            PluginLogger.warn(" Query CPU power capability failed with " + exc.toString());
            // Don't care if this is failed, we will continue to check system health
            phase = PHASE.CHECK_HEALTH_CAP;
            nm20Commands.getIpmiInstance().getRMMSystemHealth(this);
            break;
          }

            IpmiPayloadResponse ipmiPayloadRes = (IpmiPayloadResponse) evt;
            if (ipmiPayloadRes.getAddDataLength() != (ianaIdBytesLen + 18)) {
                debugPrint(ipmiPayloadRes.toString());
                debugPrint("Additional data result unexpected!");
                PluginOperationFailedException ex = new PluginOperationFailedException("Additional data result unexpected!");
                this.externalEventHandler.handleEvent(null, ex);
                break;
            }
            debugPrint("NM supports CPU power!");
            nodeCaps.addCapability(NodeCapabilityType.CPU_POWER);
            nodeCaps.addCapability(NodeCapabilityType.CPU_PWR_LIMIT);
            phase = PHASE.CHECK_HEALTH_CAP;
            nm20Commands.getIpmiInstance().getRMMSystemHealth(this);
            break;
        }

        case CHECK_HEALTH_CAP : {
          if (exc != null) {
            //in case command does not work, we don't add arbitrary health support
            PluginLogger.debug("query system health data failed with exception: " + exc.toString());
          } else {
            byte[] data = (byte[])evt;
            // The health reply counts as support only if it has more than one byte and its first
            // byte is zero. For example, {0, 5} adds MONITORING_HEALTH_CAPABILITY, while {0} or
            // {1, 5} does not.
            if ((data.length > 1) && (data[0] == 0)) {
              nodeCaps.addCapability(NodeCapabilityType.MONITORING_HEALTH_CAPABILITY);
            }
          }

          // This is the only place the collected capabilities are delivered, and a failed health
          // query still reaches it.
          externalEventHandler.handleEvent(nodeCaps, null);
          break;
        }

        default:
            break;
        }
        return 0;
    }
}
