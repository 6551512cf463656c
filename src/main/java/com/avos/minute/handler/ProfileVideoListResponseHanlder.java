/*
 * Turns a JSON API response into a list of Media objects and hands it to a callback, together with
 * the integer code given at construction. The result field may be an object with a media array, a
 * single media object or a bare array, and each shape becomes a list. Error paths fall through to
 * a call with an empty list.
 */
package com.avos.minute.handler;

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

public class ProfileVideoListResponseHanlder extends JsonHttpResponseHandler{
	onCompleteCallback callback;
	
	/**
	 * This code does not come from the response. It is echoed back unchanged so one callback can
	 * tell several requests apart.
	 */
	int code;
	
	public ProfileVideoListResponseHanlder(onCompleteCallback cb, int code){
		callback = cb;
		this.code = code;
	}
	

	public static interface onCompleteCallback{
		void onComplete(List<Media> result, int code);
	}
	
	@Override
	public void onSuccess(JSONObject response){
		try{
			// A missing "code" key, a nonzero code or an unreadable result calls back below with an
			// empty list.
			int err_code = response.getInt("code");
			if(err_code==0){
				// The quoted 'Z' is matched as plain text, so the time zone comes from the
				// formatter's default and not from the string.
				Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
				// The anonymous TypeToken subclass keeps the generic type LinkedList<Media> at run
				// time, so Gson builds Media elements.
				Type listType = new TypeToken<LinkedList<Media>>() {}.getType();	
				
				Object result = response.get("result");
				List<Media> list = new LinkedList<Media>();
				// An object with a "media" key has that array unwrapped, and any other object is
				// read as one Media. A bare array is read directly, and any other value leaves the
				// list empty.
				if(result instanceof JSONObject){
					if(((JSONObject) result).has("media")){
						list = gson.fromJson(((JSONObject) result).getJSONArray("media").toString(), listType);
					}
					else{
						list.add(gson.fromJson(result.toString(), Media.class));
					}
				}
				else if(result instanceof JSONArray){
					list = gson.fromJson(result.toString(), listType);
				}
				
				if(callback!=null){
					callback.onComplete(list, code);
					// Returning here stops the empty-list fallback below from making a second
					// call.
					return;
				}				
			}
		}
		catch(JSONException e){
			e.printStackTrace();
		}
		if(callback!=null){
			callback.onComplete(new LinkedList<Media>(), code);
		}
	}
	
}
