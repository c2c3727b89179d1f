/*
 * Sets up app-wide services when the process starts: crash reporting, two image libraries, the
 * Realm database, an image-loader adapter and a startup report. Universal Image Loader and Fresco
 * each get their own disk cache. The CSAppImageLoader registered here sends display and async
 * loads through Fresco's pipeline and keeps its own small in-memory LruCache. Realm.init must run
 * before the default configuration is built and set. All of this runs on the main thread, except
 * the phone-info post and the channel event, which are passed to ThreadpoolHelper.
 */
package com.calvotro.jewel.ui.application;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.LruCache;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import com.calvotro.clover_app.helpers.CSAppImageLoader;
import com.calvotro.jewel.config.CommonApi;
import com.calvotro.jewel.net.NetController;
import com.calvotro.jewel.ui.utils.AnalyticsHelper;
import com.calvotro.jewel.ui.utils.LogHelper;
import com.calvotro.jewel.ui.utils.ThreadpoolHelper;
import com.facebook.cache.disk.DiskCacheConfig;
import com.facebook.common.executors.UiThreadImmediateExecutorService;
import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.microsoft.appcenter.AppCenter;
import com.microsoft.appcenter.crashes.Crashes;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

import io.realm.Realm;
import io.realm.RealmConfiguration;

public class AppApplication extends Application {
    /**
     * Not assigned anywhere in this class.
     */
    public static String USER_TOKEN;
    /**
     * Defaults to false and is never changed here.
     */
    public static boolean IS_DEV_ENVIRONMENT = false;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(newBase);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Only the Crashes module is started with AppCenter.
        AppCenter.start(this, "YOUR_APPCENTER_APP_SECRET",
                Crashes.class);

        LogHelper.stamp("AppApplication START111: ");
// Create global configuration and initialize ImageLoader with this configuration
        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                .resetViewBeforeLoading(true).cacheOnDisk(true).cacheInMemory(true)
                .bitmapConfig(Bitmap.Config.RGB_565).imageScaleType(ImageScaleType.IN_SAMPLE_INT).build();

        // Five download threads. Connect and read timeouts are 10,000 ms and 20,000 ms. Weakly
        // referenced memory cache. The disk cache is capped at 50 * 1024 * 1024 = 52,428,800
        // bytes.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
                .threadPoolSize(5)
                .defaultDisplayImageOptions(defaultOptions)
                .imageDownloader(new BaseImageDownloader(this, 10 * 1000, 20 * 1000))
                .memoryCache(new WeakMemoryCache())
                .diskCacheSize(50 * 1024 * 1024)
                .build();

        // ImageLoader is a process-wide singleton, so it has to be initialised once here before
        // any view asks it for images.
        ImageLoader.getInstance().init(config);

        // Fresco 初始化
        Fresco.initialize(this, ImagePipelineConfig.newBuilder(this)
                .setMainDiskCacheConfig(DiskCacheConfig.newBuilder(this)
                        .setBaseDirectoryPath(getCacheDir())
                        .setMaxCacheSize(1500L * 1024 * 1024)
                        .build())
                .build());


        Realm.init(this);

        // If the stored schema does not match the model classes, the whole local Realm file is
        // deleted and recreated rather than migrated, so any cached records are lost.
        RealmConfiguration realmConfiguration = new RealmConfiguration.Builder()

                .deleteRealmIfMigrationNeeded()
                .build();

        Realm.setDefaultConfiguration(realmConfiguration);

        // Every CSAppImageLoader request is served by this anonymous implementation. Display and
        // async loading go through Fresco, while the memory-cache methods use mImageCache.
        CSAppImageLoader.init(new CSAppImageLoader() {
            @Override
            public void displayImage(final ImageView imageView, String uri) {
                Uri imageUri = Uri.parse(uri);
                ImageRequest imageRequest =
                        ImageRequestBuilder
                                .newBuilderWithSource(imageUri)
                                .build();
                // Each call starts a new fetch, with the Application as caller context. Fresco
                // answers from its memory and disk caches when it can.
                DataSource<CloseableReference<CloseableImage>>
                        dataSource = Fresco.getImagePipeline()
                        .fetchDecodedImage(imageRequest, AppApplication.this);

                // The subscriber runs on UiThreadImmediateExecutorService, so setImageBitmap is
                // called on the main thread.
                dataSource.subscribe(new BaseBitmapDataSubscriber() {
                    @Override
                    public void onNewResultImpl(@Nullable Bitmap bitmap) {
                        imageView.setImageBitmap(bitmap);
                    }

                    @Override
                    public void onFailureImpl(DataSource dataSource) {

                    }
                }, UiThreadImmediateExecutorService.getInstance());
            }

            @Override
            public void loadImageAsync(final String imageUri, final ImageLoadingListener listener) {
                Uri uri = Uri.parse(imageUri);
                ImageRequest imageRequest =
                        ImageRequestBuilder
                                .newBuilderWithSource(uri)
                                .build();
                DataSource<CloseableReference<CloseableImage>>
                        dataSource = Fresco.getImagePipeline()
                        .fetchDecodedImage(imageRequest, AppApplication.this);

                // The listener gets null as its second argument in both callbacks. Both run on the
                // UI-thread executor.
                dataSource.subscribe(new BaseBitmapDataSubscriber() {
                    @Override
                    public void onFailureImpl(DataSource dataSource) {
                        listener.onLoadingFailed(imageUri, null);
                    }

                    @Override
                    public void onNewResultImpl(@Nullable Bitmap bitmap) {
                        listener.onLoadingComplete(imageUri, null, bitmap);
                    }

                }, UiThreadImmediateExecutorService.getInstance());
            }

            @Override
            public Bitmap loadImageFromMemoryCache(String uri) {
                // Returns null until putImageToMemoryCache has run at least once, because the
                // cache is created lazily.
                return mImageCache != null ? mImageCache.get(uri) : null;
            }

            @Override
            public void putImageToMemoryCache(String uri, Bitmap bitmap) {
                if (mImageCache == null) {
                    // With LruCache's default sizeOf of 1 per entry, the cache holds three
                    // bitmaps. Putting a fourth evicts the least recently used one.
                    mImageCache = new LruCache<String, Bitmap>(3);
                }
                mImageCache.put(uri, bitmap);
            }
        });

        // postPhoneInfo and the channel event are not run inline in onCreate. The two log stamps
        // bracket them inside the task.
        ThreadpoolHelper.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                LogHelper.stamp("AppApplication START: ");
                NetController.getInstance(AppApplication.this).postPhoneInfo();
                AnalyticsHelper.sendEvent("Application", "Channel", CommonApi.getChannel(AppApplication.this));
                LogHelper.stamp("AppApplication END: ");
            }
        });

        LogHelper.stamp("AppApplication START222: ");
    }

    /**
     * Shared by the two memory-cache methods above. It stays null until the first put.
     */
    LruCache<String, Bitmap> mImageCache;
}
