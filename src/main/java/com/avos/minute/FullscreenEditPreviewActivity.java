/*
 * Crops a recorded clip to a square standard video on a background thread, then lets the user
 * rebuild it as a muted, reversed or filtered variant and pass the result on for publishing.
 * onCreate reads the intent extras, sizes the preview and wires the buttons, and onStart starts
 * the first transcode. transcodeVideo produces each later variant from cached frame directories.
 * Both worker threads report through playbackHandler, which runs on the UI thread, restores the
 * controls and starts looping playback. The videoInProgress flag blocks new edits and hides the
 * Next action while a transcode runs, and every generated file is named from the intent's input
 * path.
 */
package com.avos.minute;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;
import android.widget.VideoView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.avos.minute.tools.FileUploader;
import com.avos.minute.util.AnalyticTrackerUtil;
import com.avos.minute.util.ImageLoader;
import com.avos.minute.util.Utils;
import com.avos.minute.util.VideoEngine;
import com.google.analytics.tracking.android.Tracker;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageLookupFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageVignetteFilter;

public class FullscreenEditPreviewActivity extends SherlockActivity {
	private static final String TAG = FullscreenEditPreviewActivity.class.getSimpleName();

	/**
	 * Name pattern for every frame file, padded to five digits, so index 7 becomes
	 * frames00007.jpg. VideoEngine receives the same pattern, and the padding makes name order
	 * equal frame order when the files are sorted.
	 */
	private static final String IMAGE_FORMAT = "frames%05d.jpg";

	/**
	 * Message codes for playbackHandler. PARTIAL_COMPLETED shows the preview while frame
	 * extraction is still running.
	 */
	private static final int ALL_COMPLETED = 0;
	private static final int PARTIAL_COMPLETED = 1;
	private static final int TRANSCODE_FAILED = 2;

	/**
	 * Indexed by filter index. Slot 0 is never read because index 0 uses a plain GPUImageFilter,
	 * and index 5, the last view, uses a vignette, so only slots 1 to 4 are looked up.
	 */
	private static final int filterLookupResources[] = new int[] { 0, R.drawable.shot_filter_classic_lookup,
			R.drawable.shot_filter_fresh_lookup, R.drawable.shot_filter_beauty_lookup,
			R.drawable.shot_filter_vivid_lookup };

	/**
	 * The position in this array is the filter index used in the filters list and in generated
	 * file and directory names.
	 */
	private static final int filterViewResources[] = new int[] { R.id.filter_normal, R.id.filter_blackwhite,
			R.id.filter_fresh, R.id.filter_beauty, R.id.filter_vivid, R.id.filter_mystical };

	private int videoWidth = 0;
	private int videoHeight = 0;
	/**
	 * The shorter side of the input video until the standard transcode succeeds, then 480, the
	 * side of the square output.
	 */
	private int videoSquareWidth = 0;
	/**
	 * Crop offset from the intent, default 10. onCreate recomputes it for the front camera.
	 */
	private int maskHeight = 0;

	private String targetTag = null;
	private String targetTower = null;

	private boolean usingFrontCamera = false;
	private boolean videoTranscoded = false;

	private List<GPUImageFilter> filters = new ArrayList<GPUImageFilter>();
	private MenuItem nextButton = null;

	private VideoView videoView = null;
	private FrameLayout videoPreviewOverlay = null;
	private ImageView muteButton = null;
	private ImageView backButton = null;
	private ImageView filterButton = null;
	private HorizontalScrollView filterContainer = null;
	private List<ImageView> filterViews = new ArrayList<ImageView>(filterViewResources.length);
	private boolean filterOpened = true;
	private ProgressBar progressBar = null;

	private VideoEngine videoEngine = new VideoEngine();

	/**
	 * The file being previewed. Discarding deletes it, and Next sends it to MediaPublishActivity.
	 */
	private String currentVideoFile = "";
	private String originalVideoFile = "";
	private String standardVideoFile = "";
	private String standardAudioFile = "";
	private String standardMuteVideoFile = "";
	private String videoTempDir = "";
	private int currentFilterIndex = 0;
	private boolean videoMute = false;
	private boolean videoBackward = false;
	/**
	 * Set when a transcode starts and cleared only by playbackHandler on ALL_COMPLETED or
	 * TRANSCODE_FAILED. The mute, back, filter and Next actions check it.
	 */
	private boolean videoInProgress = false;

