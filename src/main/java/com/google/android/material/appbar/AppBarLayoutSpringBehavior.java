/*
 * Stretches an AppBarLayout past its fully expanded height when a nested scroll keeps pulling down
 * at the top, then animates it back, and snaps the bar to a child edge when scrolling ends. Nested
 * scroll callbacks pass offsets to setHeaderTopBottomOffsetInternal, which either shrinks or grows
 * the stretch amount mOffsetSpring or hands the offset to the library behavior. The stretch is
 * applied by setting the bar's layout height to mPreHeadHeight plus mOffsetSpring.
 * onStopNestedScroll, onFlingFinished and a cancelled dragged touch start the snap animation, and
 * onStopNestedScroll also starts the recovery animation. A nested scroll the library accepts
 * cancels both animations.
 */
package com.google.android.material.appbar;

import android.animation.ValueAnimator;
import android.content.Context;
import android.os.SystemProperties;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.OverScroller;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.math.MathUtils;
import androidx.core.view.ViewCompat;
import androidx.core.widget.NestedScrollView;

import com.talletia.extres.R;

/**
 * AppBar Spring Behavior
 */
public class AppBarLayoutSpringBehavior extends AppBarLayout.Behavior {
    private static final String TAG = "BS#AppBarLySpringBehavior";
    private static final boolean DEBUG = false;

    /**
     * Always true, so onStopNestedScroll snaps whenever its type check passes.
     */
    private static final boolean CUSTOM_SNAP = true;
    private static final int SPRING_ANIMATION_DURATION = 250;
    /**
     * Type tag for offset changes that come from setHeaderTopBottomOffset and the animators rather
     * than from a typed nested scroll; setHeaderTopBottomOffsetInternal and
     * updateSpringHeaderHeightWithType use it to tell the two apart.
     */
    private static final int TYPE_DEFAULT = -1;
    /**
     * Pixels the bar is stretched beyond mPreHeadHeight; it is changed only by
     * setAppBarLayoutHeight, whose callers pass only values of zero or more.
     */
    private int mOffsetSpring = 0;
    /**
     * Expanded height, summed from the children's measured heights and margins; zero until
     * captured, then never updated.
     */
    private int mPreHeadHeight = 0;
    /**
     * Type of the most recent onStartNestedScroll, checked in onStopNestedScroll.
     */
    private int mLastStartedType;
    @Nullable
    private ValueAnimator mSpringRecoverAnimator = null;
    private boolean mSpringRecoverAnimatorStarted = false;
    @Nullable
    private ValueAnimator mOffsetAnimator = null;
    private static final int MAX_OFFSET_ANIMATION_DURATION = 250;

    /**
     * Set when the scrolling child consumed part of a downward scroll before any stretch existed,
     * which blocks stretching until the scroll stops.
     */
    private boolean mFirstDownScroll = false;
    /**
     * When false, onStartNestedScroll declines nested scrolls, though it still cancels running
     * animations first.
     */
    private boolean mAcceptNestedScroll = true;
    private int mLastNestedScrollDy = 0;

    /**
     * True after a switch from upward to downward scrolling in one nested scroll; onNestedScroll
     * then skips the stretch if the bar is fully collapsed and the target is not a
     * NestedScrollView.
     */
    private boolean mAppBarLyVibrateFlag = false;

    // Track whether a touch sequence moved and ended with an UP event
    private boolean mUpEventReceived = false;
    private boolean mMoveEventReceived = false;

    /**
     * Unlike the context-only constructor, this one does not call initOverScroller.
     */
    public AppBarLayoutSpringBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AppBarLayoutSpringBehavior(@NonNull Context context) {
        super();
        initOverScroller(context);
    }

    /**
     * Replaces the inherited scroller only when the feature property is set; a failure is logged
     * and the field keeps its prior value.
     */
    private void initOverScroller(@NonNull Context context) {
        if (!isSmartSlideFeatureEnabled()) return;
        try {
            scroller = new OverScroller(context);
        } catch (Throwable e) {
            Log.e(TAG, "initOverScroller Throwable", e);
        }
    }

