/*
 * Receives ShareSDK results for authorization, profile lookup and sharing on Sina Weibo, Tencent
 * Weibo and Renren. A completed authorization, or a profile lookup that returned no data, triggers
 * showUser(null) to request the profile. A profile that arrives becomes an Account and is stored
 * through ThirdpartyAccountKeeper under that network's code, and then the optional callback runs.
 * Share outcomes show a toast on the main thread, while cancels and errors of other actions are
 * only logged.
 */
package com.avos.minute.listener;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import cn.sharesdk.framework.AbstractWeibo;
import cn.sharesdk.framework.WeiboActionListener;

import com.avos.minute.R;
import com.avos.minute.auth.ThirdPartyAuthorizeCallback;
import com.avos.minute.auth.ThirdpartyAccountKeeper;
import com.avos.minute.data.Account;

import java.util.HashMap;

public class AuthorizeActionListener implements WeiboActionListener {

	private static final String TAG = AuthorizeActionListener.class.getSimpleName();
	Context mContext;
	
	/**
	 * May be null, as when SocialShareUtils installs this listener for shares; storing an account
	 * then triggers nothing further.
	 */
	ThirdPartyAuthorizeCallback callback;
	
	public AuthorizeActionListener(Context ctx, ThirdPartyAuthorizeCallback cb) {
		mContext=ctx;
		callback=cb;
	}

	@Override
	public void onCancel(AbstractWeibo weibo, int action) {
		Log.d(TAG, weibo.getName()+" authorize canceled");
		
		if(action==AbstractWeibo.ACTION_SHARE){
			// Callbacks may arrive on a worker thread with no Looper, and Toast needs one, so the
			// toast is shown on the main thread.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(mContext, mContext.getResources().getString(R.string.text_share_cancelled), Toast.LENGTH_SHORT).show();
				}
			});
		}
	}

	@Override
	public void onComplete(AbstractWeibo weibo, int action,
			HashMap<String, Object> res) {
		Log.d(TAG, weibo.getName()+" action complete "+action);
		
		// A null res for ACTION_USER_INFOR means no profile came back, so the profile is requested
		// just as after a fresh authorization. Other platform names do nothing here.
		if(action==AbstractWeibo.ACTION_AUTHORIZING || (action==AbstractWeibo.ACTION_USER_INFOR && res==null)){
			if(weibo.getName().equals("SinaWeibo")){
				weibo.showUser(null);
			}
			else if(weibo.getName().equals("TencentWeibo")){
				weibo.showUser(null);
			}
			else if(weibo.getName().equals("Renren")){
				weibo.showUser(null);
			}
		}
		else if(action==AbstractWeibo.ACTION_USER_INFOR){
			if(weibo.getName().equals("SinaWeibo")){
				// Sina's id is read as a string from "idstr", with the name and avatar URL from
				// "name" and "profile_image_url". The casts expect string values under these keys.
				Account wAccount = new Account((String) res.get("idstr"), (String) res.get("name"), "sina");
				wAccount.setAvatar((String) res.get("profile_image_url"));
				
				// The keeper key is the network code that SocialShareUtils uses: "1" for Sina, "2"
				// for Tencent and "7" for Renren.
				ThirdpartyAccountKeeper ak = ThirdpartyAccountKeeper.getInstance("1");
				ak.keepAccount(mContext, wAccount);
				
				if(callback!=null){
					callback.afterAuthrozeCallback();
				}
			}
			else if(weibo.getName().equals("TencentWeibo")){
				// Tencent identifies the user by "openid" and gives the avatar URL under "head".
				String id = (String) res.get("openid");
				String name = (String) res.get("name");
				String headUrl = (String) res.get("head");
				
				Account tAccount = new Account(id, name, "tencent");
				tAccount.setAvatar(headUrl);
				
				ThirdpartyAccountKeeper ak = ThirdpartyAccountKeeper.getInstance("2");
				ak.keepAccount(mContext, tAccount);
				
				if(callback!=null){
					callback.afterAuthrozeCallback();
				}
			}
			else if(weibo.getName().equals("Renren")){
				// Renren's uid arrives as an Integer, so it is turned into text for the Account
				// id; for example, uid 12345 becomes "12345".
				String id = ((Integer) res.get("uid")).toString();
				String name = (String) res.get("name");
				String headUrl = (String) res.get("headurl");
				
				Account rAccount = new Account(id, name, "renren");
				rAccount.setAvatar(headUrl);
				
				ThirdpartyAccountKeeper ak = ThirdpartyAccountKeeper.getInstance("7");
				ak.keepAccount(mContext, rAccount);
				
				if(callback!=null){
					callback.afterAuthrozeCallback();
				}
			}
		}
		else if(action==AbstractWeibo.ACTION_SHARE){
			// The success toast is posted to the main thread for the same reason as in onCancel.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(mContext, mContext.getResources().getString(R.string.text_share_success), Toast.LENGTH_SHORT).show();
				}
			});
		}
	}

	@Override
	public void onError(AbstractWeibo weibo, int action, Throwable e) {
		// Only share errors reach the user; authorization and profile errors are logged here and
		// nothing else follows.
		Log.d(TAG, weibo.getName()+" authorize error:"+e.getMessage());
		
		if(action==AbstractWeibo.ACTION_SHARE){
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(mContext, mContext.getResources().getString(R.string.text_share_failed), Toast.LENGTH_SHORT).show();
				}
			});
		}
	}

}
