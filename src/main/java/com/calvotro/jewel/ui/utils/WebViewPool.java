package com.calvotro.jewel.ui.utils;

import android.app.Activity;
import android.content.Context;
import android.content.MutableContextWrapper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.calvotro.jewel.ui.adapter.WebViewPagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps a few ready reader web views, so a page of the reader does not wait for a web view to be
 * built. The views are built on the application context inside a MutableContextWrapper: while a
 * screen uses one, its context is that screen, and back in the pool it is the application again,
 * so the pool holds no screen. Every call must come from the main thread.
 */
public class WebViewPool {

    /**
     * The reader keeps about three pages (the current one and its neighbours) at a time.
     */
    private static final int POOL_SIZE = 3;

    private static final List<WebView> pool = new ArrayList<>();

    /**
     * Fills the pool, e.g. once the splash is over, so the first entry opens without the wait.
     */
    public static void initLoad(Activity activity) {
        Context appContext = activity.getApplicationContext();
        while (pool.size() < POOL_SIZE) {
            pool.add(createWebView(appContext));
        }
    }

    /**
     * A pooled view when there is one, else a new one. It has no parent and carries the tag "web",
     * and its context is now the given one.
     */
    public static WebView getWebView(Context context) {
        WebView webView;
        if (pool.isEmpty()) {
            webView = createWebView(context.getApplicationContext());
        } else {
            webView = pool.remove(pool.size() - 1);
        }
        setBaseContext(webView, context);
        return webView;
    }

    /**
     * Takes the view back: it is detached, emptied and returned to the application context. Views
     * beyond the pool's size are destroyed. Null is ignored.
     */
    public static void restoreWebView(WebView webView) {
        if (webView == null || pool.contains(webView)) {
            return;
        }
        if (webView.getParent() instanceof ViewGroup) {
            ((ViewGroup) webView.getParent()).removeView(webView);
        }
        webView.stopLoading();
        webView.removeAllViews();
        if (pool.size() >= POOL_SIZE) {
            webView.destroy();
            return;
        }
        webView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        setBaseContext(webView, webView.getContext().getApplicationContext());
        webView.setTag("web");
        pool.add(webView);
    }

    public static void restoreWebViewList(List<WebView> webViews) {
        if (webViews == null) {
            return;
        }
        for (WebView webView : new ArrayList<>(webViews)) {
            restoreWebView(webView);
        }
    }

    /**
     * Destroys every pooled view; the next getWebView builds a new one.
     */
    public static void clearPool() {
        for (WebView webView : pool) {
            webView.destroy();
        }
        pool.clear();
    }

    private static WebView createWebView(Context appContext) {
        WebView webView = WebViewPagerAdapter.getWebView(new MutableContextWrapper(appContext), null, null);
        webView.setTag("web");
        return webView;
    }

    private static void setBaseContext(WebView webView, Context context) {
        if (webView.getContext() instanceof MutableContextWrapper) {
            ((MutableContextWrapper) webView.getContext()).setBaseContext(context);
        }
    }
}
