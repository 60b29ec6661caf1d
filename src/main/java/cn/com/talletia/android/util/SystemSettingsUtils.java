/*
 * Reports whether location is switched on, by asking the system LocationManager whether the GPS or
 * the network provider is enabled.
 */
package cn.com.talletia.android.util;

import android.content.Context;
import android.location.LocationManager;
import android.util.Log;

public class SystemSettingsUtils {

    public static boolean isLocServiceEnable(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean gps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean network = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        // One enabled provider is enough to return true. False only when both are off.
        if (gps || network) {
            Log.d("SystemSettingsUtils", "isLocServiceEnable true");
            return true;
        }
        Log.d("SystemSettingsUtils", "isLocServiceEnable false");
        return false;
    }
}
