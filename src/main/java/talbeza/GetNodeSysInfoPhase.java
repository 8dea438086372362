package talbeza;

/**
 ************************************************
 * Purpose of this enum is to describe phases of Get Node System Info operation
 * 
 * 
 ************************************************
 */

enum GetNodeSysInfoPhase {
    /**
     * Constants keep their declared order, so ordinal() follows this sequence.
     */
    GET_MAC_ADDRESS,
    GET_DEVICE_MODEL,
    GET_PRODUCT_SERIAL,
    GET_USER_DEFINED_TAG,
    GET_RMM_INFO,
    GET_BMC_ADDRESS,
    GET_SYSTEM_GUID,
    GET_FRU_DATA
}
