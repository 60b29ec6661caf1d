/*
 * Runs a screen whose app bar collapses as content scrolls ("sinking"), with the page titles drawn
 * as separate TextViews in the root CoordinatorLayout rather than in the toolbar. onCreate
 * inflates the fixed layout, installs the toolbar as the support action bar, and puts an
 * AppBarLayoutSpringBehavior on the app bar. It then applies the current sinking state and watches
 * the one-handed system setting. refreshSinkingState runs at start, when that setting changes, on
 * configuration changes and on multi-window changes; it turns sinking off in one-handed, landscape
 * or multi-window mode through disableSinkingExt, which blocks both dragging and nested scrolling,
 * waiting for layout if needed. The title methods create or rebuild the primary and secondary
 * title views and give each a CoordinatorLayout behavior that follows the app bar. About 100 ms
 * later the toolbar's action menu is measured to narrow the titles, so title setup needs
 * onCreate's fields to be set first.
 */
package com.talletia.mifavor.androidx.widget.sink;

import android.content.Context;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.ActionMenuView;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.AppBarLayoutSpringBehavior;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.talletia.extres.R;
import com.talletia.mifavor.androidx.behavior.BaseSinkGroupTitleBehavior;
import com.talletia.mifavor.androidx.behavior.BaseSinkSingleTitleBehavior;
import com.talletia.mifavor.androidx.behavior.BaseSinkTitleBehavior;
import com.talletia.mifavor.androidx.behavior.PrimaryGroupTitleBehavior;
import com.talletia.mifavor.androidx.behavior.SecondaryGroupTitleBehavior;
import com.talletia.mifavor.utils.SinkUtils;
import com.talletia.mifavor.widget.ActivityCommon;

/**
 * Subclasses supply the page content; the toolbar, app bar, collapsing layout and root coordinator
 * always come from activity_base_sink_layout.
 */
