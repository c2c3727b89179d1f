package com.calvotro.clover_app.helpers;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Preferences of the shared app services, kept in their own file so they never mix with the app's
 * own keys.
 */
public class CSAppSharedPreferencesHelper {
    private static final String PREFERENCE_NAME = "CS_APP_PREFERENCES";
    private static final String KEY_HONORED_JSON = "CS_KEY_HONORED_JSON";
    private static final String KEY_INTRO_JSON = "CS_KEY_INTRO_JSON";
    private static final String KEY_USE_FINGER = "CS_KEY_USE_FINGER";
    private static final String KEY_LOCK_PASSWORD = "CS_KEY_LOCK_PASSWORD";
    private static final String KEY_IGNORED_VERSION = "CS_KEY_IGNORED_VERSION";

    private static SharedPreferences getPreferences(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The last honored response that parsed, or null when none was stored yet.
     */
    public static String getHonoredJson(Context context) {
        return getPreferences(context).getString(KEY_HONORED_JSON, null);
    }

    public static void setHonoredJson(Context context, String json) {
        getPreferences(context).edit().putString(KEY_HONORED_JSON, json).apply();
    }

    public static String getIntroJson(Context context) {
        return getPreferences(context).getString(KEY_INTRO_JSON, null);
    }

    public static void setIntroJson(Context context, String json) {
        getPreferences(context).edit().putString(KEY_INTRO_JSON, json).apply();
    }

    /**
     * Off until a lock pattern has been set.
     */
    public static boolean isUseFinger(Context context) {
        return getPreferences(context).getBoolean(KEY_USE_FINGER, false);
    }

    public static void setUseFinger(Context context, boolean useFinger) {
        getPreferences(context).edit().putBoolean(KEY_USE_FINGER, useFinger).apply();
    }

    /**
     * The stored lock pattern, "" when none is set.
     */
    public static String getLockPassword(Context context) {
        return getPreferences(context).getString(KEY_LOCK_PASSWORD, "");
    }

    public static void setLockPassword(Context context, String password) {
        getPreferences(context).edit().putString(KEY_LOCK_PASSWORD, password).apply();
    }

    /**
     * The version code the user chose to ignore, 0 when none.
     */
    public static int getIgnoredVersion(Context context) {
        return getPreferences(context).getInt(KEY_IGNORED_VERSION, 0);
    }

    public static void setIgnoredVersion(Context context, int versionCode) {
        getPreferences(context).edit().putInt(KEY_IGNORED_VERSION, versionCode).apply();
    }
}
