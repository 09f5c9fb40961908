package com.selrelia.android.supay.activity;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final boolean LOG_DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.selrelia.android.supay.activity";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "sushualicai";
  public static final int VERSION_CODE = 136;
  public static final String VERSION_NAME = "1.2.3";
}
