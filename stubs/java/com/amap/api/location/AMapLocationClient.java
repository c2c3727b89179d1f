// Stand-in for AMap's com.amap.api.location.AMapLocationClient (locating through AMap needs its
// servers, which can't be reached here). Positions come from Android's android.location.LocationManager.
package com.amap.api.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks Android's location providers (chosen by the option's mode) for positions and hands them to
 * the listener on the Looper of the thread that built the client (the main Looper if it has none).
 * Once-mode gives one position and stops; otherwise positions come every INTERVAL_MS until stopLocation.
 * Without a first position within TIMEOUT_MS, the newest position the system remembers is
 * given (unless once-latest), else a failure.
 */
public class AMapLocationClient {

    /** Time between positions when not once-mode, in ms. */
    private static final long INTERVAL_MS = 2000L;
    /** How long to wait for a first position, in ms. */
    private static final long TIMEOUT_MS = 30000L;
    /** A remembered position younger than this may answer a once-mode request at once, in ms. */
    private static final long FRESH_MS = 30000L;

    private final Context context;
    private final LocationManager locationManager;
    private final Handler handler;
    private AMapLocationClientOption option = new AMapLocationClientOption();
    private AMapLocationListener listener;
    private volatile boolean started;
    private boolean gotPosition;

    private final LocationListener providerListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            if (started) {
                gotPosition = true;
                handler.removeCallbacks(timeout);
                deliver(new AMapLocation(location));
                if (option.isOnceLocation()) {
                    stopLocation();
                }
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    private final Runnable timeout = new Runnable() {
        @Override
        public void run() {
            if (!started || gotPosition) {
                return;
            }
            Location remembered = option.isOnceLocation() && option.isOnceLocationLatest() ? null : lastKnown();
            if (remembered != null) {
                deliver(new AMapLocation(remembered));
            } else {
                deliver(AMapLocation.failure(AMapLocation.ERROR_NO_POSITION));
            }
            if (option.isOnceLocation()) {
                stopLocation();
            }
        }
    };

    public AMapLocationClient(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Context is null");
        }
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.locationManager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
        Looper looper = Looper.myLooper();
        this.handler = new Handler(looper != null ? looper : Looper.getMainLooper());
    }

    public void setLocationOption(AMapLocationClientOption option) {
        this.option = option != null ? option : new AMapLocationClientOption();
    }

    public void setLocationListener(AMapLocationListener listener) {
        this.listener = listener;
    }

    /** Starts (or restarts with the current option). Results and failures go to the listener. */
    public void startLocation() {
        if (Looper.myLooper() == handler.getLooper()) {
            begin();
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                begin();
            }
        });
    }

    private void begin() {
        stopUpdates();
        started = true;
        gotPosition = false;
        if (!hasPermission()) {
            fail(AMapLocation.ERROR_NO_PERMISSION);
            return;
        }
        List<String> providers = enabledProviders();
        if (providers.isEmpty()) {
            fail(AMapLocation.ERROR_NO_POSITION);
            return;
        }
        if (option.isOnceLocation() && !option.isOnceLocationLatest()) {
            Location remembered = lastKnown();
            if (remembered != null && System.currentTimeMillis() - remembered.getTime() < FRESH_MS) {
                deliver(new AMapLocation(remembered));
                stopLocation();
                return;
            }
        }
        try {
            for (String provider : providers) {
                // Updates are requested every INTERVAL_MS with no distance filter, and the
                // option's own interval is never read in this stub. AMap's client instead takes
                // the interval from AMapLocationClientOption.setInterval, which is 2000 ms by
                // default.
                locationManager.requestLocationUpdates(provider, INTERVAL_MS, 0f, providerListener,
                        handler.getLooper());
            }
        } catch (SecurityException e) {
            stopUpdates();
            fail(AMapLocation.ERROR_NO_PERMISSION);
            return;
        }
        handler.postDelayed(timeout, TIMEOUT_MS);
    }

    /** Safe from any thread. */
    public void stopLocation() {
        started = false;
        stopUpdates();
    }

    private void stopUpdates() {
        handler.removeCallbacks(timeout);
        if (locationManager != null) {
            locationManager.removeUpdates(providerListener);
        }
    }

    private void fail(int errorCode) {
        deliver(AMapLocation.failure(errorCode));
        stopLocation();
    }

    private void deliver(final AMapLocation location) {
        final AMapLocationListener target = listener;
        if (target == null) {
            return;
        }
        if (Looper.myLooper() == handler.getLooper()) {
            target.onLocationChanged(location);
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    target.onLocationChanged(location);
                }
            });
        }
    }

    private boolean hasPermission() {
        int pid = Process.myPid();
        int uid = Process.myUid();
        return context.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, pid, uid) == PackageManager.PERMISSION_GRANTED
                || context.checkPermission(Manifest.permission.ACCESS_COARSE_LOCATION, pid, uid) == PackageManager.PERMISSION_GRANTED;
    }

    private List<String> wantedProviders() {
        List<String> wanted = new ArrayList<>();
        AMapLocationClientOption.AMapLocationMode mode = option.getLocationMode();
        if (mode != AMapLocationClientOption.AMapLocationMode.Battery_Saving) {
            wanted.add(LocationManager.GPS_PROVIDER);
        }
        if (mode != AMapLocationClientOption.AMapLocationMode.Device_Sensors) {
            wanted.add(LocationManager.NETWORK_PROVIDER);
        }
        return wanted;
    }

    private List<String> enabledProviders() {
        List<String> enabled = new ArrayList<>();
        if (locationManager == null) {
            return enabled;
        }
        List<String> all = locationManager.getAllProviders();
        for (String provider : wantedProviders()) {
            if (all != null && all.contains(provider) && locationManager.isProviderEnabled(provider)) {
                enabled.add(provider);
            }
        }
        return enabled;
    }

    /** The newest position the wanted providers remember, or null. */
    private Location lastKnown() {
        Location newest = null;
        try {
            for (String provider : enabledProviders()) {
                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                    newest = location;
                }
            }
        } catch (SecurityException e) {
            return null;
        }
        return newest;
    }
}
