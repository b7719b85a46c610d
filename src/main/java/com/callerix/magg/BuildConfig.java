package com.callerix.magg;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.callerix.magg";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 61;
  public static final String VERSION_NAME = "3.2.1";
}
