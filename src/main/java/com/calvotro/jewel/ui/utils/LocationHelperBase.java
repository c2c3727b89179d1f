/*
 * Base for location helpers. It holds the context and runs the subclass's client setup once,
 * before the first start. Each saved fix is stored as strings in preferences, and then a
 * MessageLocationRefresh is posted on the default EventBus. It also offers a coordinate value that
 * wraps longitude and clamps latitude, both rounded to six decimals, a spherical distance in
 * meters between two such values, and a Play services availability check.
 */
package com.calvotro.jewel.ui.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Parcel;

import com.calvotro.jewel.models.MessageLocationRefresh;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;

public abstract class LocationHelperBase {
	protected Context context;
	/**
	 * Cleared after the first setupClient so that later starts reuse the client.
	 */
	boolean firstStart = true;

	public static final class LocalLatLng {

		public final double longitude;
		public final double latitude;

		public LocalLatLng(double latitude, double longitude) {
			// fix bounds:
			if ((-180.0 <= longitude) && (longitude < 180.0)) {
				this.longitude = roundToSixDecimals(longitude);
			} else {
				// Wraps into range, e.g. 190 gives ((10 % 360 + 360) % 360) - 180 = -170, and -190
				// gives (350 % 360) - 180 = 170.
				this.longitude = roundToSixDecimals(((longitude - 180.0) % 360.0 + 360.0) % 360.0 - 180.0);
			}
			// Latitude is clamped, e.g. 95 becomes 90.
			this.latitude = roundToSixDecimals(Math.max(-90.0, Math.min(90.0, latitude)));
		}

		private static double roundToSixDecimals(double value) {
			try {
				// US symbols keep '.' as the decimal point so parseDouble reads it under any
				// default locale, e.g. 1.23456789 becomes 1.234568.
				value = Double.parseDouble(formatter.format(value));
			} catch (Throwable ignored) {
			}
			return value;
		}

		private static DecimalFormat formatter;

		static {
			formatter = new DecimalFormat("0.000000", new DecimalFormatSymbols(Locale.US));
		}

		/**
		 * Mixes the 64-bit patterns of latitude then longitude with multiplier 31.
		 */
		@Override public int hashCode() {
			final int prime = 31;
			int result = 1;
			long temp;
			temp = Double.doubleToLongBits(latitude);
			result = prime * result + (int) (temp ^ (temp >>> 32));
			temp = Double.doubleToLongBits(longitude);
			result = prime * result + (int) (temp ^ (temp >>> 32));
			return result;
		}

		@Override public String toString() {
			return "lat/lng: (" + latitude + "," + longitude + ")";
		}

		public int describeContents() {
			return 0;
		}

		/**
		 * Longitude is written before latitude.
		 */
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeDouble(longitude);
			dest.writeDouble(latitude);
		}
	}

	public static float calculateLineDistance(LocalLatLng currentLoc, LocalLatLng oldLoc) {
		// A missing point gives a distance of 0.
		if (currentLoc == null || oldLoc == null) {
			return 0f;
		}

		// degrees to radians
		final double radianConstants = 0.01745329251994329;
		double lon1 = currentLoc.longitude;
		double lat1 = currentLoc.latitude;
		double lon2 = oldLoc.longitude;
		double lat2 = oldLoc.latitude;

		lon1 = lon1 * radianConstants;
		lat1 = lat1 * radianConstants;
		lon2 = lon2 * radianConstants;
		lat2 = lat2 * radianConstants;
		double sinLon1 = Math.sin(lon1);
		double sinLat1 = Math.sin(lat1);
		double cosLon1 = Math.cos(lon1);
		double cosLat1 = Math.cos(lat1);
		double sinLon2 = Math.sin(lon2);
		double sinLat2 = Math.sin(lat2);
		double cosLon2 = Math.cos(lon2);
		double cosLat2 = Math.cos(lat2);
		double[] v1 = new double[3];
		double[] v2 = new double[3];

		v1[0] = cosLon1 * cosLat1;
		v1[1] = cosLat1 * sinLon1;
		v1[2] = sinLat1;
		v2[0] = cosLon2 * cosLat2;
		v2[1] = cosLat2 * sinLon2;
		v2[2] = sinLat2;

		// chord length on the unit sphere, converted to an arc times the earth's diameter in meters
		double distanceMeters = Math.asin(Math.sqrt((v1[0] - v2[0]) * (v1[0] - v2[0])
				+ (v1[1] - v2[1])
				* (v1[1] - v2[1])
				+ (v1[2] - v2[2])
				* (v1[2] - v2[2])) / 2.0) * 1.27420015798544E07;
		// Example: (0,0) and (0,90) give unit vectors (1,0,0) and (0,1,0), chord √2, asin(0.7071)
		// = 0.7854, times 12742001.58 ≈ 10,007,543 m.
		return (float)distanceMeters;
	}

	public static boolean isGooglePlayServicesAvailable(Activity activity) {
		GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
		int status = googleApiAvailability.isGooglePlayServicesAvailable(activity);
		// A status needing a Play services update also counts as available; any other non-success
		// status gives false.
		if(status != ConnectionResult.SUCCESS) {
			if(status == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED) {
				return true;
			} else {
				return false;
			}
		} else {
			return true;
		}
	}

	protected abstract void setupClient();

	protected abstract void startLocationUpdates(Activity activity);

	/**
	 * String.valueOf stores e.g. 22.3 as "22.3"; the helper's cached fields are set before the
	 * event is posted, so subscribers read the new values.
	 */
	protected void saveLocation(double lat, double lng){
		SharedPreferencesHelper.setLatitude(context, String.valueOf(lat));
		SharedPreferencesHelper.setLongitude(context, String.valueOf(lng));
		EventBus.getDefault().post(new MessageLocationRefresh());
	}

	public Context getContext() {
		return context;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public void startLocation(Activity activity) {
		// setContext must have been called first, because setupClient uses the context.
		if (firstStart) {
			setupClient();
			firstStart = false;
		}
		startLocationUpdates(activity);
	}
}
