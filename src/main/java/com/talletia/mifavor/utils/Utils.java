/*
 * Converts pixels to dp and reads the screen's pixel size from the resources' display metrics.
 */
package com.talletia.mifavor.utils;

import android.content.Context;
import android.util.DisplayMetrics;

public class Utils {

    /**
     * Pixels to dp, rounded: 90 px at density 2.0 gives 45.
     */
    public static int px2dp(Context context, int px) {
        float density = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds to nearest for positive values: 91 px at density
        // 2.0 gives 45.5 + 0.5, which becomes 46.
        return (int) (px / density + 0.5f);
    }

    public static int getScreenHeight(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return metrics.heightPixels;
    }

    public static int getScreenWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return metrics.widthPixels;
    }
}
