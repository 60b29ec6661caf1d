// Stand-in for React Native's bridge (com.facebook.react.bridge.ReactContext): the context a React instance runs in.
// It holds the instance, the host activity and its lifecycle, and passes activity results and lifecycle changes on
// to the listeners that native modules add.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;

import com.facebook.react.common.LifecycleState;

import java.lang.ref.WeakReference;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Holds the instance, the host activity and the lifecycle state for native modules, and passes
 * lifecycle changes and activity results on to the listeners they add.
 */
public class ReactContext extends ContextWrapper {
  private final CopyOnWriteArraySet<LifecycleEventListener> mLifecycleEventListeners = new CopyOnWriteArraySet<>();
  private final CopyOnWriteArraySet<ActivityEventListener> mActivityEventListeners = new CopyOnWriteArraySet<>();
  private LifecycleState mLifecycleState = LifecycleState.BEFORE_CREATE;
  private @Nullable CatalystInstance mCatalystInstance;
  private @Nullable WeakReference<Activity> mCurrentActivity;

  public ReactContext(Context base) {
    super(base);
  }

  /**
   * React Native also takes the instance's queue threads at this point; this stub stores only the
   * instance.
   */
  public void initializeWithInstance(CatalystInstance catalystInstance) {
    if (catalystInstance == null) {
      throw new IllegalArgumentException("CatalystInstance cannot be null.");
    }
    if (mCatalystInstance != null) {
      throw new IllegalStateException("ReactContext has been already initialized");
    }
    mCatalystInstance = catalystInstance;
  }

  public CatalystInstance getCatalystInstance() {
    if (mCatalystInstance == null) {
      throw new IllegalStateException("Tried to access the CatalystInstance before it was set up");
    }
    return mCatalystInstance;
  }

  public boolean hasCatalystInstance() {
    return mCatalystInstance != null;
  }

  public boolean hasActiveCatalystInstance() {
    return mCatalystInstance != null && !mCatalystInstance.isDestroyed();
  }

  public boolean hasActiveReactInstance() {
    return hasActiveCatalystInstance();
  }

  public <T extends JavaScriptModule> T getJSModule(Class<T> jsInterface) {
    if (mCatalystInstance == null) {
      throw new IllegalStateException(
          "Tried to access a JS module before the React instance was fully set up. Calls to "
              + "ReactContext#getJSModule should only happen once initialize() has been called on your native module.");
    }
    return mCatalystInstance.getJSModule(jsInterface);
  }

  public @Nullable <T extends NativeModule> T getNativeModule(Class<T> nativeModuleInterface) {
    return getCatalystInstance().getNativeModule(nativeModuleInterface);
  }

  public LifecycleState getLifecycleState() {
    return mLifecycleState;
  }

  public void addLifecycleEventListener(LifecycleEventListener listener) {
    mLifecycleEventListeners.add(listener);
    // A listener added while resumed gets onHostResume at once, on the calling thread; React
    // Native instead posts it to the UI queue and skips it if the listener was removed by then.
    if (hasActiveReactInstance() && mLifecycleState == LifecycleState.RESUMED) {
      listener.onHostResume();
    }
  }

  public void removeLifecycleEventListener(LifecycleEventListener listener) {
    mLifecycleEventListeners.remove(listener);
  }

  public void addActivityEventListener(ActivityEventListener listener) {
    mActivityEventListeners.add(listener);
  }

  public void removeActivityEventListener(ActivityEventListener listener) {
    mActivityEventListeners.remove(listener);
  }

  public void onHostResume(@Nullable Activity activity) {
    mLifecycleState = LifecycleState.RESUMED;
    mCurrentActivity = new WeakReference<>(activity);
    for (LifecycleEventListener listener : mLifecycleEventListeners) {
      listener.onHostResume();
    }
  }

  public void onNewIntent(@Nullable Activity activity, Intent intent) {
    mCurrentActivity = new WeakReference<>(activity);
    for (ActivityEventListener listener : mActivityEventListeners) {
      listener.onNewIntent(intent);
    }
  }

  public void onHostPause() {
    mLifecycleState = LifecycleState.BEFORE_RESUME;
    for (LifecycleEventListener listener : mLifecycleEventListeners) {
      listener.onHostPause();
    }
  }

  public void onHostDestroy() {
    mLifecycleState = LifecycleState.BEFORE_CREATE;
    for (LifecycleEventListener listener : mLifecycleEventListeners) {
      listener.onHostDestroy();
    }
    mCurrentActivity = null;
  }

  public void destroy() {
    if (mCatalystInstance != null) {
      mCatalystInstance.destroy();
    }
  }

  public void onActivityResult(Activity activity, int requestCode, int resultCode, @Nullable Intent data) {
    for (ActivityEventListener listener : mActivityEventListeners) {
      listener.onActivityResult(activity, requestCode, resultCode, data);
    }
  }

  public boolean hasCurrentActivity() {
    return mCurrentActivity != null && mCurrentActivity.get() != null;
  }

  public @Nullable Activity getCurrentActivity() {
    return mCurrentActivity == null ? null : mCurrentActivity.get();
  }

  public boolean startActivityForResult(Intent intent, int code, Bundle bundle) {
    Activity activity = getCurrentActivity();
    if (activity == null) {
      throw new AssertionError("startActivityForResult with no current activity");
    }
    activity.startActivityForResult(intent, code, bundle);
    return true;
  }

  /** Runs the work on the UI queue (the main thread). */
  public void runOnUiQueueThread(Runnable runnable) {
    UiThreadUtil.runOnUiThread(runnable);
  }
}
