/*
 * Declares the contract for driving a bottom bar: showing it, adding option menus, and enabling,
 * relabelling or hiding buttons chosen by the three position constants.
 */
package com.talletia.mifavor.widget;

import android.view.View;

public interface IBottomBar {
    int LEFT_BUTTON = 0;
    int RIGHT_BUTTON = 1;
    int THIRD_BUTTON = 2;

    View addBottomBarOptionMenu(View view, int position);

    void addBottomBarOptionMenu(int menuID);

    void SetBottomBarVisible(boolean show);

    void SetBottomButtonEnable(int buttonIndex, boolean enable);

    void SetBottomButtonText(int buttonIndex, String text);

    void SetBottomButtonVisible(int buttonIndex, boolean show);

    void setBottomBarOnActionBarLand(boolean show);
}
