package mx.garrolix.kiosk;

public final class BuildConfig {
    public static final String BUILD_TYPE = "debug";
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "mx.garrolix.kiosk.debug";
    public static final String VERSION_NAME = "0.9.0-debug";
    public static final int VERSION_CODE = 12;
}
