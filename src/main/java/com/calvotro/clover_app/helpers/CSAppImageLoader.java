package com.calvotro.clover_app.helpers;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

/**
 * The image loading the app service views need, supplied by the app with whatever image library it
 * uses. Until init is called the views show no images.
 */
public abstract class CSAppImageLoader {
    private static CSAppImageLoader sInstance;

    public static void init(CSAppImageLoader loader) {
        sInstance = loader;
    }

    /**
     * Null before init.
     */
    public static CSAppImageLoader getInstance() {
        return sInstance;
    }

    public abstract void displayImage(ImageView imageView, String uri);

    public abstract void loadImageAsync(String uri, ImageLoadingListener listener);

    public abstract Bitmap loadImageFromMemoryCache(String uri);

    public abstract void putImageToMemoryCache(String uri, Bitmap bitmap);

    public interface ImageLoadingListener {
        void onLoadingFailed(String imageUri, Throwable reason);

        /**
         * view is the view the image was loaded for, or null when there is none.
         */
        void onLoadingComplete(String imageUri, View view, Bitmap loadedImage);
    }
}
