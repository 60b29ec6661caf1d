/*
 * Builds a vertical bounce decorator for a NestedScrollView. An anonymous adapter reports the
 * view's top and bottom edges from canScrollVertically. The decorator then runs on the scroll
 * view's own SpringAnimation, with the base class's default drag ratios.
 */
package com.talletia.mifavor.utils.overscroll;

import android.view.VelocityTracker;
import android.view.View;

import com.talletia.mifavor.androidx.widget.NestedScrollView;
import com.talletia.mifavor.utils.overscroll.adapters.IOverScrollDecoratorAdapter;

/**
 * Attaches the vertical bounce to a spring NestedScrollView, on the view's own spring.
 */
public class OverScrollDecoratorHelper {

    public static final float DEFAULT_DECELERATE_FACTOR = -2f;

    public final NestedScrollView scrollView;

    public OverScrollDecoratorHelper(NestedScrollView scrollView) {
        this.scrollView = scrollView;
    }

    public IOverScrollDecor setUpOverScroll() {
        IOverScrollDecoratorAdapter adapter = new IOverScrollDecoratorAdapter() {
            @Override
            public View getView() {
                return scrollView;
            }

            @Override
            public boolean isInAbsoluteStart() {
                // At the start when the view can no longer scroll upwards (direction -1); the end
                // check uses +1 for downwards.
                return !scrollView.canScrollVertically(-1);
            }

            @Override
            public boolean isInAbsoluteEnd() {
                return !scrollView.canScrollVertically(1);
            }
        };
        // Each call makes a new decorator and obtains a new VelocityTracker. The spring is read at
        // this moment, so the scroll view's SpringAnimationCommon must already have created it;
        // otherwise null is passed on.
        return new VerticalOverScrollBounceEffectDecorator(adapter, DEFAULT_DECELERATE_FACTOR,
                BaseOverScrollBounceEffectDecorator.DEFAULT_TOUCH_DRAG_MOVE_RATIO_FWD_MAX,
                BaseOverScrollBounceEffectDecorator.DEFAULT_TOUCH_DRAG_MOVE_RATIO_BCK,
                scrollView.mSpringAnimationCommon.getSpringAnimation(), VelocityTracker.obtain());
    }
}
