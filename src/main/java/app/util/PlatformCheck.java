package app.util;

import android.os.Build;
import android.os.Environment;

/**
 * Vendor quirks and the shared storage root.
 */
public class PlatformCheck {
    public static boolean isHuawei() {
        return "huawei".equalsIgnoreCase(Build.MANUFACTURER) || "honor".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public static String getBaseDir() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    /** These vendors report the LTE RSSI without the RSRQ share, which CellSignalCollector adds back. */
    public static boolean needsLteRssiCorrection() {
        return isHuawei();
    }
}
