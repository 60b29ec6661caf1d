// Stand-in for React Native's common (com.facebook.react.common.SystemClock): the wall clock.
package com.facebook.react.common;

public class SystemClock {
  public static long currentTimeMillis() {
    return System.currentTimeMillis();
  }
}
