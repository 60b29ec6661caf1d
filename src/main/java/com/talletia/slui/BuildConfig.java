package com.talletia.slui;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String LIBRARY_PACKAGE_NAME = "com.talletia.slui";
  public static final String BUILD_TYPE = "release";
  public static final boolean CARD_VIEW = true;
}
