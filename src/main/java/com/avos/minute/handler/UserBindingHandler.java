/*
 * Turns a binding reply into one call on the optional callback: code 0 with an empty cause on
 * success, the server's code and its "error" text for other codes, and -1 with an empty cause when
 * the reply cannot be read or the request fails.
 */
package com.avos.minute.handler;

import android.content.Context;

import com.loopj.android.http.JsonHttpResponseHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class UserBindingHandler extends JsonHttpResponseHandler {
	Context mContext;
	ThirdPartyBindingCallback callback;

	public UserBindingHandler(Context context, ThirdPartyBindingCallback callback) {
		this.mContext = context;
		this.callback = callback;
	}

	@Override
	public void onSuccess(JSONObject response) {
        try {
            int code = response.getInt("code");
            if (code == 0) {
            	if (callback != null) {
            		callback.onBindingResult(code, "");
            	}
            } else {
            	if (callback != null) {
            		// optString gives an empty string when "error" is absent, so the cause passed
            		// here is not null.
            		callback.onBindingResult(code, response.optString("error"));
            	}
            }
        } catch (JSONException e) {
        	if (callback != null) {
        		callback.onBindingResult(-1, "");
        	}
        }
    }

	@Override
	public void onFailure(Throwable e, JSONObject errorResponse) {
    	if (callback != null) {
    		callback.onBindingResult(-1, "");
    	}
    }
}
