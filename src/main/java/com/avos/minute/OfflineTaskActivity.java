/*
 * Lists the offline video send tasks saved in the local database and lets the user delete, upload
 * or preview each one. Tapping a thumbnail calls onClick here, which rewires and shows a reusable
 * action dialog for that task. Preview stores the task in currentTask and shows previewDialog.
 * When its TextureView surface becomes available, a MediaPlayer plays the task's video. When the
 * surface is destroyed, the player, surface and counter are released and currentTask is cleared.
 * Playback is looped both by onCompletion and by ProgressCounter seeking back to 0 just before the
 * duration runs out.
 */
package com.avos.minute;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.avos.avoscloud.AVAnalytics;
import com.avos.minute.data.VideoSendTask;
import com.avos.minute.tools.WanpaiDBAHelper;
import com.avos.minute.util.AnalyticTrackerUtil;
import com.avos.minute.util.Utils;
import com.google.analytics.tracking.android.Tracker;

import java.io.File;
import java.util.List;

public class OfflineTaskActivity extends SherlockActivity implements
		View.OnClickListener, TextureView.SurfaceTextureListener, MediaPlayer.OnCompletionListener {
	private static final String TAG = OfflineTaskActivity.class.getSimpleName();
	private Tracker mGaTracker = null;

	private ListView taskList = null;
	private WanpaiDBAHelper offlineTasks = null;
	private OfflineTaskAdapter adapter = null;

	private Dialog actionDialog = null;
	private Dialog previewDialog = null;

	private TextureView mTextureView;
	private MediaPlayer mediaPlayer = null;
	private Surface surface = null;
	private VideoSendTask currentTask = null;
	/**
	 * Video length in milliseconds from MediaPlayer.getDuration; it is the total length given to
	 * ProgressCounter.
	 */
	private int currentTaskDuration = 0;
	private static final int COUNTER_INTERVAL = 50;
	private ProgressCounter progressCounter = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
		setContentView(R.layout.activity_offline_tasks);

		setupActionBar();

		this.taskList = (ListView) this.findViewById(R.id.offlinetask_list);
		this.offlineTasks = WanpaiDBAHelper.getInstance(this);
		List<VideoSendTask> tasks = offlineTasks.getAllTasks();

		// Thumbnails are requested at 80x80. The adapter keeps this same list, so later removals
		// through adapter.getTaskList() change what is shown.
		adapter = new OfflineTaskAdapter(this, tasks, this, 80, 80);

		
		this.taskList.setAdapter(adapter);
		this.taskList.setRecyclerListener(new AbsListView.RecyclerListener() {

			@Override
			public void onMovedToScrapHeap(View view) {
			}
		});
		
		
		// construct dialog for video preview in advance.
		this.previewDialog = new Dialog(this);
		this.previewDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.previewDialog.setContentView(R.layout.dialog_preview_media);
		// This view lives inside previewDialog, so its surface callbacks fire when that dialog is
		// shown and dismissed.
		this.mTextureView = (TextureView) this.previewDialog
				.findViewById(R.id.offlinetask_textureView);

		mTextureView.setSurfaceTextureListener(this);

		this.actionDialog = new Dialog(this);
		this.actionDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.actionDialog.setContentView(R.layout.item_offline_task_action);
		mGaTracker = AnalyticTrackerUtil.getTracker(this);
	}

	/**
	 * Sets the height to the screen width. The params object is taken from mTextureView and must
	 * be LinearLayout params. Because that object is reassigned to frameLayout, both views end up
	 * sharing it.
	 */
	private void changePreviewOverlayHeight(FrameLayout frameLayout) {
		Display display = this.getWindowManager().getDefaultDisplay();
		LinearLayout.LayoutParams linearLayoutParams = null;
		int width = Utils.getScreenWidth(display);

		linearLayoutParams = (LinearLayout.LayoutParams) mTextureView
				.getLayoutParams();
		linearLayoutParams.height = width;

		frameLayout.setLayoutParams(linearLayoutParams);
	}

	private void setupActionBar() {
		ActionBar bar = getSupportActionBar();
		bar.setTitle(getResources().getText(R.string.title_offline_tasks));

		bar.setDisplayShowTitleEnabled(true);
		bar.setDisplayHomeAsUpEnabled(true);
		bar.setDisplayShowHomeEnabled(false);
		bar.setDisplayUseLogoEnabled(false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
		case android.R.id.home:
			this.onBackPressed();
			result = true;
			break;

		default:
			result = super.onOptionsItemSelected(item);
			break;
		}

		return result;
	}

	@Override
	public void onResume() {
		super.onResume();
		AVAnalytics.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		AVAnalytics.onPause(this);
	}

	@Override
	public void onBackPressed() {
		// The Up button also lands here, so both exits slide out to the right.
		this.finish();
		this.overridePendingTransition(R.anim.slide_in_right,
				R.anim.slide_out_right);
	}

	@Override
	public void onClick(View v) {
		// The adapter tags each thumbnail with its task; a view without that tag does nothing.
		VideoSendTask task = (VideoSendTask) v.getTag(R.id.tag_media);

		if (task != null) {
			Button deleteButton = (Button) this.actionDialog
					.findViewById(R.id.action_delete_task);
			Button uploadButton = (Button) this.actionDialog
					.findViewById(R.id.action_upload_task);
			Button previewButton = (Button) this.actionDialog
					.findViewById(R.id.action_preview_task);

			// The three button listeners are replaced on every tap, so the reused dialog always
			// acts on the last tapped task.
			previewButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					actionDialog.dismiss();
					// This must be set before show(), because onSurfaceTextureAvailable reads
					// currentTask when the surface appears.
					currentTask = task;
					
					previewDialog.show();
				}
			});

			deleteButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					// Removes the video and thumbnail files if they exist. The task is then
					// dropped from the shown list, the adapter is refreshed and the database row
					// is removed.
					File file = null;
					file = new File(task.getVideoPath());
					if (file != null && file.exists()) {
						file.delete();
					}

					file = new File(task.getThumbPath());
					if (file != null && file.exists()) {
						file.delete();
					}

					adapter.getTaskList().remove(task);
					adapter.notifyDataSetChanged();
					offlineTasks.removeTask(task);
					actionDialog.dismiss();

				}
			});

			uploadButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					// The task leaves the list and database before publishing starts.
					// MediaPublishActivity receives every field it needs through extras, including
					// the task id.
					adapter.getTaskList().remove(task);
					adapter.notifyDataSetChanged();
					offlineTasks.removeTask(task);
					actionDialog.dismiss();

					Intent intent = new Intent(OfflineTaskActivity.this,
							MediaPublishActivity.class);
					intent.putExtra("com.avos.minute.task_Id", task.getId());
					intent.putExtra("com.avos.minute.image_intent",
							task.getThumbPath());
					intent.putExtra("com.avos.minute.video_intent",
							task.getVideoPath());
					intent.putExtra("com.avos.minute.user_description",
							task.getDescription());
					intent.putExtra("com.avos.minute.video_width", task.getVideoWidth());
					intent.putExtra("com.avos.minute.video_height", task.getVideoHeight());
					intent.putExtra("com.avos.minute.video_refer_tower", task.getTower());
					intent.putExtra("com.avos.minute.video_camera",
							task.isUsingFrontCamera());
					intent.putExtra("com.avos.minute.task_nextStep",
							task.getNextStep());

					OfflineTaskActivity.this.startActivityForResult(intent,
							1116);
				}
			});

			this.actionDialog.show();
		}
	}

	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture,
			int width, int height) {
		Log.d(TAG, "onSurfaceTextureAvailable. w=" + width + ", h=" + height);
		// A surface that appears without a chosen task plays nothing.
		if (currentTask != null) {
			Log.d(TAG, "currentTaskWidth=" + currentTask.getVideoWidth()
					+ ", height=" + currentTask.getVideoHeight());

			try {
				mediaPlayer = new MediaPlayer();
				surface = new Surface(mTextureView.getSurfaceTexture());
				mediaPlayer.setSurface(surface);

				// set data source on MediaPlayer
				mediaPlayer.setDataSource(currentTask.getVideoPath());

				// prepare() runs synchronously on the UI thread, and getDuration is read after it.
				// Any failure in this block is only printed, and the preview stays blank.
				mediaPlayer.prepare();
				currentTaskDuration = mediaPlayer.getDuration();
				// Cancels a counter left from an earlier preview so two counters never seek the
				// same player.
				if(progressCounter != null) {
					progressCounter.cancel();
				}
				progressCounter = new ProgressCounter(currentTaskDuration,
						COUNTER_INTERVAL);
				mediaPlayer.start();
				progressCounter.start();
				mediaPlayer.setOnCompletionListener(this);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
		Log.d(TAG, "onSurfaceTextureDestroyed");
		// The player is stopped and released before its Surface. Everything is then reset so the
		// next preview starts fresh from currentTask.
		if (mediaPlayer != null) {
			mediaPlayer.stop();
			mediaPlayer.release();
		}
		mediaPlayer = null;
		if (surface != null) {
			surface.release();
			surface = null;
		}

		if (progressCounter != null) {
			progressCounter.cancel();
			progressCounter = null;
		}
		
		currentTaskDuration = 0;
		currentTask = null;

		// true: TextureView releases the SurfaceTexture, which the next preview makes anew.
		return true;
	}

	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture,
			int width, int height) {
		Log.d(TAG, "onSurfaceTextureSizeChanged");
	}

	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surface) {
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		Log.d(TAG, "MediaPlayer##onCompletion");
		if (mediaPlayer != null) {
			// start() on a player that has completed plays again from the beginning, giving a
			// loop.
			mediaPlayer.start();
		}
	}

	/**
	 * Counts down the video's duration in COUNTER_INTERVAL (50 ms) ticks to drive the loop.
	 */
	class ProgressCounter extends CountDownTimer {

		/**
		 * @param millisInFuture
		 *            - total time needed to count
		 * @param countDownInterval
		 *            the interval between returning each time
		 */
		public ProgressCounter(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// When under 200 ms remain, playback seeks to 0 and the countdown restarts from the
			// full duration. Example: for a 6000 ms clip, the tick with about 150 ms left seeks to
			// 0 and starts counting from 6000 again.
			if (millisUntilFinished < 200) {

				if (mediaPlayer != null) {
					mediaPlayer.seekTo(0);
					this.cancel();
					this.start();
				} else {
					// If media player is null but counter
					// is still running
					this.onFinish();
				}
			}
		}
	}
}
