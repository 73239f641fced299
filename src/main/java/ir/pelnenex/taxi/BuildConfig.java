package ir.pelnenex.taxi;

public final class BuildConfig {
    public static final String FLAVOR = "pelnenexDemoDriver";
    public static final String TENANT_SLUG = "pelnenex-demo";
    public static final String APP_ROLE = "driver";
    public static final String SERVICE_MODE = "taxi";
    public static final String BASE_URL = "https://api.ride-service.example/";
    public static final String BRAND_PRIMARY = "#2748C6";
    public static final String BRAND_PRIMARY_DARK = "#203BA5";
    public static final String BRAND_SPLASH_TOP = "#2748C6";
    public static final String BRAND_SPLASH_BOTTOM = "#15243A";
    public static final String BRAND_TINT = "#EDF1FD";
    public static final boolean STRICT_GPS_DISPATCH = false;
    public static final boolean DEMO_MODE = true;
public static final boolean DEBUG = false;
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0.0";
  public static final String BUILD_TYPE = "release";
public static final String APPLICATION_ID = "ir.pelnenex.demo.driver";
}
