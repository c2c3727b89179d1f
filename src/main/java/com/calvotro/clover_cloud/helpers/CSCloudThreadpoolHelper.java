package com.calvotro.clover_cloud.helpers;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The cloud library's shared background pool, and an executor that posts to the main thread.
 */
public class CSCloudThreadpoolHelper {

    private static ExecutorService sExecutor;

    public static synchronized ExecutorService getInstance() {
        if (sExecutor == null) {
            sExecutor = Executors.newCachedThreadPool();
        }
        return sExecutor;
    }

    public static class MainThreadExecutor implements Executor {
        private final Handler mHandler = new Handler(Looper.getMainLooper());

        @Override
        public void execute(Runnable command) {
            // Queued on the main looper; returns without waiting.
            mHandler.post(command);
        }
    }
}
