/*
 * Plays a downloaded video inline inside a list item, through one shared instance. When
 * VideoFetcher reports a file, onReady stops the previously playing item and adds a TextureView
 * (on API 14 and later) or a SurfaceView to the item's video area. Once that surface exists, its
 * callback runs playVideo, which builds and prepares a MediaPlayer. onPrepared starts playback and
 * a countdown that seeks back to 0 near the end, so the clip loops. stop tears down the timer, the
 * player and the view, and shows the thumbnail again. prevHolder marks the item that is playing,
 * and currentMediaFile holds its path.
 */
package com.avos.minute.service;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.Gravity;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.avos.minute.R;
import com.avos.minute.tools.VideoFetcher;
import com.avos.minute.util.AnalyticTrackerUtil;
import com.avos.minute.util.PlayStatsManager;
import com.avos.minute.util.StringUtil;
import com.avos.minute.view.MediaViewHolder;
import com.avos.minute.view.SquareSurfaceView;
import com.avos.minute.view.SquareTextureView;

import java.io.File;

public class WPMediaPlayerCallback implements VideoFetcher.VideoCallback,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener {
	private static final String TAG = WPMediaPlayerCallback.class.getSimpleName();
	/**
	 * The single instance starts with no context; getInstance fills one in before the instance is
	 * used.
	 */
	private static final WPMediaPlayerCallback instance = new WPMediaPlayerCallback(
			null);
	private static final int COUNTER_INTERVAL = 50;
	private Context mContext = null;
	private MediaViewHolder prevHolder = null;
	private String currentMediaFile = "";
	private MediaPlayer mediaPlayer = null;
	private TextureView mTextureView = null;
	private SurfaceTexture mSurfaceTexture = null;
	private SurfaceView surfaceView = null;
	private SurfaceHolder surfaceHolder = null;
	private int currentTaskDuration = 0;
	private ProgressCounter progressCounter = null;

	private WPMediaPlayerCallback(Context context) {
		mContext = context;
	}

	public static WPMediaPlayerCallback getInstance(Context context) {
		// Each call replaces the stored context, so toasts and views use whichever caller came
		// last.
		instance.mContext = context;
		return instance;
	}
	
	private boolean useTexture() {
		// TextureView exists from API 14 (Ice Cream Sandwich); older devices fall back to
		// SurfaceView.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
	}

