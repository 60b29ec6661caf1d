/*
 * Serializable snapshot of the current network connection, filled by NetworkInfoMgr.collectNetInfo
 * and read back through its getters. The setters for operator, ssid, bssid and carrierId pass the
 * value through StringUtils.replaceSeparators before storing it. mac, lastUpdate and simSlot are
 * stored exactly as given. getNetTypeName turns the stored numeric net type into a label through
 * NetworkUtils2.
 */
package net.evnelia;

import app.util.StringUtils;
import app.network.phone.NetworkUtils2;

import java.io.Serializable;

public class NetInfoBean implements Serializable {
   private int  netType = 0;
    private int  areaCode = 0;

    /**
     * Stays null unless setCellInfo is called; collectNetInfo does not set it.
     */
    private CellSignalInfo cellInfo = null;

    private String mac = "";
    private String bssid = "";
    private String operator = "";
    private String lastUpdate = "";
    private String ssid = "";
    private String carrierId = "";
    /**
     * Defaults to "0"; collectNetInfo overwrites it with the manager's signalLevel as text.
     */
    private String simSlot = "0";


    public String getOperator() {
        return operator;
    }

    public void setAreaCode(int areaCode) {
        this.areaCode = areaCode;
    }

    public void setCellInfo(CellSignalInfo cellInfo) {
        this.cellInfo = cellInfo;
    }

    public void setOperator(String operator) {
        this.operator = StringUtils.replaceSeparators(operator);
    }

    public String getSimSlot() {
        return simSlot;
    }

    public void setNetType(int netType) {
        this.netType = netType;
    }

    public void setSimSlot(String simSlot) {
        this.simSlot = simSlot;
    }

    public String getSsid() {
        return ssid;
    }

    public void setSsid(String ssid) {
        this.ssid = StringUtils.replaceSeparators(ssid);
    }

    public String getBssid() {
        return bssid;
    }

    public void setBssid(String bssid) {
        this.bssid = StringUtils.replaceSeparators(bssid);
    }

    public CellSignalInfo getCellInfo() {
        return cellInfo;
    }

    public void setCarrierStub(String carrierStub) {
    }

    public int getAreaCode() {
        return areaCode;
    }

    public void setPlmnStub(String plmnStub) {
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getNetTypeName() {
        return NetworkUtils2.getNetTypeLabel(netType);
    }

    public void setCarrierStubTwo(String carrierStubTwo) {
    }

    public String getCarrierId() {
        return carrierId;
    }

    public void setCarrierId(String carrierId) {
        this.carrierId = StringUtils.replaceSeparators(carrierId);
    }

    public String getLastUpdate() {
        return lastUpdate;
    }

    public void setLastUpdate(String lastUpdate) {
        this.lastUpdate = lastUpdate;
    }

    /**
     * Strips one pair of surrounding double quotes, the form in which WifiManager reports SSIDs,
     * then sanitizes the result like setSsid. A quoted "Home" becomes Home, while a name quoted on
     * one side only is kept whole. name must be non-null.
     */
    public void normalizeQuotedName(String name) {
        String safe = name;
        if (safe.startsWith("\"") && safe.endsWith("\"")) {
            safe = safe.substring(1, safe.length() - 1);
        }
        this.ssid = StringUtils.replaceSeparators(safe);
    }
}
