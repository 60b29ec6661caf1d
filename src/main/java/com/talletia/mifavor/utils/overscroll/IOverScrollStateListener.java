/*
 * Told of each over-scroll state change, with the state before and after.
 */
package com.talletia.mifavor.utils.overscroll;

public interface IOverScrollStateListener {

    void onOverScrollStateChange(IOverScrollDecor decor, int oldState, int newState);
}