	private void initTextureView(FrameLayout previewFrame, Context context) {
		mTextureView = new SquareTextureView(context);
		mTextureView.setSurfaceTextureListener(new SurfaceTextureCallback());
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT,
				Gravity.FILL);
		mTextureView.setLayoutParams(params);
		previewFrame.addView(mTextureView);
	}

	private void releaseSurfaceTexture(FrameLayout previewFrame) {
		if (mTextureView != null) {
			previewFrame.removeView(mTextureView);
			mTextureView = null;
			if (mSurfaceTexture != null) {
				// The texture listener returns false when the texture is destroyed, which leaves
				// releasing it to this code.
				mSurfaceTexture.release();
			}
			mSurfaceTexture = null;
		}
	}

	private void initSurfaceView(FrameLayout previewFrame, Context context) {
		surfaceView = new SquareSurfaceView(context);
		surfaceView.getHolder().addCallback(new SurfaceViewCallback());
		// Push buffers are needed for video output on older platform versions; newer ones ignore
		// this setting.
		surfaceView.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT,
				Gravity.FILL);
		surfaceView.setLayoutParams(params);
		previewFrame.addView(surfaceView);
	}

	private void releaseSurfaceView(FrameLayout previewFrame) {
		if (surfaceView != null) {
			previewFrame.removeView(surfaceView);
			surfaceView = null;
			surfaceHolder = null;
		}
	}
	
	/**
	 * Runs only from a surface callback, so the Surface or SurfaceTexture it reads has already
	 * been set. prepare() blocks until the player is ready; any failure is printed, and the item
	 * is left without a player.
	 */
	private void playVideo() {
		try {
			mediaPlayer = new MediaPlayer();
			if (useTexture()) {
				mediaPlayer.setSurface(new Surface(mSurfaceTexture));
			} else {
				// devices without TextureView render through a SurfaceView
				mediaPlayer.setSurface(surfaceHolder.getSurface());
			}
			mediaPlayer.setDataSource(currentMediaFile);
			mediaPlayer.setOnCompletionListener(this);
			mediaPlayer.setOnErrorListener(this);
			mediaPlayer.setOnPreparedListener(this);
			mediaPlayer.prepare();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Does nothing for a null holder, which happens when onError runs while nothing is playing.
	 */
	public void stop(MediaViewHolder holder) {
		if (holder != null) {
			if (progressCounter != null) {
				progressCounter.cancel();
				progressCounter = null;
			}
			if (mediaPlayer != null) {
				mediaPlayer.stop();
				mediaPlayer.release();
			}
			// Cleared so later calls do not act on the finished file; onError takes it before.
			currentMediaFile = "";
			mediaPlayer = null;
			if (holder.videoArea != null) {
				if (useTexture()) {
					releaseSurfaceTexture(holder.videoArea);
				} else {
					releaseSurfaceView(holder.videoArea);
				}
			}
			holder.thumbnail.setVisibility(View.VISIBLE);
			holder.loading.setVisibility(View.GONE);
			prevHolder = null;
		}
	}

	@Override
	public boolean onReady(String url, String file, MediaViewHolder holder) {
		// The result is false only when the downloaded file is missing; in every other case,
		// including items that are not visible or have a mismatched URL, it is true without
		// playing anything.
		boolean flag = true;
		// Only one item plays at a time: a different item's playback is stopped first.
		if (prevHolder != null && prevHolder != holder) {
			stop(prevHolder);
		}
		if (holder.videoArea.getVisibility() == View.VISIBLE) {
			if (!StringUtil.empty(url) && holder.targetMedia != null) {
				if (holder.targetMedia == null
						|| url.equals(holder.targetMedia.getMedia_path())) {
					File videoFile = new File(file);
					if (!videoFile.exists()) {
						flag = onFailed(holder);
					} else {
						currentMediaFile = file;
						PlayStatsManager.getInstance().addPlayRecord(holder.targetMedia.getObject_id());
						if (useTexture()) {
							initTextureView(holder.videoArea, mContext);
						} else {
							initSurfaceView(holder.videoArea, mContext);
						}
						// Playback itself starts later, when the added view's surface becomes
						// available.
						prevHolder = holder;
					}
				}
			}
		}
		return flag;
	}

	@Override
	public boolean onFailed(MediaViewHolder holder) {
		Log.e(TAG, "failed to fetch video.");
		AnalyticTrackerUtil.getTracker(mContext).sendEvent("MediaPlay",
				"MediaDownloadError", null, null);
		Toast.makeText(
				mContext,
				mContext.getResources().getString(
						R.string.alert_video_download_error), Toast.LENGTH_SHORT)
				.show();
		stop(holder);
		return false;
	}

	

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		AnalyticTrackerUtil.getTracker(mContext).sendEvent("MediaPlay",
				"MediaDecodeError", null, null);
		Toast.makeText(mContext,
				mContext.getResources()
						.getString(R.string.alert_video_decode_error),
				Toast.LENGTH_SHORT).show();
		// The path is captured before stop() clears currentMediaFile, so the bad local file can
		// still be deleted afterwards.
		File file = new File(currentMediaFile);
		stop(prevHolder);
		file.delete();
		Log.e(TAG, "failed to load video, delete local file: "
				+ file);
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion.
		return true;
	}
	
	@Override
	public void onCompletion(MediaPlayer mp) {
		if (prevHolder != null) {
			stop(prevHolder);
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// A null prevHolder means the item was stopped while preparing, so nothing starts.
		if (prevHolder != null) {
			currentTaskDuration = mediaPlayer.getDuration();
			if (progressCounter != null) {
				progressCounter.cancel();
			}
			// The countdown runs for the clip's duration, with a tick every 50 ms, so that onTick
			// can loop the clip.
			progressCounter = new ProgressCounter(currentTaskDuration,
					COUNTER_INTERVAL);
			mediaPlayer.start();
			progressCounter.start();
			prevHolder.loading.setVisibility(View.GONE);
		}
	}
	
	class ProgressCounter extends CountDownTimer {

		public ProgressCounter(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// loop playback shortly before the end of the clip
			if (millisUntilFinished <= (COUNTER_INTERVAL * 3)) {
				if (mediaPlayer != null) {
					mediaPlayer.seekTo(0);
					cancel();
					start();
				} else {
					// onFinish is empty, so when the player is already gone this tick does
					// nothing.
					onFinish();
				}
			}
		}
	}

	private class SurfaceTextureCallback implements TextureView.SurfaceTextureListener {

		@Override
		public void onSurfaceTextureAvailable(SurfaceTexture surface, int width,
				int height) {
			// The texture is stored before playVideo, which wraps it in a Surface for the player.
			mSurfaceTexture = surface;
			playVideo();
		}

		@Override
		public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
			return false;
		}

		@Override
		public void onSurfaceTextureSizeChanged(SurfaceTexture surface,
				int width, int height) {
		}

		@Override
		public void onSurfaceTextureUpdated(SurfaceTexture surface) {
		}

	}

	private class SurfaceViewCallback implements SurfaceHolder.Callback {

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width,
				int height) {
		}

		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			surfaceHolder = holder;
			playVideo();
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
		}

	}
}
