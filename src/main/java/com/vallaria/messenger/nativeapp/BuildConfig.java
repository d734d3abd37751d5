package com.vallaria.messenger.nativeapp;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.vallaria.messenger.nativeapp";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 94;
  public static final String VERSION_NAME = "1.2.79-native-offline";
  public static final String BASE_URL = "https://app-host.example";
}
