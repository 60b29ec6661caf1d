/*
 * Base CoordinatorLayout behavior that animates a primary and secondary title as an AppBarLayout
 * collapses. The constructor stores the title texts and reads platform and library resources once
 * to fix heights, font-size bounds and translation limits. On each app bar change it caches the
 * total scroll range, derives an expansion fraction, interpolates the primary font size, computes
 * a one- or two-line title height, and passes them to the subclass hook
 * onCustomDependentViewChanged. Subclasses also supply the vertical travel range, which gates all
 * animation.
 */
package com.talletia.mifavor.androidx.behavior;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.appbar.AppBarLayout;
import com.talletia.extres.R;
import com.talletia.mifavor.utils.SinkUtils;

public abstract class BaseSinkGroupTitleBehavior extends BaseSinkTitleBehavior {
    public static final String logTag = "BS#BGroupTitleBehavior";
    public static final boolean DEBUG = false;

    /**
     * -1 means not yet read; filled from the AppBarLayout on the first dependent-view change and
     * not re-read afterwards.
     */
    public int mAppBarTotalScrollRange = -1;
    public int mToolbarHeight = 0;
    public int mStatusBarHeight = 0;
    public int mAppBarHeight = 0;

    public int mMinPrimaryTitleFontSize = 0;
    public int mMaxPrimaryTitleFontSize = 0;
    public int mMinPrimaryTitleHeight = 0;
    public int mMaxPrimaryTitleHeight = 0;
    public int mSecondaryTitleHeight = 0;
    public int mMaxSecondaryTitleHeight = 0;

    public float mTitleTotalTranslationRangeY = 0.0f;
    public float mTitleTotalTranslationRangeX = 0.0f;
    public float mMinPrimaryTitleTranslationY = 0.0f;
    public float mMinSecondaryTitleTranslationY = 0.0f;

    /**
     * -1 means unset; set only on the first change, as the scroll range plus the toolbar height.
     */
    public int mMaxAppBarLayoutBottom = -1;

    public String mPrimaryTitleText;
    public String mSecondaryTitleText;

    public int mPrimaryTitleWidth = 0;
    public int mSecondaryTitleWidth = 0;

    public int mPrimaryTitleTextColor;
    public int mPrimaryTitleSinkTextColor;

