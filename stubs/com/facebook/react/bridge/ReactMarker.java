// Stand-in for React Native's bridge (com.facebook.react.bridge.ReactMarker): logs the host's performance markers.
package com.facebook.react.bridge;

import android.util.Log;

public class ReactMarker {
  public static void logMarker(ReactMarkerConstants name) {
    logMarker(name, null);
  }

  public static void logMarker(ReactMarkerConstants name, String tag) {
    Log.d("ReactMarker", tag == null ? name.name() : name.name() + " " + tag);
  }
}
