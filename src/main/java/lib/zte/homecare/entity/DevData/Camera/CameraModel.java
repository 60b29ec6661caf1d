/*
 * Serializable holder for a camera model's id, firmware version list, registration code, type
 * name, ZlinkV2 flag and features, with getters and some setters.
 */
package lib.zte.homecare.entity.DevData.Camera;

import java.io.Serializable;

import lib.zte.homecare.entity.CameraFeatures;

/**
 * 摄像头型号信息
 */
public class CameraModel implements Serializable {

    public String  _id;    //  型号id
    public String[]        fwversions;   // 固件版本号列表
    public String    regcode;  // 注册码
    public String type; // 型号名称
    public boolean isZlinkV2;
    public CameraFeatures features; // 摄像头特性

    /**
     * Creates and keeps an empty CameraFeatures when none is set, so this never returns null.
     */
    public CameraFeatures getFeatures() {
        if(features==null){
            features = new CameraFeatures();
        }
        return features;
    }

    /**
     * When isZlinkV2 is true this returns an empty string, even if _id holds a value.
     */
    public String get_id() {
        if(isZlinkV2){
            return "";
        }else {
            return _id;
        }
    }

    /**
     * Returns the stored array itself, so changes made through it alter this model.
     */
    public String[] getFwversions() {
        return fwversions;
    }

    public String getRegcode() {
        return regcode;
    }

    public String getType() {
        return type;
    }

    public boolean isZlinkV2() {
        return isZlinkV2;
    }

    public void setRegcode(String regcode) {
        this.regcode = regcode;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setZlinkV2(boolean zlinkV2) {
        isZlinkV2 = zlinkV2;
    }
}
