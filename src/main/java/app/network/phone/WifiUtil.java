/*
 * Wi-Fi helpers: connection state, the current connection info, and SSID cleanup, each handed on
 * to another helper or the system Wi-Fi service.
 */
package app.network.phone;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

public class WifiUtil {
    public static boolean isWifiConnected(Context context) {
        return NetworkUtils2.isWifiConnected(context);
    }

    public static WifiInfo getConnectionInfo(Context context) {
        WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Null when the system gives no Wi-Fi service.
        return wm == null ? null : wm.getConnectionInfo();
    }

    public static String cleanSsid(String ssid) {
        return SsidUtils.normalizeSsid(ssid);
    }
}
