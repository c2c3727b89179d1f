// Stand-in for AMap's com.amap.api.location.AMapLocationListener (locating through AMap needs its
// servers, which can't be reached here; positions come from Android's LocationManager instead).
package com.amap.api.location;

/** Receives each position (or failure) found by an AMapLocationClient. */
public interface AMapLocationListener {
    void onLocationChanged(AMapLocation location);
}
