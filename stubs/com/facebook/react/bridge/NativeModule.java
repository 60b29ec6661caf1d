// Stand-in for React Native's bridge (com.facebook.react.bridge.NativeModule): a native module that JS calls.
package com.facebook.react.bridge;

public interface NativeModule {
  String getName();

  void initialize();

  boolean canOverrideExistingModule();

  void onCatalystInstanceDestroy();

  void invalidate();
}
