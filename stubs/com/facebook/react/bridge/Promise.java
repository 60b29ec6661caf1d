// Stand-in for React Native's bridge (com.facebook.react.bridge.Promise): a JS promise that native code settles.
package com.facebook.react.bridge;

import androidx.annotation.Nullable;

public interface Promise {
  void resolve(@Nullable Object value);

  void reject(String code, String message);

  void reject(String code, Throwable throwable);

  void reject(String code, String message, Throwable throwable);

  void reject(Throwable throwable);

  @Deprecated
  void reject(String message);
}
