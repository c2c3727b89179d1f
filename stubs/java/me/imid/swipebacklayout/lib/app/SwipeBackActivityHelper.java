// Stand-in for SwipeBackLayout's me.imid.swipebacklayout.lib.app.SwipeBackActivityHelper (that
// library is not served here). Written from CustomSwipeBackActivity's calls.
package me.imid.swipebacklayout.lib.app;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import me.imid.swipebacklayout.lib.SwipeBackLayout;

/** Wraps an activity's content in a SwipeBackLayout: onActivityCreate in onCreate, onPostCreate after. */
public class SwipeBackActivityHelper {

    private final Activity activity;
    private SwipeBackLayout swipeBackLayout;
    private Drawable windowBackground;

    public SwipeBackActivityHelper(Activity activity) {
        this.activity = activity;
    }

    /** Clears the window background (the content takes it over) so the page below can show through. */
    public void onActivityCreate() {
        View decor = activity.getWindow().getDecorView();
        windowBackground = decor.getBackground();
        activity.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        decor.setBackground(null);
        swipeBackLayout = new SwipeBackLayout(activity);
    }

    /** The content view exists by now; it moves into the swipe layout. */
    public void onPostCreate() {
        swipeBackLayout.attachToActivity(activity, windowBackground);
    }

    public View findViewById(int id) {
        return swipeBackLayout != null ? swipeBackLayout.findViewById(id) : null;
    }

    public SwipeBackLayout getSwipeBackLayout() {
        return swipeBackLayout;
    }
}
