/*
 * Builds a WifiRecord for the connected access point. fromWifiInfo copies the link fields.
 * collectCurrent adds label, channel, vendor and level from the scan entry with the same BSSID. It
 * then calls computeInterference, which combines co-channel neighbours into an interference value
 * and a signal margin. The result is null when Wi-Fi is not connected or there is no connection
 * info.
 */
package app.network.phone;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.os.Build;

import app.speedtest.model.WifiRecord;

import java.util.ArrayList;
import java.util.List;

public class WifiCollector {

  public static WifiRecord collectCurrent(Context context, ArrayList<WifiRecord> scanList) {
    if (!WifiUtil.isWifiConnected(context)) {
      return null;
    }
    WifiInfo wifiInfo = WifiUtil.getConnectionInfo(context);
    if (wifiInfo == null) {
      return null;
    }
    WifiRecord wifiRecord = fromWifiInfo(wifiInfo);
    // Without a scan list or a BSSID, the record is returned without scan fields, and interference
    // is never computed.
    if (scanList != null && wifiRecord.bssid != null) {
      for (int i = 0;i < scanList.size();i++) {
        if (wifiRecord.bssid.equals(scanList.get(i).bssid)) {
          wifiRecord.label = scanList.get(i).label;
          wifiRecord.channel = scanList.get(i).channel;
          wifiRecord.vendor = scanList.get(i).vendor;
          wifiRecord.level = scanList.get(i).level;
          break;
        }
      }
      computeInterference(wifiRecord, scanList);
      return wifiRecord;
    }
    return wifiRecord;
  }


  public static WifiRecord fromWifiInfo(WifiInfo wifiInfo) {
    WifiRecord wifiRecord = new WifiRecord();
    wifiRecord.ssid = WifiUtil.cleanSsid(wifiInfo.getSSID());
    // getWifiStandard is read only on versions after Q.
    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
      wifiRecord.wifiStandard = wifiInfo.getWifiStandard();
    }
    wifiRecord.bssid = wifiInfo.getBSSID();
    wifiRecord.rssi = wifiInfo.getRssi();
    wifiRecord.linkSpeed = wifiInfo.getLinkSpeed();
    wifiRecord.frequency = wifiInfo.getFrequency();
    return wifiRecord;
  }

  public static void computeInterference(WifiRecord wifiRecord, List<WifiRecord> scanList) {
    // Indexed by the gap in dB between the running total and a neighbour's RSSI; closer signals
    // add more.
    double[] increments = {3.0D, 2.6D, 2.2D, 1.8D, 1.5D, 1.25D, 1.0D, 0.85D, 0.7D, 0.55D, 0.4D, 0.35D, 0.3D, 0.25D, 0.2D, 0.15D, 0.1D};
    double combinedRssi = 0.0D;
    for (int i= 0;i < scanList.size();i++) {
      WifiRecord neighbour = scanList.get(i);
      if (neighbour.bssid.equals(wifiRecord.bssid)) { // skip me
        continue;
      }
      // Neighbours within 10 MHz of the connected frequency count as sharing the channel.
      if (neighbour.frequency >= wifiRecord.frequency - 10 && neighbour.frequency <= wifiRecord.frequency + 10) {
        if (combinedRssi == 0.0D)
          combinedRssi += neighbour.rssi;
        // Example: a first neighbour at -70 seeds -70 with gap 0, which adds 3 to give -67. A
        // second at -75 has gap 8, so increments[8] of 0.7 gives -66.3. Any gap above 16 adds
        // nothing.
        int gap = (int) Math.abs(combinedRssi - neighbour.rssi);
        combinedRssi = Math.max(combinedRssi, neighbour.rssi);
        if (gap <= 16)
          combinedRssi += increments[gap];
      }
    }
    // The value is rounded to two decimals, then the int cast truncates toward zero: -66.3 becomes
    // -66. With no neighbours it stays 0.
    wifiRecord.interference = (int) Double.valueOf(Math.round(combinedRssi * 100.0D) / 100.0D).doubleValue();
    wifiRecord.signalMargin = wifiRecord.rssi - wifiRecord.interference;
    // An RSSI of 0 forces the margin to 0.
    if (wifiRecord.rssi == 0)
      wifiRecord.signalMargin = 0;
  }
}
