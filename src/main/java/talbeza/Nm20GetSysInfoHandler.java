/*
 * Builds a NodeSysInfo through a chain of asynchronous IPMI reads and delivers it to the external
 * event handler. start() fills in the firmware version and fixed descriptions, then asks for the
 * MAC address. Each reply is then handled by the case for the current phase, which stores the
 * value and requests the next item: device model, product serial, FRU asset tag, system GUID,
 * optionally baseboard FRU data, and RMM info. An exception in any phase reports failure, except
 * in GET_RMM_INFO, where the information gathered so far is delivered as a success.
 */
package talbeza;

import com.intel.dcm.core.PluginLogger;
import com.intel.dcm.intf.plugin.helpers.FruData;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.NodeSysInfo;
import com.intel.dcm.intf.plugin.helpers.Vendor;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

import java.util.Iterator;

import ni.ipmilib.utils.IpmiSdr;
import ni.nmlib.Nm15Commands;

import nm15plugin.Nm15HandlerBase;

/**
 * <p>
 * Get NM version and node model for NM Node.
 * </p>
 *
 */

public class Nm20GetSysInfoHandler extends Nm15HandlerBase {
  /**
   * Created in start() and filled in step by step by the phases of handleEvent.
   */
  protected NodeSysInfo nodeSysInfo;
  GetNodeSysInfoPhase phase;
  public Nm20GetSysInfoHandler(NodeCommEventHandler eventHandler,
      Nm15Commands commands) {

    super(eventHandler, commands);
  }

  public int start() {
    // NM firmware version is taken from the IPMI firmware version

    nodeSysInfo = new NodeSysInfo();
    byte[] firmwareVersion = nm15Commands.getIpmiInstance().getFirmwareVersion();
    // The firmware version needs at least two bytes, with the minor part padded to two digits. For
    // example, bytes {2, 5} give "2.05".
    nodeSysInfo.nodeFirmwareVer = firmwareVersion[0] + "." + String.format("%02d", firmwareVersion[1]);
    nodeSysInfo.nodeDesc = "Node Manager 2.0";
    nodeSysInfo.deviceModel = "Node Manager 2.0";
    nodeSysInfo.deviceType = "Server";

    // Start by reading the MAC address
    phase = GetNodeSysInfoPhase.GET_MAC_ADDRESS;
    nm15Commands.getIpmiInstance().getMacAddress(this);
    return 0;

  }