	private String normalTitle = "";
	private String transcodingTitle = "";

	private Tracker mGaTracker = null;

	/**
	 * Reads the recording parameters, sizes the preview, derives the temp directory and standard
	 * file names, and builds one filter and one click listener per filter view.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
		setContentView(R.layout.activity_fullscreen_editpreview);

		normalTitle = getResources().getString(R.string.title_activity_editpreview);
		transcodingTitle = getResources().getString(R.string.text_video_transcoding);

		setupActionBar();

		// attributes initialization
		targetTag = getIntent().getStringExtra("com.avos.minute.target_tag");
		targetTower = getIntent().getStringExtra("com.avos.minute.video_refer_tower");
		originalVideoFile = getIntent().getStringExtra("com.avos.minute.video_intent");
		videoWidth = getIntent().getIntExtra("com.avos.minute.video_width", 0);
		videoHeight = getIntent().getIntExtra("com.avos.minute.video_height", 0);
		maskHeight = getIntent().getIntExtra("com.avos.minute.video_crop", 10);
		usingFrontCamera = getIntent().getBooleanExtra("com.avos.minute.video_camera", false);

		// view initialization
		videoView = (VideoView) findViewById(R.id.video_preview_frame);
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		FrameLayout.LayoutParams para = (FrameLayout.LayoutParams) videoView.getLayoutParams();
		para.width = dm.widthPixels;
		// Sizes the preview from the screen width times width over height. For a 720-pixel screen
		// and a 640x480 video this gives 720*640/480 = 960. A missing video_height extra defaults
		// to 0, which would make this division throw.
		para.height = dm.widthPixels * videoWidth / videoHeight;
		videoView.setLayoutParams(para);

		videoPreviewOverlay = (FrameLayout) this.findViewById(R.id.video_preview_overlay);
		changePreviewOverlayHeight(videoPreviewOverlay);

		// The shorter side is the square crop size, so 640x480 gives 480.
		videoSquareWidth = videoWidth > videoHeight ? videoHeight : videoWidth;
		// For the front camera the mask becomes the offset from the opposite edge. With width 640,
		// height 480 and mask 10, the test 640 > 490 holds and the mask becomes 640-10-480 = 150.
		if (usingFrontCamera && videoWidth > videoHeight + maskHeight) {
			// front camera
			maskHeight = videoWidth - maskHeight - videoHeight;
		}

		// check and create video preview directory
		videoTempDir = originalVideoFile.substring(0, originalVideoFile.indexOf("-merged.mp4"));
		Utils.ensureDir(videoTempDir);
		// The standard files are the filter 0, forward variants, for example
		// /x/abc/0-forward-sound.mp4.
		standardVideoFile = getTargetVideoFile(false, false, 0);
		standardMuteVideoFile = getTargetVideoFile(false, true, 0);
		standardAudioFile = videoTempDir + File.separator + "origin-audio.3gp";

		// load editing views
		muteButton = (ImageView) findViewById(R.id.button_mute);
		backButton = (ImageView) findViewById(R.id.button_backward);
		filterButton = (ImageView) findViewById(R.id.button_filter);
		filterContainer = (HorizontalScrollView) findViewById(R.id.filter_horizontal_container);

		// Views and filters are added in the same loop, so filters.get(i) always belongs to
		// filterViews.get(i).
		for (int count = 0; count < filterViewResources.length; count++) {
			ImageView v = (ImageView) findViewById(filterViewResources[count]);
			final int index = count;
			v.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					switchFilter(index);
				}
			});

			filterViews.add(v);

			// prepare effect filters
			if (count == 0) {
				filters.add(new GPUImageFilter());
			} else if (count < (filterViewResources.length - 1)) {
				GPUImageLookupFilter lookupFilter = new GPUImageLookupFilter();
				lookupFilter.setBitmap(BitmapFactory.decodeResource(this.getResources(), filterLookupResources[count]));
				filters.add(lookupFilter);
			} else {
				PointF centerPoint = new PointF();
				centerPoint.x = 0.5f;
				centerPoint.y = 0.5f;
				filters.add(new GPUImageVignetteFilter(centerPoint, new float[] { 0.0f, 0.0f, 0.0f }, 0.3f, 0.75f));
			}
		}

		progressBar = (ProgressBar) findViewById(R.id.transcode_loading);

		// prepare action listeners for button
		muteButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Asks for the opposite mute state with the current direction and filter.
				// videoMute itself only flips after the transcode succeeds.
				if (!videoInProgress) {
					transcodeVideo(videoBackward, !videoMute, currentFilterIndex);
				}
			}
		});

		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!videoInProgress) {
					// Same pattern for the direction: videoBackward changes only on success.
					transcodeVideo(!videoBackward, videoMute, currentFilterIndex);
				}
			}
		});

		filterButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Only this button hides the strip. playbackHandler makes the strip visible again
				// after each completion, whatever filterOpened holds.
				filterOpened = !filterOpened;
				if (filterOpened) {
					filterButton.setImageResource(R.drawable.shot_filter_on);
					filterContainer.setVisibility(View.VISIBLE);
				} else {
					filterButton.setImageResource(R.drawable.shot_filter_off);
					filterContainer.setVisibility(View.GONE);
				}
			}
		});

		// refresh the current location
		((PlayshotApplication) getApplication()).refreshCurrentLocation();

		// initiate GA tracking
		mGaTracker = AnalyticTrackerUtil.getTracker(this);
	}

	/**
	 * Set up the action bar.
	 */
	@SuppressWarnings("deprecation")
	public void setupActionBar() {
		ActionBar actionBar = getSupportActionBar();
		// videoTranscoded is still false when onCreate calls this, so the first title shown is the
		// transcoding title.
		if (videoTranscoded) {
			actionBar.setTitle(normalTitle);
		} else {
			actionBar.setTitle(transcodingTitle);
		}
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayUseLogoEnabled(false);
		actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.shoot_preview_background)));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A result of OK from the publish screen (request 1116) closes this editor with OK too.
		// Any other result leaves the editor open.
		if (Activity.RESULT_OK == resultCode) {
			setResult(RESULT_OK);
			this.finish();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getSupportMenuInflater().inflate(R.menu.shootactions, menu);

		// Item 0 of shootactions is the Next action. playbackHandler rebuilds the menu through
		// supportInvalidateOptionsMenu, so the item reappears when the in-progress flag clears.
		nextButton = menu.getItem(0);
		if (!videoInProgress) {
			nextButton.setVisible(true);
		} else {
			nextButton.setVisible(false);
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean superCalled = true;
		switch (item.getItemId()) {
		// Respond to the action bar's Up/Home button
		case android.R.id.home:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			// set title
			builder.setTitle(R.string.text_drop_video);

			// set dialog message
			builder.setCancelable(false).setPositiveButton(R.string.text_confirm, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// Confirming deletes only the current variant. Other cached variants and frame
					// directories in videoTempDir stay on disk.
					File targetFile = new File(currentVideoFile);
					if (targetFile.exists()) {
						targetFile.delete();
					}

					dialog.dismiss();
					finish();
				}

			}).setNegativeButton(R.string.text_cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});

			// create alert dialog
			AlertDialog alertDialog = builder.create();
			// show it
			alertDialog.show();

			break;
		case R.id.action_complete_tag:
			if (!videoInProgress) {
				FileUploader uploader = FileUploader.getInstance();
				// The output is already square and cropped, so the square side is sent as both
				// width and height, and the crop is sent as 0.
				String thumbFileLocalUrl = uploader.storeVideoThumb(this, currentVideoFile);

				Intent intent = new Intent(this, MediaPublishActivity.class);
				intent.putExtra("com.avos.minute.image_intent", thumbFileLocalUrl);
				intent.putExtra("com.avos.minute.video_intent", currentVideoFile);
				intent.putExtra("com.avos.minute.video_width", videoSquareWidth);
				intent.putExtra("com.avos.minute.video_height", videoSquareWidth);
				intent.putExtra("com.avos.minute.video_crop", 0);
				intent.putExtra("com.avos.minute.target_tag", targetTag);
				intent.putExtra("com.avos.minute.video_refer_tower", targetTower);
				intent.putExtra("com.avos.minute.video_camera", usingFrontCamera);
				startActivityForResult(intent, 1116);
			}
			break;

		default:
			superCalled = super.onOptionsItemSelected(item);
			break;
		}

		return superCalled;
	}

	@SuppressWarnings("deprecation")
	private void changePreviewOverlayHeight(FrameLayout layout) {
		// Makes the overlay a square with the screen width as its side. The overlay's layout
		// params must be LinearLayout params, or the cast throws.
		Display display = getWindowManager().getDefaultDisplay();
		int screenWidth = Utils.getScreenWidth(display);

		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) layout.getLayoutParams();
		layoutParams.height = screenWidth;
		layout.setLayoutParams(layoutParams);
	}

	/**
	 * Ignores taps while a transcode runs and taps on the current filter. currentFilterIndex
	 * changes before the transcode, unlike the mute and direction flags.
	 */
	private void switchFilter(int index) {
		if (!videoInProgress) {
			if (currentFilterIndex != index) {
				currentFilterIndex = index;

				// transcode target video file
				transcodeVideo(videoBackward, videoMute, currentFilterIndex);
			}
		}
	}

	@SuppressWarnings("deprecation")
	private void transcodeVideo(final boolean back, final boolean mute, final int filterIndex) {

		videoInProgress = true;
		progressBar.setVisibility(View.VISIBLE);
		getSupportActionBar().setTitle(transcodingTitle);
		// Stopped here on the UI thread, where the looping preview's completion listener runs.
		videoView.stopPlayback();

		new Thread(new Runnable() {

			@Override
			@SuppressLint("DefaultLocale")
			public void run() {

				// check target video file
				String targetFilePath = getTargetVideoFile(back, mute, filterIndex);
				File targetFile = new File(targetFilePath);
				// An existing output file is reused without any work, so each combination of
				// direction, mute and filter is transcoded at most once.
				if (!targetFile.exists()) {
					String filterBaseFramePath = getTargetFrameDir(false, filterIndex);
					File tmpFrameDir = new File(filterBaseFramePath);
					// The forward frame directory of a filter acts as its cache marker. The
					// filtered frames are built from the filter 0 forward frames, and the reversed
					// copy is made in the same step. For filter 0 onStart already created both
					// directories.
					if (!tmpFrameDir.exists()) {
						String baseFramePath = getTargetFrameDir(false, 0);

						// apply image filter
						applyImageFilter(baseFramePath, filterBaseFramePath, filterIndex);

						// reverse frames
						String reverseFramePath = getTargetFrameDir(true, filterIndex);
						reverseFrames(filterBaseFramePath, reverseFramePath);
					}

					// transcode video based on frame directory
					String targetFramePath = getTargetFrameDir(back, filterIndex);
					// The mute flag only changes the output name here. Frames hold no audio and
					// the audio file is never passed in. The fixed 97 is passed unchanged to
					// VideoEngine. A failure leaves the current file and state as they were.
					if (videoEngine.transcode(targetFramePath, IMAGE_FORMAT, targetFilePath, 97) != 0) {
						targetFile.delete();
						playbackHandler.sendEmptyMessage(TRANSCODE_FAILED);
						return;
					}
				}

				// The state fields change on the worker thread before the success message is
				// posted, so the handler reads the new direction and mute values.
				currentVideoFile = targetFilePath;
				videoBackward = back;
				videoMute = mute;

				playbackHandler.sendEmptyMessage(ALL_COMPLETED);
			}
		}).start();
	}

	/**
	 * For example, backward, not muted, filter 2 gives <videoTempDir>/2-backward-sound.mp4.
	 */
	private String getTargetVideoFile(boolean backward, boolean mute, int filterIndex) {
		String playDirection = backward ? "backward" : "forward";
		String filterString = String.valueOf(filterIndex);
		String muteString = mute ? "mute" : "sound";
		String filePath = videoTempDir + File.separator + filterString + "-" + playDirection + "-" + muteString + ".mp4";
		return filePath;
	}

	/**
	 * For example, forward with filter 3 gives <videoTempDir>/3-forward-frames.
	 */
	private String getTargetFrameDir(boolean backward, int filterIndex) {
		String playDirection = backward ? "backward" : "forward";
		String filterString = String.valueOf(filterIndex);
		String dirPath = videoTempDir + File.separator + filterString + "-" + playDirection + "-frames";
		return dirPath;
	}

	/**
	 * Writes one filtered frame per input file, numbered from 0 in sorted input order. The input
	 * directory must exist, because listFiles returns null otherwise and sorting that throws. A
	 * frame that fails to load, filter or save is logged and leaves a gap at its index in the
	 * output numbering.
	 */
	private void applyImageFilter(String input, String output, int filterIndex) {
		File inputDir = new File(input);
		File[] inputFrames = inputDir.listFiles();
		Arrays.sort(inputFrames);
		Utils.ensureDir(output);
		GPUImage gpuImage = new GPUImage(this);
		gpuImage.setFilter(filters.get(filterIndex));

		Bitmap tmpBm = null;
		Bitmap tmpTargetBm = null;
		for (int count = 0; count < inputFrames.length; count++) {
			// Output names come from the frame's position, not from its input name.
			String newFrameName = String.format(IMAGE_FORMAT, count);
			String newFramePath = output + File.separator + newFrameName;

			try {
				tmpBm = ImageLoader.decodeBitmapFromFile(input + File.separator + inputFrames[count].getName());
				if (tmpBm != null) {
					tmpTargetBm = gpuImage.getBitmapWithFilterApplied(tmpBm);
					if (tmpTargetBm != null) {
						ImageLoader.flateToDisk(tmpTargetBm, newFramePath, Constants.DEFAULT_COMPRESS_FORMAT, 100);
					} else {
						Log.w(TAG, "failed to apple filter to image. index=" + count);
					}
				} else {
					Log.w(TAG, "failed to load local image. index=" + count);
				}
			} catch (Exception ex) {
				Log.w(TAG, "failed to filter image. index=" + count + ", cause=" + ex.getMessage());
			}
		}

		if (tmpBm != null) {
			tmpBm.recycle();
		}
		if (tmpTargetBm != null) {
			tmpTargetBm.recycle();
		}
	}

	@SuppressLint("DefaultLocale")
	private void reverseFrames(String input, String output) {
		Utils.ensureDir(output);
		File inputFrameDir = new File(input);
		File[] inputFrames = inputFrameDir.listFiles();
		Arrays.sort(inputFrames);
		for (int count = 0; count < inputFrames.length; count++) {
			String newFrameName = String.format(IMAGE_FORMAT, inputFrames.length - count - 1);
			String newFramePath = output + File.separator + newFrameName;
			try {
				Utils.copyFile(inputFrames[count], new File(newFramePath));
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Loads and starts the file. The error listener hides the view and shows a toast, the prepared
	 * listener shows it again, and the completion listener restarts playback so the preview loops.
	 * It returns 0 in every case.
	 */
	public int playbackVideo(String videoFilepath) {
		videoView.setVideoURI(Uri.parse(videoFilepath));
		videoView.start();

		videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {

			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				videoView.stopPlayback();
				videoView.setVisibility(View.GONE);

				Toast.makeText(FullscreenEditPreviewActivity.this, getResources().getString(R.string.text_failed_preview_video), Toast.LENGTH_SHORT)
						.show();

				return true;
			}
		});

		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

			@Override
			public void onPrepared(MediaPlayer mp) {
				videoView.start();
				videoView.setVisibility(View.VISIBLE);
				videoView.measure(0, 0);
			}
		});

		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer mp) {
				videoView.start();
			}
		});

		return 0;
	}

	@Override
	protected void onStart() {
		super.onStart();
		mGaTracker.sendView("EditPreviewView");
		if (!videoTranscoded) {
			progressBar.setVisibility(View.VISIBLE);
			muteButton.setVisibility(View.GONE);
			backButton.setVisibility(View.GONE);
			filterButton.setVisibility(View.GONE);
			filterContainer.setVisibility(View.GONE);
			getSupportActionBar().setTitle(transcodingTitle);

			new Thread(new Runnable() {

				@Override
				public void run() {
					videoInProgress = true;

					// transcode the video
					File standardVideo = new File(standardVideoFile);
					if (!standardVideo.exists()) {
						// The engine gets crop mode 2 for the front camera and crop mode 1
						// otherwise, together with the adjusted maskHeight from onCreate.
						int cropMode = usingFrontCamera ? 2 : 1;
						int cropResult = videoEngine.transcode(originalVideoFile, standardVideoFile, videoSquareWidth, videoSquareWidth, maskHeight, 480, 480,
								cropMode);
						if (cropResult == 0) {
							videoSquareWidth = 480;
							currentVideoFile = standardVideoFile;
							videoTranscoded = true;
							// update preview
							playbackHandler.sendEmptyMessage(PARTIAL_COMPLETED);

							// separate audio file and mute video file for later
							// usage
							if (videoEngine.transcode(standardVideoFile, standardAudioFile, standardMuteVideoFile) != 0) {
								Log.w(TAG, "failed to invoke crop4");
							}

							// prepare for video merging
							String dir = getTargetFrameDir(false, 0);
							Utils.ensureDir(dir);
							if (videoEngine.transcode(standardVideoFile, dir, IMAGE_FORMAT, 0x5) != 0) {
								Log.w(TAG, "failed to invoke crop5");
							} else {
								// generate frames in reverse order
								String reverseDir = getTargetFrameDir(true, 0);
								reverseFrames(dir, reverseDir);
							}

							playbackHandler.sendEmptyMessage(ALL_COMPLETED);
						} else {
							Log.w(TAG, "failed to crop video. result=" + cropResult);
							playbackHandler.sendEmptyMessage(TRANSCODE_FAILED);
						}
					} else {
						// A recreated screen finds the standard file an earlier instance wrote.
						videoSquareWidth = 480;
						currentVideoFile = standardVideoFile;
						videoTranscoded = true;
						playbackHandler.sendEmptyMessage(ALL_COMPLETED);
					}
				}

			}).start();

		}
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * The no-argument Handler binds to the thread creating the activity, the main thread, so
	 * handleMessage may touch views.
	 */
	private Handler playbackHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// PARTIAL_COMPLETED leaves the flag set because the worker is still extracting frames.
			if (msg.what != PARTIAL_COMPLETED) {
				videoInProgress = false;
			}

			if (msg.what == ALL_COMPLETED || msg.what == PARTIAL_COMPLETED) {
				if (videoBackward) {
					backButton.setImageResource(R.drawable.play_backward);
				} else {
					backButton.setImageResource(R.drawable.play_forward);
				}

				if (videoMute) {
					muteButton.setImageResource(R.drawable.play_mute);
				} else {
					muteButton.setImageResource(R.drawable.play_sound);
				}

				progressBar.setVisibility(View.GONE);
				muteButton.setVisibility(View.VISIBLE);
				backButton.setVisibility(View.VISIBLE);
				filterButton.setVisibility(View.VISIBLE);
				filterContainer.setVisibility(View.VISIBLE);
				FullscreenEditPreviewActivity.this.supportInvalidateOptionsMenu();
				getSupportActionBar().setTitle(normalTitle);

				// transcodeVideo stopped playback, so a finished variant is loaded here. After
				// PARTIAL_COMPLETED the preview is already playing, and the following
				// ALL_COMPLETED does not restart it.
				if (!videoView.isPlaying()) {
					playbackVideo(currentVideoFile);
				}
			} else {
				// On failure the progress bar and transcoding title stay as they were. Only the
				// flag is cleared, so the user can try again.
				Toast.makeText(FullscreenEditPreviewActivity.this, "failed to transcode video.", Toast.LENGTH_LONG).show();
			}
		}
	};

}
