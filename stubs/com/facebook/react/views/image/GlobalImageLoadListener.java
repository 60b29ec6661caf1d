// Stand-in for React Native's image views (com.facebook.react.views.image.GlobalImageLoadListener).
package com.facebook.react.views.image;

public interface GlobalImageLoadListener {}
