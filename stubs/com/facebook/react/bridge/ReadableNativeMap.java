// Stand-in for React Native's bridge (com.facebook.react.bridge.ReadableNativeMap): the map that crosses the bridge.
// Held here in a Java map instead of native memory; JS numbers are doubles, as on the bridge.
package com.facebook.react.bridge;

import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps the entries in a Java map, in insertion order, instead of native memory; each typed getter
 * checks the key and the value's type before returning.
 */
public class ReadableNativeMap implements ReadableMap {
  protected final Map<String, Object> mLocalMap = new LinkedHashMap<>();

  static ReadableType typeOf(@Nullable Object value) {
    if (value == null) return ReadableType.Null;
    if (value instanceof Boolean) return ReadableType.Boolean;
    if (value instanceof Number) return ReadableType.Number;
    if (value instanceof String) return ReadableType.String;
    if (value instanceof ReadableMap) return ReadableType.Map;
    if (value instanceof ReadableArray) return ReadableType.Array;
    throw new UnexpectedNativeTypeException("Unknown value type " + value.getClass());
  }

  static <T> T cast(@Nullable Object value, Class<T> type, String name) {
    if (value != null && !type.isInstance(value)) {
      throw new UnexpectedNativeTypeException(
          "Value for " + name + " cannot be cast from " + typeOf(value) + " to " + type.getSimpleName());
    }
    return type.cast(value);
  }

  private Object getValue(String name) {
    if (!mLocalMap.containsKey(name)) {
      throw new NoSuchKeyException(name);
    }
    return mLocalMap.get(name);
  }

  /**
   * A key that holds null throws UnexpectedNativeTypeException here, while React Native throws
   * NoSuchKeyException for it, as it does for a missing key.
   */
  private <T> T getNonNull(String name, Class<T> type) {
    Object value = getValue(name);
    if (value == null) {
      throw new UnexpectedNativeTypeException("Value for " + name + " cannot be cast from Null to " + type.getSimpleName());
    }
    return cast(value, type, name);
  }

  @Override
  public boolean hasKey(String name) {
    return mLocalMap.containsKey(name);
  }

  @Override
  public boolean isNull(String name) {
    return getValue(name) == null;
  }

  @Override
  public boolean getBoolean(String name) {
    return getNonNull(name, Boolean.class);
  }

  @Override
  public double getDouble(String name) {
    return getNonNull(name, Number.class).doubleValue();
  }

  @Override
  public int getInt(String name) {
    return getNonNull(name, Number.class).intValue();
  }

  @Override
  public @Nullable String getString(String name) {
    return cast(getValue(name), String.class, name);
  }

  @Override
  public @Nullable ReadableArray getArray(String name) {
    return cast(getValue(name), ReadableArray.class, name);
  }

  @Override
  public @Nullable ReadableMap getMap(String name) {
    return cast(getValue(name), ReadableMap.class, name);
  }

  @Override
  public ReadableType getType(String name) {
    return typeOf(getValue(name));
  }

  @Override
  public ReadableMapKeySetIterator keySetIterator() {
    final Iterator<String> keys = mLocalMap.keySet().iterator();
    return new ReadableMapKeySetIterator() {
      @Override
      public boolean hasNextKey() {
        return keys.hasNext();
      }

      @Override
      public String nextKey() {
        return keys.next();
      }
    };
  }

  @Override
  public HashMap<String, Object> toHashMap() {
    HashMap<String, Object> result = new HashMap<>();
    for (Map.Entry<String, Object> entry : mLocalMap.entrySet()) {
      result.put(entry.getKey(), ReadableNativeArray.toJava(entry.getValue()));
    }
    return result;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof ReadableNativeMap && mLocalMap.equals(((ReadableNativeMap) o).mLocalMap);
  }

  @Override
  public int hashCode() {
    return mLocalMap.hashCode();
  }

  @Override
  public String toString() {
    return "{ NativeMap: " + mLocalMap + " }";
  }
}
