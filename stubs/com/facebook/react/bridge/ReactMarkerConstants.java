// Stand-in for React Native's bridge (com.facebook.react.bridge.ReactMarkerConstants): the markers the host logs.
package com.facebook.react.bridge;

public enum ReactMarkerConstants {
  BUILD_REACT_INSTANCE_MANAGER_START,
  BUILD_REACT_INSTANCE_MANAGER_END,
  CREATE_REACT_CONTEXT_START,
  CREATE_REACT_CONTEXT_END,
  RUN_JS_BUNDLE_START,
  RUN_JS_BUNDLE_END,
}
