package com.avos.minute.tools;

import android.os.AsyncTask;
import android.util.Log;

import com.avos.minute.util.StringUtil;
import com.avos.minute.util.Utils;
import com.avos.minute.util.VideoPathUtil;
import com.avos.minute.view.MediaViewHolder;
import com.nostra13.universalimageloader.cache.disc.impl.TotalSizeLimitedDiscCache;
import com.nostra13.universalimageloader.cache.disc.naming.FileNameGenerator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Downloads videos into a size-limited disk cache. runningTasks allows only one download per URL
 * at a time.
 */
public class VideoFetcher {
    public static interface VideoCallback {
        public boolean onFailed(MediaViewHolder holder);

        public boolean onReady(String url, String filepath, MediaViewHolder holder);
    }

    public class VideoWorkerTask extends AsyncTask<Object, Void, String> {
        VideoCallback callback = null;
        MediaViewHolder holder = null;
        String url = null;

        public VideoWorkerTask(VideoCallback callback, MediaViewHolder holder) {
            this.callback = callback;
            this.holder = holder;
        }

        /**
         * Writes to a timestamped temp file and then copies it into the cache directory, so a
         * partial download never sits under the cache name. Returns null on a non-200 status, an
         * empty entity or any exception. On an exception, the streams are closed and the temp file
         * and any partial copy are deleted.
         */
        private String download(String url, String storeKey) {
            String rc = null;
            HttpGet request = new HttpGet(url);
            HttpResponse response;
            HttpClient httpClient = new DefaultHttpClient();
            FileOutputStream fos = null;
            InputStream is = null;
            File tmpVideo = null, formalVideo = null;
            try {
                response = httpClient.execute(request);

                if (response.getStatusLine().getStatusCode() == 200) {
                    HttpEntity entity = response.getEntity();
                    if (entity != null) {
                        // storeKey is used as the file name directly, because the cache's name
                        // generator returns the key unchanged.
                        String formalPath = videoCacheDir + File.separator + storeKey;
                        formalVideo = new File(formalPath);

                        String filePath = VideoPathUtil.getVideoDownloadTmpDir() + File.separator
                                + System.currentTimeMillis() + "-" + storeKey;
                        // write to temp file,after finished, move to cache
                        tmpVideo = new File(filePath);
                        fos = new FileOutputStream(tmpVideo);
                        is = entity.getContent();
                        byte[] buffer = new byte[1024];
                        int bytesRead = 0;
                        int dataLength = 0;
                        while ((bytesRead = is.read(buffer)) != -1) {
                            fos.write(buffer, 0, bytesRead);
                            dataLength += bytesRead;
                        }
                        fos.flush();
                        fos.close();
                        is.close();
                        Log.d(TAG, "write " + dataLength + " bytes to file:" + filePath);
                        Utils.copyFile(tmpVideo, formalVideo);
                        diskCache.put(storeKey, formalVideo);
                        tmpVideo.delete();
                        rc = videoCacheDir + File.separator + storeKey;
                    }
                }
            } catch (Exception e) {
                rc = null;
                try {
                    if (fos != null) fos.close();
                    if (is != null) is.close();
                } catch (Exception closing) {
                }
                if (tmpVideo != null) tmpVideo.delete();
                if (formalVideo != null) formalVideo.delete();
            } finally {
                httpClient.getConnectionManager().shutdown();
            }
            return rc;
        }

        @Override
        protected String doInBackground(Object... params) {
            url = (String) params[0];

            // Wait here if work is paused and the task is not cancelled
            synchronized (mPauseWorkLock) {
                while (mPauseWork && !isCancelled()) {
                    try {
                        mPauseWorkLock.wait();
                    } catch (InterruptedException e) {
                    }
                }
            }

            // Checks the cache again, since another task may have stored the file while this one
            // was queued or paused.
            String filePath = checkLocalVideo(url);
            if (filePath == null) {
                if (!isCancelled()) {
                    String videoName = StringUtil.getVideoNameFromURL(url);
                    filePath = download(url, videoName);
                } else {
                    filePath = null;
                }
            }
            return filePath;
        }

        @Override
        protected void onPostExecute(String file) {
            // Removes the URL whatever the result, so a failed download can be started again
            // later.
            synchronized (runningTasks) {
                runningTasks.remove(url);
            }
            if (callback != null) {
                if (file != null) {
                    callback.onReady(url, file, holder);
                } else {
                    callback.onFailed(holder);
                }
            }
        }

