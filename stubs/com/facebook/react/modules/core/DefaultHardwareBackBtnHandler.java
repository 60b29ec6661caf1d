// Stand-in for React Native's modules.core (com.facebook.react.modules.core.DefaultHardwareBackBtnHandler): what a
// back press does when JS does not handle it.
package com.facebook.react.modules.core;

public interface DefaultHardwareBackBtnHandler {
  void invokeDefaultOnBackPressed();
}
