package com.evmevia.rollin;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.evmevia.rollin";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "full";
  public static final int VERSION_CODE = 35;
  public static final String VERSION_NAME = "2.2.0";
  public static final boolean ALLOW_ONLINE_PAYMENT = false;
  public static final String BASE_URL = "https://carpool.example/";
}
