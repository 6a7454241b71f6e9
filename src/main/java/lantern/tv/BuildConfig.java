package lantern.tv;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "dev.pages.getlantern";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 2;
  public static final String VERSION_NAME = "1.0.1";
  public static final String PORTAL_URL = "";
  public static final String PORTAL_MAC = "";
  public static final String PORTAL_ADID = "";
  public static final String PORTAL_STB_TYPE = "";
  public static final String PORTAL_HW_VERSION_2 = "";
  public static final String DEFAULT_CATEGORY_FILTER = "";
  public static final String PORTAL_SERIAL = "";
  public static final String PORTAL_RANDOM = "";
  public static final String PORTAL_PREHASH = "";
  public static final int BRAND_ACCENT = 0xFF0F766E;
  public static final long LICENSE_STORE_ID = 0L; // Lemon Squeezy store id
  public static final long LICENSE_PRODUCT_ID = 0L; // Lemon Squeezy product id
  public static final String LICENSE_CHECKOUT_URL = "https://store.example/checkout/buy/00000000-0000-0000-0000-000000000000"; // buy link
  public static final int LICENSE_PREVIEW_MINUTES = 5; // trial preview length when unlicensed
  public static final int LICENSE_PREVIEW_EVERY_MINUTES = 60;
  public static final int LICENSE_TRIAL_DAYS = 7; // trial length

}
