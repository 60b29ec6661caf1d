package com.talletia.mifavor.widget;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.Window;
import android.widget.Toolbar;

import com.talletia.extres.R;
import com.talletia.mifavor.utils.Identifiers;

/**
 * Colours of a MiFavor activity's system bars and action bar. The status bar is the
 * "indicator"; the icons on the status and navigation bars turn dark on light colours so they
 * stay readable.
 */
public final class ThemeColorHelper {

    private ThemeColorHelper() {
    }

    private static Toolbar actionBar(Activity activity) {
        View bar = Identifiers.getView(activity, Identifiers.ACTION_BAR);
        return bar instanceof Toolbar ? (Toolbar) bar : null;
    }

    private static void setSystemUiFlag(Activity activity, int flag, boolean on) {
        View decor = activity.getWindow().getDecorView();
        int flags = decor.getSystemUiVisibility();
        decor.setSystemUiVisibility(on ? flags | flag : flags & ~flag);
    }

    /** Title in color, subtitle and the navigation and overflow icons in hintColor. */
    public static void setActionBarContentColor(Activity activity, int color, int hintColor) {
        Toolbar bar = actionBar(activity);
        if (bar == null) {
            return;
        }
        bar.setTitleTextColor(color);
        bar.setSubtitleTextColor(hintColor);
        if (bar.getNavigationIcon() != null) {
            bar.getNavigationIcon().mutate().setTint(hintColor);
        }
        setOptionMenuColor(activity, hintColor);
    }

    public static void setActionBarContentStaticColor(Activity activity, int color, int hintColor) {
        setActionBarContentColor(activity, color, hintColor);
    }

    public static void setOptionMenuColor(Activity activity, int color) {
        Toolbar bar = actionBar(activity);
        if (bar != null && bar.getOverflowIcon() != null) {
            bar.getOverflowIcon().mutate().setTint(color);
        }
    }

    /** A colour fills the status bar; any other drawable is drawn behind a transparent one. */
    public static void setStatusBackground(Activity activity, Drawable drawable) {
        Window window = activity.getWindow();
        if (drawable instanceof ColorDrawable) {
            setIndicatorColor(activity, ((ColorDrawable) drawable).getColor());
        } else {
            window.setStatusBarColor(Color.TRANSPARENT);
            window.getDecorView().setBackground(drawable);
        }
    }

    /** Dark status bar icons for a dark fore colour, light ones otherwise. */
    public static void setStatusBarForeColor(Activity activity, int color) {
        setSystemUiFlag(activity, View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR,
                Utils.getBrightness(color) < Utils.STATUSBAR_LIGHT_THRESHHOLD);
    }

    public static void setIndicatorColor(Activity activity, int color) {
        activity.getWindow().setStatusBarColor(color);
        setSystemUiFlag(activity, View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR,
                Utils.getBrightness(color) >= Utils.STATUSBAR_LIGHT_THRESHHOLD);
    }

    /**
     * canCover lays the content out under the status bar; isClear makes the bar transparent,
     * otherwise it takes color.
     */
    public static void setIndicatorColor(Activity activity, boolean canCover, boolean isClear, int color) {
        setSystemUiFlag(activity, View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN, canCover);
        setIndicatorColor(activity, isClear ? Color.TRANSPARENT : color);
    }

    /** Changes the status bar colour alone, e.g. frame by frame while a page scrolls. */
    public static void setIndicatorColorChange(Activity activity, int color) {
        activity.getWindow().setStatusBarColor(color);
    }

    public static void setNavigationBarColor(Activity activity) {
        setNavigationBarColor(activity, activity.getColor(R.color.mfv_common_sk_bg));
    }

    public static void setNavigationBarColor(Activity activity, int color) {
        activity.getWindow().setNavigationBarColor(color);
        Utils.setSoftKeyColor(activity, activity.getWindow().getDecorView());
    }

    public static void setNavigationDividerColor(Activity activity, int color) {
        activity.getWindow().setNavigationBarDividerColor(color);
    }
}
