package com.soldavan.adhawk;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.soldavan.fyibeacon";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "fyi";
  public static final int VERSION_CODE = 93;
  public static final String VERSION_NAME = "1.1.93";
  public static final Boolean DEBUG_MODE = false;
  public static final String API_KEY = null;
  public static final String CONF_ID = null;
  public static final String UUID = null;
}
