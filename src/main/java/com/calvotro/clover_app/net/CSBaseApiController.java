package com.calvotro.clover_app.net;

/**
 * Addresses of the app service pages and endpoints, per app. The host is read from the
 * "calvotro.server" system property on every call, so it can be pointed at another server at run
 * time; every path lies under /app/ on that host.
 */
public class CSBaseApiController {
    private static final String DEFAULT_HOST = "https://api-host.example";

    public enum CSAppUrlType {
        CS_APP_URL_TYPE_VERSION("version"),
        CS_APP_URL_TYPE_HONORED("honored"),
        CS_APP_URL_TYPE_INTRO_FILE("intro"),
        CS_APP_URL_TYPE_DEVICE_TOKEN("devices"),
        CS_APP_URL_TYPE_PRIVACY("privacy"),
        CS_APP_URL_TYPE_USER_AGENT("agreement"),
        CS_APP_URL_TYPE_FEEDBACK("feedback");

        private final String mPath;

        CSAppUrlType(String path) {
            mPath = path;
        }
    }

    /**
     * e.g. (CS_APP_URL_TYPE_VERSION, "jewel_android") gives https://api-host.example/app/jewel_android/version
     */
    public static String getAppUrlByType(CSAppUrlType type, String appName) {
        return System.getProperty("calvotro.server", DEFAULT_HOST) + "/app/" + appName + "/" + type.mPath;
    }
}
