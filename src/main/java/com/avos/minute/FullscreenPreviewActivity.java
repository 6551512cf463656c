/*
 * Plays a just-recorded video full screen in a loop and lets the user turn its sound off, pick a
 * sound filter or flip a loop flag before the chosen file goes to the publish screen. onCreate
 * reads the file path and frame size from the launching intent and sizes the video view to the
 * screen width. It also keeps only the filters whose icon and sound are set and whose sound file
 * is already on disk. Every MediaPlayer is built in playbackVideo on whichever surface has arrived
 * (TextureView from Ice Cream Sandwich on, SurfaceView before), so a surface callback must fire
 * before anything shows. currentVideoFile is the shared choice of file that mute, filter tiles,
 * the next button and back all read or write.
 */
package com.avos.minute;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.avos.avoscloud.AVAnalytics;
import com.avos.minute.data.VideoFilter;
import com.avos.minute.data.VideoSendTask;
import com.avos.minute.recorder.VideoUtils;
import com.avos.minute.tools.FileUploader;
import com.avos.minute.tools.WanpaiDBAHelper;
import com.avos.minute.util.AnalyticTrackerUtil;
import com.avos.minute.util.StringUtil;
import com.avos.minute.util.Utils;
import com.avos.minute.util.VideoPathUtil;
import com.google.analytics.tracking.android.Tracker;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

/**
 * Acts as the listener for both surface kinds and for each player's completion, error and prepared
 * events, so every MediaPlayer made in playbackVideo reports back to this activity.
 */
