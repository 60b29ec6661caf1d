// Stand-in for React Native's bridge (com.facebook.react.bridge.CatalystInstance): one running React instance, with
// the native modules that its packages created and the JS bundle it loaded. There is no JS engine: a call that
// native code makes to a JS module is recorded here (module, method, arguments) and passed on to the listeners.
package com.facebook.react.bridge;

import android.util.Log;

import androidx.annotation.Nullable;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class CatalystInstance {
  /** One call from native code to a JS module. */
  public static final class JSCall {
    public final String module;
    public final String method;
    public final Object[] args;

    JSCall(String module, String method, Object[] args) {
      this.module = module;
      this.method = method;
      this.args = args;
    }

    @Override
    public String toString() {
      return module + "." + method + java.util.Arrays.toString(args);
    }
  }

  /** Receives each JS module call as it is made. */
  public interface JSCallListener {
    void onJSCall(JSCall call);
  }

  private final String mSourceURL;
  private final Map<String, NativeModule> mModules = new LinkedHashMap<>();
  private final Map<String, Map<String, Method>> mMethodTables = new HashMap<>();
  private final Map<Class<?>, Object> mJSModules = new HashMap<>();
  private final List<JSCall> mJSCalls = new CopyOnWriteArrayList<>();
  private final List<JSCallListener> mJSCallListeners = new CopyOnWriteArrayList<>();
  private volatile boolean mDestroyed;

  /**
   * Registers the modules by name. As in React Native, a second module under a name already taken fails unless it
   * may override the first.
   */
  public CatalystInstance(String sourceURL, Collection<? extends NativeModule> modules) {
    mSourceURL = sourceURL;
    for (NativeModule module : modules) {
      String name = module.getName();
      NativeModule existing = mModules.get(name);
      if (existing != null && !module.canOverrideExistingModule()) {
        throw new IllegalStateException(
            "Native module " + module.getClass().getSimpleName() + " tried to override "
                + existing.getClass().getSimpleName() + " for module name " + name
                + ". If this was your intention, set canOverrideExistingModule=true");
      }
      mModules.put(name, module);
    }
  }

  public void initialize() {
    for (NativeModule module : mModules.values()) {
      module.initialize();
    }
  }

  public String getSourceURL() {
    return mSourceURL;
  }

  public Collection<NativeModule> getNativeModules() {
    return Collections.unmodifiableCollection(mModules.values());
  }

  public <T extends NativeModule> boolean hasNativeModule(Class<T> nativeModuleInterface) {
    return getNativeModule(nativeModuleInterface) != null;
  }

  public @Nullable <T extends NativeModule> T getNativeModule(Class<T> nativeModuleInterface) {
    for (NativeModule module : mModules.values()) {
      if (nativeModuleInterface.isInstance(module)) {
        return nativeModuleInterface.cast(module);
      }
    }
    return null;
  }

  /**
   * The module that JS reaches under this name. JS sees a module through its table of @ReactMethod methods, which is
   * built here as React Native builds it: two methods under one name make the module unusable.
   */
  public @Nullable NativeModule getNativeModule(String moduleName) {
    NativeModule module = mModules.get(moduleName);
    if (module != null) {
      getMethodTable(module);
    }
    return module;
  }

  private synchronized Map<String, Method> getMethodTable(NativeModule module) {
    Map<String, Method> table = mMethodTables.get(module.getName());
    if (table == null) {
      table = new HashMap<>();
      for (Method method : module.getClass().getMethods()) {
        if (method.getAnnotation(ReactMethod.class) != null) {
          if (table.containsKey(method.getName())) {
            throw new IllegalArgumentException(
                "Java Module " + module.getName() + " method name already registered: " + method.getName());
          }
          table.put(method.getName(), method);
        }
      }
      mMethodTables.put(module.getName(), table);
    }
    return table;
  }

  /** A proxy for the JS module: each call is checked as the bridge checks it, recorded and passed on. */
  public synchronized <T extends JavaScriptModule> T getJSModule(final Class<T> jsInterface) {
    Object module = mJSModules.get(jsInterface);
    if (module == null) {
      final String moduleName = jsInterface.getSimpleName();
      module = Proxy.newProxyInstance(jsInterface.getClassLoader(), new Class<?>[] {jsInterface},
          (proxy, method, args) -> {
            if (method.getDeclaringClass() == Object.class) {
              return method.invoke(this, args);
            }
            Object[] arguments = args == null ? new Object[0] : args;
            Arguments.fromJavaArgs(arguments);
            if (mDestroyed) {
              Log.w("ReactNative", "Calling JS function after bridge has been destroyed: " + moduleName + "." + method.getName());
              return null;
            }
            JSCall call = new JSCall(moduleName, method.getName(), arguments);
            mJSCalls.add(call);
            for (JSCallListener listener : mJSCallListeners) {
              listener.onJSCall(call);
            }
            return null;
          });
      mJSModules.put(jsInterface, module);
    }
    return jsInterface.cast(module);
  }

  /** Every JS module call made so far, in order. */
  public List<JSCall> getJSCalls() {
    return new ArrayList<>(mJSCalls);
  }

  public void addJSCallListener(JSCallListener listener) {
    mJSCallListeners.add(listener);
  }

  public void removeJSCallListener(JSCallListener listener) {
    mJSCallListeners.remove(listener);
  }

  public void destroy() {
    if (mDestroyed) {
      return;
    }
    mDestroyed = true;
    for (NativeModule module : mModules.values()) {
      module.invalidate();
    }
  }

  public boolean isDestroyed() {
    return mDestroyed;
  }
}
