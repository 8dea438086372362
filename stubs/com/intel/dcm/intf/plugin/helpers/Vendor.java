// Stand-in for the host's plug-in API: server vendors.
package com.intel.dcm.intf.plugin.helpers;

public enum Vendor {
    INTEL, HUAWEI, OTHERS;

    /** The vendor whose name the model holds, else OTHERS. */
    public static Vendor getVendorForModelName(String model) {
        for (Vendor vendor : values()) {
            if (model != null && model.toUpperCase().contains(vendor.name())) {
                return vendor;
            }
        }
        return OTHERS;
    }

    /** The vendor whose name the FRU's manufacturer holds, else OTHERS. */
    public static Vendor getVendorforFru(FruData fru) {
        return getVendorForModelName(fru.manufacturer);
    }
}
