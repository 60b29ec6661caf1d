// Stand-in for React Native (com.facebook.react.ReactActivityDelegate): what a ReactActivity does with its React app,
// through a ReactDelegate.
package com.facebook.react;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.annotation.Nullable;

public class ReactActivityDelegate {
  private final @Nullable Activity mActivity;
  private @Nullable String mMainComponentName;
  private @Nullable ReactDelegate mReactDelegate;

  public ReactActivityDelegate(@Nullable Activity activity, @Nullable String mainComponentName) {
    mActivity = activity;
    mMainComponentName = mainComponentName;
  }

  protected @Nullable Bundle getLaunchOptions() {
    return null;
  }

  protected ReactRootView createRootView() {
    return new ReactRootView(getContext());
  }

  protected ReactNativeHost getReactNativeHost() {
    return ((ReactApplication) getPlainActivity().getApplication()).getReactNativeHost();
  }

  public ReactInstanceManager getReactInstanceManager() {
    return mReactDelegate.getReactInstanceManager();
  }

  public String getMainComponentName() {
    return mMainComponentName;
  }

  protected void onCreate(@Nullable Bundle savedInstanceState) {
    String mainComponentName = getMainComponentName();
    mReactDelegate = new ReactDelegate(getPlainActivity(), getReactNativeHost(), mainComponentName, getLaunchOptions()) {
      @Override
      protected ReactRootView createRootView() {
        return ReactActivityDelegate.this.createRootView();
      }
    };
    if (mainComponentName != null) {
      loadApp(mainComponentName);
    }
  }

  protected void loadApp(String appKey) {
    mReactDelegate.loadApp(appKey);
    getPlainActivity().setContentView(mReactDelegate.getReactRootView());
  }

  protected void onPause() {
    mReactDelegate.onHostPause();
  }

  /**
   * In this stub, onResume only resumes the host, whereas React Native's also runs and then clears
   * a permission-result callback that is waiting for the activity to resume.
   */
  protected void onResume() {
    mReactDelegate.onHostResume();
  }

  protected void onDestroy() {
    mReactDelegate.onHostDestroy();
  }

  public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
    mReactDelegate.onActivityResult(requestCode, resultCode, data, true);
  }

  public boolean onKeyUp(int keyCode, KeyEvent event) {
    return mReactDelegate.shouldShowDevMenuOrReload(keyCode, event);
  }

  public boolean onBackPressed() {
    return mReactDelegate.onBackPressed();
  }

  public boolean onNewIntent(Intent intent) {
    if (getReactNativeHost().hasInstance()) {
      getReactNativeHost().getReactInstanceManager().onNewIntent(intent);
      return true;
    }
    return false;
  }

  protected Context getContext() {
    if (mActivity == null) {
      throw new AssertionError("No activity");
    }
    return mActivity;
  }

  protected Activity getPlainActivity() {
    return ((Activity) getContext());
  }
}