    /**
     * Defaults to false, and any exception while reading the property also gives false.
     */
    private static boolean isSmartSlideFeatureEnabled() {
        try {
            return SystemProperties.getBoolean(
                    "ro.vendor.feature.mfv_feature_smartslide", false);
        } catch (Exception e) {
            Log.e(TAG, "isSmartSlideFeatureEnabled Exception", e);
            return false;
        }
    }

    /**
     * Takes effect at the next onStartNestedScroll; an already accepted scroll continues.
     */
    public void setAcceptNestedScroll(boolean accept) {
        mAcceptNestedScroll = accept;
    }

    @Override
    public void onFlingFinished(@NonNull CoordinatorLayout parent, @NonNull AppBarLayout layout) {
        super.onFlingFinished(parent, layout);
        snapToChildIfNeeded(parent, layout);
    }

    @Override
    public boolean onMeasureChild(CoordinatorLayout parent, AppBarLayout child, int parentWidthMeasureSpec, int widthUsed, int parentHeightMeasureSpec, int heightUsed) {
        // Captures the expanded height once the bar has been laid out with a nonzero height; later
        // measures, including those caused by stretching, leave it alone so it stays the baseline
        // for lp.height.
        boolean result = super.onMeasureChild(parent, child, parentWidthMeasureSpec, widthUsed, parentHeightMeasureSpec, heightUsed);
        if (mPreHeadHeight == 0 && child.getHeight() != 0) {
            mPreHeadHeight = getHeaderExpandedHeight(child);
        }
        return result;
    }

    @Override
    public void onNestedPreScroll(CoordinatorLayout coordinatorLayout, @NonNull AppBarLayout abl, View target, int dx, int dy, int[] consumed, int type) {
        if (dy != 0) {
            int min;
            int max;

            // Negative dy scrolls toward the top: the bar may move from fully collapsed down by
            // its down pre-scroll range. Positive dy lets it collapse by up to its up pre-scroll
            // range.
            if (dy < 0) {
                min = -abl.getTotalScrollRange();
                max = min + abl.getDownNestedPreScrollRange();
            } else {
                min = -abl.getUpNestedPreScrollRange();
                max = 0;
            }
            mAppBarLyVibrateFlag = false;
            // Detects the reversal; onStartNestedScroll clears both values.
            if (mLastNestedScrollDy > 0 && dy < 0) {
                mAppBarLyVibrateFlag = true;
            }
            mLastNestedScrollDy = dy;
            if (min != max) {
                if (dy > 0 && mOffsetSpring > 0 && abl.getHeight() > mPreHeadHeight
                        && !mSpringRecoverAnimatorStarted) {
                    boolean isNestedScrollView = target instanceof NestedScrollView;
                }
                // scroll goes through the setHeaderTopBottomOffset override with TYPE_DEFAULT, so
                // while stretched an upward dy shrinks the stretch first: stretch 30, offset 0 and
                // dy 10 request -10 and leave a stretch of 20.
                consumed[1] = scroll(coordinatorLayout, abl, dy, min, max);
            }
        }
        if (abl.isLiftOnScroll()) {
            abl.setLiftedState(abl.shouldLift(target));
        }
    }

    @Override
    public void onNestedScroll(CoordinatorLayout coordinatorLayout, @NonNull AppBarLayout abl, View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int type, int[] consumed) {
        // Negative unconsumed dy means the content has hit its top while the finger still pulls
        // down, the case that stretches the bar.
        if (dyUnconsumed < 0) {
            // If the child scrolled in this same step and there is no stretch yet, the rest of
            // this nested scroll will not stretch.
            if (dyConsumed < 0 && mOffsetSpring <= 0) mFirstDownScroll = true;
            if (!mFirstDownScroll) {
                int appBarLyTop = abl.getTop();
                if (target instanceof NestedScrollView
                        || (Math.abs(appBarLyTop) < abl.getTotalScrollRange()) || !mAppBarLyVibrateFlag) {
                    // The request is the current offset minus dyUnconsumed, so at offset 0 a
                    // dyUnconsumed of -10 asks for +10, which a touch scroll turns into a stretch
                    // of 8. Passing the type lets flings be refused.
                    consumed[1] = setHeaderTopBottomOffsetInternal(coordinatorLayout, abl, getTopBottomOffsetForScrollingSibling()
                            - dyUnconsumed, -abl.getDownNestedScrollRange(), 0, type);
                }
            }
        }
        // The library handling runs only when nothing was left unconsumed; positive unconsumed dy
        // is not passed on.
        if (dyUnconsumed == 0) {
            super.onNestedScroll(coordinatorLayout, abl, target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, type, consumed);
        }
    }

