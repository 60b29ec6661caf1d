package com.welvitor.homecare.smartcamera.bussiness;

/**
 * Remembers the camera whose network setup just finished, so its card posts one refresh when its
 * data next arrives.
 */
public class CNetConfigManger {
    private static final CNetConfigManger instance = new CNetConfigManger();
    private String needRefreshCameraOid = "";

    public static CNetConfigManger getInstance() {
        return instance;
    }

    public String getNeedRefreshCameraOid() {
        return needRefreshCameraOid;
    }

    public void setNeedRefreshCameraOid(String oid) {
        this.needRefreshCameraOid = oid;
    }
}
