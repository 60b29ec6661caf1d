// Stand-in for React Native (com.facebook.react.ReactNativeHost): holds one ReactInstanceManager, built on first use
// from what the subclass gives (packages, bundle file, developer support).
package com.facebook.react;

import android.app.Application;

import androidx.annotation.Nullable;

import com.facebook.react.bridge.JSIModulePackage;
import com.facebook.react.bridge.JavaScriptExecutorFactory;
import com.facebook.react.common.LifecycleState;
import com.facebook.react.devsupport.interfaces.RedBoxHandler;
import com.facebook.react.uimanager.UIImplementationProvider;

import java.util.List;

public abstract class ReactNativeHost {
  private final Application mApplication;
  private @Nullable ReactInstanceManager mReactInstanceManager;

  protected ReactNativeHost(Application application) {
    mApplication = application;
  }

  public ReactInstanceManager getReactInstanceManager() {
    if (mReactInstanceManager == null) {
      mReactInstanceManager = createReactInstanceManager();
    }
    return mReactInstanceManager;
  }

  public boolean hasInstance() {
    return mReactInstanceManager != null;
  }

  /** Destroys the instance manager, so the next use builds a new one. */
  public void clear() {
    if (mReactInstanceManager != null) {
      mReactInstanceManager.destroy();
      mReactInstanceManager = null;
    }
  }

  /**
   * The red box handler, JS executor factory, UI implementation provider and JSI module package
   * are not passed to the builder, unlike React Native, so overriding their getters changes
   * nothing here.
   */
  protected ReactInstanceManager createReactInstanceManager() {
    ReactInstanceManagerBuilder builder = ReactInstanceManager.builder()
        .setApplication(mApplication)
        .setJSMainModulePath(getJSMainModuleName())
        .setUseDeveloperSupport(getUseDeveloperSupport())
        .setInitialLifecycleState(LifecycleState.BEFORE_CREATE);
    for (ReactPackage reactPackage : getPackages()) {
      builder.addPackage(reactPackage);
    }
    String jsBundleFile = getJSBundleFile();
    if (jsBundleFile != null) {
      builder.setJSBundleFile(jsBundleFile);
    } else {
      builder.setBundleAssetName(getBundleAssetName());
    }
    return builder.build();
  }

  protected final Application getApplication() {
    return mApplication;
  }

  protected @Nullable RedBoxHandler getRedBoxHandler() {
    return null;
  }

  protected @Nullable JavaScriptExecutorFactory getJavaScriptExecutorFactory() {
    return null;
  }

  protected UIImplementationProvider getUIImplementationProvider() {
    return new UIImplementationProvider();
  }

  protected @Nullable JSIModulePackage getJSIModulePackage() {
    return null;
  }

  protected String getJSMainModuleName() {
    return "index.android";
  }

  protected @Nullable String getJSBundleFile() {
    return null;
  }

  protected @Nullable String getBundleAssetName() {
    return "index.android.bundle";
  }

  public abstract boolean getUseDeveloperSupport();

  protected abstract List<ReactPackage> getPackages();
}
