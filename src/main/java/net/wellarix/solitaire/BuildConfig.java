package net.wellarix.solitaire;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "net.wellarix.solitaire";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 750;
  public static final String VERSION_NAME = "2.360.0";
}
