/*
 * Parses a JSON timeline response into a list of Media and passes it to a callback. The callback
 * is called only when the code is 0. A nonzero code returns without a call, and a JSON read error
 * only prints its stack trace.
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

public class TimelineResponseHandler extends JsonHttpResponseHandler {
	onCompleteCallback callback;
	
	public TimelineResponseHandler(onCompleteCallback cb){
		callback = cb;
	}
	
	public static interface onCompleteCallback{
		void onComplete(List<Media> result);
	}
	
	@Override
	public void onSuccess(JSONObject response){
		try{
			int code = response.getInt("code");
			if(code==0){
				// Timestamps use a fixed pattern with milliseconds and a literal Z.
				Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
				Type listType = new TypeToken<LinkedList<Media>>() {}.getType();	
				
				Object result = response.get("result");
				List<Media> list = new LinkedList<Media>();
				// An object with a "media" array is unwrapped, another object becomes a one-item
				// list, and a bare array is read whole. Any other value gives an empty list, which
				// is still passed on.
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
					callback.onComplete(list);
				}				
			}
		}
		catch(JSONException e){
			e.printStackTrace();
		}
	}
	
}