        /**
         * Wakes paused workers so a cancelled task does not wait forever. onPostExecute does not
         * run for a cancelled task, so its runningTasks entry is not removed here.
         */
        @Override
        protected void onCancelled(String file) {
            super.onCancelled(file);
            synchronized (mPauseWorkLock) {
                mPauseWorkLock.notifyAll();
            }
        }
    }

    private static final String TAG = VideoFetcher.class.getSimpleName();
    private static HashMap<String, AsyncTask> runningTasks = new HashMap<String, AsyncTask>();
    private static String videoCacheDir = "";
    private static TotalSizeLimitedDiscCache diskCache = null;
    /**
     * 30 MB in bytes (30 * 1024 * 1024 = 31457280). Beyond this, the disk cache evicts files.
     */
    private static final int maxCacheSize = 30 * 1024 * 1024;

    /**
     * Both executors share this counter, so thread names are unique across the two pools.
     */
    private static final ThreadFactory sThreadFactory = new ThreadFactory() {
        private final AtomicInteger mCount = new AtomicInteger(1);

        @Override
        public Thread newThread(Runnable r) {
            return new Thread(r, "AsyncTask #" + mCount.getAndIncrement());
        }
    };

    public static final Executor DUAL_THREAD_EXECUTOR = Executors.newFixedThreadPool(2, sThreadFactory);
    public static final Executor SINGLE_THREAD_EXECUTOR = Executors.newFixedThreadPool(1, sThreadFactory);

    private final Object mPauseWorkLock = new Object();
    protected boolean mPauseWork = false;

    /**
     * Must run before checkLocalVideo or LoadVideo, because diskCache is null until then.
     */
    public static void initialize(String videoDir) {
        videoCacheDir = videoDir;
        diskCache = new TotalSizeLimitedDiscCache(new File(videoCacheDir), new FileNameGenerator() {
            @Override
            public String generate(String imageUrl) {
                return imageUrl;
            }
        }, maxCacheSize);
    }

    public String checkLocalVideo(String remotePath) {
        String videoName = StringUtil.getVideoNameFromURL(remotePath);
        File v = diskCache.get(videoName);
        // A zero-length or unreadable file counts as a miss, so it is downloaded again.
        if (v != null && v.exists() && v.canRead() && v.length() > 0) {
            return videoCacheDir + File.separator + videoName;
        }
        return null;
    }

    /**
     * Pause any ongoing background work. This can be used as a temporary
     * measure to improve performance. For example background work could be
     * paused when a ListView or GridView is being scrolled using a
     * {@link android.widget.AbsListView.OnScrollListener} to keep scrolling
     * smooth.
     * <p>
     * If work is paused, be sure setPauseWork(false) is called again before
     * your fragment or activity is destroyed (for example during
     * {@link android.app.Activity#onPause()}), or there is a risk the
     * background thread will never finish.
     */
    public void setPauseWork(boolean pauseWork) {
        synchronized (mPauseWorkLock) {
            mPauseWork = pauseWork;
            if (!mPauseWork) {
                mPauseWorkLock.notifyAll();
            }
        }
    }

    /**
     * Callbacks come either straight from the caller's thread on a cache hit, or later through
     * onPostExecute.
     */
    public void LoadVideo(String url, VideoCallback callback, MediaViewHolder holder) {
        // First check if exist in cache, Located in File-System
        String filepath = checkLocalVideo(url);
        if (!StringUtil.empty(filepath)) {
            // filepath exist, Hooray, fast call onReady.
            if (callback != null) {
                callback.onReady(url, filepath, holder);
            }
        } else if (!checkPotentialWork(url)) {
            // No file locally and no running worker for this URL, start downloading it.
            synchronized (runningTasks) {
                VideoWorkerTask task = new VideoWorkerTask(callback, holder);
                runningTasks.put(url, task);
                if (Utils.hasHoneycomb()) {
                    // Requests with neither callback nor holder are prefetches. They run one at a
                    // time so they do not take both visible-load threads.
                    if (callback == null && holder == null) {
                        task.executeOnExecutor(SINGLE_THREAD_EXECUTOR, url);
                    } else {
                        task.executeOnExecutor(DUAL_THREAD_EXECUTOR, url);
                    }
                } else {
                    // Before Honeycomb, execute uses the platform's default executor, and these
                    // pools are not used.
                    task.execute(url);
                }
            }
        } else {
            // A worker is already downloading this URL.
            Log.d(TAG, "task is running for url:" + url);
        }

    }

    /**
     * Check if another running task is already started
     * 
     * @param url
     *            The URL of video
     * @return return boolean
     */
    public boolean checkPotentialWork(String url) {
        synchronized (runningTasks) {
            return (runningTasks.get(url) != null);
        }
    }

}
