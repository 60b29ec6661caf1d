package com.talletia.mifavor.utils.overscroll;

/**
 * Listeners that ignore what they hear, used while no listener is set.
 */
public class ListenerStubs {

    public static class OverScrollStateListenerStub implements IOverScrollStateListener {
        @Override
        public void onOverScrollStateChange(IOverScrollDecor decor, int oldState, int newState) {
        }
    }

    public static class OverScrollUpdateListenerStub implements IOverScrollUpdateListener {
        @Override
        public void onOverScrollUpdate(IOverScrollDecor decor, int state, float offset) {
        }
    }
}
