package app.network.phone;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.os.Build;

import app.speedtest.model.WifiRecord;

import java.util.ArrayList;
import java.util.List;

public class WifiCollector {

  /**
   * Returns null when Wi-Fi is not connected or no connection info exists. Label, channel, vendor
   * and level come from the first scan entry with the same BSSID.
   */
  public static WifiRecord collectCurrent(Context paramContext, ArrayList<WifiRecord> paramArrayList) {
    if (!WifiUtil.isWifiConnected(paramContext)) {
      return null;
    }
    WifiInfo wifiInfo = WifiUtil.getConnectionInfo(paramContext);
    if (wifiInfo == null) {
      return null;
    }
    WifiRecord wifiRecord = fromWifiInfo(wifiInfo);
    // Interference is computed against the whole list even when no entry matches the BSSID.
    if (paramArrayList != null && wifiRecord.bssid != null) {
      for (int i = 0;i < paramArrayList.size();i++) {
        if (wifiRecord.bssid.equals(paramArrayList.get(i).bssid)) {
          wifiRecord.label = paramArrayList.get(i).label;
          wifiRecord.channel = paramArrayList.get(i).channel;
          wifiRecord.vendor = paramArrayList.get(i).vendor;
          wifiRecord.level = paramArrayList.get(i).level;
          break;
        }
      }
      computeInterference(wifiRecord, paramArrayList);
      return wifiRecord;
    }
    return wifiRecord;
  }


  public static WifiRecord fromWifiInfo(WifiInfo wifiInfo) {
    WifiRecord wifiRecord = new WifiRecord();
    wifiRecord.ssid = WifiUtil.cleanSsid(wifiInfo.getSSID());
    // getWifiStandard exists only from API 30, so older devices keep the default wifiStandard.
    if (Build.VERSION.SDK_INT > 29) {
      wifiRecord.wifiStandard = wifiInfo.getWifiStandard();
    }
    wifiRecord.bssid = wifiInfo.getBSSID();
    wifiRecord.rssi = wifiInfo.getRssi();
    wifiRecord.linkSpeed = wifiInfo.getLinkSpeed();
    wifiRecord.frequency = wifiInfo.getFrequency();
    return wifiRecord;
  }

  /**
   * Folds in neighbours within 10 MHz. E.g. at -60 and -70 dBm: the first seeds -60 and adds 3.0
   * (-57). The second differs by 13, so -57 plus 0.25 gives -56.75.
   */
  public static void computeInterference(WifiRecord wifiRecord, List<WifiRecord> paramList) {
    double[] arrayOfDouble1 = {3.0D, 2.6D, 2.2D, 1.8D, 1.5D, 1.25D, 1.0D, 0.85D, 0.7D, 0.55D, 0.4D, 0.35D, 0.3D, 0.25D, 0.2D, 0.15D, 0.1D};
    double d1 = 0.0D;
    for (int i= 0;i < paramList.size();i++) {
      WifiRecord wifiRecord1 = paramList.get(i);
      // Every list entry needs a non-null bssid, or equals throws.
      if (wifiRecord1.bssid.equals(wifiRecord.bssid)) { // skip me
        continue;
      }
      if (wifiRecord1.frequency >= wifiRecord.frequency - 10 && wifiRecord1.frequency <= wifiRecord.frequency + 10) {
        // With no neighbour in range, interference stays 0. A gap above 16 dB adds nothing and
        // only raises the sum through max.
        if (d1 == 0.0D)
          d1 += wifiRecord1.rssi;
        int i1 = (int) Math.abs(d1 - wifiRecord1.rssi);
        d1 = Math.max(d1, wifiRecord1.rssi);
        if (i1 <= 16)
          d1 += arrayOfDouble1[i1];
      }
    }
    // The int cast truncates toward zero, so -56.75 becomes -56. Own rssi -50 then gives margin 6.
    wifiRecord.interference = (int) Double.valueOf(Math.round(d1 * 100.0D) / 100.0D).doubleValue();
    wifiRecord.signalMargin = wifiRecord.rssi - wifiRecord.interference;
    if (wifiRecord.rssi == 0)
      wifiRecord.signalMargin = 0;
  }
}
