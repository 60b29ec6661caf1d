// Stand-in for React Native's bridge (com.facebook.react.bridge.PromiseImpl): the promise JS hands to a native
// method. With no JS side here it holds what it got: the value, or the code, message and throwable of a rejection.
// As on the bridge, only the first settle counts and a value the bridge cannot carry throws.
package com.facebook.react.bridge;

import androidx.annotation.Nullable;

public class PromiseImpl implements Promise {
  private static final String ERROR_DEFAULT_CODE = "EUNSPECIFIED";
  private static final String ERROR_DEFAULT_MESSAGE = "Error not specified.";

  private boolean mSettled;
  private boolean mResolved;
  private @Nullable Object mValue;
  private @Nullable String mCode;
  private @Nullable String mMessage;
  private @Nullable Throwable mThrowable;

  @Override
  public synchronized void resolve(@Nullable Object value) {
    if (mSettled) {
      return;
    }
    Arguments.fromJavaArgs(new Object[] {value});
    mSettled = true;
    mResolved = true;
    mValue = value;
    notifyAll();
  }

  private synchronized void settleRejected(@Nullable String code, @Nullable String message, @Nullable Throwable throwable) {
    if (mSettled) {
      return;
    }
    mSettled = true;
    mCode = code == null ? ERROR_DEFAULT_CODE : code;
    if (message != null) {
      mMessage = message;
    } else if (throwable != null && throwable.getMessage() != null) {
      mMessage = throwable.getMessage();
    } else {
      mMessage = ERROR_DEFAULT_MESSAGE;
    }
    mThrowable = throwable;
    notifyAll();
  }

  @Override
  public void reject(String code, String message) {
    settleRejected(code, message, null);
  }

  @Override
  public void reject(String code, Throwable throwable) {
    settleRejected(code, null, throwable);
  }

  @Override
  public void reject(String code, String message, Throwable throwable) {
    settleRejected(code, message, throwable);
  }

  @Override
  public void reject(Throwable throwable) {
    settleRejected(null, null, throwable);
  }

  @Override
  public void reject(String message) {
    settleRejected(null, message, null);
  }

  public synchronized boolean isSettled() {
    return mSettled;
  }

  public synchronized boolean isResolved() {
    return mResolved;
  }

  public synchronized boolean isRejected() {
    return mSettled && !mResolved;
  }

  public synchronized @Nullable Object getValue() {
    return mValue;
  }

  public synchronized @Nullable String getCode() {
    return mCode;
  }

  public synchronized @Nullable String getMessage() {
    return mMessage;
  }

  public synchronized @Nullable Throwable getThrowable() {
    return mThrowable;
  }

  /** Waits up to timeoutMs for the promise to settle (native code may settle it from another thread). */
  public synchronized boolean await(long timeoutMs) throws InterruptedException {
    long end = System.currentTimeMillis() + timeoutMs;
    while (!mSettled && System.currentTimeMillis() < end) {
      wait(Math.max(1, end - System.currentTimeMillis()));
    }
    return mSettled;
  }
}
