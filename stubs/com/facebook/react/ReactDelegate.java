// Stand-in for React Native (com.facebook.react.ReactDelegate): ties one root view and one ReactNativeHost to a host
// activity's lifecycle.
package com.facebook.react;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.annotation.Nullable;

import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler;

public class ReactDelegate {
  private final Activity mActivity;
  private @Nullable ReactRootView mReactRootView;
  private final @Nullable String mMainComponentName;
  private @Nullable Bundle mLaunchOptions;
  private final ReactNativeHost mReactNativeHost;

  public ReactDelegate(Activity activity, ReactNativeHost reactNativeHost, @Nullable String appKey,
      @Nullable Bundle launchOptions) {
    mActivity = activity;
    mMainComponentName = appKey;
    mLaunchOptions = launchOptions;
    mReactNativeHost = reactNativeHost;
  }

  public void onHostResume() {
    if (getReactNativeHost().hasInstance()) {
      if (!(mActivity instanceof DefaultHardwareBackBtnHandler)) {
        throw new ClassCastException("Host Activity does not implement DefaultHardwareBackBtnHandler");
      }
      getReactNativeHost().getReactInstanceManager()
          .onHostResume(mActivity, (DefaultHardwareBackBtnHandler) mActivity);
    }
  }

  public void onHostPause() {
    if (getReactNativeHost().hasInstance()) {
      getReactNativeHost().getReactInstanceManager().onHostPause(mActivity);
    }
  }

  public void onHostDestroy() {
    if (mReactRootView != null) {
      mReactRootView.unmountReactApplication();
      mReactRootView = null;
    }
    if (getReactNativeHost().hasInstance()) {
      getReactNativeHost().getReactInstanceManager().onHostDestroy(mActivity);
    }
  }

  public boolean onBackPressed() {
    if (getReactNativeHost().hasInstance()) {
      getReactNativeHost().getReactInstanceManager().onBackPressed();
      return true;
    }
    return false;
  }

  public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data,
      boolean shouldForwardToReactInstance) {
    if (getReactNativeHost().hasInstance() && shouldForwardToReactInstance) {
      getReactNativeHost().getReactInstanceManager().onActivityResult(mActivity, requestCode, resultCode, data);
    }
  }

  public void loadApp() {
    loadApp(mMainComponentName);
  }

  public void loadApp(String appKey) {
    if (mReactRootView != null) {
      throw new IllegalStateException("Cannot loadApp while app is already running.");
    }
    mReactRootView = createRootView();
    mReactRootView.startReactApplication(getReactNativeHost().getReactInstanceManager(), appKey, mLaunchOptions);
  }

  public @Nullable ReactRootView getReactRootView() {
    return mReactRootView;
  }

  protected ReactRootView createRootView() {
    return new ReactRootView(mActivity);
  }

  /** The developer menu key; there is no developer support here, so no key is taken. */
  public boolean shouldShowDevMenuOrReload(int keyCode, @Nullable KeyEvent event) {
    // Both arguments are ignored; React Native, when developer support is on, opens the developer
    // menu on the menu key and reloads on a double R press.
    return false;
  }

  private ReactNativeHost getReactNativeHost() {
    return mReactNativeHost;
  }

  public ReactInstanceManager getReactInstanceManager() {
    return getReactNativeHost().getReactInstanceManager();
  }
}
