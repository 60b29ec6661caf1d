// Stand-in for React Native's bridge (com.facebook.react.bridge.NoSuchKeyException): a map has no such key.
package com.facebook.react.bridge;

public class NoSuchKeyException extends RuntimeException {
  public NoSuchKeyException(String msg) {
    super(msg);
  }
}
