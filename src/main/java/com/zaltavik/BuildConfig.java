package com.zaltavik;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.valueOf("false");
  public static final String APPLICATION_ID = "com.zaltavik";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0";
  // Fields from build type: release
  public static final String HOST = "https://collect.tracker.example";
  public static final String SDK_VERSION = "1.0.4";
}