  @Override
  public int handleEvent(Object evt, Throwable exc) {

    if (exc != null) {
      PluginLogger.error("Fail to get sysinfo at phase " + phase.toString() + " with exception: " + exc.getMessage());
      if (phase == GetNodeSysInfoPhase.GET_RMM_INFO) {
        this.externalEventHandler.handleEvent(nodeSysInfo, null);
      } else {
        this.externalEventHandler.handleEvent(null, exc);
      }
      return 0;
    }

    switch (phase) {
    case GET_MAC_ADDRESS: {
      try {
        // A reply that is null or not a String throws here. The catch reports it as a failure and
        // ends the chain. The platform ID is the MAC address in upper case.
        nodeSysInfo.nodeMacAddress = (String) evt;
        nodeSysInfo.nodePlatformId = nodeSysInfo.nodeMacAddress.toUpperCase();
      } catch (Exception e) {
        PluginLogger.error("Convert Mac Address failed with exception: " + e.getMessage());
        this.externalEventHandler.handleEvent(null, e);
        return 0;
      }
      phase = GetNodeSysInfoPhase.GET_DEVICE_MODEL;
      nm15Commands.getIpmiInstance().getDeviceModel(this);
      break;
    }
    case GET_DEVICE_MODEL: {
      String model = (String) evt;
      // A null or empty model leaves deviceModel as "Node Manager 2.0" and vendor unset. A model
      // "X1" gives "Node Manager 2.0 X1" and is also stored on the commands object.
      if (model != null && model.length() > 0) {
        nm15Commands.setModel(model);
        nodeSysInfo.deviceModel += " " + model;
        nodeSysInfo.vendor = Vendor.getVendorForModelName(model);
      }
      phase = GetNodeSysInfoPhase.GET_PRODUCT_SERIAL;
      nm15Commands.getIpmiInstance().getProductSerialNumber(this);
      break;
    }
    case GET_PRODUCT_SERIAL: {
      String assetTag = (String) evt;
      // The product serial number reply is stored in assetTag.
      nodeSysInfo.assetTag = assetTag;

      phase = GetNodeSysInfoPhase.GET_USER_DEFINED_TAG;
      nm15Commands.getIpmiInstance().getFruProductAssetTag(this);
      break;
    }
    case GET_USER_DEFINED_TAG: {
      String userDefinedTag = (String) evt;
      // The FRU product asset tag reply is stored in userDefinedTag.
      nodeSysInfo.userDefinedTag = userDefinedTag;

      phase = GetNodeSysInfoPhase.GET_SYSTEM_GUID;
      nm15Commands.getIpmiInstance().getSystemGuid(this);
      break;
    }
    case GET_SYSTEM_GUID : {
      String systemGuid = (String) evt;
      if (systemGuid != null && systemGuid.length() > 0) {
        nodeSysInfo.systemGuid = systemGuid;
      }

      // The FRU read happens only when a baseboard FRU device ID is found. Otherwise the chain
      // goes straight to the RMM query.
      Byte fruDeviceId = getBaseBoardFruDeviceId();
      if (fruDeviceId != null) {
        // get fru data for vendor information
        phase = GetNodeSysInfoPhase.GET_FRU_DATA;

        nm15Commands.getIpmiInstance().getFruData(fruDeviceId, this);
      } else {
        phase = GetNodeSysInfoPhase.GET_RMM_INFO;
        nm15Commands.getIpmiInstance().getRMMInfo(this);
      }
      break;
    }
    case GET_FRU_DATA: {
      FruData frudata = (FruData) evt;
      if (frudata != null) {
        // A vendor found from FRU data replaces the one derived from the model, unless it resolves
        // to OTHERS.
        if (Vendor.getVendorforFru(frudata) != Vendor.OTHERS) {
          nodeSysInfo.vendor = Vendor.getVendorforFru(frudata);
        }
      }
      phase = GetNodeSysInfoPhase.GET_RMM_INFO;
      nm15Commands.getIpmiInstance().getRMMInfo(this);
      break;
    }
    case GET_RMM_INFO: {
      byte[] rmmInfo = (byte[]) evt;
      // Only a three-byte reply whose first byte is zero is read for the RMM type at index 2. Both
      // branches report nodeSysInfo as a success.
      if ((rmmInfo.length == 3) && (rmmInfo[0] == 0)) {
        // RMM type 2 is reported as RMM4 Lite
        if (rmmInfo[2] == 2) {
            nodeSysInfo.mngFirmwareType = "RMM4 Lite";
        }
        this.externalEventHandler.handleEvent(nodeSysInfo, null);
      } else {
        PluginLogger.trace("Fail to get RMM Info, maybe RMM is not installed");
        this.externalEventHandler.handleEvent(nodeSysInfo, null);
      }
      break;
    }

    case GET_BMC_ADDRESS: {
      String bmc = (String) evt;
      // If the reported BMC address differs from the configured one, ignoring case, the management
      // firmware is marked as RMM4 Lite.
      if (!bmc.equalsIgnoreCase(nm15Commands.getBmcIp()))
        nodeSysInfo.mngFirmwareType = "RMM4 Lite";
      this.externalEventHandler.handleEvent(nodeSysInfo, null);
      break;
    }

    default:
      this.externalEventHandler.handleEvent(null, new PluginOperationFailedException("invalid get node sys info phase"));

    }
    return 0;
  }

  /**
   * Scans the SDR set for FRU Device Locator records (type 0x11) whose device string is
   * "BaseBoard" or "D50DNP", and returns the FRU device ID of the first one the iterator yields.
   * It returns null when there is no match or when the scan throws.
   */
  protected Byte getBaseBoardFruDeviceId() {
    try {
      Iterator<IpmiSdr> sdrIterator = nm15Commands.getIpmiInstance().getSdrHashSet().iterator();
      IpmiSdr sdr = null;
      while ( sdrIterator.hasNext() ) {
        sdr = sdrIterator.next();
        if ( sdr.getRecordType() == 0X11 ) {
          if (   sdr.getDeviceString().equalsIgnoreCase("BaseBoard")
              || sdr.getDeviceString().equalsIgnoreCase("D50DNP") ) {
            return sdr.getFruDeviceId();
          }
        }
      }

    } catch (Exception e) {
      PluginLogger.error("Get Base Board Serial Number failed with exception: " + e.getMessage());
    }

    return null;
  }
}
