// Stand-in for React Native's bridge (com.facebook.react.bridge.ReactApplicationContext): the instance's context on
// the application, which every native module gets.
package com.facebook.react.bridge;

import android.content.Context;

public class ReactApplicationContext extends ReactContext {
  public ReactApplicationContext(Context context) {
    super(context.getApplicationContext());
  }
}
