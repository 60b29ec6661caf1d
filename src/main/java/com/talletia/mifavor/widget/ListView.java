package com.talletia.mifavor.widget;

import android.content.Context;

import com.talletia.mifavor.utils.SpringAnimationCommon;

/**
 * The themed list of ListFragmentZTE: it tells the over-scroll decorators how it may sink with
 * the app bar of its page.
 */
public class ListView extends android.widget.ListView {

    public final SpringAnimationCommon springAnimationCommon = new SpringAnimationCommon();
    public int interruptSlideDirection = 1;

    public ListView(Context context) {
        super(context);
        springAnimationCommon.getActivityByContext(context);
    }

    public int getInterruptSlideDirection() {
        return interruptSlideDirection;
    }

    public boolean isDisableSink() {
        return springAnimationCommon.isDisableSink();
    }
}
