package com.lanlalix.android.rem;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.lanlalix.android.rem";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.5.0";
  public static final int VERSION_CODE = 15;
}
