// Stand-in for the ShareSDK social sign-in and sharing SDK: the stored sign-in of one platform,
// kept in the app's SharedPreferences.
package cn.sharesdk.framework;

import android.content.SharedPreferences;

public class PlatformDb {

	private SharedPreferences prefs;

	PlatformDb(SharedPreferences prefs) {
		this.prefs = prefs;
	}

	public String getUserId() {
		return prefs.getString("userId", null);
	}

	public boolean isValid() {
		return prefs.getString("token", null) != null;
	}
}
