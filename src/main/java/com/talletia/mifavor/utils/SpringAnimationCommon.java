package com.talletia.mifavor.utils;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.view.View;

import androidx.dynamicanimation.animation.DynamicAnimation;
import androidx.dynamicanimation.animation.SpringAnimation;
import androidx.dynamicanimation.animation.SpringForce;

import com.talletia.mifavor.androidx.widget.sink.BaseSinkActivity;

/**
 * The spring of a scrolling view: when a fling runs into the top or bottom edge, the view
 * overshoots along its spring and settles back. It also tells whether the page hosting the view
 * sinks its app bar (a BaseSinkActivity) and in which state that app bar is.
 */
public class SpringAnimationCommon {

    /** Scroll state reported by a view that has reached its top or bottom edge. */
    public static final int SCROLL_STATE_EDGE = 1003;
    public static final float DEFAULT_STIFFNESS = 300f;
    public static final float DEFAULT_DAMPING_RATIO = 0.9f;
    /** Share of the fling velocity that the edge bounce starts with. */
    public static final float DEFAULT_SLIP_AMPLITUDE = 0.2f;
    /** Largest start velocity of the edge bounce, in px/s. */
    public static final int DEFAULT_DRAG_AMPLITUDE = 3000;

    public SpringAnimation springAnimation;
    public Activity activity;
    public boolean useSpring = true;
    public int scrollOffsetY;
    public int flingVelocity;
    public float slipAmplitude = DEFAULT_SLIP_AMPLITUDE;
    public int dragAmplitude = DEFAULT_DRAG_AMPLITUDE;

    public SpringAnimationCommon() {
    }

    public void initSpringAnimation(View view, DynamicAnimation.ViewProperty property, float finalPosition) {
        springAnimation = new SpringAnimation(view, property, finalPosition);
        springAnimation.getSpring().setStiffness(DEFAULT_STIFFNESS).setDampingRatio(DEFAULT_DAMPING_RATIO);
    }

    public Activity getActivityByContext(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                activity = (Activity) context;
                return activity;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    public SpringAnimation getSpringAnimation() {
        return springAnimation;
    }

    public void setIsUseSpring(boolean useSpring) {
        this.useSpring = useSpring;
    }

    public void setScrollOffsetY(int scrollOffsetY) {
        this.scrollOffsetY = scrollOffsetY;
    }

    public boolean isSupportSink() {
        return activity instanceof BaseSinkActivity;
    }

    public boolean isDisableSink() {
        return isSupportSink() && ((BaseSinkActivity) activity).getDisableSinkingStatus();
    }

    /**
     * A page without a sinking app bar counts as collapsed, so its views bounce at the top too.
     */
    public boolean isAppBarCollapsed() {
        return !isSupportSink() || ((BaseSinkActivity) activity).getAppBarExpandState()
                == BaseSinkActivity.APPBAR_STATE_COLLAPSED;
    }

    public boolean isAppBarExpanded() {
        if (!isSupportSink()) {
            return false;
        }
        int state = ((BaseSinkActivity) activity).getAppBarExpandState();
        return state == BaseSinkActivity.APPBAR_STATE_EXPANDED
                || state == BaseSinkActivity.APPBAR_STATE_EXPANDED_ACROSS_BOUNDARY;
    }

    /**
     * A fling that reaches an edge hands part of its velocity to the spring, once: the view
     * overshoots against the fling (a fling up, negative, pushes the content down) and settles.
     */
    public void onScrollStateChanged(View child, int state) {
        if (state != SCROLL_STATE_EDGE || !useSpring || flingVelocity == 0 || springAnimation.isRunning()) {
            return;
        }
        float velocity = -flingVelocity * slipAmplitude;
        velocity = Math.max(-dragAmplitude, Math.min(dragAmplitude, velocity));
        flingVelocity = 0;
        springAnimation.setStartVelocity(velocity);
        springAnimation.start();
    }

    public void fling(int velocityY) {
        flingVelocity = velocityY;
    }

    /**
     * A new touch ends the fling it would have bounced.
     */
    public void dispatchTouchEvent() {
        flingVelocity = 0;
        scrollOffsetY = 0;
    }

    public void setStiffness(float stiffness) {
        springAnimation.getSpring().setStiffness(stiffness);
    }

    public void setDampingRatio(float dampingRatio) {
        springAnimation.getSpring().setDampingRatio(dampingRatio);
    }

    public void setSlipAmplitude(float slipAmplitude) {
        this.slipAmplitude = slipAmplitude;
    }

    public void setDragAmplitude(int dragAmplitude) {
        this.dragAmplitude = dragAmplitude;
    }
}
