/*
 * Gives a view a press-and-release scale effect, driven by touch events passed in from outside.
 * dispatchTouchEvent sends a DOWN to doClickScaleAnim(true). That call records the view's scaleX
 * and starts a 200 ms eased shrink toward minScale times that scale. UP, CANCEL or any real
 * movement calls doClickScaleAnim(false), which cancels the shrink and springs scaleX, mirrored to
 * scaleY, back to the recorded scale. The two animator fields are shared state: each phase
 * discards the other's instance, so the next gesture builds a new one.
 */
package com.talletia.mifavor.utils;

import android.animation.ValueAnimator;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.dynamicanimation.animation.DynamicAnimation;
import androidx.dynamicanimation.animation.SpringAnimation;

import com.talletia.extres.R;

public class ClickScaleAnimHelper {

    public static final boolean DEBUG = false;

    public static final String TAG = "ClickScaleAnimHelper";
    /**
     * 缩放目标View
     */
    public View view;
    /**
     * Context
     */
    public Context context;
    /**
     * 用于区分多个View同时使用动画，无法区别
     */
    public String label;

    /**
     * donw时的X点击坐标
     */
    public float downX;
    /**
     * donw时的Y点击坐标
     */
    public float downY;
    /**
     * MOVE过程中的X坐标总移动偏移量
     */
    public float totalMoveX;
    /**
     * MOVE过程中的Y坐标总移动偏移量
     */
    public float totalMoveY;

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
     * 特殊View逻辑：如果原始Scale不为1f(即动画前)，动画结束时设置scale时需要乘上改原始值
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

    /**
     * @param label 仅作查找View使用，用于区分多个View同时使用动画，无法区别
     */
    public ClickScaleAnimHelper(@NonNull View view,String label) {
        // Delegates with calculateScaleByWidthHeight false, so minScale stays DEFAULT_SCALE unless
        // changed later.
        this(view,label,false);
    }

    /**
     * @param minScale 默认缩放Scale，配置该参数，不使用计算的结果
     */
    public ClickScaleAnimHelper(@NonNull View view,String label,float minScale) {
        this(view,label,false);
        // Assigned after delegation, and since size-based calculation is off for this constructor,
        // initBigToSmallAnimator does not overwrite it.
        this.minScale = minScale;
    }

    /**
     * @param calculateScaleByWidthHeight 是否通过长宽动态计算缩放比例
     */
    public ClickScaleAnimHelper(@NonNull View view,String label,boolean calculateScaleByWidthHeight) {
        this.view = view;
        this.context = view.getContext();
        this.label = label;
        this.view.setClickable(true);
        this.calculateScaleByWidthHeight = calculateScaleByWidthHeight;
    }

    /**
     * @param isBigToSmall true:target View scale big to small , false:target view small to big {@link ClickScaleAnimHelper#beforeAnimScale}
     */
    public final void doClickScaleAnim(boolean isBigToSmall){
        if(isBigToSmall){
            // A press while either animator is still running is dropped, so rapid taps neither
            // restart the shrink nor cut off the spring, and beforeAnimScale is not sampled
            // mid-animation on this path.
            if ((bigToSmallAnimator != null && bigToSmallAnimator.isRunning())
                    || (smallToBigAnimator != null && smallToBigAnimator.isRunning())) {
                // 快速连续点击则直接返回
                return;
            }

            // Marks that a shrink was started; the release branch acts only while this is set.
            isScaleBigToSmall = true;

            initBigToSmallAnimator();

            if (bigToSmallAnimator != null) {
                bigToSmallAnimator.start();
            }
            // Discarding the spring means the next release builds a fresh one.
            if (smallToBigAnimator != null) {
                smallToBigAnimator.cancel();
                smallToBigAnimator = null;
            }
        }else {
            // A release with no started shrink finds the flag false or the animator null and does
            // nothing, so repeated release calls within one gesture have no effect.
            if (bigToSmallAnimator != null && isScaleBigToSmall) {
                // Cancelling leaves the view at its partly shrunk scale, and the spring then
                // starts from that size rather than from minScale.
                bigToSmallAnimator.cancel();
                bigToSmallAnimator = null;
                initSmallToBigAnimator();
                if (smallToBigAnimator != null) {
                    smallToBigAnimator.start();
                }
            }
            isScaleBigToSmall = false;
        }
    }

