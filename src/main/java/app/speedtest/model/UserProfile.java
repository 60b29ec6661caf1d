/*
 * Holds device and subscriber fields for a user, each defaulting to empty. Six of the eight
 * setters pass the value through StringUtils.replaceSeparators before storing it, so the getters
 * return the filtered form. setTag and setAccountId store their value as given.
 */
package app.speedtest.model;

import app.util.StringUtils;

import java.io.Serializable;

public class UserProfile implements Serializable {
  private String deviceModel = "";
  private String brand = "";
  /**
   * brand has a getter but no setter in this class.
   */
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
   * Stored unfiltered, unlike the phone, IMSI and carrier setters.
   */
  public void setAccountId(String accountId) {
    this.accountId = accountId;
  }


  public String getPhoneNumber() {
    return this.phoneNumber;
  }

  /**
   * The getter returns the value after replaceSeparators, not the raw input.
   */
  public void setPhoneNumber(String phoneNumber) {
    this.phoneNumber = StringUtils.replaceSeparators(phoneNumber);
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

  public void setDeviceModel(String deviceModel) {
    this.deviceModel = StringUtils.replaceSeparators(deviceModel);
  }

  public String getImsi() {
    return this.imsi;
  }

  public void setImsi(String imsi) {
    this.imsi = StringUtils.replaceSeparators(imsi);
  }

  public String getCarrier() {
    return this.carrier;
  }

  public void setCarrier(String carrier) {
    this.carrier = StringUtils.replaceSeparators(carrier);
  }

  public String getTag() {
    return this.tag;
  }

  /**
   * Stored unfiltered.
   */
  public void setTag(String tag) {
    this.tag = tag;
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

  public void setManufacturer(String manufacturer) {
    this.manufacturer = StringUtils.replaceSeparators(manufacturer);
  }

  /**
   * Filtered like the other device fields.
   */
  public void setNetwork(String network) {
    this.network = StringUtils.replaceSeparators(network);
  }
}
