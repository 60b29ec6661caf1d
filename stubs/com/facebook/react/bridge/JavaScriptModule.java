// Stand-in for React Native's bridge (com.facebook.react.bridge.JavaScriptModule): an interface of a JS module that
// native code calls.
package com.facebook.react.bridge;

public interface JavaScriptModule {}
