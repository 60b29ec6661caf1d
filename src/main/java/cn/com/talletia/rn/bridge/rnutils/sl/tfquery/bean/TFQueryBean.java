/*
 * Carries a set of query settings as a plain mutable holder: each private field has one getter and
 * one setter that read or write it directly, with no checks, no shared state and no required call
 * order.
 */
package cn.com.talletia.rn.bridge.rnutils.sl.tfquery.bean;

public class TFQueryBean {

  /**
   * Until a setter runs, the String fields stay null, the int fields 0 and enable false; no setter
   * validates, so a null address or an out-of-range port is stored exactly as given.
   */
  private String model;
  private String ethMac;
  private int trigger;
  private int mode;
  private int quality;
  private int encryptMode;
  private String remoteIp;
  private int remotePort;
  private int deviceAccessProtocol;
  private int storageType;
  /**
   * Read through isEnable rather than getEnable, the JavaBean form for a boolean, so
   * introspection-based serializers expose it as the property enable.
   */
  private boolean enable;
  /**
   * localRsyncIp and localRsyncPort are separate fields; nothing here ties them together or checks
   * that both are set.
   */
  private String localRsyncIp;
  private int localRsyncPort;

  public int getDeviceAccessProtocol() {
    return deviceAccessProtocol;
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

  public String getRemoteIp() {
    return remoteIp;
  }

  public int getRemotePort() {
    return remotePort;
  }

  public int getStorageType() {
    return storageType;
  }

  public int getTrigger() {
    return trigger;
  }

  public boolean isEnable() {
    return enable;
  }

  public void setDeviceAccessProtocol(int deviceAccessProtocol) {
    this.deviceAccessProtocol = deviceAccessProtocol;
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

  public void setRemoteIp(String remoteIp) {
    this.remoteIp = remoteIp;
  }

  public void setRemotePort(int remotePort) {
    this.remotePort = remotePort;
  }

  public void setStorageType(int storageType) {
    this.storageType = storageType;
  }

  public void setTrigger(int trigger) {
    this.trigger = trigger;
  }
}
