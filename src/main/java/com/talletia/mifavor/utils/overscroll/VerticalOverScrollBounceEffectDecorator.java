/*
 * The Y-axis form of the bounce decorator. MotionAttributesVertical reads each finger move and
 * AnimationAttributesVertical reads where a bounce starts; the base class creates both through the
 * two factory methods. translateView moves the view by its translationY. translateViewAndEvent
 * moves the view as well and shifts the touch event, so later moves stay measured against the
 * content.
 */
package com.talletia.mifavor.utils.overscroll;

import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.dynamicanimation.animation.SpringAnimation;

import com.talletia.mifavor.utils.overscroll.adapters.IOverScrollDecoratorAdapter;

/**
 * Over-scroll along Y: a drag past the top or bottom edge moves the view with the finger (damped)
 * and the spring brings it back on release.
 */
public class VerticalOverScrollBounceEffectDecorator extends BaseOverScrollBounceEffectDecorator {

    public VerticalOverScrollBounceEffectDecorator(@NonNull IOverScrollDecoratorAdapter adapter,
            float decelerateFactor, float dragRatioFwd, float dragRatioBck,
            SpringAnimation animation, VelocityTracker velocityTracker) {
        super(adapter, decelerateFactor, dragRatioFwd, dragRatioBck, animation, velocityTracker);
    }

    public static class MotionAttributesVertical extends BaseMotionAttributes {
        /**
         * Reads the move since the previous sample; a move that is more sideways than vertical is
         * not an over-scroll.
         */
        @Override
        public boolean init(@NonNull View view, @NonNull MotionEvent event) {
            // With no earlier sample inside this event there is no move to measure, so the event
            // is not taken as an over-scroll.
            if (event.getHistorySize() == 0) {
                return false;
            }
            // Only the first pointer counts, compared with its oldest historical sample in this
            // event.
            float dy = event.getY(0) - event.getHistoricalY(0, 0);
            float dx = event.getX(0) - event.getHistoricalX(0, 0);
            // Equal sizes count as vertical: dx 5 with dy -5 passes, while dx 8 with dy 3 is
            // rejected.
            if (Math.abs(dx) > Math.abs(dy)) {
                return false;
            }
            mAbsOffset = view.getTranslationY();
            mDeltaOffset = dy;
            // True for a downward finger move (positive dy); an upward move gives false.
            mDir = mDeltaOffset > 0;
            return true;
        }
    }

    public static class AnimationAttributesVertical extends BaseAnimationAttributes {
        public AnimationAttributesVertical() {
            mProperty = View.TRANSLATION_Y;
        }

        @Override
        public void init(@NonNull View view) {
            mAbsOffset = view.getTranslationY();
            mMaxOffset = view.getHeight();
        }
    }

    @Override
    public void translateView(@NonNull View view, float offset) {
        view.setTranslationY(offset);
    }

    @Override
    public void translateViewAndEvent(@NonNull View view, float offset, @NonNull MotionEvent event) {
        // delta is how far the view moves on this step.
        float delta = offset - view.getTranslationY();
        view.setTranslationY(offset);
        // The event is shifted back by the view's move, so its coordinates stay on the content
        // under the finger: moving the view from 10 to 30 shifts the event by -20.
        event.offsetLocation(0, -delta);
    }

    @NonNull
    @Override
    public BaseMotionAttributes createMotionAttributes() {
        return new MotionAttributesVertical();
    }

    @NonNull
    @Override
    public BaseAnimationAttributes createAnimationAttributes() {
        return new AnimationAttributesVertical();
    }
}
