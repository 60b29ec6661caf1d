package com.talletia.mifavor.androidx.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.dynamicanimation.animation.SpringAnimation;

import com.talletia.mifavor.utils.SpringAnimationCommon;
import com.talletia.mifavor.utils.overscroll.IOverScrollDecor;
import com.talletia.mifavor.utils.overscroll.OverScrollDecoratorHelper;
import com.talletia.mifavor.widget.Util;

/**
 * A subclassification of nestedscrollview with a spring animation
 */
public class NestedScrollView extends androidx.core.widget.NestedScrollView {
    public static final String TAG =  "Z#View-SpringNSV";
    public static final boolean DEBUG = false;
    @NonNull
    public SpringAnimationCommon mSpringAnimationCommon;

    /**
     * Press the vertical offset position distance of the screen when touching the surface of the screen.
     */
    public int mScrollOffsetY = 0;

    /**
     * A Boolean variable that controls whether the elastic animation is enabled
     */
    public boolean mUseSpring = true;

    /**
     * A Boolean variable that is true when the list is over-scrolled at its top edge.
     */
    public boolean mOverScrollEdge = true;

    public boolean mOverScrollEnd = false;
    public boolean mIsDispalyMotion = true;

    @NonNull
    public OverScrollDecoratorHelper mOverScrollHelper;
    @Nullable
    public IOverScrollDecor mOverScrollDecor = null;

    /**
     * Interrupt direction field
     */
    public int mInterruptSlideDirection = 1;

    public NestedScrollView(@NonNull Context context) {
        this(context, null);
    }

    public NestedScrollView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NestedScrollView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        Log.d(TAG, "NestedScrollView in, context = " + context);
        mSpringAnimationCommon = new SpringAnimationCommon();
        // The spring drives this view's own vertical translation, which dispatchTouchEvent reads
        // back.
        mSpringAnimationCommon.initSpringAnimation(this, SpringAnimation.TRANSLATION_Y, 0);
        mSpringAnimationCommon.getActivityByContext(getContext());

