// Stand-in for React Native (com.facebook.react.ReactApplication): an Application that holds the ReactNativeHost.
package com.facebook.react;

public interface ReactApplication {
  ReactNativeHost getReactNativeHost();
}
