/*
 * Static cache over the default SharedPreferences for latitude, longitude, news text size and text
 * language, plus accessors for two named preference files. Getters load all four values on first
 * use and then return them from static fields. Setters update the field at once and write through
 * apply. Defaults are text size 2, language LOCAL_TYPE_ORIGIN and null coordinates.
 */
package com.calvotro.jewel.ui.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class SharedPreferencesHelper {
	// Text language codes, in the order of the language dialog (NetController maps them to lang)
	public static final int LOCAL_TYPE_ORIGIN = 0;
	public static final int LOCAL_TYPE_TRADITION_CHINESE = 1;
	public static final int LOCAL_TYPE_SIMPLE_CHINESE = 2;

	/**
	 * Volatile so that a thread seeing true also sees the fields written before it.
	 */
	private static volatile boolean initialized = false;

	private static String longitude;
	private static String latitude;
	private static int newsTextSize;
	private static int textLanguage;

	public static SharedPreferences getCateInfoPreference(Context context) {
		// The application context is used, so any context gives the same file.
		return context.getApplicationContext().getSharedPreferences("PREFERENCE_NAME_CATE_INFO",
				Context.MODE_PRIVATE);
	}

	public static SharedPreferences getDataLastUpdatePreference(Context context){
		return context.getApplicationContext().getSharedPreferences("PREFERENCE_NAME_DATA_LAST_UPDATE",
				Context.MODE_PRIVATE);
	}

	private static SharedPreferences getPreferences(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	public static String getLatitude(Context context) {
		// Each getter loads all four values on its first call; later calls read only the cached
		// fields.
		if (initialized == false)
			initPreferences(context);

		return latitude;
	}

	public static String getLongitude(Context context) {
		if (initialized == false)
			initPreferences(context);

		return longitude;
	}

	public static int getNewsTextSize(Context context) {
		if (initialized == false)
			initPreferences(context);

		return newsTextSize;
	}

	public static int getTextLanguage(Context context) {
		if (initialized == false)
			initPreferences(context);

		return textLanguage;
	}

	public static void initPreferences(Context context) {
		newsTextSize = getPreferences(context).getInt("PREFERENCE_NEWS_TEXT_SIZE", 2);
		textLanguage = getPreferences(context).getInt("PREFERENCE_TEXT_LANGUAGE", LOCAL_TYPE_ORIGIN);
		latitude = getPreferences(context).getString("PREFERENCE_LATITUDE", null);
		longitude = getPreferences(context).getString("PREFERENCE_LONGITUDE", null);
		// Set last, so that another thread never takes the values before they are loaded.
		initialized = true;
	}

	public static void setLatitude(Context context, String latitude) {
		// The field is set first so getters see it at once; apply updates the in-memory
		// preferences immediately, so a later initPreferences reads the new value too.
		SharedPreferencesHelper.latitude = latitude;
		getPreferences(context).edit().putString("PREFERENCE_LATITUDE", latitude).apply();
	}

	public static void setLongitude(Context context, String longitude) {
		SharedPreferencesHelper.longitude = longitude;
		getPreferences(context).edit().putString("PREFERENCE_LONGITUDE", longitude).apply();
	}

	public static void setNewsTextSize(Context context, int size) {
		newsTextSize = size;
		getPreferences(context).edit().putInt("PREFERENCE_NEWS_TEXT_SIZE", size).apply();
	}

	public static void setTextLanguage(Context context, int lang) {
		textLanguage = lang;
		getPreferences(context).edit().putInt("PREFERENCE_TEXT_LANGUAGE", lang).apply();
	}
}
