/*
 * Handles ShareSDK platform callbacks for sign-in and sharing. A completed authorize, or a
 * user-info result without data, asks the platform for the user's profile with showUser; a
 * user-info result with data is mapped, per platform name, into an Account that
 * ThirdpartyAccountKeeper stores before the optional callback runs. Share outcomes and failed
 * sign-ins show toasts from the app's string resources, while cancelled sign-ins are only logged.
 */
package com.avos.minute.auth.listener;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.wechat.utils.WechatClientNotExistException;

import com.avos.minute.R;
import com.avos.minute.auth.ThirdPartyAuthorizeCallback;
import com.avos.minute.auth.ThirdpartyAccountKeeper;
import com.avos.minute.data.Account;
import com.avos.minute.util.StringUtil;

import java.util.HashMap;

public class AuthorizeActionListener implements PlatformActionListener {

	private static final String TAG = AuthorizeActionListener.class.getSimpleName();
	/**
	 * Used for toasts, string resources and as the context handed to ThirdpartyAccountKeeper;
	 * callback may be null and is checked before each use.
	 */
	Context mContext;
	ThirdPartyAuthorizeCallback callback; 
	
	public AuthorizeActionListener(Context context, ThirdPartyAuthorizeCallback callback){
		super();
		mContext = context;
		this.callback = callback;
	}

	@Override
	public void onCancel(Platform weibo, int action) {
		try {
			Log.d(TAG, weibo.getName() + " authorize canceled");
			// Only share cancellations reach the user; a cancelled authorize is only logged, and
			// any exception here is printed rather than thrown back into the SDK.
			if(Platform.ACTION_SHARE == action){
				// The callback can arrive on a thread without a Looper, and Toast needs one, so the
				// toast is shown on the main thread.
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(mContext, mContext.getResources().getString(R.string.text_share_cancelled),
								Toast.LENGTH_SHORT).show();
					}
				});
			}
		
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void onComplete(Platform weibo, int action,
			HashMap<String, Object> res) {
		Log.d(TAG, weibo.getName() + " action complete " + action);
		// after authorizing (or user info without data) request the user info
		if (action == Platform.ACTION_AUTHORIZING
				|| (action == Platform.ACTION_USER_INFOR && res == null)) {
			if (weibo.getName().equals("SinaWeibo")) {
				weibo.showUser(null);
				
			} else if (weibo.getName().equals("TencentWeibo")) {
				weibo.showUser(null);
				
			} else if (weibo.getName().equals("Renren")) {
				weibo.showUser(null);
				
			} else if (weibo.getName().equals("QZone")) {
				weibo.showUser(null);
				
			}
			
		} else if(action == Platform.ACTION_USER_INFOR){
			if (weibo.getName().equals("SinaWeibo")) {
				// Each platform uses its own response keys; Sina and Tencent take the user id from
				// the map (idstr, openid), while Renren and QZone take it from the platform's
				// stored credentials via getDb().getUserId().
				String uid = (String) res.get("idstr");
				String nickName = (String) res.get("name");
				String headUrl = (String) res.get("profile_image_url");
				
				Account wAccount = new Account(uid, nickName, "sina");
				wAccount.setAvatar(headUrl);
				wAccount.setDescription((String) res.get("description"));
				wAccount.setGender((String) res.get("gender"));
				wAccount.setLocation((String) res.get("location"));
				
				// Each platform is filed under its own ThirdpartyAccountKeeper key string, and
				// keepAccount runs before afterAuthrozeCallback so the account is stored when the
				// callback is invoked.
				ThirdpartyAccountKeeper keeper = ThirdpartyAccountKeeper.getInstance("1");
				keeper.keepAccount(mContext, wAccount);
				
				if(callback != null){
					callback.afterAuthrozeCallback();
				}
			} else if(weibo.getName().equals("TencentWeibo")){
				String openid = (String) res.get("openid");
				String name = (String) res.get("name");
				String headUrl = (String) res.get("head");
				
				Account tAccount = new Account(openid, name, "tencent");
				tAccount.setAvatar(headUrl);
				tAccount.setLocation((String) res.get("location"));
				tAccount.setDescription( (String) res.get("introduction"));
				
				ThirdpartyAccountKeeper keeper = ThirdpartyAccountKeeper.getInstance("2");
				keeper.keepAccount(mContext, tAccount);
				
				if(callback != null){
					callback.afterAuthrozeCallback();
				}
			} else if (weibo.getName().equals("Renren")) {
				String uid = weibo.getDb().getUserId();
				String name = (String) res.get("name");
				String headUrl = (String) res.get("headurl");
				
				Account rAccount = new Account(uid, name, "renren");
				rAccount.setAvatar(headUrl);
				
				ThirdpartyAccountKeeper keeper = ThirdpartyAccountKeeper.getInstance("7");
				keeper.keepAccount(mContext, rAccount);
				
				if(callback != null){
					callback.afterAuthrozeCallback();
				}
			} else if (weibo.getName().equals("QZone")) {
				String uid = weibo.getDb().getUserId();
				String name = (String) res.get("nickname");
				String headUrl = (String) res.get("figureurl_qq_2");
				// When figureurl_qq_2 is empty as judged by StringUtil.empty, figureurl_qq_1 is
				// used instead, which may itself be null.
				if(StringUtil.empty(headUrl))
					headUrl = (String) res.get("figureurl_qq_1");
				
				Account rAccount = new Account(uid, name, "qq");
				rAccount.setAvatar(headUrl);
				rAccount.setGender((String) res.get("gender"));
				
				ThirdpartyAccountKeeper keeper = ThirdpartyAccountKeeper.getInstance("6");
				keeper.keepAccount(mContext, rAccount);
				
				if(callback != null){
					callback.afterAuthrozeCallback();
				}
			}
		}else if (action == Platform.ACTION_SHARE || action > 65535) {
			try{
				// Wechat results are already delivered on the main thread, so their toast is shown
				// directly; the others are posted to it.
				if(weibo.getName().equals("Wechat") || weibo.getName().equals("WechatMoments")){
					Toast.makeText(mContext, mContext.getResources().getString(R.string.text_share_success),
							Toast.LENGTH_SHORT).show();
				}else{
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(mContext, mContext.getResources().getString(R.string.text_share_success),
									Toast.LENGTH_SHORT).show();
						}
					});
				}
			}catch(Exception e){
				
			}
		}

	}

	@Override
	public void onError(Platform weibo, int action, Throwable e) {
		Log.d(TAG,weibo.getName() + " action(" +action+ ") error:" + e.getMessage());
		try{
			// Only share and authorize errors show a toast; errors for any other action are only
			// logged.
			if(Platform.ACTION_SHARE == action){
				// Final so the posted Runnable can capture it; a missing Wechat client gets its
				// own message, and every other share failure gets the generic one.
				final String promoteMsg;
				if(e != null && e instanceof WechatClientNotExistException){
					promoteMsg = mContext.getResources().getString(R.string.message_wechat_client_not_exist);
				}else{
					promoteMsg = mContext.getResources().getString(R.string.text_share_failed);
				}
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(mContext, promoteMsg, Toast.LENGTH_SHORT).show();
					}
				});
			}else if(Platform.ACTION_AUTHORIZING == action){
				// A failed authorize arrives on the main thread.
				Toast.makeText(mContext, mContext.getResources().getString(R.string.warning_failed_signin_wanpai),
						Toast.LENGTH_SHORT).show();
			}
		}catch(Exception ex){
			
		}
	}
}
