// Stand-in for React Native's uimanager (com.facebook.react.uimanager.ViewManager): creates and updates the native
// views of one JS component. Props are set through the manager's @ReactProp setters, as React Native sets them.
package com.facebook.react.uimanager;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.facebook.react.uimanager.annotations.ReactProp;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

public abstract class ViewManager<T extends View, C> {
  public abstract @NonNull String getName();

  protected abstract @NonNull T createViewInstance(@NonNull ThemedReactContext reactContext);

  /**
   * Only the instance is created, while React Native's createView also calls addEventEmitters on
   * the new view.
   */
  public @NonNull T createView(@NonNull ThemedReactContext reactContext) {
    return createViewInstance(reactContext);
  }

  public void onDropViewInstance(@NonNull T view) {}

  public void receiveCommand(@NonNull T root, int commandId, @Nullable ReadableArray args) {}

  public @Nullable Map<String, Integer> getCommandsMap() {
    return null;
  }

  /**
   * Setters are looked up by reflection once per key, and onAfterUpdateTransaction, which React
   * Native calls after the props are set, is never called.
   */
  public void updateProperties(@NonNull T viewToUpdate, ReadableMap props) {
    ReadableMapKeySetIterator keys = props.keySetIterator();
    while (keys.hasNextKey()) {
      String key = keys.nextKey();
      Method setter = findPropSetter(key);
      if (setter == null) {
        continue;
      }
      try {
        setter.invoke(this, viewToUpdate, propValue(setter, props, key));
      } catch (IllegalAccessException | InvocationTargetException e) {
        Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
        throw new RuntimeException(
            "Error while updating property '" + key + "' of a view managed by: " + getName(), cause);
      }
    }
  }

  private @Nullable Method findPropSetter(String name) {
    for (Method method : getClass().getMethods()) {
      ReactProp prop = method.getAnnotation(ReactProp.class);
      if (prop != null && prop.name().equals(name) && method.getParameterTypes().length == 2) {
        return method;
      }
    }
    return null;
  }

  private static Object propValue(Method setter, ReadableMap props, String key) {
    ReactProp prop = setter.getAnnotation(ReactProp.class);
    Class<?> type = setter.getParameterTypes()[1];
    boolean isNull = props.isNull(key);
    if (type == boolean.class) return isNull ? prop.defaultBoolean() : props.getBoolean(key);
    if (type == int.class) return isNull ? prop.defaultInt() : props.getInt(key);
    if (type == float.class) return isNull ? prop.defaultFloat() : (float) props.getDouble(key);
    if (type == double.class) return isNull ? prop.defaultDouble() : props.getDouble(key);
    if (isNull) return null;
    if (type == String.class) return props.getString(key);
    if (type == Boolean.class) return props.getBoolean(key);
    if (type == Integer.class) return props.getInt(key);
    if (type == Double.class) return props.getDouble(key);
    if (type == ReadableMap.class) return props.getMap(key);
    if (type == ReadableArray.class) return props.getArray(key);
    throw new IllegalArgumentException("Unrecognized type " + type + " for property '" + key + "'");
  }
}
