package com.galvinix.dvbplayer;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.galvinix.dvbplayer";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "4.9";
  public static final int VERSION_CODE = 40;
}
