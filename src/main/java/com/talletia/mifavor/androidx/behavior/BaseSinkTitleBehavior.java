/*
 * Base behavior for a title view that follows an AppBarLayout sibling, holding the constants,
 * custom title color and collapsed-width decrement that subclasses read while the bar scrolls.
 * layoutDependsOn makes CoordinatorLayout call the subclass's onDependentViewChanged whenever an
 * AppBarLayout dependency changes.
 */
package com.talletia.mifavor.androidx.behavior;

import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.appbar.AppBarLayout;

public abstract class BaseSinkTitleBehavior extends CoordinatorLayout.Behavior<View> {
    public static final boolean TITLE_DEBUG = false;
    public static final String TITLE_TAG = "BS#TitleBehavior4";

    /**
     * Fraction of the overscroll distance added to the title's Y offset.
     */
    public static final float TITLE_SPRING_FACTOR = 0.2f;
    public static final float SEARCH_TITLE_ALPHA_THRESHOLD = 0.2f;

    public static final int PADDING_MAGIC = 6;
    public static final float COMPARE_THRESHOLD = 1.0f;
    public static final int MAX_LINE_NUM = 2;
    /**
     * 0 means no custom color; otherwise subclasses apply it when the title reaches either end of
     * the scroll.
     */
    public int mDefineTitleTextColor = 0;
    public int mCollapsedTitleWidthDecrement;

    public BaseSinkTitleBehavior(int collapsedTitleWidthDecrement) {
        mCollapsedTitleWidthDecrement = collapsedTitleWidthDecrement;
    }

    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, View child, View dependency) {
        return dependency instanceof AppBarLayout;
    }

    public void setCollapsedTitleWidthDecrement(int collapsedTitleWidthDecrement) {
        mCollapsedTitleWidthDecrement = collapsedTitleWidthDecrement;
    }

    /**
     * @param colorValue primary title text color value
     */
    public void setPrimaryTitleTextColor(int colorValue) {
        mDefineTitleTextColor = colorValue;
    }
}
