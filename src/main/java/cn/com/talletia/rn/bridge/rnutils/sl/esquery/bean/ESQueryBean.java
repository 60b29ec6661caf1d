/*
 * Holds the parameters of one external storage query: device identity and model, a local rsync
 * address and port, access and encryption settings, an auth key, a selected date, a storage type
 * and several status flags. It has no logic beyond plain getters and setters, so no value is
 * checked or converted. Four fields are volatile, so a write on one thread is seen by readers on
 * other threads. The rest carry no such guarantee and need another happens-before edge, such as
 * being set before the object is shared.
 */
package cn.com.talletia.rn.bridge.rnutils.sl.esquery.bean;

/**
 * 外接存储查询功能参数模型
 */
public class ESQueryBean {
    private String deviceModel;
    private String localRsyncIp;
    private int localRsyncPort;
    private int deviceAccessType;
    private int encryptMode;
    private String devId;
    private String authKey;
    private String selectedDate;
    /**
     * Volatile: each single read or write is visible across threads, but a read followed by a
     * write, such as toggling a flag, is not atomic and needs outside locking.
     */
    private volatile boolean needSendQuery;
    private volatile boolean rsyncQueryError;
    private volatile int videoRecordMode;
    private int storageType;
    /**
     * The explicit 0 matches the int default, so a fresh bean reports 0 until setPullFilesMode is
     * called.
     */
    private volatile int pullFilesMode = 0;

    public String getDeviceModel() {
        return deviceModel;
    }

    public String getLocalRsyncIp() {
        return localRsyncIp;
    }

    public int getLocalRsyncPort() {
        return localRsyncPort;
    }

    public int getDeviceAccessType() {
        return deviceAccessType;
    }

    public int getEncryptMode() {
        return encryptMode;
    }

    public String getDevId() {
        return devId;
    }

    public String getAuthKey() {
        return authKey;
    }

    public boolean isNeedSendQuery() {
        return needSendQuery;
    }

    public String getSelectedDate() {
        return selectedDate;
    }

    public int getPullFilesMode() {
        return pullFilesMode;
    }

    public boolean isRsyncQueryError() {
        return rsyncQueryError;
    }

    public int getVideoRecordMode() {
        return videoRecordMode;
    }

    public int getStorageType() {
        return storageType;
    }

    public void setDeviceModel(String deviceModel) {
        this.deviceModel = deviceModel;
    }

    public void setLocalRsyncIp(String localRsyncIp) {
        this.localRsyncIp = localRsyncIp;
    }

    public void setLocalRsyncPort(int localRsyncPort) {
        this.localRsyncPort = localRsyncPort;
    }

    public void setDeviceAccessType(int deviceAccessType) {
        this.deviceAccessType = deviceAccessType;
    }

    public void setEncryptMode(int encryptMode) {
        this.encryptMode = encryptMode;
    }

    public void setDevId(String devId) {
        this.devId = devId;
    }

    public void setAuthKey(String authKey) {
        this.authKey = authKey;
    }

    public void setNeedSendQuery(boolean needSendQuery) {
        this.needSendQuery = needSendQuery;
    }

    public void setRsyncQueryError(boolean rsyncQueryError) {
        this.rsyncQueryError = rsyncQueryError;
    }

    public void setSelectedDate(String selectedDate) {
        this.selectedDate = selectedDate;
    }

    public void setPullFilesMode(int pullFilesMode) {
        this.pullFilesMode = pullFilesMode;
    }

    public void setVideoRecordMode(int videoRecordMode) {
        this.videoRecordMode = videoRecordMode;
    }

    public void setStorageType(int storageType) {
        this.storageType = storageType;
    }
}
