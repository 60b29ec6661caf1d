package com.talletia.mifavor.widget;

import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * What the MiFavor activity bases offer: the bottom bar and the colours of the system bars and
 * the action bar.
 */
public interface MfvActivity extends IBottomBar {

    View getFromDecor();

    void setActionBarContentColor(int color, int hintColor);

    void setActionBarContentStaticColor(int color, int hintColor);

    void setIndicatorColor(int color);

    void setIndicatorColor(boolean canCover, boolean isClear, int color);

    void setIndicatorColorChange(int color);

    void setNavigationBarColor();

    void setNavigationBarColor(int color);

    void setNavigationDividerColor(int color);

    void setOptionMenuColor(int color);

    void setStatusBackground(Drawable drawable);

    void setStatusBarForeColor(int color);
}
