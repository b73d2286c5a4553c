package fi.garvaria.garvaria;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "fi.garvaria.garvaria";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "prod";
  public static final int VERSION_CODE = 1781609122;
  public static final String VERSION_NAME = "5.9.52";
  public static final String BUILD = "prod";
  public static final String SAMMIO_BASE_URL = "https://data.example/v2/data";
  public static final String ENV = "prod";
  public static final String AUTH_DOMAIN = "auth.example";
  public static final String BUILD_NUMBER = "1";
  public static final boolean IS_HERMES_ENABLED = true;
  public static final boolean IS_NEW_ARCHITECTURE_ENABLED = true;
  public static final boolean IS_EDGE_TO_EDGE_ENABLED = false;
  public static final String ANDROID_APP_ID = "fi.garvaria.garvaria";
  public static final String GIT_BRANCH = "local";
  public static final String PUBLICATION = "garvaria";
  public static final String SITE_ID = "il";
  public static final String APP_NAME = "Garvaria";
  public static final String IOS_APP_ID = "fi.garvaria.garvaria";
  public static final String VERSION_NUMBER = "5.9.52";
}
