package de.daltalix.lib;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "de.daltalix.lib";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "prod";
  public static final long VERSION_CODE = 706L;
  public static final String VERSION_NAME = "2.4.0";
  public static final Boolean DEBUG_CONFIG_ENABLED = false;
  public static final Boolean DEBUG_LOG_ENABLED = DEBUG_CONFIG_ENABLED;
  public static final Boolean DRY_RUN = DEBUG_LOG_ENABLED;
  public static final Boolean USE_DEBUG_CONFIG_EXPIRY_RESPONSE_CODE = DRY_RUN;
  public static final String DEBUG_CONFIG_EXPIRY_RESPONSE_CODE = "C1";
  public static final String OEWA_CONFIG_FILE_URL = "https://config-at.example/appcfg.php";
  public static final String SZM_CONFIG_FILE_URL = "https://config.example/appcfg.php";
}
