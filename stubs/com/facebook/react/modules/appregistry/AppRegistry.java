// Stand-in for React Native's modules.appregistry (com.facebook.react.modules.appregistry.AppRegistry): the JS module
// that runs and unmounts a root component. Its calls are recorded by the instance (see CatalystInstance).
package com.facebook.react.modules.appregistry;

import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.WritableMap;

public interface AppRegistry extends JavaScriptModule {
  void runApplication(String appKey, WritableMap appParameters);

  void unmountApplicationComponentAtRootTag(int rootNodeTag);
}
