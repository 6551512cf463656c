package com.avos.minute.auth;

import android.content.Context;

import com.avos.minute.PlayshotApplication;
import com.avos.minute.data.Account;
import com.avos.minute.handler.UserSignUpResponseHandler;
import com.avos.minute.tools.RestClient;
import com.loopj.android.http.RequestParams;

/**
 * Runs after a social network login was stored: signs the account up at the backend (an account
 * that already exists is signed in by UserSignUpResponseHandler). For a user who is signed in
 * already (the share switches of MediaPublishActivity) the network account is only bound: it is
 * kept, and the session stays with that user.
 */
public class CommonAuthorizeCallback implements ThirdPartyAuthorizeCallback {

	private Context mContext;
	private String clientCode;
	private String socialType;
	private boolean internalLoginFlag;
	private boolean autoShare;
	private ThirdPartyAuthorizeCallback auxCallback;

	public CommonAuthorizeCallback(Context context, String clientCode, String socialType,
			boolean internalLoginFlag, boolean autoShare, ThirdPartyAuthorizeCallback auxCallback) {
		this.mContext = context;
		this.clientCode = clientCode;
		this.socialType = socialType;
		this.internalLoginFlag = internalLoginFlag;
		this.autoShare = autoShare;
		this.auxCallback = auxCallback;
	}

	public CommonAuthorizeCallback(Context context, String socialType, boolean internalLoginFlag,
			boolean autoShare) {
		this(context, ((PlayshotApplication) context.getApplicationContext()).getClientCode(),
				socialType, internalLoginFlag, autoShare, null);
	}

	@Override
	public void afterAuthrozeCallback() {
		if (((PlayshotApplication) mContext.getApplicationContext()).isAuthorized()) {
			return;
		}
		Account account = ThirdpartyAccountKeeper.getInstance(socialType).readAccount(mContext);
		RequestParams params = new RequestParams();
		params.put("clientCode", clientCode);
		params.put("userid", account.getUid());
		params.put("social_type", socialType);
		params.put("username", account.getName());
		params.put("avatar", account.getAvatar());
		params.put("description", account.getDescription());
		params.put("gender", account.getGender());
		params.put("location", account.getLocation());
		RestClient.post(mContext, "https://service.example/api/v1/signup", params,
				new UserSignUpResponseHandler(mContext, clientCode, account.getUid(), socialType,
						internalLoginFlag, autoShare, auxCallback));
	}
}
