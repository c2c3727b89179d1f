package com.calvotro.jewel.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.calvotro.jewel.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A plain map: it keeps the markers and the camera that the screen sets, and draws the markers as
 * dots where a Web Mercator map at the camera's zoom would put them, over a plain grid. No map
 * tiles are drawn. Like a map view, it follows the activity's lifecycle (onCreate, onResume,
 * onPause, onDestroy) and hands out its map object through getMap.
 */
public class LocalMapView extends View {

    /**
     * Receives the map object once the view has been created.
     */
    public interface OnMapReadyCallback {
        void onMapReady(MapObject map);
    }

    /**
     * Marker kind of the entry itself (or of the user's position).
     */
    public static final int MARKER_KIND_SELF = 1;

    /**
     * Size in dp of the whole world at zoom 0, as map tiles are.
     */
    private static final float WORLD_SIZE_DP = 256f;
    private static final int DEFAULT_ZOOM = 12;

    /**
     * The map's markers and camera. Calls change the view at once.
     */
    public class MapObject {

        /**
         * Same position and kind as a marker already there adds nothing.
         */
        public void addMarker(double latitude, double longitude, int kind) {
            for (Marker marker : markers) {
                if (marker.latitude == latitude && marker.longitude == longitude && marker.kind == kind) {
                    return;
                }
            }
            markers.add(new Marker(latitude, longitude, kind));
            invalidate();
        }

        public void moveCamera(double latitude, double longitude, int zoomLevel) {
            cameraLatitude = latitude;
            cameraLongitude = longitude;
            cameraZoom = Math.max(0, Math.min(zoomLevel, 21));
            cameraSet = true;
            invalidate();
        }
    }

    private static class Marker {
        final double latitude;
        final double longitude;
        final int kind;

        Marker(double latitude, double longitude, int kind) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.kind = kind;
        }
    }

    private final MapObject mapObject = new MapObject();
    private final List<Marker> markers = new ArrayList<>();
    private final List<OnMapReadyCallback> pendingCallbacks = new ArrayList<>();
    private final Paint gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private double cameraLatitude;
    private double cameraLongitude;
    private int cameraZoom = DEFAULT_ZOOM;
    private boolean cameraSet;
    private boolean created;
    private boolean destroyed;

    public LocalMapView(Context context) {
        super(context);
        init();
    }

    public LocalMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public LocalMapView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setBackgroundColor(ContextCompat.getColor(getContext(), R.color.jewel_ui_map_background));
        gridPaint.setColor(ContextCompat.getColor(getContext(), R.color.jewel_ui_map_grid));
        gridPaint.setStrokeWidth(getResources().getDisplayMetrics().density);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        strokePaint.setColor(ContextCompat.getColor(getContext(), R.color.jewel_ui_map_marker_stroke));
    }

    /**
     * The callback runs at once when the map exists, or when onCreate has run. After onDestroy it
     * never runs.
     */
    public void getMap(OnMapReadyCallback callback) {
        if (callback == null || destroyed) {
            return;
        }
        if (created) {
            callback.onMapReady(mapObject);
        } else {
            pendingCallbacks.add(callback);
        }
    }

    /**
     * The map exists from here on; callbacks waiting in getMap run now. The map keeps no state of
     * its own to restore, the screen sets markers and camera again.
     */
    public void onCreate(Bundle savedInstanceState) {
        if (destroyed) {
            return;
        }
        created = true;
        List<OnMapReadyCallback> callbacks = new ArrayList<>(pendingCallbacks);
        pendingCallbacks.clear();
        for (OnMapReadyCallback callback : callbacks) {
            callback.onMapReady(mapObject);
        }
    }

    public void onResume() {
        invalidate();
    }

    /**
     * Nothing runs in the background (no tiles, no location), so there is nothing to pause.
     */
    public void onPause() {
    }

    /**
     * Drops the markers and any callback still waiting; the map is not handed out again.
     */
    public void onDestroy() {
        destroyed = true;
        markers.clear();
        pendingCallbacks.clear();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float density = getResources().getDisplayMetrics().density;
        int width = getWidth();
        int height = getHeight();

        float step = 32 * density;
        for (float x = step; x < width; x += step) {
            canvas.drawLine(x, 0, x, height, gridPaint);
        }
        for (float y = step; y < height; y += step) {
            canvas.drawLine(0, y, width, y, gridPaint);
        }

        if (markers.isEmpty()) {
            return;
        }
        // Without a camera the map looks at the first marker.
        double centerLatitude = cameraSet ? cameraLatitude : markers.get(0).latitude;
        double centerLongitude = cameraSet ? cameraLongitude : markers.get(0).longitude;
        double worldSize = WORLD_SIZE_DP * density * Math.pow(2, cameraZoom);
        double centerX = projectX(centerLongitude, worldSize);
        double centerY = projectY(centerLatitude, worldSize);

        int selfColor = ContextCompat.getColor(getContext(), R.color.jewel_ui_map_marker_self);
        int relatedColor = ContextCompat.getColor(getContext(), R.color.jewel_ui_map_marker_related);
        // The entry's own marker is drawn last, so it stays on top.
        for (int pass = 0; pass < 2; pass++) {
            for (Marker marker : markers) {
                boolean self = marker.kind == MARKER_KIND_SELF;
                if (self != (pass == 1)) {
                    continue;
                }
                float x = (float) (width / 2.0 + projectX(marker.longitude, worldSize) - centerX);
                float y = (float) (height / 2.0 + projectY(marker.latitude, worldSize) - centerY);
                float radius = (self ? 8 : 6) * density;
                if (x < -radius || y < -radius || x > width + radius || y > height + radius) {
                    continue;
                }
                markerPaint.setColor(self ? selfColor : relatedColor);
                canvas.drawCircle(x, y, radius, markerPaint);
                canvas.drawCircle(x, y, radius, strokePaint);
            }
        }
    }

    private static double projectX(double longitude, double worldSize) {
        return (longitude + 180.0) / 360.0 * worldSize;
    }

    /**
     * Latitude is kept inside the range Web Mercator can show.
     */
    private static double projectY(double latitude, double worldSize) {
        double clamped = Math.max(-85.05112878, Math.min(85.05112878, latitude));
        double sin = Math.sin(Math.toRadians(clamped));
        return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * worldSize;
    }
}
