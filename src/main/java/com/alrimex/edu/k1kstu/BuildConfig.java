package com.alrimex.edu.k1kstu;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.alrimex.edu.k1kstu";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "armv7";
  public static final int VERSION_CODE = 101028;
  public static final String VERSION_NAME = "2.1.7";
}
