/*
 * A ScrollView that finds its hosting activity at construction through SpringAnimationCommon. It
 * then answers the over-scroll decorators' questions about springing, sinking and the app bar's
 * collapsed state.
 */
package com.talletia.mifavor.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.talletia.mifavor.utils.SpringAnimationCommon;

/**
 * A ScrollView that tells the over-scroll decorators how it may spring and sink with the app bar of its
 * page.
 */
public class ScrollView extends android.widget.ScrollView {

    public final SpringAnimationCommon springAnimationCommon = new SpringAnimationCommon();
    public int interruptSlideDirection = 1;
    public boolean useSpring = true;

    public ScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Without an Activity in the context's wrapper chain, isSupportSink and isDisableSink both
        // stay false.
        springAnimationCommon.getActivityByContext(context);
        // Replaces the initial true with the system motion-effect setting; nothing here changes it
        // later.
        useSpring = Util.getDispalyMotionEffect(context);
    }

    public int getInterruptSlideDirection() {
        return interruptSlideDirection;
    }

    public boolean getUseSpring() {
        return useSpring;
    }

    public boolean isCollapsed() {
        // A page that cannot sink counts as collapsed; otherwise this is true only while the page
        // reports its app bar collapsed.
        return !isSupportSink() || springAnimationCommon.isAppBarCollapsed();
    }

    public boolean isSupportSink() {
        return springAnimationCommon.isSupportSink();
    }

    public boolean isDisableSink() {
        return springAnimationCommon.isDisableSink();
    }
}
