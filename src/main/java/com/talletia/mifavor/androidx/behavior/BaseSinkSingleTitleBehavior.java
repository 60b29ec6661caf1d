/*
 * Drives a single title TextView inside a CoordinatorLayout so that it grows, moves and changes
 * style as the AppBarLayout it depends on scrolls between collapsed and expanded. The constructor
 * calls loadCommonParameters once to turn resource dimensions into fixed pixel ranges. Any invalid
 * resource stops loading early and leaves translateYRange at 0, so every later scroll callback
 * returns false and the title is left alone. On each app bar change, onDependentViewChanged maps
 * the bar's top offset to a progress from 0 (collapsed) to 1 (expanded). From that progress it
 * interpolates font size, layout height and width, translation, and alpha or visibility.
 */
package com.talletia.mifavor.androidx.behavior;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;

import com.google.android.material.appbar.AppBarLayout;
import com.talletia.extres.R;
import com.talletia.mifavor.utils.SinkUtils;

public class BaseSinkSingleTitleBehavior extends BaseSinkTitleBehavior {
    public static final boolean SINGLE_TITLE_DEBUG = false;
    public static final String SINGLE_TITLE_TAG = "BS#SingleTitleBehavior";

    /**
     * Stays at -1 until the app bar first reports a positive scroll range. After that it is cached
     * and never re-read, and collapseBottom is cached with it.
     */
    public int totalScrollRange = -1;
    public int appBarHeight = 0;
    public int statusBarHeight = 0;
    public int expandedAppBarHeight = 0;

    public int primaryFontSize = 0;
    public int sinkFontSize = 0;

    public int primaryTextHeight = 0;
    public int sinkTextHeight = 0;
    /**
     * Vertical distance the title travels from its collapsed offset to its expanded offset; a
     * value of at most COMPARE_THRESHOLD disables the behavior.
     */
    public float translateYRange = 0;
    public float baseOffsetY = 0;

    public int collapseBottom = -1;
    public float translateXRange = 0;
    public String titleText;
    public boolean keepVisibility;
    public boolean fadeTitle;
    public int titleWidth = 0;
    public int titleColor;
    public int sinkTitleColor;

    public BaseSinkSingleTitleBehavior(@NonNull Context context,
                                       boolean usePaddingWhenFadeTitle,
                                       boolean visualKeep,
                                       boolean visualFade,
                                       @NonNull String refText) {
        // Passing 0 means the collapsed title keeps its full width until
        // setCollapsedTitleWidthDecrement is called.
        super(0);
        titleText = refText;
        keepVisibility = visualKeep;
        fadeTitle = visualFade;
        loadCommonParameters(context, usePaddingWhenFadeTitle);
    }

