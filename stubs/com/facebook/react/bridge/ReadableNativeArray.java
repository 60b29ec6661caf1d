// Stand-in for React Native's bridge (com.facebook.react.bridge.ReadableNativeArray): the array that crosses the
// bridge, held here in a Java list. JS numbers are doubles, as on the bridge.
package com.facebook.react.bridge;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the values in a Java list instead of native memory; toArrayList turns nested maps and
 * arrays into HashMap and ArrayList.
 */
public class ReadableNativeArray implements ReadableArray {
  protected final List<Object> mLocalArray = new ArrayList<>();

  static Object toJava(@Nullable Object value) {
    if (value instanceof ReadableMap) return ((ReadableMap) value).toHashMap();
    if (value instanceof ReadableArray) return ((ReadableArray) value).toArrayList();
    if (value instanceof Number) return ((Number) value).doubleValue();
    return value;
  }

  private Object getValue(int index) {
    if (index < 0 || index >= mLocalArray.size()) {
      throw new ArrayIndexOutOfBoundsException("Index " + index + " of array of size " + mLocalArray.size());
    }
    return mLocalArray.get(index);
  }

  /**
   * A null or wrongly typed value throws UnexpectedNativeTypeException here, where React Native
   * casts directly and so throws ClassCastException or NullPointerException.
   */
  private <T> T getNonNull(int index, Class<T> type) {
    Object value = getValue(index);
    if (value == null) {
      throw new UnexpectedNativeTypeException("Value at " + index + " cannot be cast from Null to " + type.getSimpleName());
    }
    return ReadableNativeMap.cast(value, type, String.valueOf(index));
  }

  @Override
  public int size() {
    return mLocalArray.size();
  }

  @Override
  public boolean isNull(int index) {
    return getValue(index) == null;
  }

  @Override
  public boolean getBoolean(int index) {
    return getNonNull(index, Boolean.class);
  }

  @Override
  public double getDouble(int index) {
    return getNonNull(index, Number.class).doubleValue();
  }

  @Override
  public int getInt(int index) {
    return getNonNull(index, Number.class).intValue();
  }

  @Override
  public @Nullable String getString(int index) {
    return ReadableNativeMap.cast(getValue(index), String.class, String.valueOf(index));
  }

  @Override
  public @Nullable ReadableArray getArray(int index) {
    return ReadableNativeMap.cast(getValue(index), ReadableArray.class, String.valueOf(index));
  }

  @Override
  public @Nullable ReadableMap getMap(int index) {
    return ReadableNativeMap.cast(getValue(index), ReadableMap.class, String.valueOf(index));
  }

  @Override
  public ReadableType getType(int index) {
    return ReadableNativeMap.typeOf(getValue(index));
  }

  @Override
  public ArrayList<Object> toArrayList() {
    ArrayList<Object> result = new ArrayList<>();
    for (Object value : mLocalArray) {
      result.add(toJava(value));
    }
    return result;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof ReadableNativeArray && mLocalArray.equals(((ReadableNativeArray) o).mLocalArray);
  }

  @Override
  public int hashCode() {
    return mLocalArray.hashCode();
  }

  @Override
  public String toString() {
    return mLocalArray.toString();
  }
}
