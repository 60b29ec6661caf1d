/*
 * Positions the lower of two app-bar titles. It works out how far this title travels as the app
 * bar collapses. On each app-bar move it hands placement to
 * PrimaryGroupTitleBehavior.applyTitleGroupPosition, passing the secondary title's own heights,
 * width and font size.
 */
package com.talletia.mifavor.androidx.behavior;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

/**
 * Sub title of a page with two titles: it keeps its font size and sits right under the primary
 * title, moving with it as the app bar expands.
 */
public class SecondaryGroupTitleBehavior extends BaseSinkGroupTitleBehavior {

    public final boolean withPadding;
    public final boolean isSearch;
    public int secondaryFontSize;

    public SecondaryGroupTitleBehavior(@NonNull Context context, boolean withIcon, boolean withPadding,
            boolean isSearch, @NonNull String primaryTitle, @NonNull String secondaryTitle) {
        super(context, withIcon, true, isSearch, primaryTitle, secondaryTitle);
        this.withPadding = withPadding;
        this.isSearch = isSearch;
        // Read once, in pixels, and passed unchanged on every position update.
        secondaryFontSize = context.getResources().getDimensionPixelSize(
                com.talletia.extres.R.dimen.mfvc_secondary_font02_size_dp);
    }

    @Override
    public float getTitleTotalTranslationRangeY() {
        // Halves the room left under the status bar once both titles take their largest heights,
        // which centres the pair: app bar 300, status bar 60, titles 80 and 40 give
        // (300-60-80-40)/2 = 60.
        float expandedTop = (mAppBarHeight - mStatusBarHeight - mMaxPrimaryTitleHeight - mMaxSecondaryTitleHeight) / 2.0f;
        // Continuing the example, the title's expanded top is 60 + 80 = 140; with a minimum
        // translation of 20 the range is 120.
        return expandedTop + mMaxPrimaryTitleHeight - mMinSecondaryTitleTranslationY;
    }

    @Override
    public boolean onCustomDependentViewChanged(@NonNull CoordinatorLayout parent, @NonNull View child,
            @NonNull View dependency, float rowOfOffset, int appBarLayoutTop, int appBarLayoutBottom,
            float currentFontSize, int currentHeight) {
        // The child must be a TextView, or the cast throws. currentFontSize and currentHeight are
        // not used; the fixed secondaryFontSize is passed instead.
        return PrimaryGroupTitleBehavior.applyTitleGroupPosition(this, (TextView) child, rowOfOffset,
                appBarLayoutBottom, mMinSecondaryTitleTranslationY, secondaryFontSize, mMaxSecondaryTitleHeight,
                mSecondaryTitleWidth, isSearch, false);
    }
}