@SuppressLint("NewApi")
public class FullscreenPreviewActivity
		extends SherlockActivity
		implements TextureView.SurfaceTextureListener, SurfaceHolder.Callback,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener
{
	private static final String TAG = FullscreenPreviewActivity.class.getSimpleName();
	private SurfaceView videoSurfaceView = null;
	private SurfaceHolder surfaceHolder = null;

	private TextureView videoTextureView = null;
	private SurfaceTexture mSurfaceTexture = null;

	private FrameLayout videoPreviewOverlay = null;

	private String originVideoFile = null;
	/**
	 * Derived in onCreate by replacing ".mp4" with "-mute.mp4", e.g. "/d/v.mp4" gives
	 * "/d/v-mute.mp4"; String.replace changes every occurrence in the path.
	 */
	private String muteVideoFile = null;
	/**
	 * The file playing now; it is also what the next button publishes and what back may delete.
	 */
	private String currentVideoFile = "";

	private int videoWidth = 0;
	/**
	 * videoHeight is a divisor when onCreate sizes the video view, so the intent must carry a
	 * nonzero height.
	 */
	private int videoHeight = 0;

	private ImageView nextButton = null;
	private MenuItem muteButton = null;
	private MenuItem loopButton = null;
	private String targetTag = null;
	private String targetTower = null;

	private Tracker mGaTracker = null;

	private boolean usingFrontCamera = false;
	/**
	 * 0 plays forward, 1 marks the reverse effect; it only changes the start point in onPrepared
	 * and is passed on to the publish screen.
	 */
	private int loopType = 0;
	private boolean videoIsMute = false;
	private MediaPlayer mediaPlayer = null;
	/**
	 * Tick length in milliseconds of ProgressCounter; it also feeds the seek offset in onPrepared
	 * and the loop threshold in onTick.
	 */
	private static final int COUNTER_INTERVAL = 40;
	/**
	 * Duration in milliseconds of the player last prepared in playbackVideo; it sets the counter
	 * length and the length handed to the sound merge.
	 */
	private int currentTaskDuration = 0;
	/**
	 * Cleared when the next button leaves the screen, so onCompletion stops restarting; onResume
	 * sets it back and replays.
	 */
	private boolean isPlaying = true;

	private DisplayMetrics displayMetrics = new DisplayMetrics();

	/**
	 * The tile frame that currently holds the shared selection marker.
	 */
	private FrameLayout mPrevFilter = null;
	private ImageView mFilterSelectedView = null;
	private HorizontalScrollView mScrollView = null;
	private LinearLayout mVideoFilterLayout = null;
	/**
	 * Only usable filters; list position i belongs to tile i + 1, since tile 0 is the original
	 * sound.
	 */
	private List<VideoFilter> mVideoFilters = new LinkedList<VideoFilter>();
	private String mLocalFilterDir = null;

	/**
	 * Builds a tile for the original sound plus one per filter, all in the horizontal strip. With
	 * an empty list it returns at once, so no strip is built, not even tile 0.
	 */
	private void initializeVideoFilters()
	{
		if (mVideoFilters == null || mVideoFilters.isEmpty())
		{
			return;
		}

		// Tiles are 45 dp square with 5 dp margins; at density 2.0 that is 90 px and 10 px.
		int imageWidth = (int)(45 * displayMetrics.density);
		int imageHeight = (int)(45 * displayMetrics.density);
		int margin = (int)(5 * displayMetrics.density);

		Log.d(TAG, "imageWidth=" + imageWidth + ", margin=" + margin);

		Bitmap selectedBmp = BitmapFactory.decodeResource(getResources(), R.drawable.ic_shot_filter_selected);
		// One marker view shared by all tiles; a view can have only one parent, so selectFilter
		// removes it before adding it to another tile.
		mFilterSelectedView = new ImageView(this);
		mFilterSelectedView.setLayoutParams(new FrameLayout.LayoutParams(imageWidth, imageHeight));
		mFilterSelectedView.setScaleType(ImageView.ScaleType.FIT_XY);
		mFilterSelectedView.setImageBitmap(selectedBmp);

		ImageLoader imageLoader = ImageLoader.getInstance();

		LinearLayout ll;
		LinearLayout.LayoutParams lllp;
		LinearLayout.LayoutParams tvlp;
		FrameLayout fl;
		FrameLayout.LayoutParams fllp;
		ImageView iv;
		FrameLayout.LayoutParams ivlp;
		TextView tv;

		ll = new LinearLayout(this);
		lllp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lllp.setMargins(margin, margin, margin, margin);
		ll.setLayoutParams(lllp);
		ll.setOrientation(LinearLayout.VERTICAL);

		fl = new FrameLayout(this);
		fllp = new FrameLayout.LayoutParams(imageWidth, imageHeight);
		fl.setLayoutParams(fllp);

		iv = new ImageView(this);
		ivlp = new FrameLayout.LayoutParams(imageWidth, imageHeight);
		iv.setLayoutParams(ivlp);
		iv.setScaleType(ImageView.ScaleType.FIT_XY);
		iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_non_music));
		fl.addView(iv);

		fl.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v)
			{
				selectFilter(v, 0);
			}
		});

		tv = new TextView(this);
		tvlp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		tv.setLayoutParams(tvlp);
		tv.setText(getResources().getString(R.string.label_preview_music_normal));
		tv.setGravity(Gravity.CENTER);
		tv.setTextColor(Color.WHITE);

		ll.addView(fl);
		ll.addView(tv);
		// Tile 0 starts selected, so tapping it first returns early in selectFilter without
		// replaying.
		mPrevFilter = fl;
		mPrevFilter.addView(mFilterSelectedView);
		mVideoFilterLayout.addView(ll);

		int index = 1;
		for (final VideoFilter vf : mVideoFilters)
		{
			// A final copy of the running index for the listener; filter tiles count from 1.
			final int curIndex = index;

			ll = new LinearLayout(this);
			// The same params objects serve every tile, so changing one changes all of them.
			ll.setLayoutParams(lllp);
			ll.setOrientation(LinearLayout.VERTICAL);

			fl = new FrameLayout(this);
			fl.setLayoutParams(fllp);

			iv = new ImageView(this);
			iv.setLayoutParams(ivlp);
			iv.setScaleType(ImageView.ScaleType.FIT_XY);
			// The icon comes from vf.getIcon() through Universal Image Loader, which fills the
			// view when loading ends.
			imageLoader.displayImage(vf.getIcon(), iv);
			fl.addView(iv);

			fl.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v)
				{
					selectFilter(v, curIndex);
				}
			});

			tv = new TextView(this);
			tv.setLayoutParams(tvlp);
			tv.setText(vf.getName());
			tv.setGravity(Gravity.CENTER);
			tv.setTextColor(Color.WHITE);

			ll.addView(fl);
			ll.addView(tv);

			mVideoFilterLayout.addView(ll);
			index++;
		}
	}

	private String videoFilename4Filter(int index)
	{
		// E.g. "/d/v.mp4" with index 2 gives "/d/v-vf2.mp4"; each filter keeps its own cached
		// file.
		String suffix = String.format("-vf%d.mp4", index);
		return originVideoFile.replace(".mp4", suffix);
	}

	/**
	 * Moves the marker, picks the file for tile index and replays it. Index 0 is the original, 1
	 * to the filter count is a merged file, and a larger index keeps currentVideoFile but still
	 * replays.
	 */
	private void selectFilter(View parent, int index)
	{
		if (parent instanceof FrameLayout)
		{
			if (parent == mPrevFilter)
			{
				return;
			} else if (mPrevFilter != null && mFilterSelectedView != null)
			{
				mPrevFilter.removeView(mFilterSelectedView);
			}
			mPrevFilter = (FrameLayout)parent;
			mPrevFilter.addView(mFilterSelectedView);
		}

		if (index == 0)
		{
			currentVideoFile = originVideoFile;
		} else if (index <= mVideoFilters.size())
		{
			VideoFilter vf = mVideoFilters.get(index - 1);
			String targetVideo = videoFilename4Filter(index);
			File videoFile = new File(targetVideo);
			// Merging the original with the filter sound runs only when no output file exists yet;
			// one made before is played as it is.
			boolean mergeResult = videoFile.exists();
			if (!videoFile.exists())
			{
				List<String> inputFiles = new LinkedList<String>();
				inputFiles.add(originVideoFile);
				inputFiles.add(VideoPathUtil.getVFLocalSoundPath(mLocalFilterDir, vf));
				// The merge runs on the calling UI thread and uses the duration of whatever was
				// last prepared.
				mergeResult = VideoUtils.mergeFiles(inputFiles, targetVideo, currentTaskDuration);
			}

			if (mergeResult)
			{
				currentVideoFile = targetVideo;
			} else
			{
				// On failure currentVideoFile keeps its earlier value while the marker has already
				// moved; analytics errors are swallowed.
				Toast.makeText(this, R.string.text_failed_merge_music, Toast.LENGTH_SHORT).show();
				try
				{
					mGaTracker.sendEvent("MediaCapture", "AppendMusic", "FailedMergeMusic" + index, 0L);
					AVAnalytics.onEvent(this, "AppendMusic", "FailedMergeMusic" + index);
				} catch (Exception e)
				{}
			}
		}

		playbackVideo(currentVideoFile);
	}

	/**
	 * TextureView needs API 14; below it the SurfaceView path and SurfaceHolder callbacks are
	 * used.
	 */
	private final boolean useTexture = Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;

	@SuppressLint("InlinedApi")
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// The window feature must be requested before setContentView.
		this.getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
		this.setContentView(R.layout.activity_fullscreen_preview);
		// setupActionBar assigns nextButton, which gets its listener later in this method, so it
		// must run first.
		setupActionBar();

		Intent intent = getIntent();
		targetTag = intent.getStringExtra("com.avos.minute.target_tag");
		targetTower = intent.getStringExtra("com.avos.minute.video_refer_tower");
		originVideoFile = intent.getStringExtra("com.avos.minute.video_intent");
		currentVideoFile = originVideoFile;
		// The intent must carry the video path; a null path would fail here.
		muteVideoFile = originVideoFile.replace(".mp4", "-mute.mp4");
		videoWidth = intent.getIntExtra("com.avos.minute.video_width", 0);
		videoHeight = intent.getIntExtra("com.avos.minute.video_height", 0);
		usingFrontCamera = getIntent().getBooleanExtra("com.avos.minute.video_camera", false);

		// The metrics fill here before both the video view and the filter tiles use them.
		this.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

		if (useTexture)
		{
			videoTextureView = (TextureView)this.findViewById(R.id.video_preview_frame);
			videoTextureView.setSurfaceTextureListener(this);

			FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)videoTextureView.getLayoutParams();
			params.width = displayMetrics.widthPixels;
			// The multiplication comes first in integer math: a 720 px wide screen with width 480
			// and height 640 gives 720 * 480 / 640 = 540 px.
			params.height = displayMetrics.widthPixels * videoWidth / videoHeight;
			videoTextureView.setLayoutParams(params);
		} else
		{
			videoSurfaceView = (SurfaceView)this.findViewById(R.id.video_preview_frame);
			videoSurfaceView.getHolder().addCallback(this);

			FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)videoSurfaceView.getLayoutParams();
			params.width = displayMetrics.widthPixels;
			params.height = displayMetrics.widthPixels * videoWidth / videoHeight;
			videoSurfaceView.setLayoutParams(params);
		}

		this.videoPreviewOverlay = (FrameLayout)this.findViewById(R.id.video_preview_overlay);
		// The overlay becomes a square as tall as the screen is wide.
		this.changePreviewOverlayHeight(videoPreviewOverlay);

		mLocalFilterDir = this.getDir("vf", Context.MODE_PRIVATE)
				.getAbsolutePath();
		List<VideoFilter> vfs = ((PlayshotApplication)getApplication()).getVideoFilters();
		// Filters are not downloaded here; those without icon, sound or a local sound file in the
		// private "vf" directory get no tile.
		for (VideoFilter vf : vfs)
		{
			if (StringUtil.empty(vf.getIcon()) || StringUtil.empty(vf.getSound()))
			{
				continue;
			}

			File soundLocalFile = new File(VideoPathUtil.getVFLocalSoundPath(mLocalFilterDir, vf));
			if (!soundLocalFile.exists())
			{
				continue;
			}

			mVideoFilters.add(vf);
		}

		mScrollView = (HorizontalScrollView)findViewById(R.id.video_filter_scrollview);
		// The strip layout must be looked up before initializeVideoFilters adds tiles to it.
		mVideoFilterLayout = (LinearLayout)findViewById(R.id.video_filter_layout);
		initializeVideoFilters();

		// set on click listener
		this.nextButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v)
			{
				// Stops the loop before leaving: onCompletion will not replay and the counter no
				// longer seeks, though the player itself is not stopped here.
				isPlaying = false;
				if (progressCounter != null)
				{
					progressCounter.cancel();
					progressCounter = null;
				}

				FileUploader uploader = FileUploader.getInstance();
				// The thumbnail is cut from the chosen file at offset 0,0 over the full frame
				// size.
				String thumbFile = uploader.cropAndStoreVideoThumb(currentVideoFile, 0,
						0, videoWidth, videoHeight);

				Intent intent = new Intent(FullscreenPreviewActivity.this, MediaPublishActivity.class);
				intent.putExtra("com.avos.minute.image_intent", thumbFile);
				intent.putExtra("com.avos.minute.video_intent", currentVideoFile);
				intent.putExtra("com.avos.minute.video_width", videoWidth);
				intent.putExtra("com.avos.minute.video_height", videoHeight);
				intent.putExtra("com.avos.minute.target_tag", targetTag);
				intent.putExtra("com.avos.minute.video_loop", loopType);
				intent.putExtra("com.avos.minute.video_refer_tower", targetTower);
				intent.putExtra("com.avos.minute.video_camera", usingFrontCamera);
				// onActivityResult does not check this request code; only the result code matters.
				FullscreenPreviewActivity.this.startActivityForResult(intent, 1116);
        FullscreenPreviewActivity.this.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
				Log.d(TAG, "start media publish activity.");
			}
		});

		((PlayshotApplication)getApplication()).refreshCurrentLocation();

    // The tracker is set at the end of onCreate, before onResume first uses it.
    mGaTracker = AnalyticTrackerUtil.getTracker(this);
	}

	/**
	 * Installs a custom title view holding the next button; the home button is enabled so a tap on
	 * it reaches onOptionsItemSelected and then the back dialog.
	 */
	public void setupActionBar()
	{
		ActionBar bar = getSupportActionBar();

		bar.setTitle(getResources().getText(R.string.title_activity_preview));

		bar.setDisplayShowTitleEnabled(false);
		bar.setDisplayHomeAsUpEnabled(false);
		bar.setHomeButtonEnabled(true);
		bar.setDisplayUseLogoEnabled(false);
		bar.setDisplayShowCustomEnabled(true);

		LayoutInflater inflater = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(R.layout.title_preview, null);

		ActionBar.LayoutParams lp = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT,
				ActionBar.LayoutParams.WRAP_CONTENT);
		lp.gravity = Gravity.CENTER;
		v.setLayoutParams(lp);

		this.nextButton = (ImageView)v.findViewById(R.id.shot_complete_button);

		bar.setCustomView(v);
		bar.setIcon(R.drawable.ic_menu_cancel);
		bar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.shoot_preview_background)));
		bar.setSplitBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.shoot_preview_background)));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getSupportMenuInflater().inflate(R.menu.editactions4meizu, menu);

		// Items are taken by position, so the menu file must list mute first and loop second; both
		// stay null until this runs.
		this.muteButton = menu.getItem(0);
		this.loopButton = menu.getItem(1);

		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Only an OK result from the publish screen closes this one and passes OK up; any other
		// result leaves the preview open.
		if (Activity.RESULT_OK == resultCode)
		{
			setResult(RESULT_OK);
			this.finish();
      overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
		}
	}

	@Override
	public void onBackPressed()
	{
		// The dialog cannot be dismissed by touch; only confirm or cancel close it.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.text_drop_video);
		builder.setCancelable(false).setPositiveButton(R.string.text_confirm, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dial, int id)
			{
				dial.dismiss();

				File videoFile = new File(currentVideoFile);
				boolean couldDeleteVideo = true;

				WanpaiDBAHelper helper = WanpaiDBAHelper.getInstance(FullscreenPreviewActivity.this);
				List<VideoSendTask> offlineTasks = helper.getAllTasks();

				// A queued send task with the same path keeps the file, since the task still needs
				// it later.
				for (VideoSendTask task: offlineTasks)
				{
					if (currentVideoFile.equals(task.getVideoPath()))
					{
						couldDeleteVideo = false;
					}
				}
			
				//Try to delete current recorded video by user, 
				//If it is may be sent later,just do not delete it. 
			  if (couldDeleteVideo)
				{
					// Only currentVideoFile is checked; the original, mute copy and filter copies
					// stay on disk.
					if (videoFile.exists())
					{
						videoFile.delete();
					}
				}

				FullscreenPreviewActivity.this.finish();
        FullscreenPreviewActivity.this.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
				try
				{
					mGaTracker.sendEvent("MediaCapture", "AbandonCapture", "FromPreviewView", 0L);
					AVAnalytics.onEvent(FullscreenPreviewActivity.this, "AbandonCapture", "FromPreviewView");
				} catch (Exception e)
				{}
			}
		}).setNegativeButton(R.string.text_cancel, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dial, int id)
			{
				dial.cancel();
			}
		});
		builder.show();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case android.R.id.home:
				this.onBackPressed();
				break;

			case R.id.video_mute_button: {
				// Any running player and counter are released first, so nothing plays while a mute
				// file is being made.
				videoIsMute = !videoIsMute;

				if (null != mediaPlayer)
				{
					mediaPlayer.stop();
					mediaPlayer.reset();
					mediaPlayer.release();
					mediaPlayer = null;
					if (this.progressCounter != null)
					{
						progressCounter.cancel();
						progressCounter = null;
					}
				}

				if (videoIsMute)
				{
					File muteFile = new File(muteVideoFile);
					if (!muteFile.exists())
					{
						// Demuxing always starts from the original file, not a filtered one, and
						// runs off the UI thread; on failure nothing is played and playback stays
						// stopped.
						new Thread()
						{
							public void run()
							{
								boolean demuxResult = VideoUtils
										.demuxVideo(originVideoFile, muteVideoFile, usingFrontCamera);
								if (demuxResult)
								{
									// The player and its counter are made on the UI thread, as every other playback.
									runOnUiThread(new Runnable()
									{
										public void run()
										{
											currentVideoFile = muteVideoFile;
											playbackVideo(currentVideoFile);
										}
									});
								}
							}

						}.start();
					} else
					{
						currentVideoFile = muteVideoFile;
						playbackVideo(currentVideoFile);
					}

					// The icon changes at once, before a background demux has finished.
					muteButton.setIcon(R.drawable.play_mute);
				} else
				{
					// Turning sound back on returns to the original and drops any filter choice,
					// though the marker stays where it was.
					currentVideoFile = originVideoFile;
					muteButton.setIcon(R.drawable.play_sound);

					playbackVideo(currentVideoFile);
				}
			}
				break;

			case R.id.video_loop_button:
				// Toggles between 0 and 1; nothing replays until the player is next prepared.
				if (loopType == 0)
				{
					loopType = 1;
					loopButton.setIcon(R.drawable.play_backward);
					Toast.makeText(this, R.string.text_guide_open_reverse_effect, Toast.LENGTH_SHORT).show();
				} else
				{
					loopType = 0;
					loopButton.setIcon(R.drawable.play_forward);
				}
				break;

			default:
				return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height)
	{
		Log.d(TAG, "onSurfaceTextureAvailable");
		// The texture is stored first because playbackVideo wraps it in a new Surface.
		mSurfaceTexture = surfaceTexture;
		playbackVideo(currentVideoFile);
	}

	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture)
	{
		Log.d(TAG, "onSurfaceTextureDestroyed");
		// The player is released with the surface, and the counter is left running; its onTick
		// then sees a null player.
		if (mediaPlayer != null)
		{
			mediaPlayer.stop();
			mediaPlayer.reset();
			mediaPlayer.release();
			mediaPlayer = null;
		}
		return false;
	}

	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height)
	{
		Log.d(TAG, "onSurfaceTextureSizeChanged");
	}

	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture)
	{
	}

	@Override
	public void onCompletion(MediaPlayer mp)
	{
		Log.d(TAG, "MediaPlayer##onCompletion");
		if (progressCounter != null)
		{
			progressCounter.cancel();
			progressCounter = null;
		}

		// A second loop path besides the counter's seek; it replays only while the screen is in
		// front.
		if (isPlaying)
		{
			playbackVideo(currentVideoFile);
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra)
	{
		Log.d(TAG, "ERROR OCCURRED on VideoView");
		// Returning true marks the error handled, so MediaPlayer does not call onCompletion for it
		// and the loop does not restart.
		return true;
	}

	@Override
	public void onPrepared(MediaPlayer mp)
	{
		// The not-playing check keeps a player that playbackVideo already started from being
		// started twice.
		if (mediaPlayer != null && !mediaPlayer.isPlaying())
		{
			if (1 == loopType)
			{
				// Starts just before the end, e.g. a 3000 ms clip seeks to 3000 - 40 - 10 = 2950.
				mediaPlayer.seekTo(currentTaskDuration - COUNTER_INTERVAL - 10);
			}

			mediaPlayer.start();

			progressCounter = new ProgressCounter(currentTaskDuration, COUNTER_INTERVAL);
			progressCounter.start(); // Start
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder)
	{
		Log.d(TAG, "surfaceCreated");
		// The holder must be stored before playbackVideo, which reads its surface on the
		// SurfaceView path.
		this.surfaceHolder = holder;
		playbackVideo(currentVideoFile);
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder)
	{
		Log.d(TAG, "surfaceDestroyed");
		if (mediaPlayer != null)
		{
			mediaPlayer.stop();
			mediaPlayer.reset();
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	/**
	 * Tears down any old player, builds one on the current surface, prepares it on the calling
	 * thread, records its duration and starts it with a new counter if the surface is valid. It
	 * returns 0 on success; any exception, such as a missing surface or unreadable file, yields
	 * -1, and no caller checks the result.
	 */
	private int playbackVideo(String videoFilepath)
	{
		Log.d(TAG, "start to playback video: " + videoFilepath);
		int result = -1;
		try
		{
			if (null != mediaPlayer)
			{
				if (mediaPlayer.isPlaying())
				{
					mediaPlayer.stop();
				}

				mediaPlayer.reset();
				mediaPlayer.release();
				mediaPlayer = null;
			}

			mediaPlayer = new MediaPlayer();
			Surface surface;
			if (useTexture)
			{
				surface = new Surface(mSurfaceTexture);
			} else
			{
				surface = surfaceHolder.getSurface();
			}
			mediaPlayer.setSurface(surface);
			mediaPlayer.setOnCompletionListener(this);
			mediaPlayer.setOnErrorListener(this);
			mediaPlayer.setOnPreparedListener(this);

			mediaPlayer.setDataSource(videoFilepath);
			mediaPlayer.prepare();

			currentTaskDuration = mediaPlayer.getDuration();
			if (surface.isValid())
			{
				mediaPlayer.start();

				progressCounter = new ProgressCounter(currentTaskDuration, COUNTER_INTERVAL);
				progressCounter.start(); // Start
			}

			result = 0;
		} catch (Exception e)
		{
		}
		return result;
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		mGaTracker.sendView("PreviewView");
		AVAnalytics.onResume(this);

		// Replays only after the next button cleared isPlaying; on first launch mediaPlayer is
		// null and a surface callback starts playback instead.
		if (mediaPlayer != null && !isPlaying)
		{
			isPlaying = true;
			playbackVideo(currentVideoFile);
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		AVAnalytics.onPause(this);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	private void changePreviewOverlayHeight(FrameLayout frameLayout)
	{
		Display display = this.getWindowManager().getDefaultDisplay();

		int width = Utils.getScreenWidth(display);

		// The overlay's parent must be a LinearLayout for this cast to hold.
		LinearLayout.LayoutParams linearLayoutParams = (LinearLayout.LayoutParams)frameLayout.getLayoutParams();
		linearLayoutParams.height = width;
		frameLayout.setLayoutParams(linearLayoutParams);
	}

	/**
	 * Cancelled and set to null on completion, on mute toggle and by the next button.
	 */
	private ProgressCounter progressCounter = null;

	class ProgressCounter extends CountDownTimer
	{

		public ProgressCounter(long millisInFuture, long countDownInterval)
		{
			super(millisInFuture, countDownInterval);
		}

		@Override public void onTick(long millisUntilFinished)
		{
			// At 150 ms or less left (40 + 110), the player seeks to 0 and the timer restarts, so
			// the clip loops before it completes; e.g. a 3000 ms clip jumps back near 2850 ms.
			if (millisUntilFinished <= COUNTER_INTERVAL + 110)
			{
				if (mediaPlayer != null)
				{
					mediaPlayer.seekTo(0);
					this.cancel();
					this.start();
				} else
				{
					// With no player the empty onFinish is called, and the timer simply runs out.
					this.onFinish();
				}
			}
		}

		@Override public void onFinish()
		{
		}
	}
}
