/*
 * Reads a featured-tags response that holds two tag groups, image_tag and text_tag, each with its
 * own tags array, and delivers both lists with a result code. Gson turns each array into a
 * LinkedList of Tag. A failed request or a parse error reports with -1, passing whatever lists
 * were built before the error. A zero code with no callback returns without reporting.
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

public class FeaturedTagResponseHandler extends JsonHttpResponseHandler {

	private static final String TAG = FeaturedTagResponseHandler.class
			.getSimpleName();

	onCompleteCallback callback;

	public interface onCompleteCallback {
		void onComplete(List<Tag> imageTagResult, List<Tag> textTagResult, int resultCode);
	}

	public FeaturedTagResponseHandler(onCompleteCallback handler) {
		this.callback = handler;
	}

	@Override
	public void onFailure(Throwable e, JSONObject errorResponse) {
		if(callback != null) {
			callback.onComplete(new LinkedList<Tag>(), new LinkedList<Tag>(), -1);
		}
	}

	@Override
	public void onSuccess(JSONObject response) {

		// Start empty so an error before or between the two parses still hands lists, not null, to
		// the callback. If the image tags parse and the text tags then throw, the parsed image
		// list is kept.
		List<Tag> imageResultList = new LinkedList<Tag>();
		List<Tag> textResultList = new LinkedList<Tag> ();
		try {
			int code = response.getInt("code");
			Type tagListType = new TypeToken<LinkedList<Tag>>() {
			}.getType();
			if (code == 0) {
				JSONObject resultJson = response.getJSONObject("result");
				if(resultJson != null){
					JSONObject imageTagsJson = resultJson.getJSONObject("image_tag");
					JSONObject textTagsJson =  resultJson.getJSONObject("text_tag");
					Gson gson = new Gson();
					if(imageTagsJson != null){
						JSONArray imageTagResult = imageTagsJson.getJSONArray("tags");
						imageResultList = gson.fromJson(imageTagResult.toString(), tagListType);
					}
					if(textTagsJson != null){
						JSONArray textTagResult = textTagsJson.getJSONArray("tags");
						textResultList = gson.fromJson(textTagResult.toString(), tagListType);
					}
					if(callback != null) {
						callback.onComplete(imageResultList, textResultList, code);
						return;
					}
				}
				// Returns here so that a zero code is never also reported as -1 below.
				return;
			}
		} catch (JSONException e) {
			Log.w(TAG, "failed to parse FeaturedTagResponse. cause:"
					+ e.getMessage());
		}
		if(callback != null) {
			callback.onComplete(imageResultList, textResultList, -1);
		}

	}

}
