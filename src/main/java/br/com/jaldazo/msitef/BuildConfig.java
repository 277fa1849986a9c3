package br.com.jaldazo.msitef;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "br.com.jaldazo.msitef.mobile.d6";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "msitef_mobile_Sitef6D";
  public static final int VERSION_CODE = 306;
  public static final String VERSION_NAME = "3.306-Mobile-117.108.r2_sit6s-demo";
  public static final String DEFAULT_DEBUG_TLS = "0";
  public static final String DEFAULT_RELEASE_TLS = "0";
  public static final boolean SOFTDESC = false;
  public static final boolean TOAST_UNKNOWN_FIELDS = false;
  public static final String FLAVOR_device = "_mobile_";
  public static final String FLAVOR_mode = "msitef";
  public static final String FLAVOR_sitef = "sitef6D";
}
