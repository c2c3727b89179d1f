// Stand-in for SwipeBackLayout's me.imid.swipebacklayout.lib.Utils (that library is not served here).
package me.imid.swipebacklayout.lib;

import android.app.Activity;
import android.os.Build;

import java.lang.reflect.Method;

public final class Utils {

    private Utils() {
    }

    /**
     * Makes the activity's window translucent so the activity below shows while this one slides
     * away. Public since API 30 (setTranslucent); before that only the hidden convertToTranslucent
     * does it, and where that is missing the window simply stays opaque.
     */
    public static void convertActivityToTranslucent(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                activity.setTranslucent(true);
            } catch (RuntimeException ignored) {
                // The window manager refused; the swipe still works, over an opaque window.
            }
            return;
        }
        try {
            Class<?> listener = null;
            for (Class<?> c : Activity.class.getDeclaredClasses()) {
                if (c.getSimpleName().contains("TranslucentConversionListener")) {
                    listener = c;
                }
            }
            Method convert = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                    ? Activity.class.getDeclaredMethod("convertToTranslucent", listener, android.app.ActivityOptions.class)
                    : Activity.class.getDeclaredMethod("convertToTranslucent", listener);
            convert.setAccessible(true);
            if (convert.getParameterTypes().length == 2) {
                convert.invoke(activity, null, null);
            } else {
                convert.invoke(activity, (Object) null);
            }
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            // No hidden method on this platform: the swipe still works, over an opaque window.
        }
    }
}
