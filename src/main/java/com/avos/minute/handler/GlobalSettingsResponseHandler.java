/*
 * Applies the server's global settings to the PlayshotGlobalSettings singleton and tells the
 * callback which default post ids it found. The posts object maps keys 1, 2 and 7 to post ids, and
 * each id is stored both in the returned map and in the singleton. The watermark object sets the
 * corner, text format, on/off state and padding. Values inside each section are read in their own
 * try block, so a bad value stops only the rest of that section. A missing posts or watermark
 * object ends all parsing through the outer catch.
 */
package com.avos.minute.handler;

import android.util.Log;

import com.avos.minute.PlayshotGlobalSettings;
import com.avos.minute.PlayshotGlobalSettings.WMPosition;
import com.avos.minute.util.StringUtil;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class GlobalSettingsResponseHandler extends JsonHttpResponseHandler {

	private static final String TAG = GlobalSettingsResponseHandler.class
			.getSimpleName();

	public interface GlobalSettingsCallback {
		void afterRetrievedSettings(HashMap<String, String> settings);
	}

	private GlobalSettingsCallback callback = null;

	public GlobalSettingsResponseHandler(GlobalSettingsCallback cb) {
		this.callback = cb;
	}

	@Override
	public void onSuccess(JSONObject response) {

		HashMap<String, String> settings = new HashMap<String, String>();
		try {
			int code = response.getInt("code");
			Log.d(TAG, response.toString());

			if (code == 0) {
				PlayshotGlobalSettings globalSettings = PlayshotGlobalSettings
						.getInstance();
				JSONObject result = response.getJSONObject("result");
				JSONObject posts = result.getJSONObject("posts");

				if (posts != null) {
					try {
						// A missing key or a non-string value, such as a numeric id, throws here
						// and skips the remaining keys; a failure on key 1 also leaves 2 and 7
						// unread.
						String commentId = (String) posts.get("1");
						if (!StringUtil.empty(commentId)) {
							settings.put("1", commentId);
							Log.d(TAG, "sina comment id:" + commentId);
							globalSettings.setDefaultSinaPostId(commentId);
						}
						commentId = (String) posts.get("2");
						if (!StringUtil.empty(commentId)) {
							settings.put("2", commentId);
							Log.d(TAG, "tencent comment id:" + commentId);
							globalSettings.setDefaultTencentPostId(commentId);
						}
						commentId = (String) posts.get("7");
						if (!StringUtil.empty(commentId)) {
							settings.put("7", commentId);
							Log.d(TAG, "renren comment id:" + commentId);
							globalSettings.setDefaultRenrenPostId(commentId);
						}						
					} catch (Exception e) {
					}
				}

				JSONObject watermarkSetting = result.getJSONObject("watermark");
				if (watermarkSetting != null) {
					try {
						int corner = watermarkSetting.getInt("corner");
						// Corners 0, 1 and 2 select top-left, top-right and bottom-left; any other
						// value, such as 3 or -1, falls through to bottom-right.
						switch (corner) {
						case 0:
							globalSettings.setWmCorner(WMPosition.WM_TOP_LEFT);
							break;
						case 1:
							globalSettings.setWmCorner(WMPosition.WM_TOP_RIGHT);
							break;
						case 2:
							globalSettings
									.setWmCorner(WMPosition.WM_BOTTOM_LEFT);
							break;
						default:
							globalSettings
									.setWmCorner(WMPosition.WM_BOTTOM_RIGHT);
							break;
						}

						String textFormat = watermarkSetting.getString("format");
						globalSettings.setWmFormat(textFormat);

						int disable = watermarkSetting.getInt("disable");
						// The server sends a disable flag, so 0 turns the watermark on and any
						// other number, such as 1, turns it off.
						globalSettings.setEnableWatermark(disable == 0);

						int paddingX = watermarkSetting.getInt("padding_x");
						globalSettings.setPaddingX(paddingX);

						int paddingY = watermarkSetting.getInt("padding_y");
						globalSettings.setPaddingY(paddingY);

					} catch (Exception e) {

					}
				}
			}
		} catch (JSONException e) {
			Log.w(TAG, "failed to parse FeaturedTagResponse. cause:"
					+ e.getMessage());
		}

		// Runs whether or not parsing failed, so the map holds only the ids stored before any
		// error. The singleton has already been updated when the callback runs.
		if (callback != null) {
			callback.afterRetrievedSettings(settings);
		}
	}

	@Override
	public void onFailure(Throwable e, JSONObject errorResponse) {
		if (callback != null) {
			callback.afterRetrievedSettings(new HashMap<String, String>());
		}
	}

}
