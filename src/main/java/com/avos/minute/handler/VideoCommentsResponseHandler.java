/*
 * Parses a comment list reply into Comment objects and passes them to the callback together with
 * the integer given at construction, so the callback can tell which request replied. The callback
 * runs once per reply that reaches onSuccess: with the parsed list on code 0, otherwise with an
 * empty list.
 */
package com.avos.minute.handler;

import android.util.Log;

import com.avos.minute.data.Comment;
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

public class VideoCommentsResponseHandler extends JsonHttpResponseHandler {
	private static final String TAG = VideoCommentsResponseHandler.class.getSimpleName();

	private onCompleteCallback callback = null;
	/**
	 * Echoed unchanged to the callback; it is separate from the server's "code" field.
	 */
	private int responseCode = 0;
	
	public VideoCommentsResponseHandler(onCompleteCallback callback, int code) {
		this.callback = callback;
		responseCode = code;
	}

	@Override
	public void onSuccess(JSONObject response) {
        List<Comment> resultlist = new LinkedList<Comment>();
        
        try {
            int code = response.getInt("code");
            
            if (code == 0) {
            	GsonBuilder gsonb = new GsonBuilder();
                gsonb.setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            	Gson gson = gsonb.create();
            	
            	JSONArray result = response.getJSONArray("result");
                Type listType = new TypeToken<LinkedList<Comment>>() {}.getType(); 
                resultlist = gson.fromJson(result.toString(), listType);
                
                if (callback != null) {
                	callback.callback(resultlist, responseCode);
                }
                return;
            }
		} catch (JSONException e) {
			Log.w(TAG, "failed to parse VideoCommentsResponse. cause:" + e.getMessage());
		}
        
        // Reached for a nonzero code or a parse error; resultlist is still the empty list created
        // above, because it is reassigned only after parsing succeeds.
        if (callback != null) {
        	callback.callback(resultlist, responseCode);
        }
    }

	public interface onCompleteCallback {
		/**
		 * callback function after get comments from server
		 * @param comments get comments
		 * @param code the code the handler was created with
		 */
		public void callback(List<Comment> comments, int code);
	}
}
