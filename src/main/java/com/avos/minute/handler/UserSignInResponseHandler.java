/*
 * Handles the sign-in reply. On code 0 it maps "result" to a User and stores it through
 * WPUserKeeper, then registers the device by posting the user id, the device type and the AVOS
 * installation id with a handler that ignores the reply. If the handler was built with the sign-in
 * flag false, it then opens the recommend-users screen for a result. Any other outcome, whether a
 * nonzero code, a parse error or a transport failure, ends in the same long toast posted to the UI
 * thread. The Context is held strongly and cast to Activity, so it must be one.
 */
package com.avos.minute.handler;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.avos.avoscloud.AVInstallation;
import com.avos.minute.PlayshotMainActivity;
import com.avos.minute.R;
import com.avos.minute.RecommendUsersActivity;
import com.avos.minute.auth.ThirdPartyAuthorizeCallback;
import com.avos.minute.auth.WPUserKeeper;
import com.avos.minute.data.User;
import com.avos.minute.tools.RestClient;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.json.JSONException;
import org.json.JSONObject;

public class UserSignInResponseHandler extends JsonHttpResponseHandler {
    private static final String TAG = UserSignInResponseHandler.class.getSimpleName();

	boolean internalLoginFlag = true; // if true, will not enter newer-recommend activity 
	private String social_type = "";
	private ThirdPartyAuthorizeCallback auxCallback = null;
	private Context mContext;

	public UserSignInResponseHandler(Context context, boolean isSigninFlag, String social_type,
			ThirdPartyAuthorizeCallback callback) {
		mContext = context;
		internalLoginFlag = isSigninFlag;
		this.auxCallback = callback;
		this.social_type = social_type;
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
                User wpUser = gson.fromJson(result.toString(), User.class);
                
                WPUserKeeper.keepUser(mContext, wpUser);
                RequestParams prm = new RequestParams();
              	// A null parse result is sent as an empty uid rather than throwing here.
              	prm.put("uid", wpUser != null ? wpUser.getObjectId() : "");
             	prm.put("device_type", "Android");
               	prm.put("device_token", AVInstallation.getCurrentInstallation().getInstallationId());
               	// The device registration does not wait for its reply, which is not inspected, so
               	// sign-in goes on whether or not the registration succeeds.
               	RestClient.post(mContext, "http://service.example/api/v1/installations", prm, new VoidHandler());
                Log.d(TAG, "send device_token: " + AVInstallation.getCurrentInstallation().getInstallationId());
                
                if (!internalLoginFlag) {
                	// direct to newer-recommend activity
                    Intent intent = new Intent(mContext, RecommendUsersActivity.class);
                    // The calling Activity gets request code 1112 back in onActivityResult when
                    // the recommend screen finishes.
                    intent.putExtra("com.avos.minute.social_type", social_type);
                    ((Activity)mContext).startActivityForResult(intent, 1112);
                }
                // This return is the only path that skips the failure toast below.
                return;
            }
        } catch (JSONException e) {
            // After logging, control falls through to the same failure toast as a nonzero code.
            Log.w(TAG, "failed to parse UserSignInResponse. cause:" + e.getMessage());
        }
        
        ((Activity)mContext).runOnUiThread(new Runnable() {
			@Override
			public void run() {
                // handle failed signin here.
				Toast.makeText(mContext, 
						mContext.getResources().getString(R.string.warning_failed_signin_wanpai), 
						Toast.LENGTH_LONG).show();
			}
        });
    }

	@Override
	public void onFailure(Throwable e, JSONObject errorResponse) {
    	// handle failed signin here.
        ((Activity)mContext).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(mContext, 
						mContext.getResources().getString(R.string.warning_failed_signin_wanpai), 
						Toast.LENGTH_LONG).show();
			}
        });
    }
}