    public void dispatchTouchEvent(MotionEvent event){
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                /*防止连续高速点击*/
                downX = event.getRawX();
                downY = event.getRawY();
                // Totals restart at each DOWN; after this, downX and downY hold the previous
                // event's position rather than the DOWN point.
                totalMoveX = 0;
                totalMoveY = 0;
                doClickScaleAnim(true);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_CANCEL:
                boolean downUpNoMove = false;
                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    // Each MOVE adds the distance from the previous event, so the totals are sums
                    // of steps: moves of +3 px and then -3 px give totalMoveX 6, not 0.
                    totalMoveX += Math.abs(event.getRawX() - downX);
                    totalMoveY += Math.abs(event.getRawY() - downY);
                    // Only a MOVE with no movement at all since DOWN keeps the view pressed; UP
                    // and CANCEL leave this false and always release.
                    downUpNoMove = (totalMoveX == 0 && totalMoveY == 0);
                }
                downX = event.getRawX();
                downY = event.getRawY();
                // Once the totals are non-zero, every later MOVE calls the release again, and
                // doClickScaleAnim ignores it because the flag is already cleared.
                if (downUpNoMove) {
                    return;
                }
                doClickScaleAnim(false);
                break;
            default:
                break;
        }
    }

    /**
     * 初始化大到小动画
     */
    public final void initBigToSmallAnimator() {
        int measuredWidth = view.getMeasuredWidth();
        int measuredHeight = view.getMeasuredHeight();

        // The view's scaleX at press time becomes the base for both the shrink and the spring
        // target; scaleY is never read.
        beforeAnimScale = view.getScaleX();

        // A view with zero measured size keeps the current minScale.
        if (calculateScaleByWidthHeight && measuredWidth != 0 && measuredHeight != 0) {

            measuredWidth = Utils.px2dp(context ,measuredWidth);
            measuredHeight = Utils.px2dp(context ,measuredHeight);

            // Example: converted sizes 30 and 40 give 2500, root 50, 50/44 + 87.88 = 89.02, /100 =
            // 0.890, raised to 0.9; sizes 300 and 400 give root 500 and 0.9924, lowered to 0.97.
            // The result overwrites minScale for later presses too.
            int diagonal = measuredWidth*measuredWidth + measuredHeight*measuredHeight;

            // 按对角线长度(dp)计算缩放比例，限制在 [0.9, 0.97] 之间
            this.minScale = Math.min(Math.max((float) (Math.sqrt(diagonal) / 44 + 87.88) / 100, 0.9f), 0.97f);
        }

        // The listener reads minScale and beforeAnimScale from the fields on every frame, so the
        // values set above apply even if an existing animator is reused.
        if (bigToSmallAnimator == null) {
            bigToSmallAnimator = ValueAnimator.ofFloat(0, 1);
            bigToSmallAnimator.setInterpolator(AnimationUtils.loadInterpolator(context, R.interpolator.easy_ease));
            bigToSmallAnimator.setDuration(200);
            bigToSmallAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float pro = (float)animation.getAnimatedValue();
                    // Scale falls linearly with pro, from beforeAnimScale down to minScale times
                    // it: with base 1 and minScale 0.96, pro 0.5 gives 0.98.
                    float curScale = (1 - (1 - minScale) * pro) * beforeAnimScale;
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
            // Only SCALE_X is animated; the listener copies each value to scaleY so that both axes
            // stay equal.
            smallToBigAnimator = new SpringAnimation(view, SpringAnimation.SCALE_X, 1.0f);
            smallToBigAnimator.getSpring().setStiffness(300f);
            smallToBigAnimator.getSpring().setDampingRatio(0.72f);
            // No start value is set, so the spring begins from the view's current scaleX, where
            // the cancelled shrink left it.
            smallToBigAnimator.setStartVelocity(0);
            smallToBigAnimator.addUpdateListener(new DynamicAnimation.OnAnimationUpdateListener() {
                @Override
                public void onAnimationUpdate(DynamicAnimation animation, float value, float velocity) {
                    view.setScaleY(value);
                }
            });
        }
        // Retargeted on every call, replacing the 1.0f given to the constructor, so the view
        // returns to the scale it had before the press.
        smallToBigAnimator.getSpring().setFinalPosition(beforeAnimScale);
    }

}
