package com.talletia.mifavor.androidx.behavior;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;

/**
 * Primary title of a page with a main and a sub title: it grows from the collapsed font size in
 * the toolbar to the sink font size as the app bar expands, and moves down and inwards with it.
 */
public class PrimaryGroupTitleBehavior extends BaseSinkGroupTitleBehavior {

    public final boolean withExtra;
    public final boolean withPadding;
    public final boolean isSearch;

    public PrimaryGroupTitleBehavior(@NonNull Context context, boolean withIcon, boolean withExtra,
            boolean withPadding, boolean isSearch, @NonNull String primaryTitle, @NonNull String secondaryTitle) {
        super(context, withIcon, true, isSearch, primaryTitle, secondaryTitle);
        this.withExtra = withExtra;
        this.withPadding = withPadding;
        this.isSearch = isSearch;
    }

    /**
     * Expanded, the block of both titles is centred below the status bar in the expanded bar.
     */
    @Override
    public float getTitleTotalTranslationRangeY() {
        float expandedTop = (mAppBarHeight - mStatusBarHeight - mMaxPrimaryTitleHeight - mMaxSecondaryTitleHeight) / 2.0f;
        return expandedTop - mMinPrimaryTitleTranslationY;
    }

    @Override
    public boolean onCustomDependentViewChanged(@NonNull CoordinatorLayout parent, @NonNull View child,
            @NonNull View dependency, float rowOfOffset, int appBarLayoutTop, int appBarLayoutBottom,
            float currentFontSize, int currentHeight) {
        return applyTitleGroupPosition(this, (TextView) child, rowOfOffset, appBarLayoutBottom,
                mMinPrimaryTitleTranslationY, currentFontSize, currentHeight, mPrimaryTitleWidth, isSearch, true);
    }

    /**
     * Places one title of the group: size, width (less the menu width when collapsed), colour,
     * and its offsets, following the app bar a fifth of the way when it is pulled past its height.
     */
    public static boolean applyTitleGroupPosition(BaseSinkGroupTitleBehavior behavior, TextView title,
            float rowOfOffset, int appBarLayoutBottom, float minTranslationY, float fontSize, int height,
            int fullWidth, boolean fade, boolean primary) {
        title.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
        boolean collapsed = rowOfOffset <= 0f;
        int width = collapsed ? Math.max(fullWidth - behavior.mCollapsedTitleWidthDecrement, 0) : fullWidth;
        CoordinatorLayout.LayoutParams lp = (CoordinatorLayout.LayoutParams) title.getLayoutParams();
        if (lp.width != width || lp.height != height) {
            lp.width = width;
            lp.height = height;
            title.setLayoutParams(lp);
        }
        if (primary) {
            int color = behavior.mDefineTitleTextColor != 0 ? behavior.mDefineTitleTextColor
                    : (rowOfOffset >= 1f ? behavior.mPrimaryTitleSinkTextColor : behavior.mPrimaryTitleTextColor);
            title.setTextColor(color);
        }
        boolean rtl = ViewCompat.getLayoutDirection(title) == ViewCompat.LAYOUT_DIRECTION_RTL;
        title.setTranslationX(behavior.mTitleTotalTranslationRangeX * rowOfOffset * (rtl ? 1 : -1));
        float deltaY = minTranslationY + behavior.mTitleTotalTranslationRangeY * rowOfOffset;
        if (behavior.mMaxAppBarLayoutBottom > 0 && appBarLayoutBottom > behavior.mMaxAppBarLayoutBottom) {
            deltaY += TITLE_SPRING_FACTOR * (appBarLayoutBottom - behavior.mMaxAppBarLayoutBottom);
        }
        title.setTranslationY(deltaY);
        if (fade) {
            title.setAlpha(rowOfOffset < SEARCH_TITLE_ALPHA_THRESHOLD ? 0 : rowOfOffset);
        }
        return true;
    }
}
