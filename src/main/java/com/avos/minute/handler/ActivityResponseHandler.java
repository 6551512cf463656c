/*
 * Turns a JSON activity response into a filtered list of ActivityItem objects and hands it to a
 * single callback. The async HTTP library calls onSuccess or onFailure. onSuccess checks the
 * server's code field, parses result with Gson in whichever of three shapes it arrives, and drops
 * unusable items through filter before reporting. A non-zero code, a JSON error or a failed
 * request reports an empty list instead, so a non-null callback gets either items or an empty
 * list, never null.
 */
package com.avos.minute.handler;

import android.util.Log;

import com.avos.minute.Constants;
import com.avos.minute.data.ActivityItem;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityResponseHandler  extends JsonHttpResponseHandler{

	private static final String TAG = ActivityResponseHandler.class
			.getSimpleName();

	public interface onCompleteCallback {

		void onComplete(List<ActivityItem> activities);
	}
	
	onCompleteCallback callback;
	
	public ActivityResponseHandler (onCompleteCallback callback){
		this.callback = callback;
	}
	
	@Override
	public void onFailure(Throwable e, JSONObject errorResponse) {
		if(callback != null){
			callback.onComplete(new ArrayList<ActivityItem>());
		}
	}
	
	
	@Override
	public void onSuccess(JSONObject response) {
		try {
			// A missing code field throws JSONException, which ends in the empty-list report
			// below.
			int code = response.getInt("code");
			if (code == 0) {
				Gson gson = new GsonBuilder().setDateFormat(
						"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
				Type activityListType = new TypeToken<LinkedList<ActivityItem>>() {
				}.getType();
				// result may be an object wrapping a media array, a single item object or a bare
				// array; any other type leaves the list empty.
				Object result = response.get("result");
				List<ActivityItem> resultList = new LinkedList<ActivityItem>();
				if(result instanceof JSONObject){
					if(((JSONObject)result).has("media")){
						resultList = gson.fromJson(((JSONObject)result).getJSONArray("media").toString(),
								activityListType);
					} else {
						resultList.add(gson.fromJson(result.toString(), ActivityItem.class)) ;
					}
				} else if (result instanceof JSONArray) {
					resultList = gson.fromJson(result.toString(),
							activityListType);
				}
				// Runs before the callback, so callers only ever see items that passed the action
				// check.
				resultList = filter(resultList);
				if(callback != null) {
					callback.onComplete(resultList);
					return;
				}
			}
		} catch (JSONException e) {
			Log.w(TAG, "failed to parse ActivityResponse. cause:"
					+ e.getMessage());
		}
		// Reached on a non-zero code or a JSONException.
		if(callback != null) {
			callback.onComplete(new ArrayList<ActivityItem>());
		}
		
	}
	
	
	//filter 掉action不是很好处理的消息
	public List<ActivityItem> filter(List<ActivityItem> result){
		List<ActivityItem>  filtered = new LinkedList<ActivityItem>();
		for (ActivityItem item : result) {
			// Keeps items whose action is below the length of Constants.ACTIVITY_ACTION_LIST; if
			// that array held 5 entries, actions 0 to 4 pass and 5 is dropped.
			if(item.getAction() < Constants.ACTIVITY_ACTION_LIST.length)
				filtered.add(item);
		}
		return filtered;
	}
	
	

}
