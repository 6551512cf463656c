/*
 * Persists the signed-in User's profile fields into one SharedPreferences file and rebuilds a User
 * from it; each save also renders a text watermark image to a fixed external-storage path.
 * keepUser writes, readUser reads and clear wipes the same keys, so each key name and value type
 * in keepUser must match its counterpart in readUser.
 */
package com.avos.minute.auth;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;

import com.avos.minute.PlayshotGlobalSettings;
import com.avos.minute.data.User;
import com.avos.minute.util.ImageLoader;

import java.io.File;
import java.util.Date;

public class WPUserKeeper {

	private static final String PREFERENCES_NAME = "wanpai_account_info";
	
	/**
	 * Builds the path only; it neither creates the directory nor checks that the file exists.
	 */
	public static String getUserWatermarkFile(){
		File mediaStorageDir = new File(Environment.getExternalStorageDirectory().getPath(), "wanpai");
		return mediaStorageDir.getAbsolutePath() + File.separator + "wanpailogo.png";
	}

	/**
	 * A null context skips both the save and the watermark; user itself must not be null, since
	 * its getters are called unguarded.
	 */
	public static void keepUser(Context context, User user) {
		if (context != null) {
			SharedPreferences pref = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_APPEND);
			SharedPreferences.Editor editor = pref.edit();
			editor.putString("userId", user.getObjectId());
			editor.putString("username", user.getUsername());
			editor.putString("description", user.getDescription());
			editor.putString("location", user.getLocation());
			editor.putString("profile_url", user.getProfileUrl());
			editor.putString("cover_url", user.getCover_url());
			editor.putString("web_profile_url", user.getWeb_profile_url());
			editor.putInt("followers", user.getFollowers());
			// Dates are stored as epoch milliseconds with 0 meaning absent, which readUser turns
			// back into null, so a Date of exactly epoch 0 also reads back as null.
			editor.putLong("updated", user.getUpdated() != null ? user.getUpdated().getTime() : 0);
			editor.putLong("created", user.getCreated() != null ? user.getCreated().getTime() : 0);
			editor.putInt("likes", user.getLikes());
			editor.putInt("media", user.getMedia());
			editor.putInt("following", user.getFollowings());
			editor.commit();
			
			PlayshotGlobalSettings gs = PlayshotGlobalSettings.getInstance();
			String wmTextFormat = gs.getWmFormat();
			String wmText = "";
			// Only one placeholder kind is substituted: __name__ wins, and __id__ is tried only
			// when __name__ is absent. With format "@__name__" and username "abc" the text is
			// "@abc"; a format with neither placeholder gets the fixed default text.
			if(wmTextFormat.contains("__name__"))
				wmText = wmTextFormat.replace("__name__", user.getUsername());
			else if(wmTextFormat.contains("__id__"))
				wmText = wmTextFormat.replace("__id__", user.getObjectId());
			else 
				wmText = "玩拍视频";
			int wmTextColor = Color.rgb(255, 255, 255);
			Bitmap bm = ImageLoader.textAsBitmap(wmText, 20, wmTextColor);
			if(bm != null){
				String watermarkFile = getUserWatermarkFile();
				// The previous image is deleted before the new one is written; recycle then frees
				// the bitmap's pixels, so bm must not be used afterwards.
				new File(watermarkFile).delete();
				ImageLoader.flateToDisk(bm, watermarkFile, Bitmap.CompressFormat.PNG, 0);
				bm.recycle();
			}
		}
	}

	/**
	 * Removes every key, so a following readUser still returns a User, with null strings and zero
	 * counts; the watermark file stays on disk.
	 */
	public static void clear(Context context) {
		if (context != null) {
			SharedPreferences pref = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_APPEND);
			SharedPreferences.Editor editor = pref.edit();
			editor.clear();
			editor.commit();
		}
	}

	/**
	 * Returns null only for a null context; otherwise it always returns a User, holding nulls and
	 * zeros when nothing was saved.
	 */
	public static User readUser(Context context) {
		User user = null;
		if (context != null) {
			SharedPreferences pref = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_APPEND);
			user = new User();
			user.setObjectId(pref.getString("userId", null));
			user.setUsername(pref.getString("username", null));
			user.setDescription(pref.getString("description", null));
			user.setLocation(pref.getString("location", null));
			user.setProfileUrl(pref.getString("profile_url", null));
			user.setCover_url(pref.getString("cover_url", null));
			user.setWeb_profile_url(pref.getString("web_profile_url", null));
			user.setFollowers(pref.getInt("followers", 0));
			user.setCreated(pref.getLong("created", 0) == 0 ? null : new Date(pref.getLong("created", 0)));
			user.setUpdated(pref.getLong("updated", 0) == 0 ? null : new Date(pref.getLong("updated", 0)));
			user.setLikes(pref.getInt("likes", 0));
			user.setMedia(pref.getInt("media", 0));
			user.setFollowings(pref.getInt("following", 0));
		}
		return user;
	}
}
