/*
 * Parses a ranking summary reply whose "result" is an array of groups into UserRankSummary
 * objects. Each group carries a name, a type, an icon and a nested "users" list. The callback runs
 * once per reply: with the parsed groups on code 0, and with an empty list on a nonzero code or a
 * request failure. Groups are added in array order.
 */
package com.avos.minute.handler;

import android.util.Log;

import com.avos.minute.data.User;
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

public class UserSummaryResponseHandler extends JsonHttpResponseHandler {
	private static final String TAG = UserSummaryResponseHandler.class.getSimpleName();
	
	UserSummaryResponseCallback callback = null;
	
	public interface UserSummaryResponseCallback {
		void onFinished(List<UserRankSummary> summaries);
	}
	
	public UserSummaryResponseHandler(UserSummaryResponseCallback callback) {
		this.callback = callback;
	}
	
	@Override
	public void onSuccess(JSONObject response) {
		List<UserRankSummary> summaries = new ArrayList<UserRankSummary>();
		
		try {
            int code = response.getInt("code");
            
            if (code == 0) {
            	GsonBuilder gsonb = new GsonBuilder();
                gsonb.setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            	Gson gson = gsonb.create();
            	
            	JSONArray result = response.getJSONArray("result");
            	Type listType = new TypeToken<LinkedList<User>>() {}.getType(); 
            	
            	// If a group fails to parse, the loop stops, and the groups already added still go
            	// to the callback after the catch.
            	for (int i = 0; i < result.length(); i++) {
            		UserRankSummary summary;
            		JSONObject data = result.getJSONObject(i);
            		if (data != null) {
            			summary = new UserRankSummary();
            			summary.name = data.getString("name");
            			summary.type = data.getString("type");
            			summary.iconUrl = data.getString("icon");
            			summary.users = gson.fromJson(data.getString("users"), listType);
            			summaries.add(summary);
            		}
            	}
            	
            	if (callback != null) {
            		callback.onFinished(summaries);
            	}
            	
            	return;
            }
		} catch (JSONException e) {
			Log.w(TAG, "failed to parse RelationShipResponse. cause:" + e.getMessage());
		}
		
		// Reached on a nonzero code or a parse error; summaries holds any groups parsed so far,
		// possibly none.
		if (callback != null) {
			callback.onFinished(summaries);
		}
	}

	@Override
	public void onFailure(Throwable e, JSONObject errorResponse) {
		List<UserRankSummary> summaries = new ArrayList<UserRankSummary>();
		if (callback != null) {
    		callback.onFinished(summaries);
    	}
	}
	
	/**
	 * Plain holder for one ranking group; onSuccess fills its fields directly.
	 */
	public static class UserRankSummary {
		public String name;
		public String type;
		public String iconUrl;
		public List<User> users;
	}
}
