// Stand-in for the host's plug-in API: the product area of a FRU.
package com.intel.dcm.intf.plugin.helpers;

public class FruData {

    public String manufacturer;
    public String productName;
    public String serialNumber;
    public String assetTag;
}
