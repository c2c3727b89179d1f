package com.calvotro.jewel.ui.views;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.calvotro.jewel.models.MessageShareImage;
import com.calvotro.jewel.ui.activity.ImageListActivity;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;

/**
 * The page's "imagelistener": the page hands it the links of its images, and a tap on one of them
 * opens the image pager over all of them. A long press on an image asks to share the entry with
 * that image (MessageShareImage).
 */
public class ImageJavascriptInterface {

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<String> images = new ArrayList<>();
    /**
     * Set by the web view's touch handling when the touch was a scroll or a long press, which must
     * not open the pager.
     */
    private volatile boolean notShow;

    public ImageJavascriptInterface(Context context, final WebView webView) {
        this.context = context;
        webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                WebView.HitTestResult result = webView.getHitTestResult();
                if (result == null || result.getExtra() == null) {
                    return false;
                }
                int type = result.getType();
                if (type == WebView.HitTestResult.IMAGE_TYPE
                        || type == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
                    shareImage(result.getExtra());
                    return true;
                }
                return false;
            }
        });
    }

    public void setNotShow(boolean notShow) {
        this.notShow = notShow;
    }

    /**
     * Called by the page before it lists its images again.
     */
    @JavascriptInterface
    public void clearImages() {
        synchronized (images) {
            images.clear();
        }
    }

    @JavascriptInterface
    public void addImage(String url) {
        if (url == null || url.length() == 0) {
            return;
        }
        synchronized (images) {
            if (!images.contains(url)) {
                images.add(url);
            }
        }
    }

    /**
     * Opens the image pager at the url, over all images the page listed (the url is added when it
     * is not among them). Nothing opens while notShow is set.
     */
    @JavascriptInterface
    public void openImage(final String url) {
        if (url == null || notShow) {
            return;
        }
        final ArrayList<String> list;
        synchronized (images) {
            list = new ArrayList<>(images);
        }
        // Page calls arrive on the JavaScript thread; the screen is started from the main thread.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                ImageListActivity.start(context, list, url);
            }
        });
    }

    /**
     * The reader shares its current entry with this image instead of the cover.
     */
    @JavascriptInterface
    public void shareImage(String url) {
        if (url == null || url.length() == 0) {
            return;
        }
        EventBus.getDefault().post(new MessageShareImage(url));
    }
}
