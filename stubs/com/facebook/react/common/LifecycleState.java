// Stand-in for React Native's common (com.facebook.react.common.LifecycleState): where the host activity stands.
package com.facebook.react.common;

public enum LifecycleState {
  BEFORE_CREATE,
  BEFORE_RESUME,
  RESUMED,
}
