// Stand-in for React Native's uimanager (com.facebook.react.uimanager.UIManagerModule): the native module through
// which JS builds the native view tree of each root view, using the view managers of every package. There is no JS
// here: a caller that stands for JS calls these methods as the JS renderer would, on the main thread.
package com.facebook.react.uimanager;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.UiThreadUtil;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class UIManagerModule extends ReactContextBaseJavaModule {
  private final Map<String, ViewManager> mViewManagers = new LinkedHashMap<>();
  private final Map<Integer, View> mViews = new HashMap<>();
  private final Map<Integer, ViewManager> mTagsToViewManagers = new HashMap<>();
  private final Map<Integer, ViewGroup> mRootViews = new HashMap<>();
  private int mNextRootViewTag = 1;

  public UIManagerModule(ReactApplicationContext reactContext, List<ViewManager> viewManagers) {
    super(reactContext);
    for (ViewManager viewManager : viewManagers) {
      mViewManagers.put(viewManager.getName(), viewManager);
    }
  }

  @Override
  public String getName() {
    return "UIManager";
  }

  /** Per view manager, the commands JS may send to its views. */
  @Override
  public Map<String, Object> getConstants() {
    // Only each manager's Commands are exported, while React Native also exports each manager's
    // native props, event types and other constants.
    Map<String, Object> constants = new HashMap<>();
    for (ViewManager viewManager : mViewManagers.values()) {
      Map<String, Object> viewConstants = new HashMap<>();
      Map<String, Integer> commands = viewManager.getCommandsMap();
      if (commands != null) {
        viewConstants.put("Commands", commands);
      }
      constants.put(viewManager.getName(), viewConstants);
    }
    return constants;
  }

  public @Nullable ViewManager getViewManager(String className) {
    return mViewManagers.get(className);
  }

  public int addRootView(ViewGroup rootView) {
    int tag = mNextRootViewTag;
    mNextRootViewTag += 10;
    mRootViews.put(tag, rootView);
    mViews.put(tag, rootView);
    return tag;
  }

  public void removeRootView(int rootViewTag) {
    removeSubviewsFromContainerWithID(rootViewTag);
    mRootViews.remove(rootViewTag);
    mViews.remove(rootViewTag);
  }

  public @Nullable View resolveView(int tag) {
    return mViews.get(tag);
  }

  /**
   * Calls run at once on the main thread and fail straight away on a bad tag or class, while React
   * Native queues them as UI operations and runs them in batches after layout.
   */
  @ReactMethod
  public void createView(int tag, String className, int rootViewTag, @Nullable ReadableMap props) {
    UiThreadUtil.assertOnUiThread();
    ViewManager viewManager = mViewManagers.get(className);
    if (viewManager == null) {
      throw new IllegalArgumentException("No ViewManager found for class " + className);
    }
    ViewGroup rootView = mRootViews.get(rootViewTag);
    if (rootView == null) {
      throw new IllegalArgumentException("Unknown root view tag " + rootViewTag);
    }
    ThemedReactContext themedContext = new ThemedReactContext(getReactApplicationContext(), rootView.getContext());
    View view = viewManager.createView(themedContext);
    view.setId(tag);
    mViews.put(tag, view);
    mTagsToViewManagers.put(tag, viewManager);
    if (props != null) {
      viewManager.updateProperties(view, props);
    }
  }

  @ReactMethod
  public void updateView(int tag, String className, ReadableMap props) {
    UiThreadUtil.assertOnUiThread();
    ViewManager viewManager = mTagsToViewManagers.get(tag);
    if (viewManager == null) {
      throw new IllegalArgumentException("Trying to update view with tag " + tag + " which doesn't exist");
    }
    viewManager.updateProperties(mViews.get(tag), props);
  }

  @ReactMethod
  public void setChildren(int viewTag, ReadableArray childrenTags) {
    UiThreadUtil.assertOnUiThread();
    // Each child is added straight to the view with ViewGroup.addView, not through its manager's
    // addView as in React Native, and nothing checks that the tag names a ViewGroup.
    ViewGroup parent = (ViewGroup) mViews.get(viewTag);
    for (int i = 0; i < childrenTags.size(); i++) {
      parent.addView(mViews.get(childrenTags.getInt(i)));
    }
  }

  @ReactMethod
  public void dispatchViewManagerCommand(int reactTag, int commandId, @Nullable ReadableArray commandArgs) {
    UiThreadUtil.assertOnUiThread();
    ViewManager viewManager = mTagsToViewManagers.get(reactTag);
    if (viewManager == null) {
      throw new IllegalArgumentException("Unable to execute operation dispatchViewManagerCommand on view with tag: "
          + reactTag + ", since the view does not exists");
    }
    viewManager.receiveCommand(mViews.get(reactTag), commandId, commandArgs);
  }

  /** Drops every view below the container, each through its manager's onDropViewInstance. */
  @ReactMethod
  public void removeSubviewsFromContainerWithID(int containerTag) {
    UiThreadUtil.assertOnUiThread();
    View container = mViews.get(containerTag);
    if (!(container instanceof ViewGroup)) {
      return;
    }
    ViewGroup group = (ViewGroup) container;
    for (int i = group.getChildCount() - 1; i >= 0; i--) {
      dropView(group.getChildAt(i));
    }
    group.removeAllViews();
  }

  private void dropView(View view) {
    int tag = view.getId();
    ViewManager viewManager = mTagsToViewManagers.remove(tag);
    if (view instanceof ViewGroup && viewManager != null) {
      ViewGroup group = (ViewGroup) view;
      for (int i = group.getChildCount() - 1; i >= 0; i--) {
        dropView(group.getChildAt(i));
      }
    }
    mViews.remove(tag);
    if (viewManager != null) {
      viewManager.onDropViewInstance(view);
    }
  }
}
