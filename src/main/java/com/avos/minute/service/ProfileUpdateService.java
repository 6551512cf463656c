package com.avos.minute.service;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.avos.minute.auth.WPUserKeeper;
import com.avos.minute.handler.JsonResponseHandler;
import com.avos.minute.handler.UserUpdateHandler;
import com.avos.minute.tools.RestClient;
import com.avos.minute.util.StringUtil;
import com.loopj.android.http.RequestParams;
import com.qiniu.qbox.auth.UpTokenClient;
import com.qiniu.qbox.up.UpClient;
import com.qiniu.qbox.up.UpService;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Updates the signed-in user at the backend (PUT /users/:uid) from the extras
 * com.avos.minute.user_intent (new name), user_description and user_location (SettingFragment),
 * or image_intent (avatar) and profile_cover_intent (cover), local image files that are uploaded
 * first (ProfileFragment). The answer is kept as the stored user through UserUpdateHandler.
 * Runs on the IntentService's worker thread, so the requests are synchronous.
 */
public class ProfileUpdateService extends IntentService {
	private static final String TAG = ProfileUpdateService.class.getSimpleName();

	public ProfileUpdateService() {
		super(TAG);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		RequestParams params = new RequestParams();
		// Extras that were not given are null, and RequestParams leaves null values out.
		params.put("username", intent.getStringExtra("com.avos.minute.user_intent"));
		params.put("description", intent.getStringExtra("com.avos.minute.user_description"));
		params.put("location", intent.getStringExtra("com.avos.minute.user_location"));

		// The image is uploaded before the PUT so that its URL goes with it. A failed upload gives
		// null, and that field is then left out.
		String avatar = intent.getStringExtra("com.avos.minute.image_intent");
		if (avatar != null) {
			params.put("avatar", uploadImage(avatar));
		}
		String cover = intent.getStringExtra("com.avos.minute.profile_cover_intent");
		if (cover != null) {
			params.put("cover", uploadImage(cover));
		}

		// The stored user's id fills :uid in the URL.
		String uid = WPUserKeeper.readUser(this).getObjectId();
		RestClient.syncPut(this, StringUtil.getUserURL("http://api.video-app.example/api/v1/users/:uid", uid),
				params, new JsonResponseHandler() {
			@Override
			public void onResponse(String json) {
				// A failed request gives null; the stored user then stays as it is.
				if (json != null) {
					try {
						new UserUpdateHandler(ProfileUpdateService.this, true, null).onSuccess(new JSONObject(json));
					} catch (JSONException e) {
						Log.w(TAG, "failed to parse profile update response. cause:" + e.getMessage());
					}
				}
			}
		});
	}

	/**
	 * Uploads the image as FileUploadService does (an upload token from /files/tokens, then the file
	 * into the "wanpai_image" bucket named by its MD5) and returns its URL, or null when it failed.
	 */
	private String uploadImage(final String image) {
		// One-element array so the handler can hand back its result; syncGet has run the handler
		// by the time it returns.
		final String[] url = new String[1];
		RestClient.syncGet("https://api.uploads.example/api/v1/files/tokens", null, new JsonResponseHandler() {
			@Override
			public void onResponse(String message) {
				if (message != null) {
					try {
						JSONObject jsonObject = new JSONObject(message);
						// Any code other than 0 leaves the result null.
						if (jsonObject.getInt("code") == 0) {
							String imgToken = jsonObject.getJSONObject("result").getString("image_token");
							// Named by the MD5 of the content, so the same file always gets the
							// same key and URL.
							String key = StringUtil.fileMd5(image) + ".jpg";
							UpClient.resumablePutFile(new UpService(new UpTokenClient(imgToken)),
									"wanpai_image", key, image, null);
							url[0] = "http://images.example/" + key;
						}
					} catch (Exception e) {
						// Catches failures of the upload and the MD5 too, not only of parsing; any
						// of them gives null.
						Log.w(TAG, "failed to upload image " + image + ". cause:" + e.getMessage());
					}
				}
			}
		});
		return url[0];
	}
}
