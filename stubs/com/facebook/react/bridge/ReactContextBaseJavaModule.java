// Stand-in for React Native's bridge (com.facebook.react.bridge.ReactContextBaseJavaModule): a native module that
// holds the ReactApplicationContext it was created with.
package com.facebook.react.bridge;

import android.app.Activity;

import androidx.annotation.Nullable;

/**
 * Keeps the context it was built with; getReactApplicationContext throws an AssertionError when
 * that context is null.
 */
public abstract class ReactContextBaseJavaModule extends BaseJavaModule {
  private final @Nullable ReactApplicationContext mReactApplicationContext;

  public ReactContextBaseJavaModule() {
    this(null);
  }

  public ReactContextBaseJavaModule(@Nullable ReactApplicationContext reactContext) {
    mReactApplicationContext = reactContext;
  }

  protected final ReactApplicationContext getReactApplicationContext() {
    if (mReactApplicationContext == null) {
      throw new AssertionError(
          "Tried to get ReactApplicationContext even though NativeModule wasn't instantiated with one");
    }
    return mReactApplicationContext;
  }

  protected @Nullable final Activity getCurrentActivity() {
    return getReactApplicationContext().getCurrentActivity();
  }
}
