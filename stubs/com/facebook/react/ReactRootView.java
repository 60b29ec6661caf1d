// Stand-in for React Native (com.facebook.react.ReactRootView): the view a React app is shown in. Starting an app
// makes its instance manager create the instance and run the app's root component in this view.
package com.facebook.react;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;

public class ReactRootView extends FrameLayout {
  private @Nullable ReactInstanceManager mReactInstanceManager;
  private @Nullable String mJSModuleName;
  private @Nullable Bundle mAppProperties;
  private int mRootViewTag;
  private boolean mIsAttachedToInstance;

  public ReactRootView(Context context) {
    super(context);
  }

  public ReactRootView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public ReactRootView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  /**
   * No thread check here; React Native asserts that this runs on the UI thread.
   */
  public void startReactApplication(ReactInstanceManager reactInstanceManager, String moduleName,
      @Nullable Bundle initialProperties) {
    if (mReactInstanceManager != null) {
      throw new AssertionError("This root view has already been attached to a catalyst instance manager");
    }
    mReactInstanceManager = reactInstanceManager;
    mJSModuleName = moduleName;
    mAppProperties = initialProperties;
    if (!reactInstanceManager.hasStartedCreatingInitialContext()) {
      reactInstanceManager.createReactContextInBackground();
    }
    mIsAttachedToInstance = true;
    reactInstanceManager.attachRootView(this);
  }

  public void unmountReactApplication() {
    if (mReactInstanceManager != null && mIsAttachedToInstance) {
      mReactInstanceManager.detachRootView(this);
      mIsAttachedToInstance = false;
    }
    mReactInstanceManager = null;
  }

  public @Nullable ReactInstanceManager getReactInstanceManager() {
    return mReactInstanceManager;
  }

  public @Nullable String getJSModuleName() {
    return mJSModuleName;
  }

  public @Nullable Bundle getAppProperties() {
    return mAppProperties;
  }

  public int getRootViewTag() {
    return mRootViewTag;
  }

  public void setRootViewTag(int rootViewTag) {
    mRootViewTag = rootViewTag;
  }
}
