/*
 * A FragmentActivity that answers the MfvActivity calls by handing itself to shared helpers.
 * Colour and bar settings go to ThemeColorHelper, bottom bar calls go to BottomBarHelper, and
 * decor lookup and lifecycle work go to an ActivityCommon built in onCreate. The action-mode and
 * menu hooks call UIUtils after or before the framework's own handling. Because activityCommon is
 * only set in onCreate, getFromDecor and onDestroy depend on onCreate having run first.
 */
package com.talletia.mifavor.widget;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.Menu;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.talletia.mifavor.utils.UIUtils;

public class FragmentActivityZTE extends FragmentActivity implements MfvActivity {

    /**
     * Null until onCreate, which creates one instance per activity and passes it this activity.
     */
    public ActivityCommon activityCommon;

    @Override
    public void onActionModeStarted(ActionMode mode) {
        super.onActionModeStarted(mode);
        // Called after super, so UIUtils works on an action mode the framework has already
        // started.
        UIUtils.customActionMode(this);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built after super.onCreate, so the activity is initialised before ActivityCommon
        // receives it.
        activityCommon = new ActivityCommon(this);
        activityCommon.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Runs after the framework's onDestroy; activityCommon must already exist, which onCreate
        // ensures for a created activity.
        activityCommon.onDestroy();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Icon colours are set before super.onPrepareOptionsMenu, whose return value decides
        // whether the menu is shown.
        UIUtils.setMenuIconColor(this, menu);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void setActionBarContentColor(int color, int hintColor) {
        ThemeColorHelper.setActionBarContentColor(this, color, hintColor);
    }

    @Override
    public void setActionBarContentStaticColor(int color, int hintColor) {
        ThemeColorHelper.setActionBarContentStaticColor(this, color, hintColor);
    }

    @Override
    public void setStatusBackground(Drawable mStatusBarBackground) {
        ThemeColorHelper.setStatusBackground(this, mStatusBarBackground);
    }

    @Override
    public void setStatusBarForeColor(int color) {
        ThemeColorHelper.setStatusBarForeColor(this, color);
    }

    @Override
    public void setIndicatorColor(int color) {
        ThemeColorHelper.setIndicatorColor(this, color);
    }

    @Override
    public void setIndicatorColor(boolean canCover, boolean isClear, int color) {
        // This overload passes the extra flags through to ThemeColorHelper unchanged.
        ThemeColorHelper.setIndicatorColor(this, canCover, isClear, color);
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
    public void SetBottomBarVisible(boolean visible) {
        // The capitalised interface methods forward to BottomBarHelper's lower-case counterparts
        // with the same arguments.
        BottomBarHelper.setBottomBarVisible(this, visible);
    }

    @Override
    public void setBottomBarOnActionBarLand(boolean onActionBarLand) {
        BottomBarHelper.setBottomBarOnActionBarLand(this, onActionBarLand);
    }

    @Override
    public void SetBottomButtonText(int id, String buttonText) {
        BottomBarHelper.setBottomButtonText(this, id, buttonText);
    }

    @Override
    public void addBottomBarOptionMenu(int id) {
        BottomBarHelper.addBottomBarOptionMenu(this, id);
    }

    @Override
    public void SetBottomButtonVisible(int id, boolean visible) {
        BottomBarHelper.setBottomButtonVisible(this, id, visible);
    }

    @Override
    public void SetBottomButtonEnable(int id, boolean enable) {
        BottomBarHelper.setBottomButtonEnable(this, id, enable);
    }

    @Override
    public View addBottomBarOptionMenu(View view, int id) {
        // Returns whatever view BottomBarHelper gives back for the given view and id.
        return BottomBarHelper.addBottomBarOptionMenu(this, view, id);
    }

    @Override
    public View getFromDecor() {
        return activityCommon.getFromDecor();
    }
}
