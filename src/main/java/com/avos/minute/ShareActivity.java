/*
 * Publishing screen for a recorded video. It takes the thumbnail path, video path and video size
 * from the launching intent, shows the thumbnail, and offers two switches that share to
 * third-party accounts. Turning on a switch that has no valid stored account starts the ShareSDK
 * authorization flow. Submitting hands a VideoSendTask to ShareService and then opens HomeActivity
 * through uiHandler. WanpaiMediaUploadCallback renames the local files to the names the upload
 * returned and posts the media record. WanPaiPostMediaHandler then shares the result to each
 * checked switch, using the activity fields newThumb and loginUser that it shares with the upload
 * callback.
 */
package com.avos.minute;

import android.app.ActionBar;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.AbstractWeibo;

import com.avos.minute.auth.CommonAuthorizeCallback;
import com.avos.minute.auth.SocialShareUtils;
import com.avos.minute.auth.ThirdpartyAccountKeeper;
import com.avos.minute.auth.WPUserKeeper;
import com.avos.minute.data.Account;
import com.avos.minute.data.Media;
import com.avos.minute.data.User;
import com.avos.minute.data.VideoSendTask;
import com.avos.minute.handler.ThirdPartyBindingCallback;
import com.avos.minute.listener.AuthorizeActionListener;
import com.avos.minute.service.ShareService;
import com.avos.minute.tools.RestClient;
import com.avos.minute.util.AnalyticTrackerUtil;
import com.avos.minute.util.StringUtil;
import com.avos.minute.util.VideoEngine;
import com.google.analytics.tracking.android.Tracker;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class ShareActivity extends PlayshotBaseActivity {

	private static final String TAG = ShareActivity.class.getSimpleName();

	Switch weibo;
	Switch tencent;
	TextView submit;
	TextView description;

	String thumbPath;
	String videoPath;
	int videoWidth;
	int videoHeight;

	ImageView navigationView;
	ImageView moreAction;
	TextView navigationTitle;

	private Tracker mGaTracker;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// must call this method to setup weibo interface.
		AbstractWeibo.initSDK(this);
		// requestFeature must run before setContentView, or Android throws an exception.
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
		setContentView(R.layout.activity_share);

		ImageView thumb = (ImageView) findViewById(R.id.share_thumb);

		this.thumbPath = getIntent().getStringExtra("image_intent");
		this.videoPath = getIntent().getStringExtra("video_intent");
		// A missing width or height extra falls back to 0, and that 0 is passed on into the
		// VideoSendTask.
		this.videoWidth = getIntent().getIntExtra("video_width", 0);
		this.videoHeight = getIntent().getIntExtra("video_height", 0);

		Log.d(TAG, "video path: " + this.videoPath + ", videoW:" + this.videoWidth + ", videoH:"
				+ this.videoHeight);

		// decodeFile returns null for a missing or unreadable file, and setImageBitmap(null) then
		// leaves the thumbnail view empty.
		Bitmap bitmap = BitmapFactory.decodeFile(this.thumbPath);
		thumb.setImageBitmap(bitmap);

		this.submit = (TextView) findViewById(R.id.share_submit);
		this.description = (TextView) findViewById(R.id.share_description);
		loginUser = WPUserKeeper.readUser(this);
		submit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// The user is read again here because they may have logged in through the
				// LoginActivity opened below since onCreate ran.
				loginUser = WPUserKeeper.readUser(ShareActivity.this);
				if (loginUser.getObjectId() != null) {

					// Clearing the listener stops a second tap from starting a second upload, and
					// nothing on this path restores it.
					ShareActivity.this.submit.setOnClickListener(null);

					// need to start upload. e.g. ShareService
					Intent intent = new Intent(ShareActivity.this, ShareService.class);
					// The switch states and the description are captured at the moment of the tap,
					// so toggling afterwards does not affect this task.
					VideoSendTask task = new VideoSendTask(ShareActivity.this.videoPath,
							ShareActivity.this.thumbPath, "", 2, 0, 0, ShareActivity.this.weibo.isChecked(),
							ShareActivity.this.tencent.isChecked(), ShareActivity.this.videoWidth,
							ShareActivity.this.videoHeight, 0, ShareActivity.this.description.getText()
									.toString(), null, false);
					intent.putExtra("com.avos.minute.video_task_intent", task);

					startService(intent);
					// Message -1 makes uiHandler start HomeActivity. This activity is not finished
					// here.
					uiHandler.sendEmptyMessage(-1);

					Log.d(TAG, "start ShareService.");
				} else {

					Log.d(TAG, "need to login at first.");
					Intent intent = new Intent(ShareActivity.this, LoginActivity.class);
					intent.putExtra("com.avos.minute.activity_type", "internal_login");
					startActivity(intent);
				}
			}
		});
		// The switches are looked up after the submit listener is set. The click handler reads
		// them only when tapped, which happens after onCreate returns.
		this.weibo = (Switch) findViewById(R.id.share_sina_switch);
		this.tencent = (Switch) findViewById(R.id.share_tencent_switch);

		// A single listener serves both switches and tells them apart by view id.
		AuthrozeOnCheckListener oncheckListener = new AuthrozeOnCheckListener();

		this.weibo.setOnCheckedChangeListener(oncheckListener);
		this.tencent.setOnCheckedChangeListener(oncheckListener);

		setupActionBar();

		mGaTracker = AnalyticTrackerUtil.getTracker(this);
	}

	public void setupActionBar() {
		ActionBar actionBar = this.getActionBar();
		// The bar stays hidden while its custom view is built and is shown again at the end of
		// this method.
		actionBar.hide();
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayShowHomeEnabled(false);
		this.getActionBar().setCustomView(R.layout.item_activity_actionbar);
		// These lookups find views inside the custom bar layout, so they must follow
		// setCustomView.
		navigationView = (ImageView) this.findViewById(R.id.activity_navigation_icon);
		moreAction = (ImageView) this.findViewById(R.id.activity_more_action);
		navigationTitle = (TextView) this.findViewById(R.id.activity_actionbar_title);
		navigationView.setImageDrawable(this.getResources().getDrawable(R.drawable.back));
		moreAction.setVisibility(View.GONE);
		navigationTitle.setText(this.getResources().getString(R.string.title_activity_share));

		navigationView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				ShareActivity.this.finish();

			}
		});
		actionBar.show();
	}

	public class AuthrozeOnCheckListener implements CompoundButton.OnCheckedChangeListener {
		/**
		 * This field is overwritten on every change and only holds the id of the latest switch.
		 */
		int buttonId;

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			buttonId = buttonView.getId();

			// Keeper ids "1" and "2" are the same ids passed to CommonAuthorizeCallback and
			// SocialShareUtils.shareMedia for the weibo and tencent switches. Both accounts are
			// re-read whenever either switch changes.
			ThirdpartyAccountKeeper sinaKeeper = ThirdpartyAccountKeeper.getInstance("1");
			weiboAccount = sinaKeeper.readAccount(ShareActivity.this);

			ThirdpartyAccountKeeper tencentKeeper = ThirdpartyAccountKeeper.getInstance("2");
			tencentAccount = tencentKeeper.readAccount(ShareActivity.this);

			Log.d(TAG, "account validation:" + weiboAccount.isValid() + tencentAccount.isValid());

			switch (buttonId) {
				case R.id.share_sina_switch: {
					// Work is done only when the switch is turned on and the stored account is not
					// valid. Turning it off, or turning it on with a valid account, changes
					// nothing.
					if (isChecked && !weiboAccount.isValid()) {
						AbstractWeibo weibo = AbstractWeibo.getWeibo(ShareActivity.this,
								"SinaWeibo");

						// need to create new handler. when need to switch.
						weibo.setWeiboActionListener(new AuthorizeActionListener(
								ShareActivity.this, new CommonAuthorizeCallback(ShareActivity.this,
										"1", false, false)));
						// If the SDK already holds a valid session, showUser(null) is called
						// instead of a full authorize. The listener set above receives the result
						// either way.
						if (weibo.isValid()) {
							weibo.showUser(null);
						} else {
							weibo.authorize();
						}

					}
					break;
				}
				case R.id.share_tencent_switch: {
					Log.d(TAG, "tencent try to see how many times called:" + isChecked
							+ ":" + tencentAccount.isValid());
					if (isChecked && !tencentAccount.isValid()) {
						
						Log.d(TAG, "fuck tencent! I don't like you API structure");

						AbstractWeibo weibo = AbstractWeibo.getWeibo(ShareActivity.this,
								"TencentWeibo");

						// need to create new handler. when need to switch.
						weibo.setWeiboActionListener(new AuthorizeActionListener(
								ShareActivity.this, new CommonAuthorizeCallback(ShareActivity.this,
										"2", false, false)));
						if (weibo.isValid()) {
							weibo.showUser(null);
						} else {
							weibo.authorize();
						}

					}
					break;
				}
			}
		}
	};

	private VideoEngine engine = new VideoEngine();

	public class SinaBindingCallback implements ThirdPartyBindingCallback {
		Dialog dialog;

		@Override
		public void onBindingResult(int code, String reason) {
			// Only code 3 with this exact reason sends a message. Message 0 is a no-op in
			// switchHandler.
			if (code == 3 && reason.equals("The thirdparty account has been already connected")) {
				Message msg = new Message();
				msg.what = 0;
				switchHandler.sendMessage(msg);
			}
		}
	}

	public class TencentBindingCallback implements ThirdPartyBindingCallback {
		Dialog dialog;

		@Override
		public void onBindingResult(int code, String reason) {
			if (code == 3 && reason.equals("The thirdparty account has been already connected")) {
				Message msg = new Message();
				msg.what = 1;
				switchHandler.sendMessage(msg);
			}
			else if (code == 0) {
				Message msg = new Message();
				msg.what = -1;
				switchHandler.sendMessage(msg);
			}
		}
	}

	/**
	 * The handler is created during construction on the UI thread, so its messages are handled
	 * there.
	 */
	private Handler uiHandler = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {
				case -1:
					// need to turn to home activity.
					Intent intent = new Intent(ShareActivity.this, HomeActivity.class);
					ShareActivity.this.startActivity(intent);
					break;
			}
		}
	};

	private Handler switchHandler = new Handler() {
		int msgCode;

		@Override
		public void handleMessage(Message msg) {
			// Messages 0 and 1 are accepted but change nothing. Only -1 acts.
			msgCode = msg.what;
			switch (msgCode) {
				case 0:
					break;
				case 1:
					break;
				case -1:
					Log.d(TAG, "try to turn to enable");
					tencent.setChecked(true);
					break;
			}
		}
	};

	String transcodeVideoPath;
	String newThumb;
	User loginUser;
	Account weiboAccount;
	Account tencentAccount;

	public class WanPaiPostMediaHandler extends JsonHttpResponseHandler {

		@Override
		public void onSuccess(JSONObject response) {
			try {
				Log.d(TAG, "response for media post:" + response.toString());
				// A code other than 0 is ignored silently, while a missing or malformed field ends
				// in the failure toast below.
				int code = response.getInt("code");
				if (code == 0) {
					// success
					Gson gson = new GsonBuilder()
							.setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();

					// The date format must match the server's timestamps for Gson to fill the
					// Media date fields.
					Media media = gson.fromJson(response.getJSONObject("result")
							.toString(), Media.class);

					if (weibo.isChecked()) {
						Log.d(TAG, "try to share to weibo");
						// newThumb is the renamed thumbnail path set in afterUpload, and it is
						// still null if the thumbnail file was not there to rename.
						SocialShareUtils.shareMedia(ShareActivity.this, "1", media, newThumb);
					}

					if (tencent.isChecked()) {
						Log.d(TAG, "try to share to weibo");
						SocialShareUtils.shareMedia(ShareActivity.this, "2", media, newThumb);
					}

				}
			} catch (JSONException e) {
				e.printStackTrace();
				Toast.makeText(ShareActivity.this, R.string.text_share_failed, Toast.LENGTH_SHORT).show();
			}
		}
	}

	public interface MediaUploadCallback {
		/**
		 * Receives the file names the upload produced, which become the new local names and the
		 * remote paths.
		 */
		public void afterUpload(String videoPath, String imagePath);
	}

	/**
	 * Here we deal with media upload. In this case we provide a callback for each media upload finished.
	 */
	public class WanpaiMediaUploadCallback implements MediaUploadCallback {

		@Override
		public void afterUpload(String videoFileName, String thumbFileName) {
			// Each file keeps its directory and only its name changes. For example, /x/y/a.mp4
			// with videoFileName v1 becomes /x/y/v1.
			Log.d(TAG, "Here comes back after upload. videoMD5:" + videoFileName
					+ ", thumbMD5:" + thumbFileName);

			// do move things.
			if (transcodeVideoPath != null) {
				File video = new File(transcodeVideoPath);
				if (video.exists()) {

					String parentPath = video.getParentFile().getAbsolutePath();
					String newPath = parentPath + File.separator + videoFileName;
					Log.d(TAG, "try to move " + video + "  to  " + newPath);
					video.renameTo(new File(newPath));
				}
			}

			// This is the only place newThumb is set, and the post handler later passes it to the
			// share calls.
			if (thumbPath != null) {
				File thumb = new File(thumbPath);
				if (thumb.exists()) {

					String parentPath = thumb.getParentFile().getAbsolutePath();
					newThumb = parentPath + File.separator + thumbFileName;
					thumb.renameTo(new File(newThumb));
				}
			}
			// do POST things.
			String description = ShareActivity.this.description.getText().toString();

			// now try to send post request.
			RequestParams params = new RequestParams();
			params.put("description", description);
			// Both remote addresses are a fixed prefix with the returned file name appended.
			params.put("thumbnail_url", "http://images.example/" + thumbFileName);
			params.put("media_path", "http://media.example/" + videoFileName);

			// loginUser must hold the object id here, since it fills the user part of the endpoint
			// through StringUtil.getUserURL. The result is handled asynchronously by
			// WanPaiPostMediaHandler.
			RestClient.post(ShareActivity.this,
					StringUtil.getUserURL("http://api.example/api/v1/users/:uid/media", loginUser.getObjectId()),
					params, new WanPaiPostMediaHandler());

			Log.d(TAG, "waiting to post to wanpai");
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// The view is reported on every onStart, so coming back to this screen counts again.
		mGaTracker.sendView("PublishView");
	}
}
