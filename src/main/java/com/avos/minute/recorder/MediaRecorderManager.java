/*
 * Runs one Android camera for a video recording screen: it opens the camera with the chosen
 * facing, shows its preview in a SurfaceView added to a FrameLayout the caller supplies, and
 * records MPEG-4 files with MediaRecorder. The host activity must call onResume and onPause from
 * its own lifecycle. onResume opens the camera and adds the preview view, and the surface callback
 * starts the preview once the surface exists. startRecording checks free storage, then prepares a
 * MediaRecorder that borrows the unlocked camera and starts it. stopRecording enforces a minimum
 * length, stops the recorder, deletes the output on failure and relocks the camera; recorder info
 * and error callbacks can also end a recording.
 */
package com.avos.minute.recorder;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.media.CamcorderProfile;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;

import com.avos.minute.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class MediaRecorderManager implements Camera.ErrorCallback, MediaRecorder.OnErrorListener,
		MediaRecorder.OnInfoListener {
	private static final String TAG = MediaRecorderManager.class.getSimpleName();

	/**
	 * Starts true and is cleared by onResume; while it is true, stopRecording stops at once
	 * instead of waiting out the minimum recording time.
	 */
	private boolean paused = true;

	private MediaRecorder mediaRecorder = null;
	private boolean recording = false;

	/**
	 * switchCamera only flips this value; the open camera does not change until openCamera runs
	 * again after onPause and onResume.
	 */
	private int usingCameraFacing = CameraInfo.CAMERA_FACING_BACK;

	private FrameLayout previewFrame = null;
	private boolean mPreviewing = false;
	private TextureView mTextureView = null;
	private SurfaceTexture mSurfaceTexture = null;
	private boolean mSurfaceTextureReady = false;
	private SurfaceView surfaceView = null;
	private SurfaceHolder surfaceHolder = null;
	private boolean surfaceViewReady = false;
	private Camera camera = null;
	private Camera.Parameters cameraParameters = null;
	/**
	 * Copied from the chosen camcorder profile in setCameraParameters, so both stay 0 until the
	 * first preview starts.
	 */
	private int mVideoWidth;
	private int mVideoHeight;

	private CamcorderProfile camcorderProfile = null;

	// orientation: get user's video orientation setting. <0,90,180,270,-1>, -1
	// for auto orientation.
	private int mOrientation = 0;
	/**
	 * Holds a Surface.ROTATION_* constant passed to onResume; setCameraDisplayOrientation turns it
	 * into degrees.
	 */
	private int defaultOrientation = 0;

	private OrientationEventListener mOrientationEventListener = null;

	private Handler mHandler = new Handler();
	/**
	 * Posted by stopRecording to call it again once the minimum recording time has passed.
	 */
	private Runnable mStopRecordingTask = new Runnable() {

		@Override
		public void run() {
			stopRecording();
		}
	};

	// initialized externally
	private Activity currentActivity = null;
	/**
	 * Set by startRecording; stopRecording deletes this file when stopping or reading it back
	 * fails.
	 */
	private String destinationFilepath = "";

	private String snapshotFilepath = "";

	/**
	 * Free bytes from the last updateStorageSpace call, or -1 when storage cannot be used, which
	 * also counts as low storage.
	 */
	private long mStorageSpace;
	private long mStartRecordingTime;
	private static final long LOW_STORAGE_THRESHOLD = 5 * 1024 * 1024; // 5MB.
	private static final long RECORDING_FILE_LIMIT = 50 * 1024 * 1024; // 50M
	/**
	 * A stop requested sooner than this after the start is postponed until this much time has
	 * passed.
	 */
	private static final long MINIMUM_RECORDING_TIME = 700; // 700ms

	private static MediaRecorderManager mInstance = null;

	/**
	 * Keeps one shared instance and replaces it only when a different activity asks, so a second
	 * call from the same activity with a new frame gets the old instance, still bound to the old
	 * frame.
	 */
	public static MediaRecorderManager getInstance(Activity activity, FrameLayout previewFrame) {
		if (mInstance == null || mInstance.currentActivity != activity) {
			mInstance = new MediaRecorderManager(activity, previewFrame);
		}
		return mInstance;
	}

	/**
	 * Only stores the references; no camera is opened until onResume.
	 */
	private MediaRecorderManager(Activity activity, FrameLayout previewFrame) {
		super();
		currentActivity = activity;
		this.previewFrame = previewFrame;
	}

	/**
	 * @return the mVideoWidth
	 */
	public int getVideoWidth() {
		return mVideoWidth;
	}

	/**
	 * @return the mVideoHeight
	 */
	public int getVideoHeight() {
		return mVideoHeight;
	}

	public void setDestinationFilepath(String filepath) {
		this.destinationFilepath = filepath;
	}

	public String getDestinationFilepath() {
		return destinationFilepath;
	}

	public void setSnapshotFilepath(String filepath) {
		snapshotFilepath = filepath;
	}

	public String getSnapshotFilepath() {
		return snapshotFilepath;
	}

	/**
	 * @return "true" if front camera exists in current device; "false" vice
	 *         versa.
	 */
	public boolean hasFrontCamera() {
		// Returns true at the first front-facing camera found; with no cameras the loop never runs
		// and the result is false.
		android.hardware.Camera.CameraInfo info = new android.hardware.Camera.CameraInfo();
		int numCameras = Camera.getNumberOfCameras();
		for (int i = 0; i < numCameras; i++) {
			Camera.getCameraInfo(i, info);
			if (info.facing == CameraInfo.CAMERA_FACING_FRONT) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Opens the camera whose facing equals usingCameraFacing. It returns null when no camera matches
	 * or when Camera.open throws.
	 */
	private Camera openTargetingCameraGingerbread() {
		Camera cam = null;
		android.hardware.Camera.CameraInfo info = new android.hardware.Camera.CameraInfo();
		int numCameras = Camera.getNumberOfCameras();
		for (int i = 0; i < numCameras; i++) {
			Camera.getCameraInfo(i, info);
			if (info.facing == usingCameraFacing) {
				try {
					cam = Camera.open(i);
				} catch (RuntimeException e) {
					Log.e(TAG, "Camera failed to open: " + e.getLocalizedMessage());
				}
			}
		}
		return cam;
	}

	public void switchCamera() {
		if (usingCameraFacing == CameraInfo.CAMERA_FACING_FRONT) {
			usingCameraFacing = CameraInfo.CAMERA_FACING_BACK;
		} else {
			usingCameraFacing = CameraInfo.CAMERA_FACING_FRONT;
		}
	}

	/**
	 * The order matters: open the camera, add the preview view once, then start the preview. On a
	 * fresh view the surface is not ready yet, so startPreview does nothing and
	 * SurfaceViewCallback.surfaceCreated starts it later. If the camera cannot open, a dialog
	 * finishes the activity and no view is added.
	 */
	public void onResume(int defaultOrientation) {
		paused = false;

		this.defaultOrientation = defaultOrientation;

		if (camera == null) {
			openCamera();
			if (camera == null) {
				showCameraErrorAndFinish();
				return;
			}
		}

		// Each view is built only while its field is null; onPause removes it and clears the
		// field, so the next onResume builds a new one.
		if (useTexture() && mTextureView == null) {
			initTextureView();
			mTextureView.setVisibility(View.VISIBLE);
		} else if (!useTexture() && surfaceView == null) {
			initSurfaceView();
			surfaceView.setVisibility(View.VISIBLE);
		}

		if (!mPreviewing) {
			startPreview();
		}
	}

	/**
	 * The display rotation in degrees is combined with the sensor orientation. For a back camera
	 * with a sensor at 90 and ROTATION_0, the result is (90 - 0 + 360) % 360 = 90. For a front
	 * camera at 270 with ROTATION_90, (270 + 90) % 360 = 0, and the mirror step gives (360 - 0) %
	 * 360 = 0. Unknown rotation values count as 0 degrees.
	 */
	@SuppressLint("NewApi")
	private void setCameraDisplayOrientation(int cameraId, android.hardware.Camera camera) {
		android.hardware.Camera.CameraInfo info = new android.hardware.Camera.CameraInfo();
		cameraId = (cameraId == -1) ? CameraInfo.CAMERA_FACING_BACK : cameraId;
		android.hardware.Camera.getCameraInfo(cameraId, info);
		int degrees = 0;
		switch (defaultOrientation) {
		case Surface.ROTATION_0:
			degrees = 0;
			break;
		case Surface.ROTATION_90:
			degrees = 90;
			break;
		case Surface.ROTATION_180:
			degrees = 180;
			break;
		case Surface.ROTATION_270:
			degrees = 270;
			break;
		default:
			break;
		}

		int result;
		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			result = (info.orientation + degrees) % 360;
			result = (360 - result) % 360; // compensate the mirror
		} else { // back-facing
			result = (info.orientation - degrees + 360) % 360;
		}
		camera.setDisplayOrientation(result);
	}

	/**
	 * When no camera matches, openTargetingCameraGingerbread returns null and setErrorCallback
	 * throws a NullPointerException. The catch below turns that into camera == null, which
	 * onResume reports with the error dialog.
	 */
	private void openCamera() {
		try {
			camera = openTargetingCameraGingerbread();
			camera.setErrorCallback(this);
			setCameraDisplayOrientation(usingCameraFacing, camera);
			cameraParameters = camera.getParameters();
		} catch (RuntimeException e) {
			e.printStackTrace();
			camera = null;
		}
	}

	/**
	 * Does nothing when no camera is open. The error callback is cleared and the preview stopped
	 * before release.
	 */
	private void closeCamera() {
		if (camera != null) {
			camera.setErrorCallback(null);
			if (mPreviewing) {
				stopPreview();
			}
			camera.release();
			camera = null;
		}
	}

	/**
	 * The preview for this view starts from SurfaceTextureCallback.onSurfaceTextureAvailable, not
	 * from here.
	 */
	@SuppressLint("NewApi")
	private void initTextureView() {
		mTextureView = new TextureView(currentActivity);
		mTextureView.setSurfaceTextureListener(new SurfaceTextureCallback());
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT, Gravity.FILL);
		mTextureView.setLayoutParams(params);
		previewFrame.addView(mTextureView);
	}

	@SuppressLint("NewApi")
	private void releaseSurfaceTexture() {
		if (mSurfaceTexture != null) {
			previewFrame.removeAllViews();
			mTextureView = null;
			mSurfaceTexture = null;
			mSurfaceTextureReady = false;
		}
	}

	/**
	 * The push-buffers type is what camera preview needs on pre-Honeycomb Android; later versions
	 * set it automatically.
	 */
	private void initSurfaceView() {
		surfaceView = new SurfaceView(currentActivity);
		surfaceView.getHolder().addCallback(new SurfaceViewCallback());

		surfaceView.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT, Gravity.FILL);
		surfaceView.setLayoutParams(params);
		previewFrame.addView(surfaceView);
	}

	/**
	 * Also removes every child of previewFrame. It resets the ready flag so startPreview waits for
	 * the next surfaceCreated.
	 */
	private void releaseSurfaceView() {
		if (surfaceView != null) {
			previewFrame.removeAllViews();
			surfaceView = null;
			surfaceHolder = null;
			surfaceViewReady = false;
		}
	}

	/**
	 * Does nothing until a surface is ready. A running preview is stopped first so the new
	 * parameters and size take effect. Parameters are set and the frame resized before the display
	 * is attached. If any step throws, the camera is closed, which leaves camera null and
	 * mPreviewing false.
	 */
	private void startPreview() {
		if (useTexture() || surfaceViewReady) {
			if (mPreviewing) {
				stopPreview();
			}
			setCameraParameters();
			resizePreview();

			try {
				if (useTexture()) {
					camera.setPreviewTexture(mSurfaceTexture);
				} else {
					camera.setPreviewDisplay(surfaceHolder);
				}
				camera.startPreview();
				mPreviewing = true;
			} catch (Exception e) {
				closeCamera();
				Log.e(TAG, "startPreview failed. cause:" + e.getMessage());
			}
		}
	}

	private void stopPreview() {
		if (camera != null) {
			camera.stopPreview();
			mPreviewing = false;
		}
	}

	/**
	 * paused is set first so stopRecording stops at once instead of posting a delayed retry.
	 * Recording stops before the camera closes because the recorder is using that camera, and the
	 * preview view is removed so onResume adds a fresh one.
	 */
	public void onPause() {
		paused = true;

		if (recording) {
			stopRecording();
		}
		closeCamera();
		if (useTexture()) {
			releaseSurfaceTexture();
		} else {
			releaseSurfaceView();
		}
	}

	/**
	 * Chooses a profile in this order: 1080p only when Utils.needs1080p is set and the device has
	 * it, then 720p, then 480p, then QUALITY_HIGH. Before Honeycomb it always uses QUALITY_HIGH,
	 * and any exception falls back to QUALITY_LOW. The preview size is then set to the profile's
	 * frame size so preview and recording share one resolution; a 720p profile gives a 1280x720
	 * preview.
	 */
	private void setCameraParameters() {
		try {
			if (com.avos.minute.util.Utils.hasHoneycomb()) {
				if (Utils.needs1080p && CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_1080P)) {
					camcorderProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_1080P);
				} else if (CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_720P)) {
					camcorderProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_720P);
				} else if (CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_480P)) {
					camcorderProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_480P);
				} else {
					camcorderProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH);
				}
			} else {
				camcorderProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH);
			}
		} catch (Exception ex) {
			camcorderProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_LOW);
		}

		mVideoWidth = camcorderProfile.videoFrameWidth;
		mVideoHeight = camcorderProfile.videoFrameHeight;

		// force these formats
		camcorderProfile.fileFormat = MediaRecorder.OutputFormat.MPEG_4;
		camcorderProfile.audioCodec = MediaRecorder.AudioEncoder.AAC;
		// Honeycomb and later use H.264, except when Build.MANUFACTURER is HTC, which gets MPEG-4
		// SP like older versions.
		if (com.avos.minute.util.Utils.hasHoneycomb() && !"HTC".equalsIgnoreCase(Build.MANUFACTURER)) {
			camcorderProfile.videoCodec = MediaRecorder.VideoEncoder.H264;
		} else {
			camcorderProfile.videoCodec = MediaRecorder.VideoEncoder.MPEG_4_SP;
		}

		cameraParameters.setPreviewSize(mVideoWidth, mVideoHeight);

		if (cameraParameters.getSupportedWhiteBalance() != null
				&& cameraParameters.getSupportedWhiteBalance().contains(Camera.Parameters.WHITE_BALANCE_AUTO)) {
			cameraParameters.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_AUTO);
		}

		if (cameraParameters.getSupportedFocusModes() != null) {
			if (cameraParameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
				cameraParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
			}
		}

		if (com.avos.minute.util.Utils.hasICSandwich()) {
			cameraParameters.setRecordingHint(true);
		}

		cameraParameters.set("cam_mode", 1);

		try {
			// The parameters are read back so cameraParameters reflects what the camera accepted.
			// If setting them fails, the previous object is kept.
			camera.setParameters(cameraParameters);
			cameraParameters = camera.getParameters();
		} catch (Exception ex) {
			// just in case something has gone wrong
			Log.w(TAG, "failed to set parameters to camera. cause: " + ex.getMessage());
		}

		Log.d(TAG, "set camera parameters");
	}

	/**
	 * The frame is as wide as the screen and as tall as that width times videoWidth / videoHeight.
	 * A 1280x720 video on a 720-pixel-wide screen gives 1280 / 720 * 720 = 1280, so the frame is
	 * 720x1280.
	 */
	private void resizePreview() {
		Point previewSize = getOptimizedPreviewSize(mVideoWidth, mVideoHeight);
		LayoutParams layoutParams = previewFrame.getLayoutParams();
		layoutParams.width = previewSize.x;
		layoutParams.height = previewSize.y;
		previewFrame.setLayoutParams(layoutParams);
	}

	/**
	 * Used as the recorder orientation hint the next time prepareMediaRecorder runs.
	 */
	public void setOrientation(int ori) {
		mOrientation = ori;
	}

	public void setOrientationEventListener(OrientationEventListener listener) {
		mOrientationEventListener = listener;
	}

	public Camera getCamera() {
		return camera;
	}

	public boolean isRecording() {
		return recording;
	}

	public boolean previewIsReady() {
		return mPreviewing;
	}

	/**
	 * Focus areas use a -1000..1000 space on both axes; with a radius of 32, each area is a square
	 * up to 64 units wide, clipped at the edges.
	 */
	private static final int FOCUS_AREA_RADIUS = 32;
	private static final int FOCUS_MAX_VALUE = 1000;
	private static final int FOCUS_MIN_VALUE = -1000;

	/**
	 * Works from the SurfaceView's size. A touch at the centre of a 720x1280 view gives centerX =
	 * 1000 - 1000 = 0 and centerY = 1000 - 1000 = 0, so the rect is (-32, -32, 32, 32). A touch at
	 * (0, 0) gives centerX = 1000 and centerY = -1000, so the rect is clipped to (-1000, 968,
	 * -968, 1000).
	 */
	public void setFocusArea(float x, float y) {
		if (camera != null) {
			int width = surfaceView.getWidth();
			int height = surfaceView.getHeight();

			// the preview is rotated, so the touch x maps to the focus area's vertical axis and vice versa
			final int centerX = FOCUS_MAX_VALUE - (int) (x / width * 2 * FOCUS_MAX_VALUE);
			final int centerY = (int) (y / height * 2 * FOCUS_MAX_VALUE) - FOCUS_MAX_VALUE;
			final int left = centerY - FOCUS_AREA_RADIUS < FOCUS_MIN_VALUE ? FOCUS_MIN_VALUE : centerY - FOCUS_AREA_RADIUS;
			final int top = centerX - FOCUS_AREA_RADIUS < FOCUS_MIN_VALUE ? FOCUS_MIN_VALUE : centerX - FOCUS_AREA_RADIUS;
			final int right = centerY + FOCUS_AREA_RADIUS > FOCUS_MAX_VALUE ? FOCUS_MAX_VALUE : centerY + FOCUS_AREA_RADIUS;
			final int bottom = centerX + FOCUS_AREA_RADIUS > FOCUS_MAX_VALUE ? FOCUS_MAX_VALUE : centerX + FOCUS_AREA_RADIUS;

			android.hardware.Camera.Parameters params = camera.getParameters();
			// An anonymous ArrayList subclass with a single area at full weight.
			params.setFocusAreas(new ArrayList<Camera.Area>() {
				{
					add(new android.hardware.Camera.Area(new Rect(left, top, right, bottom), FOCUS_MAX_VALUE));
				}
			});
			try {
				camera.setParameters(params);
				camera.autoFocus(new Camera.AutoFocusCallback() {

					@Override
					public void onAutoFocus(boolean success, Camera camera) {
						Log.d(TAG, "onAutoFocus");
					}
				});
			} catch (RuntimeException e) {
				// a fixed-focus camera, or one the recorder holds, takes no focus area
				Log.w(TAG, "failed to focus. " + e);
			}
		}
	}

	/**
	 * Returns true without doing anything when already recording. Storage is checked first; -1,
	 * meaning no usable storage, also fails the check. The recorder is then prepared and started,
	 * and a start failure releases it so the camera is locked again. The start time is stored for
	 * the minimum-length check in stopRecording. The orientation listener stays disabled until
	 * stopRecording enables it.
	 */
	public boolean startRecording(String destinationFilepath) {
		if (!recording) {
			updateStorageSpace();
			setDestinationFilepath(destinationFilepath);

			if (mStorageSpace <= LOW_STORAGE_THRESHOLD) {
				showStorageErrorAndFinish();
				return false;
			}

			if (!prepareMediaRecorder()) {
				showCameraErrorAndFinish();
				return false;
			}

			try {
				mediaRecorder.start();
			} catch (RuntimeException e) {
				Log.e(TAG, "MediaRecorder start failed. cause: " + e.getMessage());
				releaseMediaRecorder();
				showCameraErrorAndFinish();
				return false;
			}

			mStartRecordingTime = System.currentTimeMillis();

			if (mOrientationEventListener != null) {
				mOrientationEventListener.disable();
			}
			recording = true;
		}
		return true;
	}

	/**
	 * Does nothing unless recording with a camera open. While not paused, a stop that comes too
	 * early is postponed: a stop 300 ms after the start posts mStopRecordingTask 400 ms later, and
	 * that call gets past this check.
	 */
	public void stopRecording() {
		if (!recording || camera == null) {
			return;
		}

		if (!paused) {
			long end = System.currentTimeMillis();

			if (end - mStartRecordingTime < MINIMUM_RECORDING_TIME) {
				mHandler.postDelayed(mStopRecordingTask, MINIMUM_RECORDING_TIME - (end - mStartRecordingTime));
				return;
			}
		}

		if (mOrientationEventListener != null) {
			mOrientationEventListener.enable();
		}

		try {
			// Listeners are cleared before stop so that a failed stop does not come back into
			// stopRecording through onError or onInfo.
			mediaRecorder.setOnErrorListener(null);
			mediaRecorder.setOnInfoListener(null);
			mediaRecorder.stop();

			MediaMetadataRetriever mmr = new MediaMetadataRetriever();
			// setDataSource throws an IllegalArgumentException on an unreadable file, so a file
			// that cannot be read back is deleted by the catch below, as is one whose stop failed.
			mmr.setDataSource(destinationFilepath);
		} catch (RuntimeException e) {
			e.printStackTrace();
			File tmpFile = new File(getDestinationFilepath());
			if (tmpFile.exists()) {
				tmpFile.delete();
			}
		} finally {
			releaseMediaRecorder();
			recording = false;
		}
	}

	/**
	 * The result is always a multiple of 90. Front camera: 0 gives (315 + 360) % 360 = 315, then
	 * 315 / 90 = 3, so 270; 90 gives 225, so 180. Back camera: 0 gives 135 / 90 = 1, so 90; 100
	 * gives 235, so 180. For the back camera, ORIENTATION_UNKNOWN leaves the hint unset.
	 */
	public void setRecorderOrientation(int orientation) {
		// snap the orientation hint to a multiple of 90 degrees
		Log.d(TAG, "adjust orientation. original=" + orientation);
		if (CameraInfo.CAMERA_FACING_FRONT == usingCameraFacing) {
			mediaRecorder.setOrientationHint(((315 - orientation + 360) % 360 / 90) * 90);
		} else if (orientation != OrientationEventListener.ORIENTATION_UNKNOWN) {
			mediaRecorder.setOrientationHint(((orientation + 135) % 360 / 90) * 90);
		}
	}

	/**
	 * The calls follow MediaRecorder's required order: unlock and attach the camera, set the
	 * sources before the profile, then set the output file and limits, then prepare. The size
	 * limit is the smaller of 50 MB and free space minus 5 MB, so 20 MB free allows 15 MB.
	 * Listeners are attached only after prepare succeeds, and a failed prepare releases the
	 * recorder and relocks the camera.
	 */
	private boolean prepareMediaRecorder() {
		mediaRecorder = new MediaRecorder();
		if (camera != null) {
			camera.unlock();
			mediaRecorder.setCamera(camera);

			mediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
			mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
			mediaRecorder.setProfile(camcorderProfile);
			mediaRecorder.setOutputFile(destinationFilepath);

			try {
				mediaRecorder.setMaxFileSize(Math.min(RECORDING_FILE_LIMIT, mStorageSpace - LOW_STORAGE_THRESHOLD));
			} catch (RuntimeException exception) {
				exception.printStackTrace();
				// silently fail
			}
			
			setRecorderOrientation(mOrientation);

			if (!useTexture() && surfaceHolder != null) {
				mediaRecorder.setPreviewDisplay(surfaceHolder.getSurface());
			}

			try {
				mediaRecorder.prepare();
			} catch (IllegalStateException e) {
				Log.w(TAG, "failed to prepare mediaRecorder. " + e);
				releaseMediaRecorder();
				return false;
			} catch (IOException e) {
				Log.w(TAG, "failed to prepare mediaRecorder. " + e);
				releaseMediaRecorder();
				return false;
			}
			mediaRecorder.setOnErrorListener(this);
			mediaRecorder.setOnInfoListener(this);
		} else {
			Log.w(TAG, "camera is NULL!");
			return false;
		}

		return true;
	}

	/**
	 * Does nothing when there is no recorder. The camera is locked again after release so the
	 * preview can keep using it.
	 */
	private void releaseMediaRecorder() {
		if (mediaRecorder != null) {
			mediaRecorder.reset();
			mediaRecorder.release();
			mediaRecorder = null;
			if (camera != null) {
				camera.lock();
			}
		}
	}

	/**
	 * Uses the screen width from Utils.getScreenWidth; resizePreview applies the result.
	 */
	private Point getOptimizedPreviewSize(int videoWidth, int videoHeight) {
		Display display = currentActivity.getWindowManager().getDefaultDisplay();
		int displayWidth = com.avos.minute.util.Utils.getScreenWidth(display);

		Point size = new Point();
		size.x = displayWidth;
		size.y = (int) ((float) videoWidth / videoHeight * displayWidth);

		return size;
	}

	@SuppressLint("NewApi")
	private boolean useTexture() {
		// texture preview is disabled; the SurfaceView path is always used
		return false;
	}

	/**
	 * surfaceCreated stores the holder and starts the preview. surfaceDestroyed only clears the
	 * ready flag, and onPause closes the camera.
	 */
	private class SurfaceViewCallback implements SurfaceHolder.Callback {
		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

			Log.v(TAG, "surfaceChanged. width=" + width + ". height=" + height);
		}

		@Override
		public void surfaceCreated(SurfaceHolder holder) {

			surfaceViewReady = true;
			surfaceHolder = holder;

			startPreview();
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {

			surfaceViewReady = false;
		}
	}

	@SuppressLint("NewApi")
	private class SurfaceTextureCallback implements TextureView.SurfaceTextureListener {

		@Override
		public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {

			mSurfaceTextureReady = true;
			mSurfaceTexture = surface;
			startPreview();
		}

		@Override
		public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

		}

		@Override
		public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {

			mSurfaceTextureReady = false;
			return false;
		}

		@Override
		public void onSurfaceTextureUpdated(SurfaceTexture surface) {

		}
	}

	/**
	 * The dialog cannot be cancelled; its only button finishes the activity.
	 */
	private void showCameraErrorAndFinish() {
		DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				currentActivity.finish();
			}
		};
		new AlertDialog.Builder(currentActivity).setCancelable(false)
				.setTitle(currentActivity.getResources().getString(R.string.message_title_failed_open_camera))
				.setMessage(currentActivity.getResources().getString(R.string.message_content_failed_open_camera))
				.setNeutralButton("OK", buttonListener).show();
	}

	private void showStorageErrorAndFinish() {
		DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				currentActivity.finish();
			}
		};
		new AlertDialog.Builder(currentActivity).setCancelable(false)
				.setTitle(currentActivity.getResources().getString(R.string.message_title_storage_error))
				.setMessage(currentActivity.getResources().getString(R.string.message_content_storage_error))
				.setNeutralButton("OK", buttonListener).show();
	}

	private void updateStorageSpace() {
		mStorageSpace = getAvailableSpace();
	}

	/**
	 * Returns -1 when external storage is still being checked or is not mounted, when the
	 * directory is missing or not writable, or when StatFs fails. The "wanpai" directory is
	 * created if it is missing. The long cast avoids int overflow: 2,000,000 blocks of 4096 bytes
	 * is 8,192,000,000 bytes, more than an int holds.
	 */
	private long getAvailableSpace() {
		long availableSpace;
		String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_CHECKING.equals(state)) {
			return -1;
		}
		if (!Environment.MEDIA_MOUNTED.equals(state)) {
			return -1;
		}

		File directory = currentActivity.getExternalFilesDir("wanpai");
		if (directory == null) {
			return -1;
		}
		directory.mkdirs();
		if (!directory.isDirectory() || !directory.canWrite()) {
			return -1;
		}

		try {
			StatFs stat = new StatFs(directory.getAbsolutePath());
			availableSpace = stat.getAvailableBlocks() * (long) stat.getBlockSize();
		} catch (Exception e) {
			Log.i(TAG, "Fail to access external storage. ", e);
			availableSpace = -1L;
		}
		return availableSpace;
	}

	/**
	 * Camera errors are only logged; recording and preview go on.
	 */
	@Override
	public void onError(int error, Camera camera) {
		Log.e(TAG, "Camera onError. what=" + error + ".");
	}

	/**
	 * Reaching the size limit set in prepareMediaRecorder, or a maximum duration, ends the
	 * recording.
	 */
	@Override
	public void onInfo(MediaRecorder mr, int what, int extra) {
		if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED
				|| what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED) {
			stopRecording();
		}
	}

	/**
	 * Only MEDIA_RECORDER_ERROR_UNKNOWN stops the recording; other codes are ignored.
	 */
	@Override
	public void onError(MediaRecorder mr, int what, int extra) {
		if (what == MediaRecorder.MEDIA_RECORDER_ERROR_UNKNOWN) {
			stopRecording();
		}
	}

}
