package com.calvotro.clover_app.helpers;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The app services' shared background pool, and an executor that posts to the main thread.
 */
public class CSThreadpoolHelper {

    private static ExecutorService sExecutor;
    private static Executor sMainThreadExecutor;

    public static synchronized ExecutorService getInstance() {
        if (sExecutor == null) {
            sExecutor = Executors.newCachedThreadPool();
        }
        return sExecutor;
    }

    public static synchronized Executor getMainThreadInstance() {
        if (sMainThreadExecutor == null) {
            Handler handler = new Handler(Looper.getMainLooper());
            // Queued on the main looper; returns without waiting.
            sMainThreadExecutor = handler::post;
        }
        return sMainThreadExecutor;
    }
}
