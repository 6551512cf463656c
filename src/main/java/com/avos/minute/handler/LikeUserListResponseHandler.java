/*
 * Parses a list of Like records from a response and reports it with the server code, using -1 for
 * any failure. Only a top-level result array is parsed; an object or other value under result
 * yields an empty list with code 0. Dates are read with the same ISO-style pattern the other
 * handlers use.
 */
package com.avos.minute.handler;

import android.util.Log;

import com.avos.minute.data.Like;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.lang.reflect.Type;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LikeUserListResponseHandler extends JsonHttpResponseHandler {

	private static final String TAG = LikeUserListResponseHandler.class
			.getSimpleName();

	private onCompleteCallback callback;

	public interface onCompleteCallback {
		/**
		 * code -1 is error.
		 * 
		 * @param likes
		 * @param code
		 *            服务器返回的code变量,-1为error.
		 */

		void onComplete(List<Like> likes, int code);
	}

	public LikeUserListResponseHandler(onCompleteCallback callback) {
		this.callback = callback;
	}

	@Override
	public void onSuccess(JSONObject response) {

		// Initialized here so that the -1 report after a JSONException sends an empty list rather
		// than null.
		List<Like> resultList = new LinkedList<Like>();
		try {
			int code = response.getInt("code");
			if (code == 0) {
				Gson gson = new GsonBuilder().setDateFormat(
						"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
				Type likeListType = new TypeToken<LinkedList<Like>>() {
				}.getType();
				Object result = response.get("result");
				if (result instanceof JSONArray) {
					resultList = gson.fromJson(result.toString(),
							likeListType);
				}
				if (callback != null) {
					callback.onComplete(resultList, code);
					return;
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
			Log.w(TAG, "failed to parse LikedUserListResponse. cause:"
					+ e.getMessage());
		}
		if (callback != null) {
			// Reached on a non-zero code or a JSONException, for example a missing code field. The
			// server's own non-zero code is replaced by -1.
			callback.onComplete(resultList, -1);
		}

	}

	@Override
	public void onFailure(Throwable e, JSONObject errorResponse) {
		if (callback != null) {
			callback.onComplete(new LinkedList<Like>(), -1);
		}
	}
}