    /**
     * Any failed check returns early and leaves the later fields at their defaults;
     * mTitleTotalTranslationRangeY then stays 0, so onDependentViewChanged returns false on every
     * call.
     */
    public final void initCommonParameters(Context context, boolean isNormalList, boolean hasSecondaryTitle, boolean isLargeTitle) {
        Resources resources = context.getResources();

        // getIdentifier returns 0 when no such platform dimension exists, which ends setup here.
        int statusBarResId = resources.getIdentifier("status_bar_height", "dimen", "android");
        if (statusBarResId <= 0) {
            Log.w(logTag, "getCommonParameters, status_bar_height not found !!!");
            return;
        }
        mStatusBarHeight = resources.getDimensionPixelSize(statusBarResId);
        mToolbarHeight = resources.getDimensionPixelSize(R.dimen.mfvc_appbar_height);
        // appbar_sink_expanded_height contains status_bar_height
        mAppBarHeight = resources.getDimensionPixelSize(R.dimen.mfvc_appbar_sink_expanded_height);
        // The expanded app bar must be taller than the toolbar plus the status bar, or there is no
        // room to sink the title.
        if (mAppBarHeight <= mToolbarHeight + mStatusBarHeight) {
            Log.w(logTag, "getCommonParameters, Invalid Height of App Bar !!!");
            return;
        }

        mMinPrimaryTitleFontSize = resources.getDimensionPixelSize(R.dimen.mfvc_appbar_primary_font_size_dp);
        mMaxPrimaryTitleFontSize = resources.getDimensionPixelSize(R.dimen.mfvc_appbar_sink_primary_font_size_dp);
        int secondaryFontSize = resources.getDimensionPixelSize(R.dimen.mfvc_secondary_font02_size_dp);
        // Requires positive font sizes with max at least min, so the interpolation in
        // onDependentViewChanged only grows the font as the bar expands.
        if (mMinPrimaryTitleFontSize <= 0 || mMaxPrimaryTitleFontSize <= 0 || mMaxPrimaryTitleFontSize < mMinPrimaryTitleFontSize
                || secondaryFontSize <= 0) {
            Log.w(logTag, "getCommonParameters, Invalid font size of title !!!");
            return;
        }
        mMinPrimaryTitleHeight = SinkUtils.calculateTextHeight(mMinPrimaryTitleFontSize);
        mMaxPrimaryTitleHeight = SinkUtils.calculateTextHeight(mMaxPrimaryTitleFontSize);
        mPrimaryTitleWidth = SinkUtils.calculateTitleViewWidth(context);
        // secondary title width is same to primary title width
        mSecondaryTitleWidth = mPrimaryTitleWidth;
        // Uses mPrimaryTitleText, which is why the constructor assigns both texts before calling
        // this method.
        float maxPrimaryTextWidth = SinkUtils.calculateDesiredTextWidth(mPrimaryTitleText, mMaxPrimaryTitleFontSize);
        if (maxPrimaryTextWidth > mPrimaryTitleWidth) {
            // A title too wide at the largest font gets room for two lines plus 6, for example 40
            // becomes 86.
            mMaxPrimaryTitleHeight = 2 * mMaxPrimaryTitleHeight + 6;
        }
        mSecondaryTitleHeight = SinkUtils.calculateTextHeight(secondaryFontSize);
        mMaxSecondaryTitleHeight = mSecondaryTitleHeight;
        float maxSecondaryTextWidth = SinkUtils.calculateDesiredTextWidth(mSecondaryTitleText, secondaryFontSize);
        if (maxSecondaryTextWidth > mSecondaryTitleWidth) {
            mMaxSecondaryTitleHeight = 2 * mMaxSecondaryTitleHeight + 6;
        }

        int padding = 0;
        if (isLargeTitle) {
            padding = resources.getDimensionPixelSize(R.dimen.mfvc_xlarge_padding);
        } else {
            // A large title always uses the extra-large padding; otherwise a normal list uses the
            // list icon-text padding instead.
            padding = isNormalList ? resources.getDimensionPixelSize(R.dimen.mfvc_list_ic_txt_left_padding) :
                    resources.getDimensionPixelSize(R.dimen.mfvc_xlarge_padding);
        }
        int titlePadding = resources.getDimensionPixelSize(R.dimen.mfvc_sink_expanded_title_padding);
        // For example, padding 48 and titlePadding 16 give a horizontal travel of 32.
        mTitleTotalTranslationRangeX = padding - titlePadding;

        int tempTitleHeight;
        if (isLargeTitle) {
            tempTitleHeight = mMinPrimaryTitleHeight;
        } else {
            // The title block to center is the primary line alone, or primary plus secondary when
            // a secondary title is shown on a non-large layout.
            tempTitleHeight = hasSecondaryTitle ? (mMinPrimaryTitleHeight + mSecondaryTitleHeight) : mMinPrimaryTitleHeight;
        }

        mMinPrimaryTitleTranslationY = (mToolbarHeight - tempTitleHeight) / 2.0f;
        // For example, toolbar 56, primary 24 and secondary 18 give a primary offset of (56 - 42)
        // / 2 = 7 and a secondary offset of (56 + 24 - 18) / 2 = 31, which is 7 + 24, directly
        // under the primary line.
        mMinSecondaryTitleTranslationY = (mToolbarHeight + mMinPrimaryTitleHeight - mSecondaryTitleHeight) / 2.0f;

        // The subclass override runs during this base constructor, before the subclass's own
        // fields are initialized, so it can only rely on fields set above.
        mTitleTotalTranslationRangeY = getTitleTotalTranslationRangeY();
        mPrimaryTitleTextColor = resources.getColor(R.color.mfv_common_acb_txt);
        mPrimaryTitleSinkTextColor = resources.getColor(R.color.mfv_common_acb_sink_txt);
    }

