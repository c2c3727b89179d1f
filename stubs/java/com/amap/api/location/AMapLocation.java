// Stand-in for AMap's com.amap.api.location.AMapLocation (locating through AMap needs its servers,
// which can't be reached here; positions come from Android's LocationManager instead).
package com.amap.api.location;

import android.location.Location;

/**
 * A position from Android's location service (getErrorCode() 0, with getLatitude/getLongitude),
 * or a failure: one of the ERROR_* codes, and no coordinates.
 */
public class AMapLocation extends Location {

    /** The app holds neither ACCESS_FINE_LOCATION nor ACCESS_COARSE_LOCATION. */
    static final int ERROR_NO_PERMISSION = 12;
    /** No location provider is enabled for the chosen mode, or none gave a position in time. */
    static final int ERROR_NO_POSITION = 13;

    private final int errorCode;

    AMapLocation(Location location) {
        super(location);
        this.errorCode = 0;
    }

    private AMapLocation(int errorCode) {
        super("");
        this.errorCode = errorCode;
    }

    static AMapLocation failure(int errorCode) {
        return new AMapLocation(errorCode);
    }

    public int getErrorCode() {
        return errorCode;
    }
}
