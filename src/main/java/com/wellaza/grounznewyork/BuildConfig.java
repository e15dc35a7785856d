package com.wellaza.grounznewyork;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.wellaza.grounznewyork";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 58;
  public static final String VERSION_NAME = "3.0.40";
  public static final String GOOGLE_WEB_API_KEY = "YOUR_GOOGLE_WEB_API_KEY";
  public static final String GOOGLE_MAPS_API_KEY = "YOUR_GOOGLE_MAPS_API_KEY";
  public static final String MTA_API_KEY = "YOUR_MTA_API_KEY";
}