        mIsDispalyMotion = Util.getDispalyMotionEffect(context);
        // The spring is used only if it is enabled here and the system display-motion setting
        // allows it. setUseSpring keeps the same rule, so it cannot turn the spring on while that
        // setting is off.
        mUseSpring = mUseSpring && mIsDispalyMotion;
        mSpringAnimationCommon.setIsUseSpring(mUseSpring);
        mOverScrollHelper = new OverScrollDecoratorHelper(this);
        mOverScrollDecor = mOverScrollHelper.setUpOverScroll();
        Log.d(TAG, "NestedScrollView out. mIsDispalyMotion = " + mIsDispalyMotion
                + ", mIsUseSpring = " + mUseSpring);
    }

    /**
     * Intercepts the touch event and sends it to the parent view.
     *
     * @param ev touch of events
     * @return The return value is true when the parent view adopts a touch event. Otherwise, return false.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        ev.getAction();
        return super.onInterceptTouchEvent(ev);
    }

    /**
     * Intercept touch screen events.
     *
     * @param event touch of events
     * @return The return value is true when the parent view adopts a touch event. Otherwise, return false.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        if (DEBUG) {
            Log.d(TAG, "============ onTouchEvent. " + action);
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        if (DEBUG) {
            Log.d(TAG, "onOverScrolled scrollY = " + scrollY + " clampedY: " + clampedY);
        }
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
        /**scrollY：Current scroll position; clampedY：Whether it is at the end of the list*/
        if (scrollY == 0) {
            // At the top of the list clamedY is true
            mOverScrollEdge = clampedY;
            mOverScrollEnd = false;
        }  else {
            mOverScrollEdge = false;
            // Bottom of the list clamedY is true
            mOverScrollEnd = clampedY;
        }
        int maxSpeed = 20;
        // Integer division by 20 damps the offset, and small scrolls add nothing: scrollY 45 takes
        // 2 off the offset, while any scrollY from -19 to 19 leaves it unchanged. The offset
        // builds up over calls until the next ACTION_DOWN resets it.
        mScrollOffsetY -= (scrollY / maxSpeed);
        mSpringAnimationCommon.setScrollOffsetY(mScrollOffsetY);
        // The first child is passed to the spring helper only when the view is at an edge and the
        // app bar is collapsed; otherwise the edge flags are just recorded.
        if ((mOverScrollEnd || mOverScrollEdge)
                && mSpringAnimationCommon.isAppBarCollapsed()) {
            View childView = getChildAt(0);
            if (childView != null) {
                mSpringAnimationCommon.onScrollStateChanged(childView, SpringAnimationCommon.SCROLL_STATE_EDGE);
            } else {
                Log.w(TAG,"onOverScrolled============= childView is null.");
            }
        }
    }

    @Override
    public void fling(int velocityY) {
        boolean canScrollUp = canScrollVertically(-1);
        boolean canScrollDown = canScrollVertically(1);

        if (DEBUG) {
            Log.d(TAG, "fling velocityY = " + velocityY);
        }
        // While the over-scroll decor reports a drag, the fling is dropped entirely: neither the
        // spring fling nor the normal scroller fling runs.
        if (!getIsBeingDragged()) {
            if (mUseSpring && mSpringAnimationCommon != null) {
                mSpringAnimationCommon.fling(velocityY);
            }
            super.fling(velocityY);
        }
    }

    /**
     * With no over-scroll decor, the view never counts as dragged, so flings always go through.
     */
    public boolean getIsBeingDragged() {
        if (mOverScrollDecor != null) {
            return mOverScrollDecor.getIsBeingDragged();
        }
        return false;
    }

    /**
     * @return Returns true if the mUseSpring has a value of true
     */
    public boolean getUseSpring() {
        return mUseSpring;
    }

    /**
     * Distribute touch events
     *
     * @param event touch of events
     * @return The return value is true when the parent view adopts a touch event. Otherwise, return false.
     */
    @Override
    public boolean dispatchTouchEvent(final MotionEvent event) {
        // Without the spring helper, touches are passed on unchanged so that scrolling still
        // works.
        if (mSpringAnimationCommon == null) {
            Log.w(TAG, "====================== dispatchTouchEvent error. mSpringAnimationCommon is null. ");
            return super.dispatchTouchEvent(event);
        }
        int action = event.getAction();
        float translationY = this.getTranslationY();
        if (DEBUG) {
            Log.d(TAG, "============ dispatchTouchEvent. " + action + ", translationY = " + translationY
                    + ", this = " + this +", event = " + event);
        }
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                //Reset variables
                if (mSpringAnimationCommon.getSpringAnimation().isRunning()) {
                    mSpringAnimationCommon.getSpringAnimation().skipToEnd();
                    mSpringAnimationCommon.getSpringAnimation().cancel();
                }
                mSpringAnimationCommon.dispatchTouchEvent();
                // Starts a new offset total for this gesture, which onOverScrolled adds to.
                mScrollOffsetY = 0;
                break;
            case MotionEvent.ACTION_MOVE:
                break;
            case MotionEvent.ACTION_UP:
                  if (DEBUG) {
                    Log.d(TAG,"============ dispatchTouchEvent. ACTION_UP ");
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                break;
            case MotionEvent.ACTION_POINTER_UP:
                break;
            default:break;
        }
        //Pass touch events to subview
        return super.dispatchTouchEvent(event);
    }

    /**
     *  Sets the elastic animation switch
     * @param useSpring The elastic animation switch
     */
    public void setUseSpring(boolean useSpring) {
        mUseSpring = useSpring && mIsDispalyMotion;
        if (mSpringAnimationCommon != null) {
            mSpringAnimationCommon.setIsUseSpring(mUseSpring);
        }
    }

    /**
     * A new decor is always set up, even when the helper already exists, replacing the one from
     * the constructor.
     */
    public void restoreTouchListener() {
        if (mOverScrollHelper == null) {
            mOverScrollHelper = new OverScrollDecoratorHelper(this);
        }
        if (mOverScrollHelper != null) {
            mOverScrollDecor = mOverScrollHelper.setUpOverScroll();
        }
        Log.d(TAG, "restore Touch Listener = " + mOverScrollDecor);
    }

    /**
     * When can be used for appbars and the inventory container scrolls to the top, the appbar is expanded.
     * @return Returns true if it is spread out, otherwise it returns false.
     */
    public boolean isExpanded() {
        // Sinking not supported: treated as expanded
        if (!isSupportSink()) {
            // With no sinking support, this and isCollapsed both return true. Callers cannot use
            // them together to tell the two states apart.
            return true;
        }
        // In the case of APPBAR use
        if (mSpringAnimationCommon != null) {
            return mSpringAnimationCommon.isAppBarExpanded();
        }
        // Without the spring helper, the app bar state is unknown and is reported as not expanded.
        return false;
    }

    /**
     * When can be used for appbars and the inventory container scrolls to the top, and can be used when the appbar is collapsed.
     * @return Returns true if it is collapsed, otherwise it returns false.
     */
    public boolean isCollapsed() {
        if (!isSupportSink()) {
            return true;
        }
        // In the case of APPBAR use
        if (mSpringAnimationCommon != null) {
            return mSpringAnimationCommon.isAppBarCollapsed();
        }
        return false;
    }

    /**
     * Whether to disable the elastic animation.
     * @return Returns true if off, otherwise it returns false.
     */
    public boolean isDisableSink() {
        if (mSpringAnimationCommon != null) {
            return mSpringAnimationCommon.isDisableSink();
        }
        return false;
    }

    /**
     * Is it supported? Force sinking.
     * @return Returns true if yes, otherwise returns false.
     */
    public boolean isSupportSink() {
        if (mSpringAnimationCommon != null) {
            return mSpringAnimationCommon.isSupportSink();
        }
        return false;
    }

    /**
     * Damp the scroll direction
     * @return The scroll direction
     */
    public int getInterruptSlideDirection() {
        return mInterruptSlideDirection;
    }

    /**
     * Damp the scroll direction
     * @param interruptDirection The scroll direction
     */
    public void setInterruptSlideDirection(int interruptDirection) {
        // Only the value is stored; its default is 1.
        mInterruptSlideDirection = interruptDirection;
    }

    /**
     * Text that does not parse as a float is logged and ignored, so the previous stiffness stays.
     */
    public void setStiffness(String stiffnessText) {
        try {
            float stiffness = Float.parseFloat(stiffnessText);
            mSpringAnimationCommon.setStiffness(stiffness);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    /**
     * Text that does not parse is logged and ignored, and the previous damping ratio is kept.
     */
    public void setDampingRatio(String dampingRatioText) {
        try {
            float dampingRatio = Float.parseFloat(dampingRatioText);
            mSpringAnimationCommon.setDampingRatio(dampingRatio);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    /**
     * Text that does not parse is logged and ignored, and the previous amplitude is kept.
     */
    public void setSlipAmplitude(String slipAmplitudeText) {
        try {
            float slipAmplitude = Float.parseFloat(slipAmplitudeText);
            mSpringAnimationCommon.setSlipAmplitude(slipAmplitude);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    public void setDragAmplitude(String dragAmplitudeText) {
        try {
            // Only a whole decimal number is accepted here; text such as 1.5 fails to parse, and
            // the previous amplitude is kept.
            int dragAmplitude = Integer.valueOf(dragAmplitudeText);
            mSpringAnimationCommon.setDragAmplitude(dragAmplitude);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }
}
