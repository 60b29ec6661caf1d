// Stand-in for React Native's bridge (com.facebook.react.bridge.WritableNativeMap): a map that native code fills
// and hands to JS.
package com.facebook.react.bridge;

import androidx.annotation.Nullable;

public class WritableNativeMap extends ReadableNativeMap implements WritableMap {
  public WritableNativeMap() {}

  @Override
  public void putNull(String key) {
    mLocalMap.put(key, null);
  }

  @Override
  public void putBoolean(String key, boolean value) {
    mLocalMap.put(key, value);
  }

  @Override
  public void putDouble(String key, double value) {
    mLocalMap.put(key, value);
  }

  @Override
  public void putInt(String key, int value) {
    mLocalMap.put(key, (double) value);
  }

  @Override
  public void putString(String key, @Nullable String value) {
    mLocalMap.put(key, value);
  }

  @Override
  public void putArray(String key, @Nullable ReadableArray value) {
    // Keeps any ReadableArray by reference in the Java map, with no check of its class; React
    // Native accepts only native arrays here.
    mLocalMap.put(key, value);
  }

  @Override
  public void putMap(String key, @Nullable ReadableMap value) {
    mLocalMap.put(key, value);
  }
}
