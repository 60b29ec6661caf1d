/*
 * A ListActivity that keeps no bottom-bar or theme logic of its own. Each bar, button, indicator,
 * navigation, status and menu colour call is passed to the static BottomBarHelper or
 * ThemeColorHelper, with this activity as the target. Shared lifecycle work goes through an
 * ActivityCommon, which is created in onCreate and released in onDestroy. Options-menu icons are
 * recoloured every time the menu is prepared.
 */
package com.talletia.mifavor.widget;

import android.app.ListActivity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;

import androidx.annotation.Nullable;

import com.talletia.mifavor.utils.UIUtils;

public class ListActivityZTE extends ListActivity implements MfvActivity {
    /**
     * Public and unset until onCreate runs, so getFromDecor relies on onCreate having run first.
     */
    public ActivityCommon activityCommon;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // Platform setup runs before the shared ActivityCommon is built around this activity and
        // given its own onCreate call.
        super.onCreate(savedInstanceState);
        this.activityCommon = new ActivityCommon(this);
        this.activityCommon.onCreate();
    }

    @Override
    public void onDestroy() {
        // Teardown mirrors setup: the shared helper is released before the platform onDestroy
        // runs.
        this.activityCommon.onDestroy();
        super.onDestroy();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Icon colours are reapplied on every prepare, before the default handling decides whether
        // the menu is displayed.
        UIUtils.setMenuIconColor(this, menu);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void SetBottomBarVisible(boolean show) {
        BottomBarHelper.setBottomBarVisible(this, show);
    }

    @Override
    public void SetBottomButtonEnable(int buttonIndex, boolean enable) {
        BottomBarHelper.setBottomButtonEnable(this, buttonIndex, enable);
    }

    @Override
    public void SetBottomButtonText(int buttonIndex, String text) {
        BottomBarHelper.setBottomButtonText(this, buttonIndex, text);
    }

    @Override
    public void SetBottomButtonVisible(int buttonIndex, boolean show) {
        BottomBarHelper.setBottomButtonVisible(this, buttonIndex, show);
    }

    @Override
    public View addBottomBarOptionMenu(View v, int buttonIndex) {
        // Returns whatever view the helper produces for the given view and position, with no
        // checks made here.
        return BottomBarHelper.addBottomBarOptionMenu(this, v, buttonIndex);
    }

    @Override
    public void addBottomBarOptionMenu(int menuID) {
        BottomBarHelper.addBottomBarOptionMenu(this, menuID);
    }

    @Override
    public View getFromDecor() {
        // Unlike the other methods, this goes to the shared ActivityCommon rather than a static
        // helper, so it needs the field set by onCreate.
        return this.activityCommon.getFromDecor();
    }

    @Override
    public void setActionBarContentColor(int color, int iconColor) {
        // The theme colour setters from here down all hand this activity and their arguments
        // unchanged to ThemeColorHelper.
        ThemeColorHelper.setActionBarContentColor(this, color, iconColor);
    }

    @Override
    public void setActionBarContentStaticColor(int staticColr, int iconStaticColor) {
        ThemeColorHelper.setActionBarContentStaticColor(this, staticColr, iconStaticColor);
    }

    @Override
    public void setBottomBarOnActionBarLand(boolean set) {
        BottomBarHelper.setBottomBarOnActionBarLand(this, set);
    }

    @Override
    public void setIndicatorColor(int color) {
        ThemeColorHelper.setIndicatorColor(this, color);
    }

    @Override
    public void setIndicatorColor(boolean hasAnimation, boolean exitAction, int text_color_id) {
        // This overload passes animation and exit flags plus a colour resource id straight through
        // to the helper.
        ThemeColorHelper.setIndicatorColor(this, hasAnimation, exitAction, text_color_id);
    }

    @Override
    public void setIndicatorColorChange(int color) {
        ThemeColorHelper.setIndicatorColorChange(this, color);
    }

    @Override
    public void setNavigationBarColor() {
        ThemeColorHelper.setNavigationBarColor(this);
    }

    @Override
    public void setNavigationBarColor(int color) {
        ThemeColorHelper.setNavigationBarColor(this, color);
    }

    @Override
    public void setNavigationDividerColor(int color) {
        ThemeColorHelper.setNavigationDividerColor(this, color);
    }

    @Override
    public void setOptionMenuColor(int color) {
        ThemeColorHelper.setOptionMenuColor(this, color);
    }

    @Override
    public void setStatusBackground(Drawable drawable) {
        ThemeColorHelper.setStatusBackground(this, drawable);
    }

    @Override
    public void setStatusBarForeColor(int color) {
        ThemeColorHelper.setStatusBarForeColor(this, color);
    }
}
