/*
 * Carries the client's location and network details (IP, province, city, Wi-Fi operator and an
 * IPv6 flag), which ServerMatchTask turns into query parameters for the server-match request. It
 * reuses TaskResult as its base.
 */
package app.net.servermatch;

import app.task.TaskResult;

public class ServerMatchRequest extends TaskResult {

    /**
     * The strings default to empty rather than null because the task passes province, city and
     * operator straight to URLEncoder.encode, which rejects null.
     */
    private String ip = "";
    private String province = "";
    private String city = "";
    private String wifiOperator = "";
    private boolean ipv6 = false;

    public void setCity(String city) {
        this.city = city;
    }

    public void setIpv6(boolean ipv6) {
        this.ipv6 = ipv6;
    }

    public String getCity() {
        return city;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getIp() {
        return ip;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public String getProvince() {
        return province;
    }

    public void setWifiOperator(String wifiOperator) {
        this.wifiOperator = wifiOperator;
    }

    public String getWifiOperator() {
        return wifiOperator;
    }

    public boolean getIpv6() {
        return ipv6;
    }
}
