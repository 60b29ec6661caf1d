package com.talletia.mifavor.utils.overscroll.adapters;

import android.view.View;

/**
 * What an over-scroll decorator needs to know of the view it decorates.
 */
public interface IOverScrollDecoratorAdapter {

    View getView();

    /** True when the view cannot scroll further towards its start (top). */
    boolean isInAbsoluteStart();

    /** True when the view cannot scroll further towards its end (bottom). */
    boolean isInAbsoluteEnd();
}
