/*
 * Gives a tab-hosting activity the MfvActivity contract by forwarding each bottom-bar call to
 * BottomBarHelper and each colour or status-bar call to ThemeColorHelper, always passing itself as
 * the target activity. Its only state is an ActivityCommon created in onCreate and released in
 * onDestroy, which getFromDecor also reads. Options-menu icons are recoloured through UIUtils
 * whenever the menu is prepared.
 */
package com.talletia.mifavor.widget;

import android.app.TabActivity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;

import androidx.annotation.Nullable;

import com.talletia.mifavor.utils.UIUtils;

@Deprecated
public class TabActivityZTE extends TabActivity implements MfvActivity {
    /**
     * Null until onCreate assigns it, so getFromDecor and onDestroy rely on onCreate having run
     * first.
     */
    public ActivityCommon activityCommon;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // The superclass is initialised before ActivityCommon is built around this activity.
        super.onCreate(savedInstanceState);
        activityCommon = new ActivityCommon(this);
        activityCommon.onCreate();
    }

    @Override
    public void onDestroy() {
        // Tear-down mirrors creation: the helper is released before the superclass is destroyed.
        activityCommon.onDestroy();
        super.onDestroy();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs on every menu preparation, so icon colours are reapplied each time the menu is
        // about to be shown, before the superclass result decides whether it displays.
        UIUtils.setMenuIconColor(this, menu);
        return super.onPrepareOptionsMenu(menu);
    }
    
    @Override
    public void SetBottomBarVisible(boolean bVisible) {
        BottomBarHelper.setBottomBarVisible(this, bVisible);
    }

    @Override
    public void SetBottomButtonEnable(int index, boolean enabled) {
        BottomBarHelper.setBottomButtonEnable(this, index, enabled);
    }

    @Override
    public void SetBottomButtonText(int index, String text) {
        BottomBarHelper.setBottomButtonText(this, index, text);
    }

    @Override
    public void SetBottomButtonVisible(int index, boolean visible) {
        BottomBarHelper.setBottomButtonVisible(this, index, visible);
    }

    @Override
    public View addBottomBarOptionMenu(View customView, int resId) {
        return BottomBarHelper.addBottomBarOptionMenu(this, customView, resId);
    }

    @Override
    public void addBottomBarOptionMenu(int singleMenuId) {
        BottomBarHelper.addBottomBarOptionMenu(this, singleMenuId);
    }

    @Override
    public void setBottomBarOnActionBarLand(boolean state) {
        BottomBarHelper.setBottomBarOnActionBarLand(this, state);
    }
    
    @Override
    public void setOptionMenuColor(int menuColor) {
        // Each colour and indicator method passes this activity and its arguments unchanged to
        // ThemeColorHelper; nothing is cached here.
        ThemeColorHelper.setOptionMenuColor(this, menuColor);
    }

    @Override
    public void setIndicatorColor(int resId) {
        ThemeColorHelper.setIndicatorColor(this, resId);
    }

    @Override
    public void setIndicatorColor(boolean isColorPattern, boolean isTranslucentStatus, int translucentColor) {
        ThemeColorHelper.setIndicatorColor(this, isColorPattern, isTranslucentStatus, translucentColor);
    }

    @Override
    public void setIndicatorColorChange(int pos) {
        ThemeColorHelper.setIndicatorColorChange(this, pos);
    }

    @Override
    public void setActionBarContentColor(int iconColor, int textColor) {
        ThemeColorHelper.setActionBarContentColor(this, iconColor, textColor);
    }

    @Override
    public void setActionBarContentStaticColor(int iconColor, int textColor) {
        ThemeColorHelper.setActionBarContentStaticColor(this, iconColor, textColor);
    }

    @Override
    public void setStatusBackground(Drawable drawable) {
        ThemeColorHelper.setStatusBackground(this, drawable);
    }

    @Override
    public void setStatusBarForeColor(int statusBarForeColor) {
        ThemeColorHelper.setStatusBarForeColor(this, statusBarForeColor);
    }

    @Override
    public void setNavigationBarColor() {
        ThemeColorHelper.setNavigationBarColor(this);
    }

    @Override
    public void setNavigationBarColor(int resId) {
        ThemeColorHelper.setNavigationBarColor(this, resId);
    }

    @Override
    public void setNavigationDividerColor(int dividerColor) {
        ThemeColorHelper.setNavigationDividerColor(this, dividerColor);
    }

    @Override
    public View getFromDecor() {
        // Reads from activityCommon, so it is valid only after onCreate.
        return activityCommon.getFromDecor();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns the superclass result unchanged.
        return super.onCreateOptionsMenu(menu);
    }
}
