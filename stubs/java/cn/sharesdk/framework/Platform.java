// Stand-in for the ShareSDK social sign-in and sharing SDK: a platform signs in with the account
// that sharesdk.json gives it, and answers showUser, listFriend, share, followFriend and
// customerProtocol from that data or from the request itself.
package cn.sharesdk.framework;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import cn.sharesdk.wechat.utils.WechatClientNotExistException;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;

public class Platform {

	public static final int ACTION_AUTHORIZING = 1;
	public static final int ACTION_GETTING_FRIEND_LIST = 2;
	public static final int ACTION_FOLLOWING_USER = 6;
	public static final int ACTION_USER_INFOR = 8;
	public static final int ACTION_SHARE = 9;
	/** customerProtocol answers with ACTION_CUSTOMER plus the action the caller gave it. */
	public static final int ACTION_CUSTOMER = 65536;

	private Context context;
	private String name;
	private PlatformActionListener listener;

	protected Platform(Context context, String name) {
		this.context = context;
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setPlatformActionListener(PlatformActionListener listener) {
		this.listener = listener;
	}

	public PlatformDb getDb() {
		return new PlatformDb(prefs());
	}

	public boolean isValid() {
		return getDb().isValid();
	}

	public void authorize() {
		HashMap<String, Object> account = ShareSDK.getAccount(name);
		if (account == null) {
			deliver(ACTION_AUTHORIZING, null, noAccount());
			return;
		}
		prefs().edit()
				.putString("userId", (String) account.get("id"))
				.putString("token", (String) account.get("token"))
				.putString("userName", (String) account.get("name"))
				.commit();
		deliver(ACTION_AUTHORIZING, null, null);
	}

	public void removeAccount() {
		prefs().edit().clear().commit();
	}

	/** The signed-in account's own profile, whatever account is asked for. */
	public void showUser(String account) {
		HashMap<String, Object> data = ShareSDK.getAccount(name);
		if (data == null) {
			deliver(ACTION_USER_INFOR, null, noAccount());
			return;
		}
		deliver(ACTION_USER_INFOR, new HashMap<String, Object>((HashMap<String, Object>) data.get("user")), null);
	}

	/** One page of each friend list of the data file, under the same key ("users", "info"). */
	public void listFriend(int count, int page, String account) {
		HashMap<String, Object> data = ShareSDK.getAccount(name);
		if (data == null) {
			deliver(ACTION_GETTING_FRIEND_LIST, null, noAccount());
			return;
		}
		HashMap<String, Object> friends = (HashMap<String, Object>) data.get("friends");
		HashMap<String, Object> res = new HashMap<String, Object>();
		for (String key : friends.keySet()) {
			ArrayList<Object> all = (ArrayList<Object>) friends.get(key);
			int from = Math.min(page * count, all.size());
			res.put(key, new ArrayList<Object>(all.subList(from, Math.min(from + count, all.size()))));
		}
		deliver(ACTION_GETTING_FRIEND_LIST, res, null);
	}

	public void followFriend(String account) {
		HashMap<String, Object> request = new HashMap<String, Object>();
		request.put("account", account);
		send(ACTION_FOLLOWING_USER, request);
	}

	/** Sends every public field of the params (text, imagePath, imageUrl, title, url, shareType). */
	public void share(ShareParams params) {
		HashMap<String, Object> request = new HashMap<String, Object>();
		try {
			for (Field field : params.getClass().getFields()) {
				request.put(field.getName(), field.get(params));
			}
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
		send(ACTION_SHARE, request);
	}

	public void customerProtocol(String url, String method, short action,
			HashMap<String, Object> values, HashMap<String, String> filePathes) {
		// filePathes is ignored in this stub, unlike ShareSDK, which uploads the named files with
		// the request.
		HashMap<String, Object> request = new HashMap<String, Object>();
		request.put("url", url);
		request.put("method", method);
		request.put("params", values);
		send(ACTION_CUSTOMER + action, request);
	}

	/** Records the request in ShareSDK.sent and answers with it, when the platform has an account. */
	private void send(int action, HashMap<String, Object> request) {
		if (ShareSDK.getAccount(name) == null) {
			deliver(action, null, noAccount());
			return;
		}
		request.put("platform", name);
		request.put("action", action);
		ShareSDK.sent.add(request);
		deliver(action, new HashMap<String, Object>(request), null);
	}

	private Throwable noAccount() {
		if (name.startsWith("Wechat")) {
			return new WechatClientNotExistException();
		}
		return new Throwable(name + " has no account in sharesdk.json");
	}

	private SharedPreferences prefs() {
		return context.getSharedPreferences("sharesdk_" + name, Context.MODE_PRIVATE);
	}

	/**
	 * Answers on the main looper, except the outcome of a share or custom call, which comes on a
	 * new thread (the app posts that one's Toast to the main looper). Only a Wechat success comes
	 * on the main looper, as the app expects.
	 */
	private void deliver(final int action, final HashMap<String, Object> res, final Throwable error) {
		final PlatformActionListener callback = listener;
		if (callback == null) {
			return;
		}
		Runnable answer = new Runnable() {
			@Override
			public void run() {
				if (error != null) {
					callback.onError(Platform.this, action, error);
				} else {
					callback.onComplete(Platform.this, action, res);
				}
			}
		};
		if ((action == ACTION_SHARE || action >= ACTION_CUSTOMER) && (error != null || !name.startsWith("Wechat"))) {
			Thread thread = new Thread(answer, "sharesdk-" + name);
			thread.setDaemon(true);
			thread.start();
		} else {
			new Handler(Looper.getMainLooper()).post(answer);
		}
	}

	public static class ShareParams {
		public String text;
		public String imagePath;
	}
}
