package com.avos.minute.recorder;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import com.actionbarsherlock.app.SherlockActivity;
import com.avos.minute.FullscreenEditPreviewActivity;
import com.avos.minute.FullscreenPreviewActivity;
import com.avos.minute.PlayshotApplication;
import com.avos.minute.R;
import com.avos.minute.util.VideoPathUtil;

import java.io.File;

/**
 * The shoot screen: the camera preview, a button that starts and stops recording and, when there
 * is a front camera, one that switches cameras. A recorded clip opens the preview, or the editor
 * when video editing is on; when the clip is published there, this screen finishes too.
 */
public class FullscreenShootActivity extends SherlockActivity {
	/**
	 * Any value works here, because onActivityResult checks only the result code.
	 */
	private static final int REQUEST_PREVIEW = 1115;

	private MediaRecorderManager recorderManager = null;
	private Button recordButton = null;
	/**
	 * Created with the activity on the main thread, so previewTask runs there and may touch views.
	 */
	private Handler handler = new Handler();

	private String targetTag = null;
	private String targetTower = null;
	private String videoFile = null;
	private boolean usingFrontCamera = false;

	/**
	 * MediaRecorderManager stops a clip shorter than its minimum a little later, so this waits until
	 * the recorder has really stopped.
	 */
	private Runnable previewTask = new Runnable() {

		@Override
		public void run() {
			if (recorderManager.isRecording()) {
				// The record button stays disabled while polling, so a second tap cannot start a
				// new clip before this one has stopped.
				handler.postDelayed(this, 100);
			} else {
				recordButton.setEnabled(true);
				openPreview();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fullscreen_shoot);

		targetTag = getIntent().getStringExtra("com.avos.minute.target_tag");
		targetTower = getIntent().getStringExtra("com.avos.minute.video_refer_tower");

		recorderManager = MediaRecorderManager.getInstance(this, (FrameLayout) findViewById(R.id.shoot_preview_frame));

		recordButton = (Button) findViewById(R.id.shoot_record_button);
		recordButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (recorderManager.isRecording()) {
					recorderManager.stopRecording();
					recordButton.setText(R.string.lbl_shoot_record);
					// Re-enabled by previewTask once the recorder has stopped, or by onResume.
					recordButton.setEnabled(false);
					handler.post(previewTask);
				} else {
					// The editor makes its work directory from the name before "-merged.mp4".
					videoFile = VideoPathUtil.getMergeVideoDir() + System.currentTimeMillis() + "-merged.mp4";
					// When the start fails, the button keeps its record label and nothing is
					// previewed.
					if (recorderManager.startRecording(videoFile)) {
						recordButton.setText(R.string.lbl_shoot_stop);
					}
				}
			}
		});

		Button switchButton = (Button) findViewById(R.id.shoot_switch_camera_button);
		switchButton.setVisibility(recorderManager.hasFrontCamera() ? View.VISIBLE : View.GONE);
		switchButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Ignored while recording, so a clip always comes from one camera.
				if (!recorderManager.isRecording()) {
					// Flipped here so the preview intent reports the camera the next clip uses.
					usingFrontCamera = !usingFrontCamera;
					// The switch takes effect when the camera is opened again.
					recorderManager.switchCamera();
					recorderManager.onPause();
					recorderManager.onResume(getWindowManager().getDefaultDisplay().getRotation());
				}
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reset on every return, because onPause drops previewTask and may leave the button
		// disabled with the stop label.
		recordButton.setText(R.string.lbl_shoot_record);
		recordButton.setEnabled(true);
		recorderManager.onResume(getWindowManager().getDefaultDisplay().getRotation());
	}

	@Override
	protected void onPause() {
		super.onPause();
		// onPause stops a running clip at once; leaving the screen does not open the preview.
		handler.removeCallbacks(previewTask);
		recorderManager.onPause();
	}

	/**
	 * The recorder deletes a clip it could not finish; then the user stays here to record again.
	 */
	private void openPreview() {
		if (!new File(videoFile).exists()) {
			return;
		}
		PlayshotApplication app = (PlayshotApplication) getApplication();
		app.saveVideo(videoFile);

		Intent intent = new Intent(this, app.isEnableVideoEdit() ? FullscreenEditPreviewActivity.class
				: FullscreenPreviewActivity.class);
		intent.putExtra("com.avos.minute.video_intent", videoFile);
		// Read after the recorder stopped, so they are the size of the clip just recorded.
		intent.putExtra("com.avos.minute.video_width", recorderManager.getVideoWidth());
		intent.putExtra("com.avos.minute.video_height", recorderManager.getVideoHeight());
		intent.putExtra("com.avos.minute.video_camera", usingFrontCamera);
		// The preview frame starts at the top of the screen, so the square the editor cuts starts
		// at the top of the picture.
		intent.putExtra("com.avos.minute.video_crop", 0);
		intent.putExtra("com.avos.minute.target_tag", targetTag);
		intent.putExtra("com.avos.minute.video_refer_tower", targetTower);
		startActivityForResult(intent, REQUEST_PREVIEW);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (Activity.RESULT_OK == resultCode) {
			// Any OK result finishes this screen. A cancel leaves the user here to record again.
			finish();
		}
	}
}
