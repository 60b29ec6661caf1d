/*
 * Measures screen size, the status-bar inset and a view's on-screen position. Width and height are
 * read once from the default display and cached in the shared instance's fields, so later calls
 * return the first nonzero value even if the display changes.
 */
package com.welvitor.homecare.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

public class WindowUtil {
    public int screenWidth;
    public int screenHeight;

    public WindowUtil() {
    }

    /**
     * The holder class defers building the shared instance until getInstance first touches it; the
     * public constructor still allows other instances, each with its own cache.
     */
    public static class InstanceHolder {
        public final static WindowUtil instance = new WindowUtil();

        public static WindowUtil getInstance() {
            return instance;
        }
    }

    public static WindowUtil getInstance() {
        return InstanceHolder.getInstance();
    }

    public int getScreenWidth(Context context) {
        // A null context returns 0 without caching anything, so a later call with a real context
        // still measures.
        if (context == null) {
            return 0;
        }
        if (screenWidth != 0) {
            return screenWidth;
        }
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = manager.getDefaultDisplay();
        display.getMetrics(metrics);
        screenWidth = metrics.widthPixels;
        return screenWidth;
    }

    public int getScreenHeight(Context context) {
        if (context == null) {
            return 0;
        }
        if (screenHeight != 0) {
            return screenHeight;
        }
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = manager.getDefaultDisplay();
        display.getMetrics(metrics);
        screenHeight = metrics.heightPixels;
        return screenHeight;
    }

    public int getStateBarHeight(Context context) {
        Rect rect = new Rect();
        // The context must be an Activity, or the cast fails; the top edge of the visible frame
        // gives the status-bar height in pixels.
        Activity activity = (Activity) context;
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
        return rect.top;
    }

    public int[] getViewLocation(View view) {
        //获取每个View在整个屏幕上的位置
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        return location;
    }
}
