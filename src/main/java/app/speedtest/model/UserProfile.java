package app.speedtest.model;

import app.util.StringUtils;

import java.io.Serializable;

/**
 * Only the phone number, model, IMSI, carrier, manufacturer and network setters pass values
 * through StringUtils.replaceSeparators. Account id and tag are stored as given.
 */
public class UserProfile implements Serializable {
  /**
   * Every field starts as an empty string, so a getter returns null only after a setter was given
   * null.
   */
  private String deviceModel = "";
  private String brand = "";
  private String manufacturer = "";
  private String tag = "";
  private String network = "";

  private String phoneNumber = "";
  private String carrier = "";
  private String imsi = "";
  private String accountId = "";

  public String getAccountId() {
    return this.accountId;
  }

  /**
   * Stored unchanged, unlike the filtered setters below.
   */
  public void setAccountId(String paramString) {
    this.accountId = paramString;
  }


  public String getPhoneNumber() {
    return this.phoneNumber;
  }

  public void setPhoneNumber(String paramString) {
    this.phoneNumber = StringUtils.replaceSeparators(paramString);
  }

  public String getDeviceModel() {
    return this.deviceModel;
  }

  public void filterDeviceModel(String paramString) {
    paramString = StringUtils.replaceSeparators(paramString);
  }

  public String getBrand() {
    return this.brand;
  }

  public void setDeviceModel(String paramString) {
    this.deviceModel = StringUtils.replaceSeparators(paramString);
  }

  public String getImsi() {
    return this.imsi;
  }

  public void setImsi(String paramString) {
    this.imsi = StringUtils.replaceSeparators(paramString);
  }

  public String getCarrier() {
    return this.carrier;
  }

  public void setCarrier(String paramString) {
    this.carrier = StringUtils.replaceSeparators(paramString);
  }

  public String getTag() {
    return this.tag;
  }

  public void setTag(String paramString) {
    this.tag = paramString;
  }

  public String getManufacturer() {
    return this.manufacturer;
  }

  public void filterManufacturer(String paramString) {
    paramString = StringUtils.replaceSeparators(paramString);
  }

  public String getNetwork() {
    return this.network;
  }

  public void filterNetwork(String paramString) {
    paramString = StringUtils.replaceSeparators(paramString);
  }

  public void setManufacturer(String paramString) {
    this.manufacturer = StringUtils.replaceSeparators(paramString);
  }

  public void setNetwork(String paramString) {
    this.network = StringUtils.replaceSeparators(paramString);
  }
}
