// Stand-in for React Native's bridge (com.facebook.react.bridge.JSIModulePackage): JSI modules of the JS engine.
// No JS engine runs here; the host only carries the type.
package com.facebook.react.bridge;

public interface JSIModulePackage {}
