/*
 * Converts a media response into a list of Media objects for one callback. The result value may be
 * an object wrapping a media array, a single media object or a bare array. Gson parses it with a
 * fixed ISO-style date pattern. The callback receives only the list, so an empty list stands for a
 * failed request, a non-zero code, and a response with no media alike.
 */
package com.avos.minute.handler;

import android.util.Log;

import com.avos.minute.data.Media;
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

public class MediaListResponseHandler extends JsonHttpResponseHandler {

	private static final String TAG = MediaListResponseHandler.class
			.getSimpleName();

	public interface onCompleteCallback {
		void onComplete(List<Media> medias);
	}

	public MediaListResponseHandler(onCompleteCallback callback) {
		this.callback = callback;
	}

	/**
	 * Declared after the constructor but still set by it, because the null initializer runs before
	 * the constructor body.
	 */
	private onCompleteCallback callback = null;

	@Override
	public void onSuccess(JSONObject response) {
		List<Media> resultList = new LinkedList<Media>();
		try {
			int code = response.getInt("code");
			if (code == 0) {
				Gson gson = new GsonBuilder().setDateFormat(
						"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
				Type mediaListType = new TypeToken<LinkedList<Media>>() {
				}.getType();
				Object result = response.get("result");
				if (result instanceof JSONObject) {
					if (((JSONObject) result).has("media")) {
						resultList = gson.fromJson(((JSONObject) result)
								.getJSONArray("media").toString(),
								mediaListType);
					} else {
						resultList.add(gson.fromJson(result.toString(),
								Media.class));
					}

				} else if (result instanceof JSONArray) {
					resultList = gson.fromJson(result.toString(),
							mediaListType);
				}

				if (callback != null) {
					callback.onComplete(resultList);
				}
				// Returns even when the callback is null, so a zero code is not reported a second
				// time below.
				return;
			}
		} catch (JSONException e) {
			Log.w(TAG, "failed to parse MediaListResponse. cause:"
					+ e.getMessage());
		}
		if (callback != null) {
			callback.onComplete(resultList);
		}
	}

	@Override
	public void onFailure(Throwable e, JSONObject errorResponse) {
		// A failed request calls back as a non-zero code does, with an empty list.
		if (callback != null) {
			callback.onComplete(new LinkedList<Media>());
		}
	}

}
