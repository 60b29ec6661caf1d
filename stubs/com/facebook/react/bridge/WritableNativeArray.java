// Stand-in for React Native's bridge (com.facebook.react.bridge.WritableNativeArray): an array that native code
// fills and hands to JS.
package com.facebook.react.bridge;

import androidx.annotation.Nullable;

public class WritableNativeArray extends ReadableNativeArray implements WritableArray {
  public WritableNativeArray() {}

  @Override
  public void pushNull() {
    mLocalArray.add(null);
  }

  @Override
  public void pushBoolean(boolean value) {
    mLocalArray.add(value);
  }

  @Override
  public void pushDouble(double value) {
    mLocalArray.add(value);
  }

  @Override
  public void pushInt(int value) {
    mLocalArray.add((double) value);
  }

  @Override
  public void pushString(@Nullable String value) {
    mLocalArray.add(value);
  }

  @Override
  public void pushArray(@Nullable ReadableArray array) {
    // Keeps any ReadableArray by reference in the Java list, with no check of its class; React
    // Native accepts only native arrays here.
    mLocalArray.add(array);
  }

  @Override
  public void pushMap(@Nullable ReadableMap map) {
    mLocalArray.add(map);
  }
}
