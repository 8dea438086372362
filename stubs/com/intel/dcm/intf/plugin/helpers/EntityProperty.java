// Stand-in for the host's plug-in API: names of node properties.
package com.intel.dcm.intf.plugin.helpers;

public enum EntityProperty {
    BMC_ADDRESS, BMC_PORT, BMC_USER, BMC_PASSWORD, BMC_KEY, BMC_MAC_ADDRESS, BMC_GUID, PLATFORM_ID,
    DEVICE_TYPE, DEVICE_MODEL, REQUESTED_TIMEOUT, IPMI_CIPHER_SUITE, ASSET_TAG, USER_DEFINED_TAG,
    MGMT_PROCESSOR_TYPE, FIRMWARE_VERSION, MGMT_CONSOLE_URL
}
