// Stand-in for React Native's bridge (com.facebook.react.bridge.JavaScriptExecutorFactory): the JS engine's factory.
// No JS engine runs here; the host only carries the type.
package com.facebook.react.bridge;

public interface JavaScriptExecutorFactory {}
