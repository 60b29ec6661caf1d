package com.talletia.mifavor.androidx.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.talletia.mifavor.utils.SpringAnimationCommon;
import com.talletia.mifavor.widget.Util;

/**
 * The list of the MiFavor preference screens: it tells the over-scroll decorators whether it
 * springs and how it may sink with the app bar of its page.
 */
public class RecyclerView extends androidx.recyclerview.widget.RecyclerView {

    public final SpringAnimationCommon springAnimationCommon = new SpringAnimationCommon();
    public boolean useSpring;
    public int interruptSlideDirection = 1;

    public RecyclerView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        springAnimationCommon.getActivityByContext(context);
        useSpring = Util.getDispalyMotionEffect(context);
    }

    /**
     * Like NestedScrollView: the spring stays off while the system plays no motion effects.
     */
    public void setUseSpring(boolean useSpring) {
        this.useSpring = useSpring && Util.getDispalyMotionEffect(getContext());
    }

    public boolean getUseSpring() {
        return useSpring;
    }

    public int getInterruptSlideDirection() {
        return interruptSlideDirection;
    }

    public boolean isCollapsed() {
        return !isSupportSink() || springAnimationCommon.isAppBarCollapsed();
    }

    public boolean isSupportSink() {
        return springAnimationCommon.isSupportSink();
    }

    public boolean isDisableSink() {
        return springAnimationCommon.isDisableSink();
    }
}
