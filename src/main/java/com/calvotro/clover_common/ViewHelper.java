package com.calvotro.clover_common;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

/**
 * Size helpers for views: dp and px conversion, screen width, and the heights of the system bars.
 */
public class ViewHelper {

    /**
     * Uses the system density, so no context is needed. For example, 8 dp on a 3.0 density screen
     * gives 24 px. The result is rounded to the nearest pixel.
     */
    public static int dp2px(float dp) {
        float density = Resources.getSystem().getDisplayMetrics().density;
        return Math.round(dp * density);
    }

    /**
     * The reverse of dp2px: 24 px on a 3.0 density screen gives 8 dp.
     */
    public static int px2dp(float px) {
        float density = Resources.getSystem().getDisplayMetrics().density;
        return Math.round(px / density);
    }

    /**
     * Width in pixels of the area the app may use, as the display metrics of the context report
     * it.
     */
    public static int getScreenWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return metrics.widthPixels;
    }

    /**
     * Height of the status bar from the system dimension. When the system has none, the top of the
     * window's visible frame is used, which is 0 before the window is laid out.
     */
    public static int getStatusBarHeight(Activity activity) {
        Resources resources = activity.getResources();
        int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            return resources.getDimensionPixelSize(resourceId);
        }
        Rect frame = new Rect();
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        return frame.top;
    }

    /**
     * Size of the navigation bar in pixels: the part of the real display that the app can't use,
     * at the side when the bar is beside the app, otherwise at the bottom. 0 when there is no bar.
     */
    public static int getNavigationBarHeight(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (windowManager == null) {
            return 0;
        }
        Display display = windowManager.getDefaultDisplay();
        Point usable = new Point();
        Point real = new Point();
        display.getSize(usable);
        display.getRealSize(real);
        if (usable.x < real.x) {
            return real.x - usable.x;
        }
        if (usable.y < real.y) {
            return real.y - usable.y;
        }
        return 0;
    }
}
