package com.calvotro.jewel.config;

/**
 * Names shared with the favourites cloud. An entry is known there by its cloud token, made of its
 * entry type and its cloud_guid, e.g. "jewel7_1203" for the brand entry with cloud_guid 1203.
 */
public class CommonFieldBase
{
    // Key of the body encoding on the favourites host (CSHazeGsonConverterFactory, CloudPresenter.encodeFavData)
    public static final String HAZE_KEY = "ijew.haze.key.v1";

    private static final String ENTRY_TYPE_PREFIX = "jewel";

    /**
     * The cloud's name for the entries of one app type, e.g. 7 (brands / wiki) gives "jewel7".
     */
    public static String getCloudEntryType(int type)
    {
        return ENTRY_TYPE_PREFIX + type;
    }

    /**
     * The key of one entry on the cloud: its entry type, "_", then its cloud_guid.
     */
    public static String getCloudToken(int type, int cloudGuid)
    {
        return getCloudEntryType(type) + "_" + cloudGuid;
    }
}
