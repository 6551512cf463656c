/*
 * Maps both the HTTP failure path and the JSON success path to a single boolean, which is handed
 * to an optional callback.
 */
package com.avos.minute.handler;

import android.util.Log;

import com.loopj.android.http.JsonHttpResponseHandler;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reports whether a like or unlike went through: success when the server answers code 0.
 */
public class VideoLikeResponseHandler extends JsonHttpResponseHandler {

	private static final String TAG = VideoLikeResponseHandler.class.getSimpleName();

	private onCompleteCallback callback;

	public interface onCompleteCallback {
		void callback(boolean isSuccess);
	}

	public VideoLikeResponseHandler(onCompleteCallback callback) {
		this.callback = callback;
	}

	@Override
	public void onFailure(Throwable e, JSONObject errorResponse) {
		// The callback may be null, in which case the result is dropped.
		if (callback != null) {
			callback.callback(false);
		}
	}

	@Override
	public void onSuccess(JSONObject response) {
		// Starts as false, so a reply whose code is missing or is not an int counts as failure.
		boolean isSuccess = false;
		try {
			isSuccess = response.getInt("code") == 0;
		} catch (JSONException e) {
			Log.w(TAG, "failed to parse VideoLikeResponse. cause:" + e.getMessage());
		}
		if (callback != null) {
			callback.callback(isSuccess);
		}
	}
}