    @Override
    public boolean onStartNestedScroll(@NonNull CoordinatorLayout parent, @NonNull AppBarLayout child, @NonNull View directTargetChild, View target, int nestedScrollAxes, int type) {
        // Cancels the snap animation and any running recovery so the new scroll takes over; the
        // stretch itself is kept, so a new pull continues from it.
        boolean result = super.onStartNestedScroll(parent, child, directTargetChild, target, nestedScrollAxes, type);
        mLastStartedType = type;
        mSpringRecoverAnimatorStarted = false;
        if (result && (mOffsetAnimator != null)) {
            mOffsetAnimator.cancel();
        }
        if (result && (mSpringRecoverAnimator != null) && mSpringRecoverAnimator.isRunning()) {
            mSpringRecoverAnimator.cancel();
        }
        mAppBarLyVibrateFlag = false;
        mLastNestedScrollDy = 0;
        return result && mAcceptNestedScroll;
    }

    @Override
    public void onStopNestedScroll(CoordinatorLayout coordinatorLayout, @NonNull AppBarLayout abl, View target, int type) {
        super.onStopNestedScroll(coordinatorLayout, abl, target, type);

        // Snaps and recovers when the stopping scroll is a fling or when the last started scroll
        // was a touch scroll.
        if (mLastStartedType == ViewCompat.TYPE_TOUCH || type == ViewCompat.TYPE_NON_TOUCH) {
            if (CUSTOM_SNAP) snapToChildIfNeeded(coordinatorLayout, abl);
            checkShouldSpringRecover(coordinatorLayout, abl);
        }
        if (mFirstDownScroll) {
            mFirstDownScroll = false;
        }
    }

