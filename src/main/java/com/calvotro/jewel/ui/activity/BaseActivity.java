package com.calvotro.jewel.ui.activity;

import android.Manifest;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.calvotro.jewel.R;

/**
 * Base of every screen. It holds the screen's toolbar and sets it as the support action bar, and it
 * asks for the location permission before a screen's own location request runs.
 */
public class BaseActivity extends AppCompatActivity {

    /**
     * Request code of the location permission dialog started by prepareLocation.
     */
    private static final int REQUEST_CODE_LOCATION = 1001;

    /**
     * Null until setupToolbar or setupActionBar has run on a layout that has a toolbar.
     */
    protected Toolbar toolbar;

    /**
     * Finds the toolbar in the content view, so it must run after setContentView. Subclasses read
     * the toolbar field afterwards to fill in their own title views.
     */
    protected void setupToolbar() {
        toolbar = findToolbar();
        setupActionBar();
    }

    /**
     * Makes the toolbar the support action bar, so getSupportActionBar() is not null and the
     * options menu goes into the toolbar. The title text is hidden, because each screen puts its
     * own title view into the toolbar.
     */
    public void setupActionBar() {
        if (toolbar == null) {
            toolbar = findToolbar();
        }
        if (toolbar == null) {
            return;
        }
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
    }

    /**
     * The view with id toolbar first; otherwise the first Toolbar in the content view, as the web
     * screen's toolbar has an id of its own.
     */
    private Toolbar findToolbar() {
        View view = findViewById(R.id.toolbar);
        if (view instanceof Toolbar) {
            return (Toolbar) view;
        }
        return findToolbarIn(findViewById(android.R.id.content));
    }

    private static Toolbar findToolbarIn(View view) {
        if (view instanceof Toolbar) {
            return (Toolbar) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                Toolbar found = findToolbarIn(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Runs requestLocation at once when a location permission is already held. Otherwise it asks
     * for the permission, and requestLocation runs once the user grants it.
     */
    public void prepareLocation() {
        if (hasLocationPermission()) {
            requestLocation();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_CODE_LOCATION);
        }
    }

    private boolean hasLocationPermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Starts the screen's own location lookup. Screens that use the location override it; the
     * base has nothing to locate.
     */
    protected void requestLocation() {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQUEST_CODE_LOCATION) {
            return;
        }
        for (int result : grantResults) {
            if (result == PackageManager.PERMISSION_GRANTED) {
                requestLocation();
                return;
            }
        }
    }
}
