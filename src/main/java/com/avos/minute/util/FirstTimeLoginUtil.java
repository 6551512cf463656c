/*
 * Keeps a first-login flag in a named shared preferences file: login writes a marker entry, and
 * isFirstLogin returns true until that write has been committed.
 */
package com.avos.minute.util;

import android.content.Context;
import android.content.SharedPreferences;

public class FirstTimeLoginUtil {
	
	private static final String PREFERENCES_NAME = "first_login_preference";

	public static void login(Context context){
		
		final SharedPreferences prefs = context
                .getSharedPreferences(PREFERENCES_NAME,
                        Context.MODE_APPEND);
		
		final SharedPreferences.Editor prefsEdit = prefs.edit();
		prefsEdit.putString("login", "value");
		prefsEdit.commit();
	}

	public static boolean isFirstLogin(Context context){
		final SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_APPEND);
		// Only the key's presence matters; the stored value is never compared, so any non-null
		// string counts as already logged in.
		String loginValue = prefs.getString("login", null);
		if(loginValue == null)
			return true;
		else
			return false;
	}
}
