/*
 * Told of the state and the current offset as an over-scroll moves.
 */
package com.talletia.mifavor.utils.overscroll;

public interface IOverScrollUpdateListener {

    void onOverScrollUpdate(IOverScrollDecor decor, int state, float offset);
}
