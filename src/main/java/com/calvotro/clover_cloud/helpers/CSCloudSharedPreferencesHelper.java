package com.calvotro.clover_cloud.helpers;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stored cloud settings (inbox copy, user, sync switch and last sync time), plus the in-memory
 * state of a running sync: pushing, stand-by and the migration policy of the next sync.
 */
public class CSCloudSharedPreferencesHelper {

    private static final String KEY_SYNC_ENABLE = "CS_PREFERENCE_KEY_SYNC_ENABLE";
    private static final String KEY_LAST_SYNC_TIME = "CS_PREFERENCE_KEY_LAST_SYNC_TIME";

    private static volatile boolean sIsPushing;
    private static volatile boolean sIsStandBy;
    private static volatile String sMigrationPolicy = "merge";
    private static volatile boolean sIsUnique;

    public static SharedPreferences getInboxPreference(Context pContext) {
        return pContext.getApplicationContext().getSharedPreferences("CS_PREFERENCE_NAME_INBOX", Context.MODE_PRIVATE);
    }

    public static SharedPreferences getUserPreference(Context pContext) {
        return pContext.getApplicationContext().getSharedPreferences("CS_PREFERENCE_NAME_USER", Context.MODE_PRIVATE);
    }

    private static SharedPreferences getSyncPreference(Context pContext) {
        return pContext.getApplicationContext().getSharedPreferences("CS_PREFERENCE_NAME_SYNC", Context.MODE_PRIVATE);
    }

    public static void setIsSyncEnable(Context pContext, boolean pIsEnable) {
        getSyncPreference(pContext).edit().putBoolean(KEY_SYNC_ENABLE, pIsEnable).apply();
    }

    /**
     * Local time in milliseconds; 0 when no sync has finished yet.
     */
    public static void setLastSyncTime(Context pContext, long pTimeMillis) {
        getSyncPreference(pContext).edit().putLong(KEY_LAST_SYNC_TIME, pTimeMillis).apply();
    }

    public static long getLastSyncTime(Context pContext) {
        return getSyncPreference(pContext).getLong(KEY_LAST_SYNC_TIME, 0);
    }

    /**
     * True while a push or pull is under way, so that a second one waits (stand-by).
     */
    public static void setIsPushing(boolean pIsPushing) {
        sIsPushing = pIsPushing;
    }

    public static boolean isPushing() {
        return sIsPushing;
    }

    /**
     * True when a push was asked for while another was running; it is sent when that one ends.
     */
    public static void setStandBy(boolean pIsStandBy) {
        sIsStandBy = pIsStandBy;
    }

    public static boolean isStandBy() {
        return sIsStandBy;
    }

    /**
     * "merge", "server_trump" or "local_trump". A unique policy applies to the next sync only,
     * e.g. the first one after the sync wizard; afterwards the policy is "merge" again.
     */
    public static void setMigrationPolicy(String pPolicy, boolean pIsUnique) {
        sMigrationPolicy = pPolicy;
        sIsUnique = pIsUnique;
    }

    public static String getMigrationPolicy() {
        return sMigrationPolicy;
    }

    public static boolean isIsUnique() {
        return sIsUnique;
    }
}
