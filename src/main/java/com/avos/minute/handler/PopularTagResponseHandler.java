/*
 * Parses a response whose result is a plain array of Tag objects and passes the list to a
 * callback. Non-zero codes and JSON errors leave the list empty and end in the same single
 * callback call as success.
 */
package com.avos.minute.handler;

import android.util.Log;

import com.avos.minute.data.Tag;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.lang.reflect.Type;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PopularTagResponseHandler extends JsonHttpResponseHandler {

	private static final String TAG = PopularTagResponseHandler.class
			.getSimpleName();

	public interface onCompleteCallback {
		void onComplete(List<Tag> tags);
	}

	private onCompleteCallback callback = null;

	public PopularTagResponseHandler(onCompleteCallback cb) {
		this.callback = cb;
	}

	@Override
	public void onSuccess(JSONObject response) {

		List<Tag> resultList = new LinkedList<Tag>();
		try {
			int code = response.getInt("code");
			Type tagListType = new TypeToken<LinkedList<Tag>>() {
			}.getType();
			if (code == 0) {
				Gson gson = new Gson();
				// result must be an array; an object here throws JSONException, and the callback
				// then gets an empty list.
				JSONArray result = response.getJSONArray("result");
				resultList = gson
						.fromJson(result.toString(), tagListType);
			}
		} catch (JSONException e) {
			Log.w(TAG, "failed to parse FeaturedTagResponse. cause:"
					+ e.getMessage());
		}

		if (callback != null) {
			callback.onComplete(resultList);
		}
	}

}
