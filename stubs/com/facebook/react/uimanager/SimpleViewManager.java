// Stand-in for React Native's uimanager (com.facebook.react.uimanager.SimpleViewManager): a manager of views that
// have no React children.
package com.facebook.react.uimanager;

import android.view.View;

public abstract class SimpleViewManager<T extends View> extends ViewManager<T, Object> {}
