package com.calvotro.jewel.ui.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

/**
 * A menu popup: it takes focus, closes on a touch outside it or on back, and may be given a
 * content view that an earlier popup showed.
 */
public class BasePopupWindow extends PopupWindow {

    public BasePopupWindow(Context context) {
        super(context);
        setFocusable(true);
        setOutsideTouchable(true);
        // A background is what lets a touch outside close the popup on older systems.
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    /**
     * The view is taken out of the popup that held it before, as a view can have one parent only.
     */
    @Override
    public void setContentView(View contentView) {
        if (contentView != null && contentView.getParent() instanceof ViewGroup) {
            ((ViewGroup) contentView.getParent()).removeView(contentView);
        }
        super.setContentView(contentView);
    }
}