public class BaseSinkActivity extends AppCompatActivity {
    /**
     * Return values of getAppBarExpandState; the numbers are plain labels, not ordered by how far
     * the bar is open.
     */
    public static final int APPBAR_STATE_COLLAPSED = 2;
    public static final int APPBAR_STATE_EXPANDED = 1;
    public static final int APPBAR_STATE_EXPANDED_ACROSS_BOUNDARY = 4;
    public static final int APPBAR_STATE_IDLE = 3;
    public static final boolean DEBUG = false;
    public static final String TAG = "BS#BaseSinkActivity";
    /**
     * Settings.System key read by refreshSinkingState and watched by
     * registerOneHandedStateObserver; only the value 1 counts as on.
     */
    public static final String ONE_HANDED_STATE_KEY = "one_handed_state";
    public static final int ONE_HANDED_STATE_ON = 1;
    public static final int ONE_HANDED_STATE_OFF = 0;
    public CollapsingToolbarLayout mCollapsingToolbarLy;
    public ActivityCommon mActivityCommon;
    public AppBarLayout mAppBarLy;
    /**
     * Created by the first non-empty initTitleViewInternal call and null before that, so every
     * user checks for null.
     */
    @Nullable public TextView mPrimaryTitle;
    public CoordinatorLayout mRootCoordinatorLy;
    /**
     * Created only when a non-empty subtitle is given; once created it is reused, even while
     * detached from the root coordinator.
     */
    @Nullable public TextView mSecondaryTitle;
    public Toolbar mToolbar;
    /**
     * Last state asked of disableSinkingExt, set at once even when the app bar change waits for
     * layout; starting at false means a first request to enable does nothing.
     */
    public boolean mDisableSinkingStatus = false;

    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, so
     * onChange runs there and may touch views.
     */
    public ContentObserver mOneHandedStateObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            // Re-reads every input rather than using selfChange, so the result only depends on
            // current settings and window state.
            callRefreshSinkingState(BaseSinkActivity.this);
        }
    };

    /* Disable sinking in one-handed mode, landscape or multi-window mode, otherwise enable it */
    public final void refreshSinkingState() {
        // A missing setting reads as -1, which fails the comparison with ONE_HANDED_STATE_ON and
        // so counts as off.
        int oneHandedState = Settings.System.getInt(getContentResolver(), ONE_HANDED_STATE_KEY, -1);
        boolean isLandscape = SinkUtils.isLandscape(getResources());
        // isInMultiWindowMode exists from API 24 (N); on older releases multi-window is treated as
        // off.
        boolean isInMultiWindowMode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                ? isInMultiWindowMode()
                : false;
        // Example: portrait, single window, setting 0 takes the else branch and enables sinking;
        // setting 1 in the same window takes the first branch.
        if (ONE_HANDED_STATE_ON == oneHandedState || isLandscape || isInMultiWindowMode) {
            // The collapse and disable run 100 ms later on the app bar's queue, so sinking is not
            // yet off when this method returns, while enabling below takes effect at once or at
            // the next layout.
            mAppBarLy.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Collapses the bar without animation and re-posts title positions before
                    // locking it, so a disabled page always rests collapsed.
                    initPageSinkStatus(false);
                    disableSinkingExt(true);
                }
            }, 100);
        } else {
            disableSinkingExt(false);
        }
    }

    /**
     * Directly disable sinking.
     */
    @MainThread
    public void disableSinking() {
        // Scroll flags of 0 stop the collapsing toolbar from scrolling with content, which freezes
        // it in place.
        AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams) mCollapsingToolbarLy.getLayoutParams();
        params.setScrollFlags(0);
        mCollapsingToolbarLy.setLayoutParams(params);
        CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) mAppBarLy.getLayoutParams();
        // Pins the app bar to the same height that getAppBarExpandState uses as the toolbar
        // height.
        layoutParams.height = getResources().getDimensionPixelSize(R.dimen.mfvc_appbar_height);
        // Unlike disableSinkingExt, this neither touches mDisableSinkingStatus nor installs a drag
        // callback.
        mAppBarLy.setExpanded(false);
    }

    /**
     * Disable the sinking function according to the specified parameters,
     * you can choose whether to enable or disable the sinking function.
     *
     * @param disable true means disable sinking,false means open sinking.
     */
    @MainThread
    public void disableSinkingExt(boolean disable) {
        Log.d(TAG, "disableSinkingExt in:disable= " + disable);
        // A repeated request for the current state returns here, so frequent refreshes from
        // configuration and setting changes do not stack layout listeners.
        if (disable == mDisableSinkingStatus) {
            return;
        }
        if (disable) {
            mDisableSinkingStatus = true;
            //If AppbarLayout is already laid out, directly set the DragCallback and setAcceptNestedScroll.
            if (ViewCompat.isLaidOut(mAppBarLy)) {
                // A DragCallback that returns false stops the bar from being dragged by touch;
                // nested scroll is blocked separately, and both are needed to freeze the bar.
                setAppBarDragCallback(new AppBarLayout.Behavior.DragCallback() {
                    @Override
                    public boolean canDrag(@NonNull AppBarLayout appBarLayout) {
                        return false;
                    }
                });
                // Acts only when the app bar's behavior is the AppBarLayoutSpringBehavior set in
                // initViews.
                setAppBarAcceptNestedScroll(false);
            } else {
                // AppBarLayout is not laid out, need register a global layout listener to disable Sinking.
                mAppBarLy.getViewTreeObserver().addOnGlobalLayoutListener(
                        new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                // Removing the listener first makes the deferred change run at the
                                // first global layout only.
                                mAppBarLy.getViewTreeObserver().removeOnGlobalLayoutListener(
                                        this);
                                /* Forbid dragging and set the appBarLayout accept nested scroll false. */
                                callSetAppBarDragCallback(BaseSinkActivity.this,
                                        new AppBarLayout.Behavior.DragCallback() {
                                            @Override
                                            public boolean canDrag(@NonNull AppBarLayout appBarLayout) {
                                                return false;
                                            }
                                        });
                                callSetAppBarAcceptNestedScroll(BaseSinkActivity.this,
                                        false);
                            }
                        });
            }
        } else {
            mDisableSinkingStatus = false;
            if (ViewCompat.isLaidOut(mAppBarLy)) {
                /* AppBarLayout is laid out and set the appBarLayout accept nested scroll true. */
                setAppBarDragCallback(null);
                setAppBarAcceptNestedScroll(true);
            } else {
                /* AppBarLayout is not laid out, need register a global layout listener to enable Sinking. */
                mAppBarLy.getViewTreeObserver().addOnGlobalLayoutListener(
                        new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                // Same once-only removal as the disable branch; both listeners can
                                // be queued if the state flips twice before the first layout, and
                                // they then run in order.
                                mAppBarLy.getViewTreeObserver().removeOnGlobalLayoutListener(
                                        this);
                                /* Reset the drag callback and set the appBarLayout accept nested scroll true. */
                                callSetAppBarDragCallback(BaseSinkActivity.this, null);
                                callSetAppBarAcceptNestedScroll(BaseSinkActivity.this, true);
                            }
                        });
            }
        }
    }

    public final void addToRootCoordinatorLy(@NonNull View child, @NonNull CoordinatorLayout.LayoutParams params) {
        try {
            // Errors from addView, such as a child that already has a parent, are logged and
            // swallowed, so callers get no sign that the view was not added.
            mRootCoordinatorLy.addView(child, params);
        } catch (Exception e) {
            Log.e(TAG, "addToRootCoordinatorLy, Exception", e);
        }
    }

    public int getAppBarExpandState() {
        // The app bar's top is 0 when fully open and falls to minus the total scroll range when
        // fully collapsed.
        int appBarLyTop = mAppBarLy.getTop();
        int appBarLyTotalScrollRange = mAppBarLy.getTotalScrollRange();
        int ret;
        if (0 == appBarLyTop) {
            int toolbarHeight = getResources().getDimensionPixelSize(R.dimen.mfvc_appbar_height);
            int appbarHeight = mAppBarLy.getBottom();
            // Example with toolbar height 168 and scroll range 300: a bottom of 468 gives
            // EXPANDED, while 500 (bar taller than its resting height) gives
            // EXPANDED_ACROSS_BOUNDARY.
            ret = appbarHeight > toolbarHeight + appBarLyTotalScrollRange ? APPBAR_STATE_EXPANDED_ACROSS_BOUNDARY : APPBAR_STATE_EXPANDED;
        } else if (Math.abs(appBarLyTop) == appBarLyTotalScrollRange) {
            ret = APPBAR_STATE_COLLAPSED;
        } else {
            ret = APPBAR_STATE_IDLE;
        }
        return ret;
    }

    public final void callDependentViewChangedOfTitleView(@Nullable final TextView titleView) {
        // Null titles and titles not in the root coordinator are skipped, so calling this before
        // the titles exist is harmless.
        if (null == titleView) {
            Log.w(TAG, "callDependentViewChangedOfTitleView, titleView is null !!!");
            return;
        }
        int titleIndex = mRootCoordinatorLy.indexOfChild(titleView);
        if (titleIndex < 0) {
            Log.w(TAG, "callDependentViewChangedOfTitleView, titleIndex < 0 !!!");
            return;
        }

        // Posting defers the update until after the current pass, when the view's layout params
        // and behavior are in place.
        titleView.post(new Runnable() {
            public void run() {
                ViewGroup.LayoutParams params = titleView.getLayoutParams();
                if ((null == params) || !(params instanceof CoordinatorLayout.LayoutParams)) {
                    Log.w(TAG, "callDependentViewChangedOfTitleView, "
                            + "params is null or not CoordinatorLayout.LayoutParams !!!");
                    return;
                }

                CoordinatorLayout.Behavior behavior = ((CoordinatorLayout.LayoutParams) params).getBehavior();
                if (null == behavior) {
                    Log.w(TAG, "callDependentViewChangedOfTitleView, behavior is null!!!");
                    return;
                }

                // Passes the app bar as the dependency, so the behavior places the title for the
                // bar's current offset without waiting for CoordinatorLayout to report a change.
                behavior.onDependentViewChanged(mRootCoordinatorLy, titleView, mAppBarLy);
            }
        });
    }

    /* The page initializes the position of the sink. */
    public void initPageSinkStatus(boolean expanded) {
        // No animation, so the titles are placed for the final offset at once.
        mAppBarLy.setExpanded(expanded, false);
        // Runs for both titles; a missing secondary title only logs a warning.
        callDependentViewChangedOfTitleView(mPrimaryTitle);
        callDependentViewChangedOfTitleView(mSecondaryTitle);
    }

    public void initTitleView(@StringRes int mainTitleId) {
        // A null subtitle leads to the single-title layout.
        initTitleView(getString(mainTitleId), null);
    }

    public final void initActionBar() {
        try {
            // Any failure here, including a missing toolbar, is logged and swallowed, leaving the
            // activity without a support action bar.
            mToolbar = findViewById(R.id.base_sink_toolbar);
            setSupportActionBar(mToolbar);
            ActionBar actionBar = getSupportActionBar();
            // Hides the built-in toolbar title because the pages draw their own title TextViews.
            actionBar.setDisplayShowTitleEnabled(false);
        } catch (Exception e) {
            Log.e(TAG, "init Action Bar error, e = ", e);
        }
    }

    public final void registerOneHandedStateObserver() {
        // Applies the current state before registering, because the observer only fires on later
        // changes.
        refreshSinkingState();
        /* Observe one hand model change */
        getContentResolver().registerContentObserver(Settings.System.getUriFor(ONE_HANDED_STATE_KEY), true,
                mOneHandedStateObserver);
    }

    public final void initSecondaryTitleInternal(@NonNull final String secondaryTitle,
                                            final boolean withIcon,
                                            final boolean withExtra,
                                            boolean isSearch,
                                            int titleViewStartMargin,
                                            @NonNull final String mainTitle,
                                            int width) {
        // Creates the view only once; when it already exists this returns without changing its
        // text, which is why callers use updateSecondaryTitleInternal instead.
        if (null != mSecondaryTitle) {
            Log.w(TAG, "initSecondaryTitleInternal, mSecondaryTitle is not null !");
            return;
        }

        mSecondaryTitle = new TextView(this);
        mSecondaryTitle.setId(R.id.base_sink_page_secondary_title);
        mSecondaryTitle.setVerticalScrollBarEnabled(false);
        mSecondaryTitle.setText(secondaryTitle);
        mSecondaryTitle.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        mSecondaryTitle.setTextAppearance(R.style.mfvc_appbar_secondary_font);
        // The size comes back already in pixels, so it is applied with COMPLEX_UNIT_PX to avoid a
        // second conversion.
        float fontSize = getResources().getDimensionPixelSize(R.dimen.mfvc_secondary_font02_size_dp);
        mSecondaryTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);

        // Uses the same width and start margin as the primary title so the two line up.
        CoordinatorLayout.LayoutParams layoutParams = new CoordinatorLayout.LayoutParams(width,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.setMarginStart(titleViewStartMargin);
        // The behavior gets both title strings along with the layout flags.
        CoordinatorLayout.Behavior behavior = new SecondaryGroupTitleBehavior(this,
                withIcon,
                withExtra,
                isSearch,
                mainTitle,
                secondaryTitle);
        layoutParams.setBehavior(behavior);

        // The view goes into the root coordinator, not into the app bar, so only its behavior
        // decides where it sits.
        addToRootCoordinatorLy(mSecondaryTitle, layoutParams);
    }

    public final void initTitleViewInternal(@NonNull final String mainTitle,
                                       @Nullable final String secondaryTitle,
                                       final boolean withIcon,
                                       final boolean withExtra,
                                       final boolean withPadding,
                                       boolean isSearch) {
        // An empty main title creates nothing and schedules no menu width update.
        if ((null == mainTitle) || mainTitle.isEmpty()) {
            Log.w(TAG, "initTitleViewInternal, input primary title is Empty !!!");
            return;
        }
        int width = SinkUtils.calculateTitleViewWidth(BaseSinkActivity.this);
        int titleViewStartMargin;
        // Search takes priority over the icon flag: a search page with an icon still uses the
        // xlarge margin.
        if (isSearch) {
            titleViewStartMargin = getResources().getDimensionPixelSize(R.dimen.mfvc_xlarge_padding);
        } else if (withIcon) {
            titleViewStartMargin = getResources().getDimensionPixelSize(R.dimen.mfvc_list_ic_txt_left_padding);
        } else {
            titleViewStartMargin = getResources().getDimensionPixelSize(R.dimen.mfvc_xlarge_padding);
        }

        // Behaviors and margins are fixed when the primary title is created; later calls only
        // change text, so changing layout flags needs updateTitleViewInternal.
        if (null == mPrimaryTitle) {
            /* create primary title for main title bar */
            mPrimaryTitle = new TextView(this);
            mPrimaryTitle.setId(R.id.base_sink_page_primary_title);
            mPrimaryTitle.setVerticalScrollBarEnabled(false);
            mPrimaryTitle.setText(mainTitle);
            mPrimaryTitle.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);

            final CoordinatorLayout.LayoutParams layoutParams = new CoordinatorLayout.LayoutParams(width,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.setMarginStart(titleViewStartMargin);

            // A non-empty subtitle selects the paired group behaviors; otherwise the single-title
            // behavior is used.
            if (null != secondaryTitle && !secondaryTitle.isEmpty()) {
                layoutParams.setBehavior(new PrimaryGroupTitleBehavior(this,
                        withIcon,
                        withExtra,
                        withPadding,
                        isSearch,
                        mainTitle,
                        secondaryTitle));
                // The primary title is added before the secondary one, so it comes first among the
                // root coordinator's children.
                addToRootCoordinatorLy(mPrimaryTitle, layoutParams);
                // A secondary title may already exist from an earlier call; then only its text is
                // replaced.
                if (null == mSecondaryTitle) {
                    initSecondaryTitleInternal(secondaryTitle,
                            withIcon,
                            withPadding,
                            isSearch,
                            titleViewStartMargin,
                            mainTitle,
                            width);
                } else {
                    updateSecondaryTitleInternal(secondaryTitle);
                }
            } else {
                layoutParams.setBehavior(new BaseSinkSingleTitleBehavior(this,
                        withIcon,
                        withExtra,
                        isSearch,
                        mainTitle));
                addToRootCoordinatorLy(mPrimaryTitle, layoutParams);
            }
        } else {
            // A null or empty subtitle here leaves any existing secondary title untouched; it is
            // not removed.
            mPrimaryTitle.setText(mainTitle);
            if (null != secondaryTitle && !secondaryTitle.isEmpty()) {
                if (null == mSecondaryTitle) {
                    initSecondaryTitleInternal(secondaryTitle,
                            withIcon,
                            withPadding,
                            isSearch,
                            titleViewStartMargin,
                            mainTitle,
                            width);
                } else {
                    updateSecondaryTitleInternal(secondaryTitle);
                }
            }
        }

        // Every non-empty call schedules a new menu measurement, since menu items may have
        // appeared meanwhile.
        delayUpdateTitleWidthByMenu();
    }

    public final void initViews() {
        // initViews has to run before anything that reads mAppBarLy or the coordinator; onCreate
        // calls it before the sinking state is first applied.
        mRootCoordinatorLy = findViewById(R.id.base_sink_root_coordinator_layout);
        mAppBarLy = findViewById(R.id.base_sink_app_bar_layout);
        CoordinatorLayout.LayoutParams appBarLayoutParams = (CoordinatorLayout.LayoutParams) mAppBarLy.getLayoutParams();
        Context context = mAppBarLy.getContext();
        if (null == context) {
            context = getApplicationContext();
        }
        // Replaces whatever behavior the layout declared, so the nested-scroll switch in
        // setAppBarAcceptNestedScroll can find its target.
        appBarLayoutParams.setBehavior(new AppBarLayoutSpringBehavior(context));
        // Setting the params back makes the new behavior take effect for the next layout.
        mAppBarLy.setLayoutParams(appBarLayoutParams);

        // Only disableSinking reads this view.
        mCollapsingToolbarLy = findViewById(R.id.base_sink_collapsing_toolbar_layout);
    }

    /**
     * true means set AppBarLayout accept nested scroll,false means that
     * AppBarLayout don't accept.
     */
    public final void setAppBarAcceptNestedScroll(boolean accept) {
        // Without the AppBarLayoutSpringBehavior from initViews this only logs and returns.
        Log.d(TAG, "setAppBarAcceptNestedScroll: accept=" + accept);
        ViewGroup.LayoutParams params = mAppBarLy.getLayoutParams();
        if (null == params) {
            Log.w(TAG, "setAppBarAcceptNestedScroll, params is null !!!");
            return;
        }
        CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) params;
        CoordinatorLayout.Behavior behavior = layoutParams.getBehavior();
        if (null == behavior || !(behavior instanceof AppBarLayoutSpringBehavior)) {
            Log.w(TAG, "setAppBarAcceptNestedScroll, behavior is null or not AppBarLayoutSpringBehavior !!!");
            return;
        }
        ((AppBarLayoutSpringBehavior) behavior).setAcceptNestedScroll(accept);
    }

    /**
     * This runs only for changes the activity declares it handles itself; other changes recreate
     * the activity, and onCreate then applies the state again.
     */
    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        /* Adapt to landscape mode of large-screen devices */
        refreshSinkingState();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Calls super so that an override of setContentView in a subclass does not replace the
        // base layout.
        super.setContentView(R.layout.activity_base_sink_layout);
        // Order matters: the toolbar and views must be bound before the observer registration
        // below triggers refreshSinkingState.
        initActionBar();
        initViews();
        mActivityCommon = new ActivityCommon(this);
        mActivityCommon.onCreate();
        registerOneHandedStateObserver();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering stops the settings observer from calling refreshSinkingState on a
        // destroyed activity.
        mActivityCommon.onDestroy();
        // Unregister one hand model change observer
        getContentResolver().unregisterContentObserver(mOneHandedStateObserver);
    }

    /* Adapt to multi-window mode of large-screen devices */
    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode, Configuration configuration) {
        // Multi-window is one of the inputs to refreshSinkingState, so the state is worked out
        // again here.
        super.onMultiWindowModeChanged(isInMultiWindowMode, configuration);
        refreshSinkingState();
    }

    public final void setAppBarDragCallback(@Nullable AppBarLayout.Behavior.DragCallback callback) {
        // Accepts a null callback to clear a previous one; does nothing unless the behavior is an
        // AppBarLayout.Behavior or a subclass.
        ViewGroup.LayoutParams params = mAppBarLy.getLayoutParams();
        if (null == params) {
            Log.w(TAG, "setAppBarDragCallback, params is null !!!");
            return;
        }
        CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) params;
        CoordinatorLayout.Behavior behavior = layoutParams.getBehavior();
        if (null == behavior || !(behavior instanceof AppBarLayout.Behavior)) {
            Log.w(TAG, "setAppBarDragCallback, behavior is null or not AppBarLayout.Behavior !!!");
            return;
        }
        ((AppBarLayout.Behavior) behavior).setDragCallback(callback);
    }

    /**
     * Changes only the text; the behavior keeps the strings it was built with.
     */
    public final void updateSecondaryTitleInternal(@NonNull String secondaryTitle) {
        if (null == mSecondaryTitle) {
            Log.w(TAG, "updateSecondaryTitleInternal, mSecondaryTitle is null !");
            return;
        }

        mSecondaryTitle.setText(secondaryTitle);
    }

    public final void updateTitleViewInternal(@NonNull final String title,
                                         @Nullable final String subTitle,
                                         final boolean withIcon,
                                         final boolean withExtra,
                                         final boolean withPadding,
                                         boolean isSearch) {
        // Unlike initTitleViewInternal, this rebuilds existing titles: both views are detached,
        // given new behaviors, reattached and positioned at once.
        if (title.isEmpty()) {
            Log.w(TAG, "updateTitleViewInternal, input primary title text is Empty !!!");
            return;
        }
        if (null == mPrimaryTitle) {
            Log.w(TAG, "updateTitleViewInternal, primary title is null, has not been initialized !!!");
            return;
        }
        // Detaching first is required because addView fails on a child that still has a parent.
        mRootCoordinatorLy.removeView(mPrimaryTitle);
        if (null != mSecondaryTitle) {
            mRootCoordinatorLy.removeView(mSecondaryTitle);
        }
        final int width = SinkUtils.calculateTitleViewWidth(BaseSinkActivity.this);

        mPrimaryTitle.setText(title);
        // Layout params survive removeView, so width and other settings from the first setup are
        // reused; new params are made only if none are set.
        CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) mPrimaryTitle.getLayoutParams();
        if (null == layoutParams) {
            layoutParams = new CoordinatorLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        int titleViewStartMargin;
        if (isSearch) {
            titleViewStartMargin = getResources().getDimensionPixelSize(R.dimen.mfvc_xlarge_padding);
        } else if (withIcon) {
            titleViewStartMargin = getResources().getDimensionPixelSize(R.dimen.mfvc_list_ic_txt_left_padding);
        } else {
            titleViewStartMargin = getResources().getDimensionPixelSize(R.dimen.mfvc_xlarge_padding);
        }
        layoutParams.setMarginStart(titleViewStartMargin);
        // With no subtitle the detached secondary view is not added back but stays in
        // mSecondaryTitle, so a later call with a subtitle reuses it.
        if ((null != subTitle) && !subTitle.isEmpty()) {
            if (null == mSecondaryTitle) {
                mSecondaryTitle = new TextView(this);
                mSecondaryTitle.setId(R.id.base_sink_page_secondary_title);
                mSecondaryTitle.setVerticalScrollBarEnabled(false);
                mSecondaryTitle.setText(subTitle);
                mSecondaryTitle.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);

                mSecondaryTitle.setTextAppearance(R.style.mfvc_appbar_secondary_font);
                float fontSize = getResources().getDimensionPixelSize(R.dimen.mfvc_secondary_font02_size_dp);
                mSecondaryTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
            }

            BaseSinkGroupTitleBehavior behavior = new PrimaryGroupTitleBehavior(this,
                    withIcon, withExtra, withPadding, isSearch, title, subTitle);
            layoutParams.setBehavior(behavior);
            addToRootCoordinatorLy(mPrimaryTitle, layoutParams);
            // Called directly rather than posted, so the title takes its place for the current app
            // bar offset right away.
            behavior.onDependentViewChanged(mRootCoordinatorLy, mPrimaryTitle, mAppBarLy);

            // Sets the text again because a reused secondary view still holds its old text.
            mSecondaryTitle.setText(subTitle);
            CoordinatorLayout.LayoutParams subTitleLayoutParams = (CoordinatorLayout.LayoutParams) mSecondaryTitle.getLayoutParams();
            if (null == subTitleLayoutParams) {
                subTitleLayoutParams = new CoordinatorLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            // The secondary title always gets the same start margin as the primary title.
            subTitleLayoutParams.setMarginStart(titleViewStartMargin);
            BaseSinkGroupTitleBehavior subTitleBehavior = new SecondaryGroupTitleBehavior(this,
                    withIcon, withPadding, isSearch, title, subTitle);
            subTitleLayoutParams.setBehavior(subTitleBehavior);
            addToRootCoordinatorLy(mSecondaryTitle, subTitleLayoutParams);
            subTitleBehavior.onDependentViewChanged(mRootCoordinatorLy, mSecondaryTitle, mAppBarLy);
        } else {
            BaseSinkSingleTitleBehavior behavior = new BaseSinkSingleTitleBehavior(this,
                    withIcon, withExtra, isSearch, title);
            layoutParams.setBehavior(behavior);
            addToRootCoordinatorLy(mPrimaryTitle, layoutParams);
            behavior.onDependentViewChanged(mRootCoordinatorLy, mPrimaryTitle, mAppBarLy);
        }
        // Reattached titles get a menu-based width decrement again after the usual 100 ms delay.
        delayUpdateTitleWidthByMenu();
    }

    public final void updateTitleWidthByToolbar(@NonNull final View view) {
        if (ViewCompat.isLaidOut(view)) {
            int paddingEnd = mToolbar.getPaddingEnd();
            // Example: a 144 px menu with 16 px toolbar end padding gives a decrement of 160 px
            // for both titles.
            int menuWidth = view.getWidth() + paddingEnd;
            updateWidthDecrementOfTitleViewInternal(mPrimaryTitle, menuWidth);
            updateWidthDecrementOfTitleViewInternal(mSecondaryTitle, menuWidth);
        } else {
            // If the menu view has not been laid out its width would be 0, so the measurement
            // waits for one global layout.
            view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    int paddingEnd = mToolbar.getPaddingEnd();
                    int menuWidth = view.getWidth() + paddingEnd;
                    callUpdateWidthDecrement(BaseSinkActivity.this, mPrimaryTitle, menuWidth);
                    callUpdateWidthDecrement(BaseSinkActivity.this, mSecondaryTitle, menuWidth);
                }
            });
        }
    }

    public final void updateWidthDecrementOfTitleViewInternal(@Nullable final TextView titleView,
                                                         final int decrement) {
        // Null or detached titles are skipped, so a missing secondary title costs only a warning.
        if (null == titleView) {
            Log.w(TAG, "updateWidthDecrementOfTitleViewInternal, titleView is null !!!");
            return;
        }

        int titleIndex = mRootCoordinatorLy.indexOfChild(titleView);
        if (titleIndex < 0) {
            Log.w(TAG, "updateWidthDecrementOfTitleViewInternal, titleIndex < 0 !!!");
            return;
        }

        // Posted so the change applies after the current layout pass.
        titleView.post(new Runnable() {
            public void run() {
                ViewGroup.LayoutParams params = titleView.getLayoutParams();
                if ((null == params) || !(params instanceof CoordinatorLayout.LayoutParams)) {
                    Log.w(TAG, "updateWidthDecrementOfTitleViewInternal, "
                            + "params is null or not CoordinatorLayout.LayoutParams !!!");
                    return;
                }

                CoordinatorLayout.Behavior behavior = ((CoordinatorLayout.LayoutParams) params).getBehavior();
                if ((null != behavior) && behavior instanceof BaseSinkTitleBehavior) {
                    ((BaseSinkTitleBehavior) behavior).setCollapsedTitleWidthDecrement(decrement);
                    behavior.onDependentViewChanged(mRootCoordinatorLy, titleView, mAppBarLy);
                } else {
                    Log.w(TAG, "updateWidthDecrementOfTitleViewInternal, "
                            + "behavior is null or not BaseSinkTitleBehavior4 !!!");
                }
            }
        });
    }

    public void updatePrimaryTitleTextColor(int color) {
        if (null == mPrimaryTitle) {
            return;
        }
        mPrimaryTitle.setTextColor(color);
        Log.d(TAG, "updatePrimaryTitleTextColor. color = " + color);
        // Unlike the width update this is not posted, so the color reaches the behavior at once.
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) mPrimaryTitle.getLayoutParams();
        if (null == params) {
            Log.d(TAG, "updatePrimaryTitleTextColor, " + "params is null or not CoordinatorLayout.LayoutParams!");
            return;
        }

        CoordinatorLayout.Behavior behavior = params.getBehavior();
        // The color is kept in the behavior as well as set on the view, and onDependentViewChanged
        // then applies it for the current offset.
        if ((null != behavior) && behavior instanceof BaseSinkTitleBehavior) {
            ((BaseSinkTitleBehavior) behavior).setPrimaryTitleTextColor(color);
            behavior.onDependentViewChanged(mRootCoordinatorLy, mPrimaryTitle, mAppBarLy);
        } else {
            Log.d(TAG, "updatePrimaryTitleTextColor, " + "behavior is null or not BaseSinkTitleBehavior!");
        }
    }

    /**
     * Update the main and sub-titles, if the parameter is null, the corresponding
     * title position will not be updated.
     */
    @MainThread
    public void updateTitleText(@Nullable final String primaryTitle, @Nullable String secondaryTitle) {
        // A null argument leaves that title alone; titles that do not exist yet are not created,
        // so text given before init is lost.
        if (null != primaryTitle) {
            if (null != mPrimaryTitle) {
                mPrimaryTitle.setText(primaryTitle);
            }
        }

        if (null != secondaryTitle) {
            if (null != mSecondaryTitle) {
                mSecondaryTitle.setText(secondaryTitle);
            }
        }
    }

    public void initTitleView(@NonNull String mainTitle) {
        // A null subtitle gives the single-title layout.
        initTitleView(mainTitle, null);
    }

    public void initTitleView(@StringRes int mainTitleId, @StringRes int subTitleId) {
        // Both resources are resolved, so the subtitle id must be valid.
        initTitleView(getString(mainTitleId), getString(subTitleId));
    }

    public void initTitleView(@NonNull String mainTitle, @Nullable String subTitle) {
        // Defaults: icon, extra and padding are all true.
        initTitleView(mainTitle, subTitle, true, true, true);
    }

    @MainThread
    public void initTitleView(@NonNull String mainTitle,
                              @Nullable String subTitle,
                              boolean withIcon,
                              boolean withExtra,
                              boolean withPadding) {
        // Non-search titles use the icon margin whenever withIcon is true.
        initTitleViewInternal(mainTitle, subTitle, withIcon, withExtra, withPadding, false);
    }

    public static void callRefreshSinkingState(BaseSinkActivity activity) {
        // Static helpers like this let anonymous listeners and runnables call instance methods
        // through a given activity.
        activity.refreshSinkingState();
    }

    public static void callSetAppBarDragCallback(BaseSinkActivity activity,
                                                  AppBarLayout.Behavior.DragCallback callback) {
        // Same as setAppBarDragCallback on the given activity.
        activity.setAppBarDragCallback(callback);
    }

    public static void callSetAppBarAcceptNestedScroll(BaseSinkActivity activity, boolean accept) {
        // Same as setAppBarAcceptNestedScroll on the given activity.
        activity.setAppBarAcceptNestedScroll(accept);
    }

    public static void callUpdateTitleWidthByToolbar(BaseSinkActivity activity, View view) {
        // Same as updateTitleWidthByToolbar on the given activity.
        activity.updateTitleWidthByToolbar(view);
    }

    public static void callUpdateWidthDecrement(BaseSinkActivity activity,
                                                 TextView titleView,
                                                 int decrement) {
        // Same as updateWidthDecrementOfTitleViewInternal on the given activity.
        activity.updateWidthDecrementOfTitleViewInternal(titleView, decrement);
    }

    public boolean getDisableSinkingStatus() {
        // During the 100 ms delay in refreshSinkingState this still holds the old value.
        return mDisableSinkingStatus;
    }

    public final void delayUpdateTitleWidthByMenu() {
        // Waits 100 ms so the toolbar can add its menu view; if it still has none, nothing happens
        // and the titles keep their earlier decrement.
        mToolbar.postDelayed(new Runnable() {
            @Override
            public void run() {
                int childCount = mToolbar.getChildCount();
                for (int i = 0; i < childCount; ++i) {
                    View child = mToolbar.getChildAt(i);
                    /* here we need to find out the MenuView view in action bar. */
                    if ((null != child) && (child instanceof ActionMenuView)) {
                        callUpdateTitleWidthByToolbar(BaseSinkActivity.this, child);
                        break;
                    }
                }
            }
        }, 100);
    }

    /* Use the initSearchTitleView function when search title should be layout. */
    @MainThread
    public void initSearchTitleView(@NonNull String mainTitle,
                                    @Nullable String subTitle,
                                    boolean withIcon,
                                    boolean withExtra,
                                    boolean withPadding) {
        // isSearch true selects the xlarge start margin even when withIcon is true.
        initTitleViewInternal(mainTitle, subTitle, withIcon, withExtra, withPadding, true);
    }

    public boolean isAppBarLyFullyExpanded() {
        // Checks only the top, so it is also true in the EXPANDED_ACROSS_BOUNDARY state.
        return mAppBarLy.getTop() == 0;
    }

    /* Use the updateSearchTitleView function when search title should be layout. */
    @MainThread
    public void updateSearchTitleView(@NonNull String title,
                                      @Nullable String subTitle,
                                      boolean withIcon,
                                      boolean withExtra,
                                      boolean withPadding) {
        // Rebuilds existing titles with the search margin rule; nothing happens unless the primary
        // title was set up before.
        updateTitleViewInternal(title, subTitle, withIcon, withExtra, withPadding, true);
    }

    @MainThread
    public void updateTitleView(@NonNull String title,
                                @Nullable String subTitle,
                                boolean withIcon,
                                boolean withExtra,
                                boolean withPadding) {
        // Rebuilds existing titles with the non-search margin rule; nothing happens unless the
        // primary title was set up before.
        updateTitleViewInternal(title, subTitle, withIcon, withExtra, withPadding, false);
    }
}
