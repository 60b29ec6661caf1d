package com.talletia.mifavor.widget;

import android.app.Activity;
import android.view.View;

/**
 * Shared set-up of the MiFavor activities: holds the decor view and keeps the navigation bar
 * icons readable on the navigation bar colour.
 */
public class ActivityCommon {

    public Activity activity;
    public View decorView;

    public ActivityCommon(Activity activity) {
        this.activity = activity;
    }

    public void onCreate() {
        decorView = activity.getWindow().getDecorView();
        Utils.setSoftKeyColor(activity, decorView);
    }

    public void onDestroy() {
        decorView = null;
    }

    public View getFromDecor() {
        return decorView;
    }
}
