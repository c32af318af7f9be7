package com.evdevio.walnut.app.components;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String BUILD_TYPE = "release";
  public static final boolean DEBUGAPP = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.evdevio.walnut.app.components";
  public static final int VERSION_CODE = 860;
  public static final String VERSION_NAME = "8.6.0";
}
