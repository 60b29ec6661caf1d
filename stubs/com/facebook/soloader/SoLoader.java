// Stand-in for SoLoader (com.facebook.soloader.SoLoader): the loader of React Native's native libraries. Native
// libraries do not run on the JVM; init only records that it ran.
package com.facebook.soloader;

import android.content.Context;

public class SoLoader {
  private static volatile boolean sInitialized;

  public static void init(Context context, boolean nativeExopackage) {
    sInitialized = true;
  }

  public static boolean isInitialized() {
    return sInitialized;
  }
}