    @Override
    public boolean onTouchEvent(@NonNull CoordinatorLayout parent, @NonNull AppBarLayout abl, @NonNull MotionEvent ev) {
        // Records whether the touch on the bar moved or lifted; every event still goes to the
        // library handler afterwards.
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                mUpEventReceived = false;
                mMoveEventReceived = false;
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                mMoveEventReceived = true;
                break;
            }
            case MotionEvent.ACTION_UP: {
                mUpEventReceived = true;
                break;
            }
            case MotionEvent.ACTION_CANCEL: {
                // A moved touch that was cancelled without UP still needs to snap
                if (mMoveEventReceived && !mUpEventReceived) {
                    snapToChildIfNeeded(parent, abl);
                }
                mMoveEventReceived = false;
                mUpEventReceived = false;
                break;
            }
            default: {
                break;
            }
        }

        return super.onTouchEvent(parent, abl, ev);
    }

    /**
     * Sends library and animator offset changes through the spring logic, tagged TYPE_DEFAULT.
     */
    @Override
    public int setHeaderTopBottomOffset(CoordinatorLayout parent, AppBarLayout header, int newOffset, int minOffset, int maxOffset) {
        return setHeaderTopBottomOffsetInternal(parent, header, newOffset, minOffset, maxOffset, TYPE_DEFAULT);
    }

    /**
     * Returns the consumed distance as current offset minus requested offset. In order: while
     * stretched, a negative request shrinks the stretch, floored at 0; a positive request while
     * stretched grows it; within a nonzero range the library moves the bar, unless a typed
     * scroll's clamped target equals the current offset, in which case a bar that is not fully
     * collapsed stretches; anything else goes to the library.
     */
    private int setHeaderTopBottomOffsetInternal(CoordinatorLayout parent, AppBarLayout header, int newOffset, int minOffset, int maxOffset, int type) {
        int dy = 0;

        int currentOffset = getTopBottomOffsetForScrollingSibling();
        if ((mOffsetSpring != 0) && (newOffset < 0)) {
            int updateOffset = mOffsetSpring + newOffset;
            if (updateOffset < 0) updateOffset = 0;
            updateSpringOffsetByScroll(parent, header, updateOffset);
            // The bar offset itself does not move here, so the whole requested move counts as
            // consumed.
            dy = getTopBottomOffsetForScrollingSibling() - newOffset;
        } else if ((mOffsetSpring > 0) && (header.getHeight() >= mPreHeadHeight) && (newOffset > 0)) {
            dy = updateSpringByScroll(parent, header, type, newOffset);
        } else if ((minOffset != 0) && (currentOffset >= minOffset) && (currentOffset <= maxOffset)) {
            int clampedOffset = MathUtils.clamp(newOffset, minOffset, maxOffset);
            // TYPE_DEFAULT calls reach the library even when the offset would not change, so
            // animations and external sets never start a stretch in this branch.
            if ((currentOffset != clampedOffset) || ((currentOffset == clampedOffset) && (type == TYPE_DEFAULT))) {
                dy = super.setHeaderTopBottomOffset(parent, header, newOffset, minOffset, maxOffset);
            } else {
                if (currentOffset != minOffset) {
                    dy = updateSpringByScroll(parent, header, type, newOffset);
                }
            }
        } else {
            dy = super.setHeaderTopBottomOffset(parent, header, newOffset, minOffset, maxOffset);
        }
        return dy;
    }

    /**
     * A fling never grows a stretch once the bar is at its expanded height, and the request is
     * returned as is. A touch scroll adds four fifths of the requested offset with integer
     * division: stretch 8 and request 10 give 16, while a request of 1 adds nothing.
     */
    private int updateSpringByScroll(CoordinatorLayout parent, AppBarLayout header, int type, int dy) {
        if ((header.getHeight() >= mPreHeadHeight) && (type == ViewCompat.TYPE_NON_TOUCH)) {
            return dy;
        }
        // Grow the spring offset by a damped share of the scroll distance.
        updateSpringOffsetByScrollWithType(parent, header, (mOffsetSpring + (dy * 4 / 5)), type);
        dy = getTopBottomOffsetForScrollingSibling() - dy;
        return dy;
    }

    /**
     * Stops a running recovery so it does not overwrite lp.height on its next frame.
     */
    private void updateSpringOffsetByScroll(CoordinatorLayout parent, AppBarLayout appBarLayout, int offset) {
        if ((mSpringRecoverAnimator != null) && mSpringRecoverAnimator.isRunning()) {
            mSpringRecoverAnimator.cancel();
        }
        updateSpringHeaderHeight(parent, appBarLayout, offset);
    }

    private void updateSpringOffsetByScrollWithType(CoordinatorLayout parent, AppBarLayout appBarLayout, int offset, int type) {
        if ((mSpringRecoverAnimator != null) && mSpringRecoverAnimator.isRunning()) {
            mSpringRecoverAnimator.cancel();
        }
        updateSpringHeaderHeightWithType(parent, appBarLayout, offset, type);
    }

    /**
     * Applies only when the bar is at least at its expanded height and the stretch is not
     * negative; used for shrinking and by the recovery animation.
     */
    private void updateSpringHeaderHeight(CoordinatorLayout parent, AppBarLayout header, int offset) {
        if ((header.getHeight() >= mPreHeadHeight) && (offset >= 0)) {
            setAppBarLayoutHeight(parent, header, offset);
        }
    }

    /**
     * Returns early until the expanded height is known. A TYPE_DEFAULT call applies only when
     * there is no stretch yet or the height is exactly the expanded height; typed calls apply
     * whenever the bar is at or above it.
     */
    private void updateSpringHeaderHeightWithType(CoordinatorLayout parent, AppBarLayout header, int offset, int type) {
        if (mPreHeadHeight <= 0) {
            return;
        }
        int height = header.getHeight();
        if ((height >= mPreHeadHeight) && (offset >= 0)
                && ((type != TYPE_DEFAULT) || (mOffsetSpring <= 0) || (height <= mPreHeadHeight))) {
            setAppBarLayoutHeight(parent, header, offset);
        }
    }

    private void checkShouldSpringRecover(CoordinatorLayout parent, AppBarLayout child) {
        if (mOffsetSpring > 0) {
            mSpringRecoverAnimatorStarted = true;
            animateRecoverBySpring(parent, child);
        }
    }

    /**
     * Finds the first child whose span, widened by its margins when it has the snap-margins flag,
     * contains -offset. Both ends are inclusive, so a boundary belongs to the earlier child:
     * offset -50 with a first child from 0 to 100 gives 0. Returns -1 when nothing matches.
     */
    private int getChildIndexOnOffset(@NonNull AppBarLayout abl, int offset) {
        int count = abl.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = abl.getChildAt(i);
            int top = child.getTop();
            int bottom = child.getBottom();
            AppBarLayout.LayoutParams lp = (AppBarLayout.LayoutParams) child.getLayoutParams();
            if (checkFlag(lp.getScrollFlags(), AppBarLayout.LayoutParams.SCROLL_FLAG_SNAP_MARGINS)) {
                top -= lp.topMargin;
                bottom += lp.bottomMargin;
            }
            if (top <= -offset && bottom >= -offset) {
                return i;
            }
        }
        return -1;
    }

    /**
     * No snap flag is checked, so the bar settles on one edge of the child under the offset. Edges
     * are negated child positions, and the top edge is the more expanded one.
     */
    private void snapToChildIfNeeded(CoordinatorLayout coordinatorLayout, @NonNull AppBarLayout abl) {
        int offset = getTopBottomOffsetForScrollingSibling();
        int offsetChildIndex = getChildIndexOnOffset(abl, offset);
        if (offsetChildIndex >= 0) {
            View offsetChild = abl.getChildAt(offsetChildIndex);
            AppBarLayout.LayoutParams lp = (AppBarLayout.LayoutParams) offsetChild.getLayoutParams();
            int flags = lp.getScrollFlags();
            int snapTop = -offsetChild.getTop();
            int snapBottom = -offsetChild.getBottom();
            if (offsetChildIndex == (abl.getChildCount() - 1)) snapBottom += abl.getTopInset();
            // Exit-until-collapsed children keep their minimum height visible, so the collapsed
            // edge stops that much short.
            if (checkFlag(flags, AppBarLayout.LayoutParams.SCROLL_FLAG_EXIT_UNTIL_COLLAPSED)) {
                snapBottom += ViewCompat.getMinimumHeight(offsetChild);
            } else if (checkFlag(flags, 13)) {
                // The child's minimum-height line splits it in two, and the part holding the
                // offset gives the pair of edges.
                int seam = snapBottom + ViewCompat.getMinimumHeight(offsetChild);
                if (offset < seam) {
                    snapTop = seam;
                } else {
                    snapBottom = seam;
                }
            }
            if (checkFlag(flags, AppBarLayout.LayoutParams.SCROLL_FLAG_SNAP_MARGINS)) {
                snapTop += lp.topMargin;
                snapBottom -= lp.bottomMargin;
            }
            // Picks the nearer edge: a child from 0 to 200 at offset -120 has edges 0 and -200 and
            // midpoint -100, so the bar collapses to -200; at -80 it returns to 0. The target is
            // clamped to the scroll range.
            int targetOffset = offset < ((snapBottom + snapTop) / 2) ? snapBottom : snapTop;
            animateOffsetTo(coordinatorLayout, abl, MathUtils.clamp(targetOffset, -abl.getTotalScrollRange(), 0), 0.0f);
        }
    }

    /**
     * With zero velocity, which every call here passes, the duration is 150 ms times one plus
     * distance over bar height: 100 px on a 200 px bar gives 225 ms.
     */
    private void animateOffsetTo(CoordinatorLayout coordinatorLayout, @NonNull AppBarLayout child, int offset, float velocity) {
        int duration;
        int targetOffset = offset;
        int offsetDelta = Math.abs(getTopBottomOffsetForScrollingSibling() - targetOffset);
        float absVelocity = Math.abs(velocity);
        if (absVelocity > 0.0f) {
            duration = 3 * Math.round((((float) offsetDelta) / absVelocity) * 1000.0f);
        } else {
            duration = (int) ((1.0f + (((float) offsetDelta) / ((float) child.getHeight())))
                    * 150.0f);
        }
        animateOffsetWithDuration(coordinatorLayout, child, targetOffset, duration);
    }

    /**
     * The animator is built once; its listener keeps the parent and child from that first call,
     * and later calls only reset its duration and values. Durations are capped at
     * MAX_OFFSET_ANIMATION_DURATION.
     */
    private void animateOffsetWithDuration(CoordinatorLayout coordinatorLayout, @NonNull final AppBarLayout child, int offset, int duration) {
        int currentOffset = getTopBottomOffsetForScrollingSibling();
        // Nothing to animate, but a run toward an older target is stopped.
        if (currentOffset == offset) {
            if ((mOffsetAnimator != null) && mOffsetAnimator.isRunning()) {
                mOffsetAnimator.cancel();
            }
            return;
        }
        if (mOffsetAnimator != null) {
            mOffsetAnimator.cancel();
        } else {
            mOffsetAnimator = new ValueAnimator();
            mOffsetAnimator.setInterpolator(AnimationUtils.loadInterpolator(child.getContext(),
                    R.interpolator.easy_ease));
            mOffsetAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(@NonNull ValueAnimator animator) {
                    // The inherited three-argument setter calls the override above, so each frame
                    // is a TYPE_DEFAULT offset change.
                    AppBarLayoutSpringBehavior.this.setHeaderTopBottomOffset(coordinatorLayout,
                            child, ((Integer) animator.getAnimatedValue()).intValue());
                }
            });
        }
        mOffsetAnimator.setDuration(Math.min(duration, MAX_OFFSET_ANIMATION_DURATION));
        mOffsetAnimator.setIntValues(new int[]{currentOffset, offset});
        mOffsetAnimator.start();
    }

    /**
     * Animates the stretch down to 0 with deceleration, resizing the bar each frame through
     * updateSpringHeaderHeight. It is built once and keeps its first parent and child.
     */
    private void animateRecoverBySpring(CoordinatorLayout parent, AppBarLayout child) {
        if (mSpringRecoverAnimator == null) {
            mSpringRecoverAnimator = new ValueAnimator();
            mSpringRecoverAnimator.setDuration(SPRING_ANIMATION_DURATION);
            mSpringRecoverAnimator.setInterpolator(new DecelerateInterpolator());
            mSpringRecoverAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    int offset = (Integer) animation.getAnimatedValue();
                    updateSpringHeaderHeight(parent, child, offset);
                }
            });
        } else if (mSpringRecoverAnimator.isRunning()) {
            mSpringRecoverAnimator.cancel();
        }
        mSpringRecoverAnimator.setIntValues(mOffsetSpring, 0);
        mSpringRecoverAnimator.start();
    }

    /**
     * Stores and applies the stretch: lp.height becomes the expanded height plus offset, and
     * dependent views such as the scrolling sibling are told to re-lay out. A repeated value
     * changes nothing.
     */
    private void setAppBarLayoutHeight(CoordinatorLayout parent, AppBarLayout child, int offset) {
        if (offset != mOffsetSpring) {
            mOffsetSpring = offset;
            CoordinatorLayout.LayoutParams lp = (CoordinatorLayout.LayoutParams) child.getLayoutParams();
            lp.height = mPreHeadHeight + offset;
            child.setLayoutParams(lp);
            parent.dispatchDependentViewsChanged(child);
        }
    }

    /**
     * Uses measured heights, so the sum is meaningful only after a measure pass.
     */
    private int getHeaderExpandedHeight(AppBarLayout abl) {
        int childCount = abl.getChildCount();
        int totalExpandedHeight = 0;
        for (int i = 0; i < childCount; i++) {
            View child = abl.getChildAt(i);
            LinearLayout.LayoutParams lp = (AppBarLayout.LayoutParams) child.getLayoutParams();
            totalExpandedHeight += child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
        }
        return totalExpandedHeight;
    }

    /**
     * True only when every bit of check is set in flags.
     */
    private static boolean checkFlag(int flags, int check) {
        return (flags & check) == check;
    }
}
