package com.renravio.rockon;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.renravio.databass";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "databass";
  public static final int VERSION_CODE = 3;
  public static final String VERSION_NAME = "1.0.2";
  public static final boolean LOG_ENABLED_VERBOSE = false;
  public static final boolean LOG_ENABLED_DEBUG = false;
  public static final boolean HOCKEY_ENABLED = false;
}
