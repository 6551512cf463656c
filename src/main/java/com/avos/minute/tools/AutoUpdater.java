package com.avos.minute.tools;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.avos.minute.R;
import com.avos.minute.util.Utils;
import com.loopj.android.http.JsonHttpResponseHandler;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the backend for the latest version (GET /misc/version) and, when it is newer than the
 * installed one, offers it in a dialog; "update" opens its download URL in the browser. A check
 * the user asked for (manualCheck) also says when there is nothing newer.
 */
public class AutoUpdater {
	private static final String TAG = AutoUpdater.class.getSimpleName();

	private Activity activity;
	private boolean manualCheck;

	public AutoUpdater(Activity activity, boolean manualCheck) {
		this.activity = activity;
		this.manualCheck = manualCheck;
	}

	public void checkAndUpdate() {
		// A response with a code other than 0 shows nothing, even for a manual check.
		RestClient.get("http://api.video-app.example/api/v1/misc/version", null, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONObject response) {
				try {
					if (response.getInt("code") == 0) {
						JSONObject result = response.getJSONObject("result");
						String latest = result.getString("version_name");
						if (isNewer(latest, Utils.getVerName(activity))) {
							// The description may be missing, and optString then gives "". A
							// missing url throws, and no dialog is shown.
							offerUpdate(latest, result.optString("description"), result.getString("url"));
						} else if (manualCheck) {
							Toast.makeText(activity, R.string.text_latest_version, Toast.LENGTH_SHORT).show();
						}
					}
				} catch (JSONException e) {
					Log.w(TAG, "failed to parse VersionResponse. cause:" + e.getMessage());
				}
			}
		});
	}

	private void offerUpdate(String version, String description, final String url) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(activity.getString(R.string.text_new_version_format, version));
		builder.setMessage(description);
		builder.setPositiveButton(R.string.text_update_now, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				dialog.dismiss();
			}
		}).setNegativeButton(R.string.text_update_later, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		builder.show();
	}

	/**
	 * Compares dotted version names number by number, e.g. "1.10" is newer than "1.9" and "1.0.1"
	 * newer than "1.0"; a part that is not a number counts as 0.
	 */
	private static boolean isNewer(String latest, String current) {
		// The dot is escaped because split takes a regular expression, and a bare "." matches
		// every character.
		String[] l = latest.split("\\.");
		String[] c = current.split("\\.");
		// The shorter name is padded with 0, so "1.0" and "1.0.0" are equal.
		for (int i = 0; i < Math.max(l.length, c.length); i++) {
			int lv = i < l.length ? toInt(l[i]) : 0;
			int cv = i < c.length ? toInt(c[i]) : 0;
			if (lv != cv) {
				return lv > cv;
			}
		}
		// Equal versions are not newer, so the installed version offers nothing.
		return false;
	}

	private static int toInt(String s) {
		try {
			// E.g. " 2" parses as 2, and "2-beta" counts as 0.
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
