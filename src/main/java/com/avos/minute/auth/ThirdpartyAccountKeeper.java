package com.avos.minute.auth;

import android.content.Context;
import android.content.SharedPreferences;

import com.avos.minute.data.Account;

/**
 * Keeps one third-party account per social type ("1" Sina, "2" Tencent, "6" QQ, "7" Renren) in
 * its own preferences file.
 */
public class ThirdpartyAccountKeeper {

	/**
	 * The social type is appended to this name, so each type has its own file and clearing one
	 * leaves the others as they are.
	 */
	private static final String PREFERENCES_NAME = "wanpai_thirdparty_account_";

	private String socialType;

	private ThirdpartyAccountKeeper(String socialType) {
		this.socialType = socialType;
	}

	/**
	 * Returns a new keeper on every call. Keepers hold nothing but the type, so two keepers for
	 * one type share one file.
	 */
	public static ThirdpartyAccountKeeper getInstance(String socialType) {
		return new ThirdpartyAccountKeeper(socialType);
	}

	public void keepAccount(Context context, Account account) {
		SharedPreferences.Editor editor = context.getSharedPreferences(PREFERENCES_NAME + socialType,
				Context.MODE_PRIVATE).edit();
		editor.putString("uid", account.getUid());
		editor.putString("name", account.getName());
		editor.putString("type", account.getType());
		editor.putString("avatar", account.getAvatar());
		editor.putString("description", account.getDescription());
		editor.putString("gender", account.getGender());
		editor.putString("location", account.getLocation());
		// commit writes before it returns, so a readAccount right after this sees the new values.
		editor.commit();
	}

	/**
	 * An account that was never kept, or was cleared, comes back with no uid, so it is not valid.
	 */
	public Account readAccount(Context context) {
		SharedPreferences pref = context.getSharedPreferences(PREFERENCES_NAME + socialType,
				Context.MODE_PRIVATE);
		// The type falls back to the keeper's own socialType when none was kept.
		Account account = new Account(pref.getString("uid", ""), pref.getString("name", ""),
				pref.getString("type", socialType));
		account.setAvatar(pref.getString("avatar", ""));
		account.setDescription(pref.getString("description", ""));
		account.setGender(pref.getString("gender", ""));
		account.setLocation(pref.getString("location", ""));
		return account;
	}

	public void clear(Context context) {
		context.getSharedPreferences(PREFERENCES_NAME + socialType, Context.MODE_PRIVATE).edit()
				.clear().commit();
	}
}
