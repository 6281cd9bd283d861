package app.torvoza.android;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "app.torvoza.android";
  public static final String BUILD_TYPE = "release";
  public static final boolean DIRECT_UPDATES_ENABLED = true;
  public static final int VERSION_CODE = 19;
  public static final String VERSION_NAME = "1.0.11";
}
