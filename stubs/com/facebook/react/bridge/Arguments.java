// Stand-in for React Native's bridge (com.facebook.react.bridge.Arguments): builds the maps and arrays that cross
// the bridge from Java values, and refuses values the bridge cannot carry.
package com.facebook.react.bridge;

import android.os.Bundle;

import androidx.annotation.Nullable;

import java.lang.reflect.Array;
import java.util.List;
import java.util.Map;

public class Arguments {
  public static WritableMap createMap() {
    return new WritableNativeMap();
  }

  public static WritableArray createArray() {
    return new WritableNativeArray();
  }

  private static Object makeNativeObject(@Nullable Object object) {
    if (object == null) {
      return null;
    } else if (object instanceof Float || object instanceof Long || object instanceof Byte || object instanceof Short) {
      return ((Number) object).doubleValue();
    } else if (object.getClass().isArray()) {
      return makeNativeArray(object);
    } else if (object instanceof List) {
      return makeNativeArray((List) object);
    } else if (object instanceof Map) {
      return makeNativeMap((Map<String, Object>) object);
    } else if (object instanceof Bundle) {
      return makeNativeMap((Bundle) object);
    }
    return object;
  }

  public static WritableNativeArray makeNativeArray(@Nullable List objects) {
    WritableNativeArray nativeArray = new WritableNativeArray();
    if (objects == null) {
      return nativeArray;
    }
    for (Object elem : objects) {
      elem = makeNativeObject(elem);
      if (elem == null) {
        nativeArray.pushNull();
      } else if (elem instanceof Boolean) {
        nativeArray.pushBoolean((Boolean) elem);
      } else if (elem instanceof Integer) {
        nativeArray.pushInt((Integer) elem);
      } else if (elem instanceof Double) {
        nativeArray.pushDouble((Double) elem);
      } else if (elem instanceof String) {
        nativeArray.pushString((String) elem);
      } else if (elem instanceof WritableNativeArray) {
        nativeArray.pushArray((WritableNativeArray) elem);
      } else if (elem instanceof WritableNativeMap) {
        nativeArray.pushMap((WritableNativeMap) elem);
      } else {
        throw new IllegalArgumentException("Could not convert " + elem.getClass());
      }
    }
    return nativeArray;
  }

  public static <T> WritableNativeArray makeNativeArray(final Object objects) {
    if (objects == null) {
      return new WritableNativeArray();
    }
    int length = Array.getLength(objects);
    java.util.ArrayList<Object> list = new java.util.ArrayList<>(length);
    for (int i = 0; i < length; i++) {
      list.add(Array.get(objects, i));
    }
    return makeNativeArray(list);
  }

  private static void addEntry(WritableNativeMap nativeMap, String key, Object value) {
    value = makeNativeObject(value);
    if (value == null) {
      nativeMap.putNull(key);
    } else if (value instanceof Boolean) {
      nativeMap.putBoolean(key, (Boolean) value);
    } else if (value instanceof Integer) {
      nativeMap.putInt(key, (Integer) value);
    } else if (value instanceof Number) {
      nativeMap.putDouble(key, ((Number) value).doubleValue());
    } else if (value instanceof String) {
      nativeMap.putString(key, (String) value);
    } else if (value instanceof WritableNativeArray) {
      nativeMap.putArray(key, (WritableNativeArray) value);
    } else if (value instanceof WritableNativeMap) {
      nativeMap.putMap(key, (WritableNativeMap) value);
    } else {
      throw new IllegalArgumentException("Could not convert " + value.getClass());
    }
  }

  public static WritableNativeMap makeNativeMap(@Nullable Map<String, Object> objects) {
    WritableNativeMap nativeMap = new WritableNativeMap();
    if (objects == null) {
      return nativeMap;
    }
    for (Map.Entry<String, Object> entry : objects.entrySet()) {
      addEntry(nativeMap, entry.getKey(), entry.getValue());
    }
    return nativeMap;
  }

  public static WritableNativeMap makeNativeMap(@Nullable Bundle bundle) {
    WritableNativeMap nativeMap = new WritableNativeMap();
    if (bundle == null) {
      return nativeMap;
    }
    for (String key : bundle.keySet()) {
      addEntry(nativeMap, key, bundle.get(key));
    }
    return nativeMap;
  }

  /** The initial props of a root view, as the host hands them to the JS app. */
  public static WritableMap fromBundle(@Nullable Bundle bundle) {
    return makeNativeMap(bundle);
  }

  /** The arguments of a call that crosses the bridge (a callback, a promise, a JS module call). */
  public static WritableNativeArray fromJavaArgs(Object[] args) {
    WritableNativeArray arguments = new WritableNativeArray();
    for (Object argument : args) {
      if (argument == null) {
        arguments.pushNull();
      } else if (argument instanceof Boolean) {
        arguments.pushBoolean((Boolean) argument);
      } else if (argument instanceof Integer) {
        // Integers go in as ints here; React Native's fromJavaArgs pushes them as doubles.
        arguments.pushInt((Integer) argument);
      } else if (argument instanceof Double || argument instanceof Float) {
        arguments.pushDouble(((Number) argument).doubleValue());
      } else if (argument instanceof String) {
        arguments.pushString((String) argument);
      } else if (argument instanceof ReadableMap) {
        arguments.pushMap((ReadableMap) argument);
      } else if (argument instanceof ReadableArray) {
        arguments.pushArray((ReadableArray) argument);
      } else {
        throw new RuntimeException("Cannot convert argument of type " + argument.getClass());
      }
    }
    return arguments;
  }
}
