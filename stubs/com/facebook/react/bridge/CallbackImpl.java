// Stand-in for React Native's bridge (com.facebook.react.bridge.CallbackImpl): the callback JS hands to a native
// method. With no JS side here it holds the arguments it got; like the bridge's, it may be invoked once only and
// takes only values the bridge can carry.
package com.facebook.react.bridge;

import androidx.annotation.Nullable;

public class CallbackImpl implements Callback {
  private @Nullable Object[] mArgs;
  private boolean mInvoked;

  @Override
  public synchronized void invoke(Object... args) {
    if (mInvoked) {
      throw new RuntimeException(
          "Illegal callback invocation from native module. This callback type only permits a single invocation from native code.");
    }
    Arguments.fromJavaArgs(args);
    mInvoked = true;
    mArgs = args;
    notifyAll();
  }

  public synchronized boolean isInvoked() {
    return mInvoked;
  }

  /** The arguments of the invocation, or null before it. */
  public synchronized @Nullable Object[] getArgs() {
    return mArgs;
  }

  /** Waits up to timeoutMs for the invocation (native code may call back from another thread). */
  public synchronized boolean await(long timeoutMs) throws InterruptedException {
    long end = System.currentTimeMillis() + timeoutMs;
    while (!mInvoked && System.currentTimeMillis() < end) {
      wait(Math.max(1, end - System.currentTimeMillis()));
    }
    return mInvoked;
  }
}
