package com.calvotro.clover_cloud.helpers;

import com.calvotro.jewel.ui.utils.ThreadpoolHelper;

/**
 * The cloud library's name for the shared executors: the background pool, and an executor that
 * posts to the main thread.
 */
public class CSCloudThreadpoolHelper extends ThreadpoolHelper {

    public static class MainThreadExecutor extends ThreadpoolHelper.MainThreadExecutor {
    }
}
