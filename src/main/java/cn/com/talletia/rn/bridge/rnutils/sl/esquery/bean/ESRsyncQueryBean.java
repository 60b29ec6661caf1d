/*
 * Plain data holder for an rsync query request: device model and MAC, local rsync address and
 * port, access and encryption settings, an enable flag, mode, quality, trigger, two download step
 * values, storage type and a time-axis flag. Every accessor just reads or writes its field, with
 * no range checks. Unset fields keep Java defaults, so ints read 0, booleans false and strings
 * null until assigned. None of its fields is volatile, unlike the flags in ESQueryBean, so it
 * gives no cross-thread visibility on its own.
 */
package cn.com.talletia.rn.bridge.rnutils.sl.esquery.bean;

public class ESRsyncQueryBean {

    /**
     * Named model here where ESQueryBean uses deviceModel; the two classes share no supertype, so
     * values are not shared between them.
     */
    private String model;
    private String localRsyncIp;
    private int localRsyncPort;
    private int deviceAccessType;
    private int encryptMode;
    private boolean enable;
    private String ethMac;
    private int mode;
    private int quality;
    private int downloadAlarmStep;
    private int downloadCoverStep;
    private int trigger;
    private int storageType;
    /**
     * Defaults to false until setTimeAxisQuery is called.
     */
    private boolean timeAxisQuery;

    public int getDeviceAccessType() {
        return deviceAccessType;
    }

    public int getDownloadAlarmStep() {
        return downloadAlarmStep;
    }

    public int getDownloadCoverStep() {
        return downloadCoverStep;
    }

    public int getEncryptMode() {
        return encryptMode;
    }

    public String getEthMac() {
        return ethMac;
    }

    public String getLocalRsyncIp() {
        return localRsyncIp;
    }

    public int getLocalRsyncPort() {
        return localRsyncPort;
    }

    public int getMode() {
        return mode;
    }

    public String getModel() {
        return model;
    }

    public int getQuality() {
        return quality;
    }

    public int getTrigger() {
        return trigger;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setDeviceAccessType(int deviceAccessType) {
        this.deviceAccessType = deviceAccessType;
    }

    public void setDownloadAlarmStep(int downloadAlarmStep) {
        this.downloadAlarmStep = downloadAlarmStep;
    }

    public void setDownloadCoverStep(int downloadCoverStep) {
        this.downloadCoverStep = downloadCoverStep;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public void setEncryptMode(int encryptMode) {
        this.encryptMode = encryptMode;
    }

    public void setEthMac(String ethMac) {
        this.ethMac = ethMac;
    }

    public void setLocalRsyncIp(String localRsyncIp) {
        this.localRsyncIp = localRsyncIp;
    }

    public void setLocalRsyncPort(int localRsyncPort) {
        this.localRsyncPort = localRsyncPort;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setQuality(int quality) {
        this.quality = quality;
    }

    public void setTrigger(int trigger) {
        this.trigger = trigger;
    }

    public int getStorageType() {
        return storageType;
    }

    public void setStorageType(int storageType) {
        this.storageType = storageType;
    }

    public boolean isTimeAxisQuery() {
        return timeAxisQuery;
    }

    public void setTimeAxisQuery(boolean timeAxisQuery) {
        this.timeAxisQuery = timeAxisQuery;
    }
}
