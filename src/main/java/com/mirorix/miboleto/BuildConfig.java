package com.mirorix.miboleto;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.mirorix.miboleto";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 26;
  public static final String VERSION_NAME = "1.9.5";
}
