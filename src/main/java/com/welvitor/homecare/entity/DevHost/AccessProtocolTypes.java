/*
 * Holds the access-protocol names a device list reports, with one test per name; each test
 * compares the whole string exactly and case-sensitively, so a null or differently cased type
 * matches none.
 */
package com.welvitor.homecare.entity.DevHost;

/**
 * The access protocol a device reaches the cloud with, as the device list names it.
 */
public class AccessProtocolTypes {
    public static final String ZLINK2 = "SCP-ZLink2.0";
    public static final String SHCP = "SHCP";
    public static final String FM_ROUTER1 = "FM-Router1.0";
    public static final String FM_CAMERA1 = "FM-Camera1.0";

    /**
     * Calling equals on the constant means a null accessType returns false instead of throwing.
     */
    public static boolean isZLink2Device(String accessType) {
        return ZLINK2.equals(accessType);
    }

    public static boolean isSHCPDevice(String accessType) {
        return SHCP.equals(accessType);
    }

    public static boolean isFMRouter1(String accessType) {
        return FM_ROUTER1.equals(accessType);
    }

    public static boolean isFMCamera1(String accessType) {
        return FM_CAMERA1.equals(accessType);
    }
}
