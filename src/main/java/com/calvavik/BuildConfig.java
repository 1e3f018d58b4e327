package com.calvavik;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.calvavik.pro";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "calvavikPro";
  public static final int VERSION_CODE = 69;
  public static final String VERSION_NAME = "2.1.4";
  public static final boolean IS_PRO_VERSION = true;
}
