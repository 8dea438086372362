// Stand-in for the host's plug-in API: a node's system information.
package com.intel.dcm.intf.plugin.helpers;

public class NodeSysInfo {

    public String nodeFirmwareVer;
    public String nodeDesc;
    public String deviceModel;
    public String deviceType;
    public String nodeMacAddress;
    public String nodePlatformId;
    public Vendor vendor;
    public String assetTag;
    public String userDefinedTag;
    public String systemGuid;
    public String mngFirmwareType;

    @Override
    public String toString() {
        return "firmware " + nodeFirmwareVer + ", " + nodeDesc + ", model " + deviceModel + ", " + deviceType
                + ", MAC " + nodeMacAddress + ", platform " + nodePlatformId + ", vendor " + vendor
                + ", asset tag " + assetTag + ", user tag " + userDefinedTag + ", GUID " + systemGuid
                + ", management " + mngFirmwareType;
    }
}
