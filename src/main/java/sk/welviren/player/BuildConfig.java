package sk.welviren.player;

public final class BuildConfig {
    public static final String API_BASE_URL = "https://api.signage-player.example/api/v1/";
    public static final String APPLICATION_ID = "sk.welviren.player";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "direct";
    public static final boolean OTA_ENABLED = true;
    public static final boolean DEBUG = false;
    public static final String VERSION_NAME = "1.3.0";
    public static final int VERSION_CODE = 5;
}
