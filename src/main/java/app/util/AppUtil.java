/*
 * Reads facts about the installed app and the device from the Context, the package manager and
 * Build constants, and copies a bundled asset into the app's private files directory. getAppInfo
 * and getDeviceInfo join those facts into single label:value strings.
 */
package app.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Facts about the app and the device, and copying a bundled asset into the files directory.
 */
public class AppUtil {
    public static String getAppId(Context context) {
        return context.getPackageName();
    }

    public static String getAppName(Context context) {
        CharSequence label = context.getApplicationInfo().loadLabel(context.getPackageManager());
        // When loadLabel gives null, the package name stands in.
        return label == null ? getAppId(context) : label.toString();
    }

    public static String getAppVersion(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // An unknown package, or a missing versionName, gives an empty string, never null.
            return info.versionName == null ? "" : info.versionName;
        } catch (Exception e) {
            return "";
        }
    }

    public static int getUid(Context context) {
        // A null context gives 0 instead of throwing.
        return context == null ? 0 : context.getApplicationInfo().uid;
    }

    public static String getAppInfo(Context context) {
        // Example: label Demo and version 2.1 give "app:Demo ver:2.1 ", with a trailing space so
        // more text can follow directly.
        return "app:" + getAppName(context) + " ver:" + getAppVersion(context) + " ";
    }

    public static String getDeviceInfo(Context context) {
        return "model:" + Build.MODEL + " manufacturer:" + Build.MANUFACTURER + " sdk:" + Build.VERSION.SDK_INT;
    }

    /** Copies assets/assetName to the private file fileName; false when the asset is missing. */
    public static boolean copyAsset(Context context, String assetName, String fileName) {
        File target = context.getFileStreamPath(fileName);
        // Both streams close on leaving the block, even on error; an existing file of that name is
        // overwritten, not appended to.
        try (InputStream in = context.getAssets().open(assetName); OutputStream out = new FileOutputStream(target)) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            return true;
        } catch (Exception e) {
            Logger.error("AppUtil", "copyAsset " + assetName + " failed: " + e);
            return false;
        }
    }
}
