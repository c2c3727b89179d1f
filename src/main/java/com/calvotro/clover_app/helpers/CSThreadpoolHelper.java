package com.calvotro.clover_app.helpers;

import com.calvotro.jewel.ui.utils.ThreadpoolHelper;

/**
 * The app services' name for the shared executors: the background pool, and an executor that
 * posts to the main thread.
 */
public class CSThreadpoolHelper extends ThreadpoolHelper {
}
