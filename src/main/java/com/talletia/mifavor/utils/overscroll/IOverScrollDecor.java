package com.talletia.mifavor.utils.overscroll;

import android.view.View;

/**
 * An over-scroll effect attached to a view. States: 0 idle, 1 dragged past the start edge,
 * 2 dragged past the end edge, 3 bouncing back.
 */
public interface IOverScrollDecor {

    View getView();

    boolean getIsBeingDragged();

    boolean getIsInsitu();

    void detach();

    int getCurrentState();

    void setOverScrollStateListener(IOverScrollStateListener listener);

    void setOverScrollUpdateListener(IOverScrollUpdateListener listener);
}