    public BaseSinkGroupTitleBehavior(
            @NonNull Context context, boolean isNormalList, boolean hasSecondaryTitle,
            boolean isLargeTitle, @NonNull String primaryTitle, @NonNull String secondaryTitle) {
        // Both title texts must be stored before initCommonParameters, which measures them.
        super(0);
        mPrimaryTitleText = primaryTitle;
        mSecondaryTitleText = secondaryTitle;
        initCommonParameters(context, isNormalList, hasSecondaryTitle, isLargeTitle);
    }

    @Override
    public boolean onDependentViewChanged(
            CoordinatorLayout parent, View child, View dependency) {
        // A range of 1 pixel or less, including the 0 left by failed setup, disables the behavior.
        if (mTitleTotalTranslationRangeY <= 1.0f) {
            Log.w(logTag, "onDependentViewChanged, Invalid scroll Range of page title !!!");
            return false;
        }
        // The dependency must be an AppBarLayout; any other view makes this cast throw.
        AppBarLayout appBarLayout = (AppBarLayout) dependency;
        if (mAppBarTotalScrollRange < 0) {
            // For the first time ,it is -1 ,then initialize mAppBarTotalScrollRange
            mAppBarTotalScrollRange = appBarLayout.getTotalScrollRange();
            if (mMaxAppBarLayoutBottom < 0) {
                mMaxAppBarLayoutBottom = mAppBarTotalScrollRange + mToolbarHeight;
            }
        }

        // A range of 0 is cached too, so later calls keep taking this fallback with offset 0 and
        // the minimum font and height.
        boolean paramIsValid = (mAppBarTotalScrollRange > 0);
        if (!paramIsValid) {
            // onCustomDependentViewChanged
            return onCustomDependentViewChanged(parent, child, dependency, 0.0f, 0, 0, mMinPrimaryTitleFontSize, mMinPrimaryTitleHeight);
        }
        int appBarLayoutTop = appBarLayout.getTop();
        // The top goes from 0 when expanded to minus the range when collapsed; for example, range
        // 200 and top -50 give (200 - 50) / 200 = 0.75.
        float rowOfOffset = (float) (mAppBarTotalScrollRange + appBarLayoutTop) / mAppBarTotalScrollRange;

        // to fresh translation and fontSize
        int appBarLayoutBottom = appBarLayout.getBottom();
        // With min 20 and max 34 at fraction 0.75, the font is 20 + 14 * 0.75 = 30.5.
        float currentFontSize = mMinPrimaryTitleFontSize +
                (mMaxPrimaryTitleFontSize - mMinPrimaryTitleFontSize) * rowOfOffset;
        int currentHeight = SinkUtils.calculateTextHeight(currentFontSize);
        float titleTextWidth = SinkUtils.calculateDesiredTextWidth(mPrimaryTitleText, currentFontSize);
        // Wrapping is checked at each interpolated size, so the height can switch between one and
        // two lines mid-scroll.
        currentHeight = (titleTextWidth > mPrimaryTitleWidth) ? (2 * currentHeight + 6) : currentHeight;

        // onCustomDependentViewChanged
        return onCustomDependentViewChanged(parent, child, dependency, rowOfOffset, appBarLayoutTop, appBarLayoutBottom, currentFontSize, currentHeight);
    }

    /**
     * Receives the expansion fraction (1 expanded, 0 collapsed), the app bar's top and bottom, and
     * the interpolated font size and title height; its result is returned from
     * onDependentViewChanged.
     */
    public abstract boolean onCustomDependentViewChanged(@NonNull CoordinatorLayout parent,
                                                            @NonNull View child,
                                                            @NonNull View dependency,
                                                            float rowOfOffset,
                                                            int appBarLayoutTop,
                                                            int appBarLayoutBottom,
                                                            float currentFontSize,
                                                            int currentHeight);

    /**
     * Called once from the constructor; its result gates every later update through the check in
     * onDependentViewChanged.
     */
    public abstract float getTitleTotalTranslationRangeY();
}
