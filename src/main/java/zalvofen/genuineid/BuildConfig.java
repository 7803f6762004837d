package zalvofen.genuineid;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.zalvofen.genuineid";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 40124108;
  public static final String VERSION_NAME = "4_0_1_24108";
}
