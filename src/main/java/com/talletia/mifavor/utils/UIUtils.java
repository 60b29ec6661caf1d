package com.talletia.mifavor.utils;

import android.app.Activity;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

/**
 * Tints the icons of the action bar's menu and of the action mode's close button with the
 * theme's control colour, so they read on the bar the theme draws.
 */
public class UIUtils {

    public static int getControlColor(Activity activity) {
        TypedArray a = activity.getTheme().obtainStyledAttributes(new int[] {android.R.attr.colorControlNormal});
        int color = a.getColor(0, 0xFF757575);
        a.recycle();
        return color;
    }

    public static void setMenuIconColor(Activity activity, Menu menu) {
        int color = getControlColor(activity);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            Drawable icon = item.getIcon();
            if (icon != null) {
                icon = icon.mutate();
                icon.setTint(color);
                item.setIcon(icon);
            }
        }
    }

    public static void customActionMode(Activity activity) {
        View close = Identifiers.getView(activity, Identifiers.ACTION_MODE_CLOSE_BUTTON);
        if (close instanceof ImageView) {
            ((ImageView) close).setColorFilter(getControlColor(activity));
        }
    }
}
