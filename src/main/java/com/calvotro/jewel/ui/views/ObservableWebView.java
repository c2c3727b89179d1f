package com.calvotro.jewel.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * A web view that knows whether its content is scrolling, so a touch that only stops a fling is
 * not taken as a tap on an image.
 */
public class ObservableWebView extends WebView {

    /**
     * How long after the last scroll change the content counts as still.
     */
    private static final long SCROLL_SETTLE_MS = 150;

    private boolean scrolling;

    private final Runnable settleCheck = new Runnable() {
        @Override
        public void run() {
            scrolling = false;
        }
    };

    public ObservableWebView(Context context) {
        super(context);
    }

    public ObservableWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * True from a scroll change until SCROLL_SETTLE_MS pass without another one.
     */
    public boolean isScrolling() {
        return scrolling;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        scrolling = true;
        removeCallbacks(settleCheck);
        postDelayed(settleCheck, SCROLL_SETTLE_MS);
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(settleCheck);
        scrolling = false;
        super.onDetachedFromWindow();
    }
}
