// Stand-in for React Native's uimanager (com.facebook.react.uimanager.UIImplementationProvider): the provider of the
// UI implementation; the host only carries the type.
package com.facebook.react.uimanager;

public class UIImplementationProvider {}
