/*
 * Downloads videos into a local cache directory on a pool of two threads and hands the file path,
 * or a failure, to a VideoCallback. LoadVideo starts one VideoWorkerTask per URL while none is
 * tracked for it in the static runningTasks map, which all instances share. A task first waits
 * while work is paused, then reuses a cached file or downloads one. onPostExecute removes the
 * URL's entry and then calls the callback on the main thread, and setPauseWork and onCancelled
 * wake tasks blocked on the pause lock.
 */
package com.avos.minute.service;

import android.os.AsyncTask;
import android.util.Log;

import com.avos.minute.data.MediaViewHolder;
import com.avos.minute.util.StringUtil;
import com.avos.minute.util.VideoPathUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class VideoFetcher {
	private static final String TAG = VideoFetcher.class.getSimpleName();
	/**
	 * Keyed by URL; an entry lasts from LoadVideo until that task's onPostExecute.
	 */
	private static HashMap<String, AsyncTask> runningTasks = new HashMap<String, AsyncTask>();

	/**
	 * Names pool threads with a counter that starts at 1.
	 */
	private static final ThreadFactory sThreadFactory = new ThreadFactory() {
		private final AtomicInteger mCount = new AtomicInteger(1);

		public Thread newThread(Runnable r) {
			return new Thread(r, "AsyncTask #" + mCount.getAndIncrement());
		}
	};

	/**
	 * At most two downloads run at once; further tasks wait in the pool's queue.
	 */
	public static final Executor DUAL_THREAD_EXECUTOR = Executors
			.newFixedThreadPool(2, sThreadFactory);

	public interface VideoCallback {
		/**
		 * The tasks here ignore both return values.
		 */
		boolean onReady(String file, MediaViewHolder holder);

		boolean onFailed(MediaViewHolder holder);
	}

	/**
	 * Returns the cache path only when the file exists, is readable and is non-empty, and null
	 * otherwise. The path is the directory string joined directly to the name taken from the URL.
	 */
	public String checkLocalVideo(String url) {
		String filename = StringUtil.getVideoNameFromURL(url);
		String dir = VideoPathUtil.getMergeVideoDir();
		File f = new File(dir + filename);
		String ret = null;
		if (f.exists() && f.canRead() && f.length() > 0) {
			Log.d(TAG, "here to check local cache:" + dir + filename);
			ret = dir + filename;
		}
		return ret;
	}

	private final Object mPauseWorkLock = new Object();
	protected boolean mPauseWork = false;

	/**
	 * While paused, new tasks wait before touching the cache or network; unpausing wakes every
	 * waiting task.
	 */
	public void setPauseWork(boolean pauseWork) {
		synchronized (mPauseWorkLock) {
			mPauseWork = pauseWork;
			if (!mPauseWork) {
				mPauseWorkLock.notifyAll();
			}
		}
	}

	public void LoadVideo(final String url, VideoCallback callback,
			MediaViewHolder view) {
		// A second request for a URL already in flight is dropped, and its callback and holder get
		// no result.
		if (!checkPotentialWork(url)) {
			synchronized (runningTasks) {
				VideoWorkerTask task = new VideoWorkerTask(callback, view);
				runningTasks.put(url, task);
				task.executeOnExecutor(DUAL_THREAD_EXECUTOR, url);
			}
		} else {
			Log.d(TAG, "task is running for url:" + url);
		}

	}

	public boolean checkPotentialWork(String url) {
		synchronized (runningTasks) {
			boolean ret = runningTasks.get(url) == null ? false : true;
			return ret;
		}
	}

	public class VideoWorkerTask extends AsyncTask<Object, Void, String> {
		VideoCallback callback;
		MediaViewHolder view;
		String url;

		public VideoWorkerTask(VideoCallback callback, MediaViewHolder view) {
			this.callback = callback;
			this.view = view;
		}

		@Override
		protected String doInBackground(Object... params) {
			// The URL comes from the execute argument, so it is set only once the task runs.
			url = (String) params[0];
			synchronized (mPauseWorkLock) {
				// The task waits while paused, and a cancelled task leaves the loop; an
				// InterruptedException is swallowed and the condition checked again.
				while (mPauseWork && !this.isCancelled()) {
					try {
						mPauseWorkLock.wait();
					} catch (InterruptedException e) {
					}
				}
			}

			String path = null;
			path = checkLocalVideo(url);
			if (path != null) {
				Log.d(TAG, "file find local");

			} else {
				// A task cancelled by this point skips the download and returns null.
				if (!this.isCancelled()) {
					String filename = StringUtil.getVideoNameFromURL(url);
					String dir = VideoPathUtil.getMergeVideoDir();
					path = dir + filename;
					Log.d(TAG, "file not local,download from remote");

					HttpURLConnection urlConnection = null;
					FileOutputStream fileOutput = null;
					InputStream inputStream = null;
					try {
						URL url_conn = new URL(url);
						urlConnection = (HttpURLConnection) url_conn
								.openConnection();
						urlConnection.setRequestMethod("GET");
						urlConnection.setDoInput(true);

						urlConnection.connect();

						// The file is written straight to its final cache path. A partial file
						// left by a broken stream is deleted below, so checkLocalVideo never
						// accepts it.
						File SDCardRoot = new File(path);
						fileOutput = new FileOutputStream(
								SDCardRoot);

						inputStream = urlConnection
								.getInputStream();

						int totalSize = 0;
						// Copies in 1024-byte chunks until read returns -1 at the end of the
						// stream.
						byte[] buffer = new byte[1024];
						int bufferLength = 0;

						while ((bufferLength = inputStream.read(buffer)) != -1) {
							fileOutput.write(buffer, 0, bufferLength);
							totalSize += bufferLength;
						}

						fileOutput.flush();
						fileOutput.close();
						inputStream.close();
						Log.d(TAG, "write " + totalSize + " bytes to file:"
								+ path);
					} catch (Exception e) {
						Log.d(TAG, "error:" + e);
						try {
							if (fileOutput != null) fileOutput.close();
							if (inputStream != null) inputStream.close();
						} catch (Exception closing) {
						}
						// After any failure the partial file is deleted and null is returned,
						// which leads to onFailed.
						new File(path).delete();
						path = null;
					} finally {
						if (urlConnection != null) urlConnection.disconnect();
					}

				}
			}
			return path;
		}

		@Override
		protected void onPostExecute(String path) {

			// Runs on the main thread. The entry is removed before the callback runs, so the
			// callback can request the same URL again.
			synchronized (runningTasks) {
				runningTasks.remove(url);
			}

			if (path != null) {
				callback.onReady(path, this.view);
			} else {
				callback.onFailed(this.view);
			}
		}

		@Override
		protected void onCancelled(String result) {
			super.onCancelled(result);
			// Wakes every task waiting on the pause lock so that this cancelled one leaves its
			// wait loop.
			synchronized (mPauseWorkLock) {
				mPauseWorkLock.notifyAll();
			}
		}
	}
}
