/*
 * Maps odm code strings to device kinds; each check calls equals on the constant, so a null odm
 * gives false instead of throwing.
 */
package com.welvitor.homecare.entity.DevHost;

public class OdmTypes {
    public final static String ODM_CLOUD_COMPUTER = "31";
    public final static String ODM_ROUTER = "5";
    public final static String ODM_CAMERA = "1";
    
    public static boolean isCloudComputer(String odm) {
        return ODM_CLOUD_COMPUTER.equals(odm);
    }

    public static boolean isRouterDevice(String odm) {
        return ODM_ROUTER.equals(odm);
    }

    public static boolean isCameraDevice(String odm) {
        return ODM_CAMERA.equals(odm);
    }

}
