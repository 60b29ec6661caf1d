// Stand-in for React Native's bridge (com.facebook.react.bridge.BaseJavaModule): the base of the Java native modules.
package com.facebook.react.bridge;

import androidx.annotation.Nullable;

import java.util.Map;

public abstract class BaseJavaModule implements NativeModule {
  /** The constants the module exports to JS, read once when JS first needs the module. */
  public @Nullable Map<String, Object> getConstants() {
    return null;
  }

  @Override
  public void initialize() {}

  @Override
  public boolean canOverrideExistingModule() {
    return false;
  }

  @Override
  public void onCatalystInstanceDestroy() {}

  @Override
  public void invalidate() {
    onCatalystInstanceDestroy();
  }
}
