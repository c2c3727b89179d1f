package com.calvotro.clover_common;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Builds a web view for showing pages of the web: JavaScript and DOM storage on, pages fitted to
 * the width, and the page title and link taps handed to a listener.
 */
public class WebViewHelper {

    public interface WebViewListener {
        /**
         * Called with each title the page receives. Returning false lets the helper show the
         * title as the activity title.
         */
        boolean setTitle(String title);

        /**
         * Called for each link the page opens. Returning true means the listener handled it and
         * the web view stays where it is.
         */
        boolean shouldOverrideUrlLoading(WebView view, String url);
    }

    /**
     * The returned view has no parent, so the caller adds it where it wants. It gets the given id.
     * The progress view, when given, is shown while a page loads and hidden when it has loaded.
     */
    public static WebView generateWebView(final Context context, int id, final View progressView,
                                          final WebViewListener listener) {
        WebView webView = new WebView(context);
        if (id != View.NO_ID) {
            webView.setId(id);
        }

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                showTitle(context, listener, title);
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                if (progressView != null) {
                    progressView.setVisibility(newProgress < 100 ? View.VISIBLE : View.GONE);
                }
            }
        });

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return listener != null && listener.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                if (progressView != null) {
                    progressView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (progressView != null) {
                    progressView.setVisibility(View.GONE);
                }
                // Pages without a title tag get no onReceivedTitle; their URL is not a title.
                String title = view.getTitle();
                if (title != null && !title.equals(url)) {
                    showTitle(context, listener, title);
                }
            }
        });
        return webView;
    }

    private static void showTitle(Context context, WebViewListener listener, String title) {
        if (title == null) {
            return;
        }
        boolean handled = listener != null && listener.setTitle(title);
        if (!handled && context instanceof Activity) {
            ((Activity) context).setTitle(title);
        }
    }
}
