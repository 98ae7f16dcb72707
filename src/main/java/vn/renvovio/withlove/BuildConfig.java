package vn.renvovio.withlove;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "vn.renvovio.withlove";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "vietnam";
  public static final int VERSION_CODE = 4194384;
  public static final String VERSION_NAME = "1.2.21";
  public static final boolean IS_GLOBAL_APP = false;
  public static final boolean IS_HERMES_ENABLED = true;
  public static final boolean IS_NEW_ARCHITECTURE_ENABLED = false;
  public static final boolean IS_PREGNANCY_APP = false;
}
