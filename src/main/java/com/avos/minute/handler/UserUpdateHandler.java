/*
 * Parses a user-update reply into a User and passes it to the callback, or passes null when the
 * code is not 0 or the reply cannot be parsed. Only when the handler was built with isSelf true is
 * the result also written to the local store through WPUserKeeper, before the callback runs.
 */
package com.avos.minute.handler;

import android.content.Context;
import android.util.Log;

import com.avos.minute.auth.WPUserKeeper;
import com.avos.minute.data.User;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.loopj.android.http.JsonHttpResponseHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class UserUpdateHandler extends JsonHttpResponseHandler {
    private static final String TAG = UserUpdateHandler.class.getSimpleName();
    
    Context mContext;
    boolean isSelf;
    UserUpdateCallback callback = null;
    
    public UserUpdateHandler(Context ctx, boolean isSelf, UserUpdateCallback callback) {
    	this.mContext = ctx;
    	this.isSelf = isSelf;
    	this.callback = callback;
    }

    @Override
    public void onSuccess(JSONObject response) {
        try {
            int code = response.getInt("code");
            if (code == 0) {
            	GsonBuilder gsonb = new GsonBuilder();
                gsonb.setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            	Gson gson = gsonb.create();
            	
                JSONObject result = response.getJSONObject("result");
                User user = gson.fromJson(result.toString(), User.class);
                if (isSelf) {
                	// update local cache if self updated
                	WPUserKeeper.keepUser(mContext, user);
                }
                
                if (callback != null) {
                	callback.callback(user);
                }
                // Returning keeps a successful update from also delivering null below.
                return;
            }
        } catch (JSONException e) {
            Log.w(TAG, "failed to parse UserUpdateResponse. cause:" + e.getMessage());
        }
        
        if (callback != null) {
        	callback.callback(null);
        }
    }
    
    /**
     * A null argument marks failure, so implementations need to check it before use.
     */
    public interface UserUpdateCallback {
    	public void callback(User user);
    }
}
