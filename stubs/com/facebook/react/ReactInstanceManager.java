// Stand-in for React Native (com.facebook.react.ReactInstanceManager): creates the React instance of an app. It
// checks and loads the JS bundle (no JS engine runs it), creates every package's native modules and view managers,
// runs the app's root component in each attached root view (a recorded AppRegistry call), and passes the host
// activity's lifecycle, results and back presses on to the instance.
package com.facebook.react;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.Nullable;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactMarker;
import com.facebook.react.bridge.ReactMarkerConstants;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.common.LifecycleState;
import com.facebook.react.modules.appregistry.AppRegistry;
import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.facebook.react.uimanager.UIManagerModule;
import com.facebook.react.uimanager.ViewManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class ReactInstanceManager {
  private static final String TAG = "ReactNative";

  private final Application mApplication;
  private final String mSourceUrl;
  private final List<ReactPackage> mPackages;
  private final List<ReactRootView> mAttachedReactRoots = new ArrayList<>();
  private final DefaultHardwareBackBtnHandler mBackBtnHandler = this::invokeDefaultOnBackPressed;
  private @Nullable DefaultHardwareBackBtnHandler mDefaultBackButtonImpl;
  private @Nullable Activity mCurrentActivity;
  private LifecycleState mLifecycleState;
  private volatile @Nullable ReactContext mCurrentReactContext;
  private boolean mHasStartedCreatingInitialContext;

  public static ReactInstanceManagerBuilder builder() {
    return new ReactInstanceManagerBuilder();
  }

  ReactInstanceManager(Application application, @Nullable Activity currentActivity, String sourceUrl,
      List<ReactPackage> packages, LifecycleState initialLifecycleState) {
    mApplication = application;
    mCurrentActivity = currentActivity;
    mSourceUrl = sourceUrl;
    mPackages = new ArrayList<>(packages);
    mLifecycleState = initialLifecycleState;
  }

  public List<ReactPackage> getPackages() {
    return new ArrayList<>(mPackages);
  }

  public String getSourceUrl() {
    return mSourceUrl;
  }

  public boolean hasStartedCreatingInitialContext() {
    return mHasStartedCreatingInitialContext;
  }

  public @Nullable ReactContext getCurrentReactContext() {
    return mCurrentReactContext;
  }

  public LifecycleState getLifecycleState() {
    return mLifecycleState;
  }

  /** Creates the instance. Here it is made at once on the calling thread (there is no JS thread to wait for). */
  public void createReactContextInBackground() {
    if (mHasStartedCreatingInitialContext) {
      throw new AssertionError("createReactContextInBackground should only be called when creating the react "
          + "application for the first time. When reloading JS, e.g. from a new file, explicitly use "
          + "recreateReactContextInBackground");
    }
    mHasStartedCreatingInitialContext = true;
    setupReactContext(createReactContext());
  }

  private ReactApplicationContext createReactContext() {
    ReactMarker.logMarker(ReactMarkerConstants.CREATE_REACT_CONTEXT_START);
    ReactApplicationContext reactContext = new ReactApplicationContext(mApplication);
    List<NativeModule> modules = new ArrayList<>();
    modules.add(new DeviceEventManagerModule(reactContext, mBackBtnHandler));
    List<ViewManager> viewManagers = new ArrayList<>();
    for (ReactPackage reactPackage : mPackages) {
      modules.addAll(reactPackage.createNativeModules(reactContext));
    }
    for (ReactPackage reactPackage : mPackages) {
      viewManagers.addAll(reactPackage.createViewManagers(reactContext));
    }
    modules.add(new UIManagerModule(reactContext, viewManagers));
    CatalystInstance catalystInstance = new CatalystInstance(mSourceUrl, modules);
    reactContext.initializeWithInstance(catalystInstance);
    ReactMarker.logMarker(ReactMarkerConstants.RUN_JS_BUNDLE_START);
    checkBundle();
    ReactMarker.logMarker(ReactMarkerConstants.RUN_JS_BUNDLE_END);
    ReactMarker.logMarker(ReactMarkerConstants.CREATE_REACT_CONTEXT_END);
    return reactContext;
  }

  /** The bundle must be there and readable, as the JS engine would need it. */
  private void checkBundle() {
    if (mSourceUrl.startsWith("assets://")) {
      try (InputStream ignored = mApplication.getAssets().open(mSourceUrl.substring("assets://".length()))) {
        return;
      } catch (IOException e) {
        throw new RuntimeException("Unable to load script. Make sure you're running Metro or that your bundle '"
            + mSourceUrl + "' is packaged correctly for release.", e);
      }
    }
    File file = new File(mSourceUrl);
    if (!file.isFile() || !file.canRead()) {
      throw new RuntimeException("Could not open file " + mSourceUrl);
    }
  }

  private void setupReactContext(ReactApplicationContext reactContext) {
    mCurrentReactContext = reactContext;
    reactContext.getCatalystInstance().initialize();
    if (mLifecycleState == LifecycleState.RESUMED) {
      reactContext.onHostResume(mCurrentActivity);
    }
    for (ReactRootView reactRoot : new ArrayList<>(mAttachedReactRoots)) {
      attachRootViewToInstance(reactRoot);
    }
  }

  public void attachRootView(ReactRootView reactRoot) {
    if (!mAttachedReactRoots.contains(reactRoot)) {
      mAttachedReactRoots.add(reactRoot);
      if (mCurrentReactContext != null) {
        attachRootViewToInstance(reactRoot);
      }
    }
  }

  private void attachRootViewToInstance(ReactRootView reactRoot) {
    ReactContext reactContext = mCurrentReactContext;
    UIManagerModule uiManager = reactContext.getNativeModule(UIManagerModule.class);
    int rootTag = uiManager.addRootView(reactRoot);
    reactRoot.setRootViewTag(rootTag);
    WritableNativeMap appParams = new WritableNativeMap();
    appParams.putDouble("rootTag", rootTag);
    Bundle appProperties = reactRoot.getAppProperties();
    if (appProperties != null) {
      appParams.putMap("initialProps", Arguments.fromBundle(appProperties));
    }
    reactContext.getJSModule(AppRegistry.class).runApplication(reactRoot.getJSModuleName(), appParams);
  }

  public void detachRootView(ReactRootView reactRoot) {
    if (mAttachedReactRoots.remove(reactRoot)) {
      ReactContext reactContext = mCurrentReactContext;
      if (reactContext != null && reactContext.hasActiveReactInstance()) {
        reactContext.getJSModule(AppRegistry.class).unmountApplicationComponentAtRootTag(reactRoot.getRootViewTag());
        reactContext.getNativeModule(UIManagerModule.class).removeRootView(reactRoot.getRootViewTag());
      }
    }
  }

  public void onHostResume(@Nullable Activity activity, DefaultHardwareBackBtnHandler defaultBackButtonImpl) {
    mDefaultBackButtonImpl = defaultBackButtonImpl;
    onHostResume(activity);
  }

  public void onHostResume(@Nullable Activity activity) {
    mCurrentActivity = activity;
    ReactContext reactContext = mCurrentReactContext;
    if (reactContext != null && mLifecycleState != LifecycleState.RESUMED) {
      reactContext.onHostResume(mCurrentActivity);
    }
    mLifecycleState = LifecycleState.RESUMED;
  }

  public void onHostPause() {
    mDefaultBackButtonImpl = null;
    ReactContext reactContext = mCurrentReactContext;
    if (reactContext != null) {
      if (mLifecycleState == LifecycleState.BEFORE_CREATE) {
        reactContext.onHostResume(mCurrentActivity);
        reactContext.onHostPause();
      } else if (mLifecycleState == LifecycleState.RESUMED) {
        reactContext.onHostPause();
      }
    }
    mLifecycleState = LifecycleState.BEFORE_RESUME;
  }

  public void onHostPause(@Nullable Activity activity) {
    // A different activity is ignored here; React Native asserts that the pausing activity is the
    // current one and throws otherwise.
    if (activity == mCurrentActivity) {
      onHostPause();
    }
  }

  public void onHostDestroy() {
    moveToBeforeCreateLifecycleState();
    mCurrentActivity = null;
  }

  public void onHostDestroy(@Nullable Activity activity) {
    if (activity == mCurrentActivity) {
      onHostDestroy();
    }
  }

  private void moveToBeforeCreateLifecycleState() {
    ReactContext reactContext = mCurrentReactContext;
    if (reactContext != null) {
      if (mLifecycleState == LifecycleState.RESUMED) {
        reactContext.onHostPause();
        mLifecycleState = LifecycleState.BEFORE_RESUME;
      }
      if (mLifecycleState == LifecycleState.BEFORE_RESUME) {
        reactContext.onHostDestroy();
      }
    }
    mLifecycleState = LifecycleState.BEFORE_CREATE;
  }

  /**
   * Sends the back press to JS. No JS back handler runs here, so JS hands the press back to native code, as it does
   * when none of its handlers takes it.
   */
  public void onBackPressed() {
    ReactContext reactContext = mCurrentReactContext;
    if (reactContext == null) {
      Log.w(TAG, "Instance detached from instance manager");
      invokeDefaultOnBackPressed();
    } else {
      DeviceEventManagerModule deviceEventManagerModule = reactContext.getNativeModule(DeviceEventManagerModule.class);
      deviceEventManagerModule.emitHardwareBackPressed();
      deviceEventManagerModule.invokeDefaultBackPressHandler();
    }
  }

  private void invokeDefaultOnBackPressed() {
    if (mDefaultBackButtonImpl != null) {
      mDefaultBackButtonImpl.invokeDefaultOnBackPressed();
    }
  }

  public void onActivityResult(Activity activity, int requestCode, int resultCode, @Nullable Intent data) {
    ReactContext reactContext = mCurrentReactContext;
    if (reactContext != null) {
      reactContext.onActivityResult(activity, requestCode, resultCode, data);
    }
  }

  public void onNewIntent(Intent intent) {
    ReactContext reactContext = mCurrentReactContext;
    if (reactContext != null) {
      reactContext.onNewIntent(mCurrentActivity, intent);
    }
  }

  /** Ends the instance: its modules are invalidated and a later start builds a new one. */
  public void destroy() {
    moveToBeforeCreateLifecycleState();
    ReactContext reactContext = mCurrentReactContext;
    if (reactContext != null) {
      reactContext.destroy();
      mCurrentReactContext = null;
    }
    mAttachedReactRoots.clear();
    mHasStartedCreatingInitialContext = false;
    mCurrentActivity = null;
  }
}
