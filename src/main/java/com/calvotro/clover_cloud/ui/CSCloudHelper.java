package com.calvotro.clover_cloud.ui;

import android.content.res.Resources;
import android.os.SystemClock;
import android.view.View;

/**
 * View helpers of the cloud screens.
 */
public class CSCloudHelper {

    private static final int DEFAULT_CLICK_INTERVAL = 500;

    public static void setOnClickListenerWithoutDuplicate(View pView, View.OnClickListener pListener) {
        setOnClickListenerWithoutDuplicate(pView, pListener, DEFAULT_CLICK_INTERVAL);
    }

    /**
     * Clicks that follow the last handled one within pIntervalMs are dropped, so a double tap
     * opens a page or starts a request once.
     */
    public static void setOnClickListenerWithoutDuplicate(View pView, final View.OnClickListener pListener, final int pIntervalMs) {
        if (pListener == null) {
            pView.setOnClickListener(null);
            return;
        }
        pView.setOnClickListener(new View.OnClickListener() {
            private long mLastClickTime;

            @Override
            public void onClick(View v) {
                long lNow = SystemClock.elapsedRealtime();
                if (mLastClickTime != 0 && lNow - mLastClickTime < pIntervalMs) {
                    return;
                }
                mLastClickTime = lNow;
                pListener.onClick(v);
            }
        });
    }

    public static int dp2px(int pDp) {
        return (int) (pDp * Resources.getSystem().getDisplayMetrics().density + 0.5f);
    }
}
