package com.calvotro.jewel.ui.views;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.calvotro.jewel.ui.activity.WebViewActivity;

import java.util.Locale;

/**
 * Client of the reader's web views. Links in an entry never navigate the entry away: a link to an
 * image opens the image pager, a web link opens in its own web screen, and other links go to the
 * app that handles them. When a page has loaded, its title goes to the title view (if any) and the
 * page-finished listener runs.
 */
public class MyWebViewClient extends WebViewClient {

    public interface OnPageFinishedListener {
        void onPageFinish(WebView view, String url);
    }

    /**
     * The endings the page's image links are recognised by, as in the page's own image list.
     */
    private static final String[] IMAGE_ENDINGS = {".jpg", ".jpeg", ".gif", ".png"};

    private final Context context;
    private final TextView titleTextView;
    private final ImageJavascriptInterface jsInterface;
    private OnPageFinishedListener onPageFinishedListener;

    /**
     * The web view is the one this client is set on; image taps reach it through its interface.
     */
    public MyWebViewClient(Context context, TextView titleTextView, WebView webView,
                           ImageJavascriptInterface jsInterface) {
        this.context = context;
        this.titleTextView = titleTextView;
        this.jsInterface = jsInterface;
    }

    public void setOnPageFinishedListener(OnPageFinishedListener listener) {
        this.onPageFinishedListener = listener;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        if (titleTextView != null && view.getTitle() != null) {
            titleTextView.setText(view.getTitle());
        }
        if (onPageFinishedListener != null) {
            onPageFinishedListener.onPageFinish(view, url);
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (url == null) {
            return false;
        }
        if (isImageUrl(url)) {
            if (jsInterface != null) {
                jsInterface.openImage(url);
            }
            return true;
        }
        String lower = url.toLowerCase(Locale.US);
        if (lower.startsWith("http://") || lower.startsWith("https://")) {
            WebViewActivity.start(context, url);
            return true;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // No app takes the link: the entry stays as it is.
        }
        return true;
    }

    /**
     * True when the link's path (query and fragment left out) ends like an image file, or
     * holds such an ending as the page's list does.
     */
    private static boolean isImageUrl(String url) {
        String path = Uri.parse(url).getPath();
        String lower = (path != null ? path : url).toLowerCase(Locale.US);
        for (String ending : IMAGE_ENDINGS) {
            if (lower.contains(ending)) {
                return true;
            }
        }
        return false;
    }
}
