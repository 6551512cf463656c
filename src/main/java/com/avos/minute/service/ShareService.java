package com.avos.minute.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.avos.minute.ShareActivity.MediaUploadCallback;
import com.avos.minute.auth.WPUserKeeper;
import com.avos.minute.data.Media;
import com.avos.minute.data.VideoSendTask;
import com.avos.minute.handler.JsonResponseHandler;
import com.avos.minute.tools.RestClient;
import com.avos.minute.tools.WanpaiDBAHelper;
import com.avos.minute.util.SocialShareUtils;
import com.avos.minute.util.StringUtil;
import com.google.gson.GsonBuilder;
import com.loopj.android.http.RequestParams;

import java.io.IOException;
import java.util.concurrent.FutureTask;

import org.json.JSONObject;

/**
 * Publishes the VideoSendTask of the extra "com.avos.minute.video_task_intent" from its next step
 * on: 2 uploads the video and its thumbnail, 3 registers the media at the backend, 4 is done; the
 * video is then shared to the networks the task names. A step that fails puts the task into the
 * offline queue, at that step.
 */
public class ShareService extends IntentService {
	private static final String TAG = ShareService.class.getSimpleName();

	/** The names the uploaded files got, "<md5>.mp4" and "<md5>.jpg". */
	private volatile String videoName, thumbName;
	private String registerResponse;

	public ShareService() {
		super(TAG);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		VideoSendTask task = intent.getParcelableExtra("com.avos.minute.video_task_intent");
		Media media = null;
		// One service object handles tasks one after another and keeps its fields, so they are
		// cleared for each task. register reads null as "not uploaded in this run".
		videoName = null;
		thumbName = null;
		try {
			// Steps run in order from the task's next step, so a task queued at step 3 skips the
			// upload.
			if (task.getNextStep() == VideoSendTask.NS_UPLOAD_VIDEO) {
				upload(task);
				task.setNextStep(VideoSendTask.NS_REGISTER_MEDIA);
			}
			if (task.getNextStep() == VideoSendTask.NS_REGISTER_MEDIA) {
				media = register(task);
				task.setNextStep(VideoSendTask.NS_ALL_COMPLETED);
			}
		} catch (Exception e) {
			// The next step still names the step that failed, so the queued task resumes there.
			Log.w(TAG, "step " + task.getNextStep() + " failed, the task goes to the offline queue. cause: " + e);
			WanpaiDBAHelper.getInstance(this).addTask(task);
			return;
		}

		// Sharing needs the media from a register in this run; a task that arrives already at step
		// 4 is not shared.
		if (media != null && task.isShareToSina()) {
			SocialShareUtils.shareMedia(getApplicationContext(), "1", media, task.getThumbPath());
		}
		if (media != null && task.isShareToTencent()) {
			SocialShareUtils.shareMedia(getApplicationContext(), "2", media, task.getThumbPath());
		}
	}

	private void upload(VideoSendTask task) throws Exception {
		FileUploadService.getInstance().uploadFiles(task.getThumbPath(), task.getVideoPath(),
				new MediaUploadCallback() {
					@Override
					public void afterUpload(String uploadedVideo, String uploadedThumb) {
						videoName = uploadedVideo;
						thumbName = uploadedThumb;
					}
				});
		// FileUploadService uploads in an AsyncTask, and AsyncTask.execute runs its tasks one after
		// another: once this empty one has run, that upload (started only when the tokens came) is
		// over, and its callback has run if it succeeded.
		FutureTask<Void> uploadOver = new FutureTask<Void>(new Runnable() {
			@Override
			public void run() {
			}
		}, null);
		AsyncTask.SERIAL_EXECUTOR.execute(uploadOver);
		// Blocks this worker thread until the serial executor reaches the empty task. The names
		// are volatile so the callback's writes are seen here whatever thread it runs on.
		uploadOver.get();
		// A missing name means the upload failed or its callback did not run.
		if (videoName == null) {
			throw new IOException("upload of " + task.getVideoPath() + " failed");
		}
	}

	private Media register(VideoSendTask task) throws Exception {
		if (videoName == null) {
			// A task resumed at this step: FileUploadService named the files by the MD5 of their
			// content.
			videoName = StringUtil.fileMd5(task.getVideoPath()) + ".mp4";
			thumbName = StringUtil.fileMd5(task.getThumbPath()) + ".jpg";
		}
		RequestParams params = new RequestParams();
		params.put("description", task.getDescription());
		params.put("thumbnail_url", "http://images.example/" + thumbName);
		params.put("media_path", "http://media.example/" + videoName);
		params.put("location", task.getLocation());
		params.put("latitude", String.valueOf(task.getGeoLat()));
		params.put("longitude", String.valueOf(task.getGeoLng()));
		params.put("privacy", String.valueOf(task.getPrivacy()));
		params.put("tower_id", task.getTower());
		params.put("width", String.valueOf(task.getVideoWidth()));
		params.put("height", String.valueOf(task.getVideoHeight()));
		params.put("loop_type", String.valueOf(task.getLoopType()));

		// Cleared so a response left from an earlier task is not read as this one's.
		registerResponse = null;
		RestClient.syncPost(this,
				StringUtil.getUserURL("http://service.example/api/v1/users/:uid/media",
						WPUserKeeper.readUser(this).getObjectId()),
				params, new JsonResponseHandler() {
					@Override
					public void onResponse(String message) {
						registerResponse = message;
					}
				});
		if (registerResponse == null) {
			throw new IOException("no answer to the media register");
		}
		JSONObject response = new JSONObject(registerResponse);
		// Anything but code 0 is a failure, and the task is queued at step 3.
		if (response.getInt("code") != 0) {
			throw new IOException("media register failed: " + response.optString("error"));
		}
		// Dates in the result must match this pattern. 'Z' is quoted, so it is matched as a letter
		// and times are read in the device's time zone. A date that does not match makes parsing
		// throw, which also queues the task.
		return new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create()
				.fromJson(response.getJSONObject("result").toString(), Media.class);
	}
}
