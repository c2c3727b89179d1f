/*
 * Lazily created shared executors: a cached thread pool for background work and an executor that
 * posts to the main looper. Each getter creates its instance on first call, without locking, and
 * returns that instance afterwards.
 */
package com.calvotro.jewel.ui.utils;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadpoolHelper {
	private static ExecutorService executor;
	private static MainThreadExecutor mainThreadExecutor;

	public static ExecutorService getInstance() {
		if (executor == null) {
			// The cached pool makes threads on demand and reuses idle ones.
			executor = Executors.newCachedThreadPool();
		}
		return executor;
	}

	public static MainThreadExecutor getMainThreadInstance() {
		if (mainThreadExecutor == null) {
			mainThreadExecutor = new MainThreadExecutor();
		}
		return mainThreadExecutor;
	}

	public static class MainThreadExecutor implements Executor {
		private final Handler handler = new Handler(Looper.getMainLooper());

		@Override
		public void execute(Runnable command) {
			// Queues the command to run later on the main thread, even when called from the main
			// thread.
			handler.post(command);
		}
	}
}
