/*
 * Wraps the same press-and-release scale effect in a View.OnTouchListener that logs each step,
 * prefixed by the view's id. onTouch sends DOWN to doClickScaleAnim(true), which records the
 * view's scaleX and runs a 200 ms eased shrink toward minScale times that scale. It sends UP or
 * CANCEL to doClickScaleAnim(false), which cancels the shrink and springs scaleX, mirrored to
 * scaleY, back to the recorded scale. MOVE events are ignored, so dragging keeps the view pressed
 * until release. Each phase discards the other phase's animator, so the next gesture builds a new
 * one.
 */
package com.talletia.mifavor.utils;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.dynamicanimation.animation.DynamicAnimation;
import androidx.dynamicanimation.animation.SpringAnimation;

import com.talletia.extres.R;

/**
 * HOW TO USE:
 *   1. button = findViewById(btnId);
 *   2. button.setOnTouchListener(clickScaleAnimHelper)
 * */
public class ClickScaleAnimHelperListener implements View.OnTouchListener {

    public static final String TAG = "ClickScaleAnimHelperPls";
    /**
     * 缩放目标View
     */
    public View view;
    /**
     * Context
     */
    public Context context;
    /**
     * 用于区分多个View同时使用动画
     */
    public int viewId;

    /**
     * 默认缩放Scale
     */
    public static final float DEFAULT_SCALE = 0.96f;
    /**
     * 缩放Scale
     */
    public float minScale = DEFAULT_SCALE;

    /**
     * 是否通过长宽动态计算缩放比例
     */
    public boolean calculateScaleByWidthHeight = false;

    /**
     * 如果原始Scale不为1f(即动画前)，动画结束时设置scale时需要乘上改原始值
     */
    public float beforeAnimScale = 1.0f;

    /**
     * 大倒小动画
     */
    @Nullable
    public ValueAnimator bigToSmallAnimator = null;
    /**
     * 小到大动画
     */
    @Nullable
    public SpringAnimation smallToBigAnimator = null;

    /**
     * 当属性动画大到小动画开始标志
     */
    public Boolean isScaleBigToSmall = false;

    public ClickScaleAnimHelperListener(@NonNull View view) {
        // Keeps minScale at DEFAULT_SCALE, with size-based calculation off.
        this(view,false);
    }

    /**
     * @param minScale 默认缩放Scale，配置该参数，不使用计算的结果
     */
    public ClickScaleAnimHelperListener(@NonNull View view,float minScale) {
        this(view,false);
        // Stays in effect because calculation is off for this constructor.
        this.minScale = minScale;
    }

    /**
     * @param calculateScaleByWidthHeight 是否通过长宽动态计算缩放比例
     */
    public ClickScaleAnimHelperListener(@NonNull View view,boolean calculateScaleByWidthHeight) {
        this.view = view;
        this.context = view.getContext();
        // Read once here and used only as a log prefix; a view without an id logs View.NO_ID.
        this.viewId = view.getId();
        // Because onTouch returns false, the view's own touch handling must consume DOWN for UP
        // and CANCEL to arrive later; making it clickable ensures that.
        this.view.setClickable(true);
        this.calculateScaleByWidthHeight = calculateScaleByWidthHeight;
    }

    /**
     * @param isBigToSmall true:target View scale big to small , false:target view small to big {@link ClickScaleAnimHelper#beforeAnimScale}
     */
    public final void doClickScaleAnim(boolean isBigToSmall){
        Log.d(TAG, viewId + ", doClickScaleAnim isBigToSmall=" + isBigToSmall + ", mIsScaleBigToSmall=" + isScaleBigToSmall);

        if(isBigToSmall){
            // A DOWN while the shrink or the spring is still running is dropped, so neither
            // animation restarts and beforeAnimScale is not sampled mid-animation.
            if ((bigToSmallAnimator != null && bigToSmallAnimator.isRunning())
                    || (smallToBigAnimator != null && smallToBigAnimator.isRunning())) {
                // 快速连续点击则直接返回
                Log.d(TAG, viewId + ", doClickScaleAnim click too fast return, isBigToSmall=" + isBigToSmall + " mIsScaleBigToSmall=" + isScaleBigToSmall);
                return;
            }

            isScaleBigToSmall = true;

            initBigToSmallAnimator();

            if (bigToSmallAnimator != null) {
                Log.d(TAG, viewId + ", Big To Small Value Animator start.");
                bigToSmallAnimator.start();
            }
            // The finished spring is discarded, so the next release builds a fresh one.
            if (smallToBigAnimator != null) {
                smallToBigAnimator.cancel();
                smallToBigAnimator = null;
            }
        }else {
            // Only a release that follows a started shrink reacts; an UP after a DOWN dropped
            // during the spring finds the flag false and does nothing.
            if (bigToSmallAnimator != null && isScaleBigToSmall) {
                // Cancelling leaves the view partly shrunk, and the spring starts from there:
                // releasing after 100 ms springs back from that intermediate size rather than from
                // minScale.
                bigToSmallAnimator.cancel();
                bigToSmallAnimator = null;
                initSmallToBigAnimator();
                if (smallToBigAnimator != null) {
                    Log.d(TAG, viewId + ", Small To Big Spring Animator start.");
                    smallToBigAnimator.start();
                }
            }
            // Cleared on every release, so a second UP or CANCEL in the same gesture has no
            // effect.
            isScaleBigToSmall = false;
        }
    }


