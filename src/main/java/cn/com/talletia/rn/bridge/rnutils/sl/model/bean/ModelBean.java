/*
 * Holds the inputs for one SL request. The tasks read authKey, serviceName and subType into the
 * JSON built by ModelHelper, and pass devId as the device id to sendCmdFromRemote. Fields are
 * public and are also reachable through the getters and setters. Nothing is validated, and
 * RequestESStatusTask does not read subType.
 */
package cn.com.talletia.rn.bridge.rnutils.sl.model.bean;

/**
 * sl模块专属序列化bean
 */
public class ModelBean {

    /**
     * ZLink2 认证key
     */
    public String authKey;
    /**
     * ZLink2 设备id
     */
    public String devId;
    /**
     * ZLink2 服务名称
     */
    public String serviceName;
    /**
     * ZLink2 子类型
     */
    public String subType;

    /** -------getter-------- */
    public String getAuthKey() {
        return authKey;
    }

    public String getDevId() {
        return devId;
    }

    public String getServiceName() {
        return serviceName;
    }

    public String getSubType() {
        return subType;
    }

    /** -------setter-------- */

    public void setAuthKey(String authKey) {
        this.authKey = authKey;
    }

    public void setDevId(String devId) {
        this.devId = devId;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public void setSubType(String subType) {
        this.subType = subType;
    }
}
