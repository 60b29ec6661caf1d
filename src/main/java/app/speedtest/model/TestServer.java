/*
 * Describes a speed-test server: identifiers, host address, location, carrier, port, type, four
 * free tags and a status string. The full constructor records whether ip is an IPv6 literal, and
 * createDefault builds one fixed entry from it.
 */
package app.speedtest.model;

import app.util.HostChecker;

import java.io.Serializable;

public class TestServer implements Serializable {
  public int type;
  public String statusCode;

  public String serverId = "";
  public String code = "";
  public String networkId = "";
  public String ip = "";
  public String name = "";
  public String city = "";
  public String carrier = "";
  public String province = "";
  public String port = "";
  public String tagA = "";
  public String tagB = "";
  public String tagC = "";
  public String tagD = "";
  public boolean ipValid = false;

  /**
   * Every string field keeps its empty default, and ipValid stays false.
   */
  public TestServer() {
    this.statusCode = "1"; // 默认有效。 0 Invalid 1 Normal
  }

  public TestServer(String serverId, String code, String networkId, String ip, String name,
                    String city, String carrier, String province, String port, int type,
                    String tagA, String tagB, String tagC, String tagD, String status) {
    this.serverId = serverId;
    this.code = code;
    this.networkId = networkId;
    this.ip = ip;
    this.name = name;
    this.city = city;
    this.carrier = carrier;
    this.province = province;
    this.port = port;
    this.type = type;
    this.tagA = tagA;
    this.tagB = tagB;
    this.tagC = tagC;
    this.tagD = tagD;
    this.statusCode = status;
    // ipValid marks an IPv6 address, which the test URLs put in brackets. It is set only here; the
    // no-arg constructor leaves it false, and a later change to ip does not update it.
    this.ipValid = HostChecker.isIpv6(ip);
  }

  /**
   * Uses type 0, empty tags and status "1".
   */
  public static TestServer createDefault() {
    //南京电信
    TestServer testServer = new TestServer("48004001", "48004", "76", "203.0.113.10",
        "南京电信", "南京", "电信", "江苏", "8092",
        0, "", "", "", "", "1");
    return testServer;
  }

  public String getCity() {
    return this.city;
  }

  public String getName() {
    return this.name;
  }

  /**
   * Integer.parseInt throws NumberFormatException when networkId is not a decimal integer,
   * including the empty default. toString calls this method, so it throws in the same cases.
   */
  public int getNumericId() {
    return Integer.parseInt(this.networkId);
  }

  public String getIp() {
    return this.ip;
  }

  public String getProvince() {
    return this.province;
  }

  public void markInvalid() {
    this.statusCode = "0";
  }

  @Override
  public String toString() {
    // The id printed is the parsed networkId, not serverId.
    return "{Id:" + getNumericId() + " Type:" + this.type + " Province:" + getProvince() + " City:" + getCity() + " Hostname:" + this.name + " valid:" + this.statusCode + "}";
  }
}
