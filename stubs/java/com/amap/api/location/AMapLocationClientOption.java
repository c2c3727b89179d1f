// Stand-in for AMap's com.amap.api.location.AMapLocationClientOption (locating through AMap needs
// its servers, which can't be reached here; positions come from Android's LocationManager instead).
package com.amap.api.location;

/** How an AMapLocationClient looks for the position. */
public class AMapLocationClientOption {

    /** Which of Android's providers are asked: GPS and network, network only, or GPS only. */
    public enum AMapLocationMode {
        Hight_Accuracy,
        Battery_Saving,
        Device_Sensors
    }

    private AMapLocationMode locationMode = AMapLocationMode.Hight_Accuracy;
    private boolean onceLocation;
    private boolean onceLocationLatest;

    public AMapLocationClientOption setLocationMode(AMapLocationMode locationMode) {
        this.locationMode = locationMode;
        return this;
    }

    AMapLocationMode getLocationMode() {
        return locationMode;
    }

    /** One position, then the client stops by itself. */
    public AMapLocationClientOption setOnceLocation(boolean onceLocation) {
        this.onceLocation = onceLocation;
        return this;
    }

    boolean isOnceLocation() {
        return onceLocation;
    }

    /** With once: only a fix made now counts, not the last position the system remembers. */
    public AMapLocationClientOption setOnceLocationLatest(boolean onceLocationLatest) {
        this.onceLocationLatest = onceLocationLatest;
        return this;
    }

    boolean isOnceLocationLatest() {
        return onceLocationLatest;
    }

    /**
     * Accepted, but no address is looked up: this stand-in reports coordinates only (the caller
     * reads only those).
     */
    public AMapLocationClientOption setNeedAddress(boolean needAddress) {
        return this;
    }
}
