/*
 * Downloads every image URL the presenter lists into Fresco's disk cache, showing progress in a
 * bar and a status text. In the background it first asks the pipeline whether each URL is already
 * on disk, polls until every check has answered, and gathers the misses. It then prefetches the
 * misses one at a time; each callback publishes a progress count and starts the next, while the
 * background thread waits on the URL list until the count reaches its size or the task is
 * cancelled. The listener is told from the progress update that reaches the miss count, or from
 * onPostExecute when nothing needed fetching.
 */
package com.calvotro.jewel.ui.utils;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.calvotro.jewel.R;
import com.calvotro.jewel.presenter.Presenter;
import com.facebook.common.executors.CallerThreadExecutor;
import com.facebook.datasource.BaseDataSubscriber;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipeline;
import com.facebook.imagepipeline.request.ImageRequest;

import java.util.ArrayList;
import java.util.List;

public class DownloadOfflineImagesTask extends AsyncTask<Context, Integer, Boolean> {
	ProgressBar progressBar;
	TextView statusText;
	// Written on the pipeline's threads and read by the waiting background thread.
	volatile int pendingCount;
	/**
	 * Finished prefetches, counted on failure as well as success; the wait ends when this reaches
	 * the list size.
	 */
	volatile int publishedCount;

	/**
	 * Disk-cache checks that have answered, raised under the pendingUrls lock and compared with
	 * requestCount.
	 */
	volatile int completedCount = 0;
	/**
	 * Only the background thread touches this, one per non-null URL.
	 */
	int requestCount = 0;

	OnLoadFinishedListener listener;

	public interface OnLoadFinishedListener {
		void onLoadFinished();
	}

	public DownloadOfflineImagesTask(ProgressBar progressBar, TextView status, OnLoadFinishedListener listener) {
		this.progressBar = progressBar;
		this.statusText = status;
		this.listener = listener;
	}

	@Override
	protected Boolean doInBackground(Context... contexts) {
		// Reset so onProgressUpdate divides by this run's misses only.
		pendingCount = 0;
		final ImagePipeline imagePipeline = Fresco.getImagePipeline();
		final List<String> pendingUrls = new ArrayList<>();
		List<String> urls = Presenter.getAllImageUrl(contexts[0]);
		for (final String url :
				urls) {
			// Null entries get no check and are not counted in requestCount.
			if (url == null) continue;

            DataSource<Boolean> check = imagePipeline.isInDiskCache(Uri.parse(url));

            check.subscribe(new BaseDataSubscriber<Boolean>() {

                @Override
                protected void onFailureImpl(DataSource<Boolean> dataSource) {
                    synchronized (pendingUrls) {
                        // A failed check still counts as answered, so the wait can end, but its
                        // URL is not queued.
                        completedCount++;
                    }
                }

                @Override
                protected void onNewResultImpl(DataSource<Boolean> dataSource) {
                    // Checks report on several pipeline threads at once, hence the lock.
                    synchronized (pendingUrls) {
                        completedCount++;
                        // The answer is counted before this check, so the polling loop still
                        // advances.
                        if(dataSource == null || !dataSource.isFinished()) return;
                        Boolean result = dataSource.getResult();
                        // A false answer means the image is not on disk, so it is queued for
                        // prefetch.
                        if (!result) {
                            pendingUrls.add(url);
                            pendingCount++;
                        }
                    }
                }
            }, CallerThreadExecutor.getInstance());
			requestCount++;
		}
		// Wait until every disk cache check has reported back
		try {
			// Loops while completedCount < requestCount: with 5 requests and 4 answers, 5 >= 5
			// keeps polling every 100 ms; at 5 answers, 5 >= 6 stops. With no requests the loop is
			// skipped.
			while (requestCount >= completedCount + 1 && requestCount > 0) {
				if (isCancelled()) {
					return false;
				}
				Thread.sleep(100);
			}
		} catch (InterruptedException ie) {
			// Interrupted by cancel(true): stop as a cancel does.
			ie.printStackTrace();
			return false;
		}

		publishedCount = 0;
		synchronized (pendingUrls) {
			// The lock is held so that urls.wait inside can release it while the chain runs.
			prefetchFromIndex(imagePipeline, pendingUrls, 0, true);
		}
		// True is also returned when the prefetch wait ended through cancellation.
		return true;
	}

	@Override
	protected void onPostExecute(Boolean success) {
		if (success) {
			statusText.setText(R.string.offline_cached_done);
			// When anything was pending, the last progress update has already notified the
			// listener; only a run with nothing to fetch is reported from here.
			if (listener != null && pendingCount == 0)
				listener.onLoadFinished();
		}
	}

	@Override
	protected void onProgressUpdate(Integer... progress) {
		// Percent of misses fetched, e.g. 3 of 12 gives 0.25 × 100 = 25.
		progressBar.setProgress((int) (((float) progress[0] / pendingCount) * 100.0f));
		if (progress[0] >= pendingCount) {
			statusText.setText(R.string.offline_cached_done);
			if (listener != null)
				listener.onLoadFinished();
		}
		else
			statusText.setText(statusText.getResources().getString(R.string.offline_cached_loading)
					+ progress[0] + "/" + pendingCount);
	}

	protected void prefetchFromIndex(final ImagePipeline imagePipeline, final List<String> urls,
									 final int index, final boolean refWait) {
		// With nothing to fetch, it returns at once without waiting, and doInBackground goes on to
		// return true.
		if (urls == null || urls.size() == 0) {
			synchronized (Thread.currentThread()) {
				Thread.currentThread().notifyAll();
			}
			return;
		}

        // One request per call; the next index starts only from this request's callback.
        DataSource<Void> dataSource = imagePipeline.prefetchToDiskCache(ImageRequest.fromUri(urls.get(index)), null);
		dataSource.subscribe(new BaseDataSubscriber<Void>() {

            @Override
            protected void onFailureImpl(DataSource<Void> dataSource) {
                // Failures advance the count too, so the wait and the progress bar still reach the
                // end.
                publishProgress(++publishedCount);
                // At the last index or after cancel, the waiting thread is woken; otherwise the
                // next URL starts from this callback's thread.
                if (index + 1 >= urls.size() || isCancelled()) {
                    synchronized (urls) {
                        urls.notifyAll();
                    }
                } else {
                    prefetchFromIndex(imagePipeline, urls, index + 1, false);
                }
            }

            @Override
            protected void onNewResultImpl(DataSource<Void> dataSource) {
                // Only a finished result counts, so intermediate results do not advance the index.
                if (dataSource.isFinished()) {
                    publishProgress(++publishedCount);

                    // Keep loading till complete or cancelled
                    if (index + 1 >= urls.size() || isCancelled()) {
                        synchronized (urls) {
                            urls.notifyAll();
                        }
                    } else {
                        prefetchFromIndex(imagePipeline, urls, index + 1, false);
                    }
                }
            }
        }, CallerThreadExecutor.getInstance());

		// Only the first call, from doInBackground, waits; chained calls pass false.
		if (refWait) {
			try {
				synchronized (urls) {
					// The callbacks run on the delivering thread through CallerThreadExecutor, and
					// may finish the chain on this thread before the wait; the count is checked.
					while (publishedCount < urls.size() && !isCancelled()) urls.wait(100);
				}
			} catch (InterruptedException ie) {
				// An interrupt ends the wait and wakes any other waiters on the list.
				ie.printStackTrace();
				synchronized (urls) {
					urls.notifyAll();
				}
			}
		}
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// Runs on the UI thread before doInBackground starts.
		statusText.setText(R.string.offline_cached_preparing);
	}
}
