// Stand-in for React Native's modules.core (com.facebook.react.modules.core.DeviceEventManagerModule): the module
// through which native code emits device events to JS, and JS hands back a back press it does not handle.
package com.facebook.react.modules.core;

import androidx.annotation.Nullable;

import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.UiThreadUtil;

public class DeviceEventManagerModule extends ReactContextBaseJavaModule {
  /** The JS event emitter. Its calls are recorded by the instance (see CatalystInstance). */
  public interface RCTDeviceEventEmitter extends JavaScriptModule {
    void emit(String eventName, @Nullable Object data);
  }

  private final DefaultHardwareBackBtnHandler mBackButtonHandler;

  public DeviceEventManagerModule(ReactApplicationContext reactContext, DefaultHardwareBackBtnHandler backBtnHandler) {
    super(reactContext);
    mBackButtonHandler = backBtnHandler;
  }

  /** Sends a back press to JS. */
  public void emitHardwareBackPressed() {
    getReactApplicationContext().getJSModule(RCTDeviceEventEmitter.class).emit("hardwareBackPress", null);
  }

  /** JS calls this when no JS handler took the back press. */
  @ReactMethod
  public void invokeDefaultBackPressHandler() {
    UiThreadUtil.runOnUiThread(mBackButtonHandler::invokeDefaultOnBackPressed);
  }

  @Override
  public String getName() {
    return "DeviceEventManager";
  }
}
