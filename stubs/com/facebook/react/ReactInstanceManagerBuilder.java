// Stand-in for React Native (com.facebook.react.ReactInstanceManagerBuilder): collects what a ReactInstanceManager
// is built from.
package com.facebook.react;

import android.app.Activity;
import android.app.Application;

import androidx.annotation.Nullable;

import com.facebook.react.bridge.JSIModulePackage;
import com.facebook.react.bridge.JavaScriptExecutorFactory;
import com.facebook.react.common.LifecycleState;
import com.facebook.react.devsupport.interfaces.RedBoxHandler;
import com.facebook.react.uimanager.UIImplementationProvider;

import java.util.ArrayList;
import java.util.List;

public class ReactInstanceManagerBuilder {
  private final List<ReactPackage> mPackages = new ArrayList<>();
  private @Nullable String mJSBundleAssetUrl;
  private @Nullable String mJSBundleFile;
  private @Nullable String mJSMainModulePath;
  private @Nullable Application mApplication;
  private @Nullable Activity mCurrentActivity;
  private boolean mUseDeveloperSupport;
  private @Nullable LifecycleState mInitialLifecycleState;

  ReactInstanceManagerBuilder() {}

  public ReactInstanceManagerBuilder setApplication(Application application) {
    mApplication = application;
    return this;
  }

  public ReactInstanceManagerBuilder setCurrentActivity(@Nullable Activity activity) {
    mCurrentActivity = activity;
    return this;
  }

  public ReactInstanceManagerBuilder setJSMainModulePath(String jsMainModulePath) {
    mJSMainModulePath = jsMainModulePath;
    return this;
  }

  public ReactInstanceManagerBuilder setUseDeveloperSupport(boolean useDeveloperSupport) {
    mUseDeveloperSupport = useDeveloperSupport;
    return this;
  }

  /**
   * This setter and the next three ignore their argument; React Native's builder keeps each one
   * for the instance manager it builds.
   */
  public ReactInstanceManagerBuilder setRedBoxHandler(@Nullable RedBoxHandler redBoxHandler) {
    return this;
  }

  public ReactInstanceManagerBuilder setJavaScriptExecutorFactory(@Nullable JavaScriptExecutorFactory factory) {
    return this;
  }

  public ReactInstanceManagerBuilder setUIImplementationProvider(@Nullable UIImplementationProvider provider) {
    return this;
  }

  public ReactInstanceManagerBuilder setJSIModulesPackage(@Nullable JSIModulePackage jsiModulePackage) {
    return this;
  }

  public ReactInstanceManagerBuilder setInitialLifecycleState(LifecycleState initialLifecycleState) {
    mInitialLifecycleState = initialLifecycleState;
    return this;
  }

  /** Chooses the JS engine; none runs here. */
  public ReactInstanceManagerBuilder setJsEngineAsHermes(boolean hermesEnabled) {
    return this;
  }

  public ReactInstanceManagerBuilder addPackage(ReactPackage reactPackage) {
    mPackages.add(reactPackage);
    return this;
  }

  public ReactInstanceManagerBuilder setJSBundleFile(String jsBundleFile) {
    if (jsBundleFile.startsWith("assets://")) {
      mJSBundleAssetUrl = jsBundleFile;
      mJSBundleFile = null;
      return this;
    }
    mJSBundleFile = jsBundleFile;
    mJSBundleAssetUrl = null;
    return this;
  }

  public ReactInstanceManagerBuilder setBundleAssetName(String bundleAssetName) {
    mJSBundleAssetUrl = bundleAssetName == null ? null : "assets://" + bundleAssetName;
    mJSBundleFile = null;
    return this;
  }

  public ReactInstanceManager build() {
    if (mApplication == null) {
      throw new AssertionError("Application property has not been set with this builder");
    }
    if (mInitialLifecycleState == LifecycleState.RESUMED && mCurrentActivity == null) {
      throw new AssertionError("Activity needs to be set if initial lifecycle state is resumed");
    }
    if (!mUseDeveloperSupport && mJSBundleAssetUrl == null && mJSBundleFile == null) {
      throw new AssertionError("JS Bundle File or Asset URL has to be provided when dev support is disabled");
    }
    if (mJSMainModulePath == null && mJSBundleAssetUrl == null && mJSBundleFile == null) {
      throw new AssertionError("Either MainModulePath or JS Bundle File needs to be provided");
    }
    return new ReactInstanceManager(mApplication, mCurrentActivity,
        mJSBundleFile != null ? mJSBundleFile : mJSBundleAssetUrl, mPackages,
        mInitialLifecycleState == null ? LifecycleState.BEFORE_CREATE : mInitialLifecycleState);
  }
}
