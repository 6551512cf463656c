/*
 * Handles the sign-up reply much as sign-in does. On code 0 it stores the parsed User and
 * registers the device's installation id without waiting for that reply. It then shares a message
 * to the social network if asked, and opens the recommend-users screen for a result unless the
 * sign-in flag is set. On failure, a reply code of 3 makes it retry as a sign-in with the stored
 * user id and social type, handing its flags and callback to a new UserSignInResponseHandler,
 * which then handles the outcome. Any other failure, a nonzero success code or a parse error ends
 * in a long toast posted to the UI thread.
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
import com.avos.minute.util.SocialShareUtils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.json.JSONException;
import org.json.JSONObject;

public class UserSignUpResponseHandler extends JsonHttpResponseHandler {
    private static final String TAG = UserSignUpResponseHandler.class.getSimpleName();

	private String clientCode = "";
	/**
	 * Read only by the sign-in fallback in onFailure.
	 */
	private String userId = "";
	private String social_type = "";
	private Context mContext = null;
	private boolean internalLoginFlag = false;
	private boolean autoShareMsg = false;
	private ThirdPartyAuthorizeCallback auxCallback = null;

	public UserSignUpResponseHandler(Context context, String clientCode, String userId,
			String social_type, boolean isSigninFlag, boolean isShareMsg,
			ThirdPartyAuthorizeCallback callback) {
		this.mContext = context;
		this.clientCode = clientCode;
		this.userId = userId;
		this.social_type = social_type;
		internalLoginFlag = isSigninFlag;
		autoShareMsg = isShareMsg;
		this.auxCallback = callback;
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
              	prm.put("uid", wpUser != null ? wpUser.getObjectId() : "");
             	prm.put("device_type", "Android");
               	prm.put("device_token", AVInstallation.getCurrentInstallation().getInstallationId());
               	RestClient.post(mContext, "http://service.example/api/v1/installations", prm, new VoidHandler());
                Log.d(TAG, "send device_token: " + AVInstallation.getCurrentInstallation().getInstallationId());
            	
                // try to publish a message to the social network now.
                if (this.autoShareMsg) {
                	// Runs before the recommend screen is launched and uses the same social type
                	// the account was created with.
                	SocialShareUtils.shareMessageToNetwork(mContext, social_type);
                }
                if (!internalLoginFlag) {
                	// direct to newer-recommend activity
                    Intent intent = new Intent(mContext, RecommendUsersActivity.class);
                    intent.putExtra("com.avos.minute.social_type", social_type);
                    ((Activity)mContext).startActivityForResult(intent, 1112);
                }
                // Returning here keeps a successful sign-up from reaching the failure toast.
                return;
            }
        } catch (JSONException e) {
            Log.w(TAG, "failed to parse UserSignUpResponse. cause:" + e.getMessage());
        }
        
        ((Activity)mContext).runOnUiThread(new Runnable() {
			@Override
			public void run() {
                // handle failed signup here.
				Toast.makeText(mContext, 
						mContext.getResources().getString(R.string.warning_failed_signin_wanpai), 
						Toast.LENGTH_LONG).show();
			}
        });
    }

	@Override
	public void onFailure(Throwable e, JSONObject errorResponse) {
		try {
			// A missing "code" throws JSONException, which is logged and ends in the toast below.
			int code = errorResponse.getInt("code");
			
			if (code == 3) {	// code 3: sign in as the existing user instead
                RequestParams prm = new RequestParams();
				prm.put("userid", this.userId);
				prm.put("social_type", this.social_type);
				// The sign-in flag and callback are passed through, so the sign-in handler decides
				// about the recommend screen just as a successful sign-up would; the share step
				// does not run on this path.
				RestClient.post(mContext, "https://service.example/api/v1/signin", prm, 
						new UserSignInResponseHandler(mContext, internalLoginFlag, 
								social_type, auxCallback));
				// Returning skips this handler's toast, since the sign-in handler shows its own
				// toast if it fails.
				return;
			}
			
			// getString throws when "error" is absent, so in that case this log line is replaced
			// by the parse-error log below.
			Log.w(TAG, "failed to signup. code=" + code + ", msg=" + errorResponse.getString("error"));
		} catch (JSONException jsone) {
			Log.w(TAG, "failed to parse UserSignUpResponse. cause: " + jsone.getMessage());	
		}
		
    	// handle failed signup here.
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
