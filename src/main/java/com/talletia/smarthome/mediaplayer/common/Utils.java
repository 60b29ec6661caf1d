package com.talletia.smarthome.mediaplayer.common;

import android.content.Context;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Small helpers of the camera player views.
 */
public final class Utils {
    private static final float EPSILON = 1e-6f;

    private Utils() {
    }

    /** dp to pixels at the screen's density. */
    public static int dip2px(float dp) {
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density + 0.5f);
    }

    public static boolean floatIsEqual(float a, float b) {
        return Math.abs(a - b) < EPSILON;
    }

    /** Whether a network is connected. */
    public static boolean isConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