    /**
     * 初始化大到小动画
     */
    public final void initBigToSmallAnimator() {
        int measuredWidth = view.getMeasuredWidth();
        int measuredHeight = view.getMeasuredHeight();

        // The scaleX at press time becomes the base of the shrink and the target of the spring;
        // scaleY is never read.
        beforeAnimScale = view.getScaleX();

        // An unmeasured, zero-size view keeps the current minScale.
        if (calculateScaleByWidthHeight && measuredWidth != 0 && measuredHeight != 0) {

            int widthDp = Utils.px2dp(context ,measuredWidth);
            int heightDp = Utils.px2dp(context ,measuredHeight);

            // Example: 48 by 48 converted gives 4608, root about 67.9, /44 = 1.54, +87.88 = 89.42,
            // /100 = 0.894, raised to 0.9. The result overwrites minScale for later presses too.
            int diagonal = widthDp*widthDp + heightDp*heightDp;

            // 按对角线长度(dp)计算缩放比例，限制在 [0.9, 0.97] 之间
            this.minScale = Math.min(Math.max((float) (Math.sqrt(diagonal) / 44 + 87.88) / 100, 0.9f), 0.97f);
        }

        Log.d(TAG, viewId + ", initBigToSmallValueAnimatorIfNeed, mMinScaleSize = " + minScale
                + ", mCalculateScaleByWidthHeight = " + calculateScaleByWidthHeight
                + ", measuredWidth = " + measuredWidth + ", measuredHeight = " + measuredHeight
                + ", mBeforeAnimScale = " + beforeAnimScale);

        // The listener reads minScale and beforeAnimScale from the fields on every frame, so the
        // values set above reach even a reused instance.
        if (bigToSmallAnimator == null) {
            bigToSmallAnimator = ValueAnimator.ofFloat(0, 1);
            bigToSmallAnimator.setInterpolator(AnimationUtils.loadInterpolator(context, R.interpolator.easy_ease));
            bigToSmallAnimator.setDuration(200);
            bigToSmallAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float pro = (float)animation.getAnimatedValue();
                    // Linear in pro: base 1 and minScale 0.96 give 1 at pro 0, 0.98 at 0.5 and
                    // 0.96 at 1; the loaded interpolator only shapes how pro advances over time.
                    float curScale = (1 - (1 - minScale) * pro) * beforeAnimScale;
                    Log.d(TAG, viewId + ", BigToSmall onAnimationUpdate curScale = " + curScale
                            + ", pro = " + pro
                            + ", mMinScaleSize = " + minScale);
                    view.setScaleX(curScale);
                    view.setScaleY(curScale);

                }
            });
        }
    }

    /**
     * 初始化小到大动画
     */
    public final void initSmallToBigAnimator() {
        if (smallToBigAnimator == null) {
            // Animates SCALE_X, and scaleY follows through the listener. With a damping ratio of
            // 0.72, below 1, the scale can overshoot its target slightly before settling.
            smallToBigAnimator = new SpringAnimation(view, SpringAnimation.SCALE_X, 1.0f);
            smallToBigAnimator.getSpring().setStiffness(300f);
            smallToBigAnimator.getSpring().setDampingRatio(0.72f);
            smallToBigAnimator.setStartVelocity(0);
            smallToBigAnimator.addUpdateListener(new DynamicAnimation.OnAnimationUpdateListener() {
                @Override
                public void onAnimationUpdate(DynamicAnimation animation, float value, float velocity) {
                    Log.d(TAG, viewId + ", SmallToBig onAnimationUpdate value=" + value);
                    view.setScaleY(value);
                }
            });
        }
        // Reset on every call, so the spring ends at the press-time scale instead of the 1.0f
        // passed to its constructor.
        smallToBigAnimator.getSpring().setFinalPosition(beforeAnimScale);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int action = event.getAction();
        Log.d(TAG, viewId + ", onTouch action = " + action);
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                doClickScaleAnim(true);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                doClickScaleAnim(false);
                break;
        }
        // Not consuming the event lets the view's own click handling run alongside the scale
        // effect.
        return false;
    }
}
