// Stand-in for React Native's bridge (com.facebook.react.bridge.UnexpectedNativeTypeException): a value read as
// another type than the one it holds.
package com.facebook.react.bridge;

public class UnexpectedNativeTypeException extends RuntimeException {
  public UnexpectedNativeTypeException(String msg) {
    super(msg);
  }
}