    public final void loadCommonParameters(Context context, boolean usePaddingWhenFade) {
        Resources resources = context.getResources();
        int identifierStatus =
                resources.getIdentifier("status_bar_height", "dimen", "android");

        // Each early return leaves the remaining fields at 0. That keeps translateYRange at 0, so
        // onDependentViewChanged rejects every call.
        if (identifierStatus <= 0) {
            Log.w(SINGLE_TITLE_TAG, "getCommonParameters, status_bar_height not found !!!");
            return;
        }

        statusBarHeight = resources.getDimensionPixelSize(identifierStatus);
        appBarHeight = resources.getDimensionPixelSize(R.dimen.mfvc_appbar_height);
        expandedAppBarHeight = resources.getDimensionPixelSize(R.dimen.mfvc_appbar_sink_expanded_height);

        if (expandedAppBarHeight <= (appBarHeight + statusBarHeight)) {
            Log.w(SINGLE_TITLE_TAG, "getCommonParameters, Invalid Height of App Bar !!!");
            return;
        }

        primaryFontSize = resources.getDimensionPixelSize(R.dimen.mfvc_appbar_primary_font_size_dp);
        sinkFontSize = resources.getDimensionPixelSize(R.dimen.mfvc_appbar_sink_primary_font_size_dp);

        if ((primaryFontSize <= 0) || (sinkFontSize <= 0) || (sinkFontSize < primaryFontSize)) {
            Log.w(SINGLE_TITLE_TAG, "getCommonParameters, Invalid font size of title !!!");
            return;
        }

        primaryTextHeight = SinkUtils.calculateTextHeight(primaryFontSize);
        sinkTextHeight = SinkUtils.calculateTextHeight(sinkFontSize);
        int titleViewWidth = SinkUtils.calculateTitleViewWidth(context);
        // If the title would not fit on one line at the expanded font size, two lines plus
        // PADDING_MAGIC pixels are reserved; e.g. a 60 px line becomes 126 px.
        if (SinkUtils.calculateDesiredTextWidth(titleText, sinkFontSize) > titleViewWidth) {
            sinkTextHeight *= MAX_LINE_NUM;
            sinkTextHeight += PADDING_MAGIC;
        }

        // A fading title always uses the extra-large padding; otherwise usePaddingWhenFade picks
        // the list icon-text padding instead.
        int padding = (fadeTitle ? resources.getDimensionPixelSize(R.dimen.mfvc_xlarge_padding)
                : (usePaddingWhenFade ? resources.getDimensionPixelSize(R.dimen.mfvc_list_ic_txt_left_padding)
                : resources.getDimensionPixelSize(R.dimen.mfvc_xlarge_padding)));
        int titlePadding = resources.getDimensionPixelSize(R.dimen.mfvc_sink_expanded_title_padding);
        // Horizontal shift at full expansion, later scaled by scroll progress.
        translateXRange = padding - titlePadding;
        titleWidth = titleViewWidth;

        // Centres the collapsed title in the bar; e.g. a 168 px bar with 60 px text gives 54. With
        // an expanded height of 500, a status bar of 72 and text of 100, the expanded centre is
        // 164, so translateYRange is 110.
        baseOffsetY = ((float) appBarHeight - primaryTextHeight) / 2.0f;
        translateYRange = (((float) expandedAppBarHeight - statusBarHeight - sinkTextHeight) / 2.0f) - baseOffsetY;

        titleColor = resources.getColor(R.color.mfv_common_acb_txt);
        sinkTitleColor = resources.getColor(R.color.mfv_common_acb_sink_txt);
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, View child, View dependency) {
        if (translateYRange <= COMPARE_THRESHOLD) {
            Log.w(SINGLE_TITLE_TAG, "onDependentViewChanged, Invalid scroll Range of page title !!!");
            return false;
        }

        AppBarLayout appBarLayout = (AppBarLayout) dependency;
        // Read from the app bar view here rather than at construction, and retried while it stays
        // non-positive.
        if (totalScrollRange <= 0) {
            totalScrollRange = appBarLayout.getTotalScrollRange();
            collapseBottom = totalScrollRange + appBarHeight;
        }

        boolean layoutOK = (totalScrollRange > 0);
        // With no scroll range, the block below only logs the first child's range and flags.
        // Progress is then forced to 0, so the title is drawn in its collapsed state.
        if (!layoutOK) {
            Log.w(SINGLE_TITLE_TAG, "onDependentViewChanged, all children of the app bar can not scroll !!!");

            View children = appBarLayout.getChildAt(0);
            AppBarLayout.LayoutParams layoutParams = (AppBarLayout.LayoutParams) children.getLayoutParams();
            int range = children.getMeasuredHeight() + layoutParams.topMargin + layoutParams.bottomMargin;
            Log.d(SINGLE_TITLE_TAG, "onDependentViewChanged: range = " + range);
            int flags = layoutParams.getScrollFlags();

            if (ViewCompat.getFitsSystemWindows(children)) {
                Log.d(SINGLE_TITLE_TAG, "onDependentViewChanged: getFitsSystemWindows is true!!!");
            }
            if ((flags & AppBarLayout.LayoutParams.SCROLL_FLAG_EXIT_UNTIL_COLLAPSED) != 0) {
                range -= ViewCompat.getMinimumHeight(children);
                Log.d(SINGLE_TITLE_TAG, "onDependentViewChanged: getMinimumHeight--range = " + range);
            }

            Log.d(SINGLE_TITLE_TAG, "onDependentViewChanged: mAppBarTotalScrollRange"
                    + totalScrollRange + ",ScrollFlags = " + flags);
        }

        // Progress is 1 at top 0 and 0 at top -totalScrollRange; e.g. a range of 300 and a top of
        // -150 give 0.5.
        int scrollY = appBarLayout.getTop();
        float scrollProgress = layoutOK ? (scrollY + totalScrollRange) / (float) totalScrollRange : 0;

        boolean widthChanged = false;
        boolean heightChanged = false;
        TextView sinkText = (TextView) child;
        int width = titleWidth;
        // Fully collapsed: one ellipsized line, narrowed by the decrement but never below 0.
        if (Math.abs(scrollY) == totalScrollRange) {
            sinkText.setSingleLine();
            sinkText.setEllipsize(TextUtils.TruncateAt.END);
            width = Math.max(titleWidth - mCollapsedTitleWidthDecrement, 0);
        } else if (Math.abs(scrollY) < totalScrollRange) {
            // From Q the single-line state can be queried, so the multi-line setup is only
            // reapplied after a collapse; older versions reapply it on every partial scroll.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                if (sinkText.isSingleLine()) {
                    sinkText.setSingleLine(false);
                    sinkText.setMaxLines(MAX_LINE_NUM);
                    sinkText.setEllipsize(TextUtils.TruncateAt.END);
                }
            } else {
                sinkText.setSingleLine(false);
                sinkText.setMaxLines(MAX_LINE_NUM);
                sinkText.setEllipsize(TextUtils.TruncateAt.END);
            }
        }

        // Styles are swapped only at the two ends. A custom color, when set, is applied after the
        // style so it wins over any color the style sets.
        if (Math.abs(scrollY) == totalScrollRange) {
            sinkText.setTextAppearance(R.style.mfvc_appbar_primary_font);
            if (mDefineTitleTextColor != 0) {
                sinkText.setTextColor(mDefineTitleTextColor);
            }
        } else if (scrollY == 0) {
            sinkText.setTextAppearance(R.style.mfvc_appbar_sink_primary_font);
            if (mDefineTitleTextColor != 0) {
                sinkText.setTextColor(mDefineTitleTextColor);
            }
        }

        // Applied after the style so the interpolated size overrides the style's size; e.g. 50 and
        // 80 px at progress 0.5 give 65 px.
        float fontSize = (sinkFontSize - primaryFontSize) * scrollProgress + primaryFontSize;

        sinkText.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);

        int height = SinkUtils.calculateTextHeight(fontSize);
        if (SinkUtils.calculateDesiredTextWidth(titleText, fontSize) > titleWidth) {
            height *= MAX_LINE_NUM;
            height += PADDING_MAGIC;
        }

        CoordinatorLayout.LayoutParams layoutParams =
                (CoordinatorLayout.LayoutParams) sinkText.getLayoutParams();
        // Layout params are reapplied only when a dimension changed, which avoids a layout request
        // on every scroll step.
        if (layoutParams.height != height) {
            layoutParams.height = height;
            heightChanged = true;
        }

        if (layoutParams.width != width) {
            layoutParams.width = width;
            widthChanged = true;
        }

        Log.w(SINGLE_TITLE_TAG, "onDependentViewChanged, height=" + layoutParams.height
                + ", width=" + layoutParams.width
                + ", widthChanged=" + widthChanged
                + ", heightChanged=" + heightChanged
                + ", fontSize=" + fontSize);

        if (widthChanged || heightChanged) {
            sinkText.setLayoutParams(layoutParams);
            sinkText.invalidate();
        }

        // The title shifts toward the start edge as it expands: negative X in left-to-right,
        // positive in right-to-left. For example, a range of 24 at progress 0.5 gives -12 px in
        // left-to-right.
        boolean rtl = ViewCompat.getLayoutDirection(sinkText) == ViewCompat.LAYOUT_DIRECTION_RTL;
        sinkText.setTranslationX(translateXRange * scrollProgress * (rtl ? 1 : -1));
        // Collapsed uses baseOffsetY alone; expanded adds the full translateYRange.
        float deltaY = baseOffsetY + (translateYRange * scrollProgress);

        int bottom = dependency.getBottom();
        // This applies only at top 0 with the bar's bottom past collapseBottom; e.g. 50 px beyond
        // adds 10 px at factor 0.2.
        if (scrollY == 0 && bottom > collapseBottom)  {
            // Pulled beyond the expanded height: let the title follow with a spring effect
            deltaY += (TITLE_SPRING_FACTOR * (bottom - collapseBottom));
            sinkText.setTranslationY(deltaY);
        } else {
            sinkText.setTranslationY(deltaY);
        }

        if (fadeTitle) {
            // Below progress 0.2 the title is hidden; above it, alpha follows progress, so the
            // title appears at 0.2 opacity rather than fading in from 0.
            sinkText.setAlpha((scrollProgress < SEARCH_TITLE_ALPHA_THRESHOLD) ? 0 : scrollProgress);
        } else if (!keepVisibility) {
            // Without fading, a title not marked keepVisibility is hidden only when fully
            // collapsed.
            if (Math.abs(scrollY) == totalScrollRange) {
                sinkText.setVisibility(View.INVISIBLE);
            } else {
                sinkText.setVisibility(View.VISIBLE);
            }
        }

        ViewCompat.postInvalidateOnAnimation(sinkText);
        // Returning true tells CoordinatorLayout that the child's size or position changed.
        return true;
    }
}
