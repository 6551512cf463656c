/*
 * Parses the reply to posting a comment into a one-element Comment list and reports it through the
 * callback interface that VideoCommentsResponseHandler defines. On success the code the caller
 * gave at construction is passed back, so the callback can tell which request finished. Failed
 * requests, non-zero codes and parse errors report an empty list with -1.
 */
package com.avos.minute.handler;

import android.util.Log;

import com.avos.minute.data.Comment;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CommentPostResponseHandler extends JsonHttpResponseHandler{

	private static final String TAG = CommentPostResponseHandler.class
			.getSimpleName();

	private VideoCommentsResponseHandler.onCompleteCallback callback;
	
	int responseCode;
	
	public CommentPostResponseHandler (VideoCommentsResponseHandler.onCompleteCallback callback, int code){
		this.callback = callback;
		// Echoed back in place of the server's code, which is 0 whenever the success path reaches
		// the callback.
		this.responseCode = code;
	}
	
	@Override
	public void onFailure(Throwable e, JSONObject errorResponse) {
		if(callback != null){
			callback.callback(new ArrayList<Comment>(), -1);
		}
	}

	@Override
	public void onSuccess(JSONObject response) {
		try {
			int code = response.getInt("code");
			if (code == 0) {
				Gson gson = new GsonBuilder().setDateFormat(
						"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
				JSONObject result = response.getJSONObject("result");
				Comment comment = gson.fromJson(result.toString(),Comment.class);
				List<Comment> list =  new LinkedList<Comment>();
				list.add(comment);
				if(callback != null) {
					callback.callback(list, responseCode);
					return;
				}
			}
		} catch (JSONException e) {
			Log.w(TAG, "failed to parse CommentPostResponse. cause:"
					+ e.getMessage());
		}
		if(callback != null) {
			callback.callback(new ArrayList<Comment>(), -1);
		}
		
	}	
	
	
}
