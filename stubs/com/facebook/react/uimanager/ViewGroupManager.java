// Stand-in for React Native's uimanager (com.facebook.react.uimanager.ViewGroupManager): a manager of views that hold
// React children (UIManagerModule.setChildren adds them to the view).
package com.facebook.react.uimanager;

import android.view.ViewGroup;

public abstract class ViewGroupManager<T extends ViewGroup> extends ViewManager<T, Object> {}
