/*
 * Base for the app's screens. While a screen is in the foreground, an accelerometer shake listener
 * is registered in onResume and removed in onPause. A shake offers a dialog that mails a report
 * with app version, device fields and the last 400 logcat lines. MobclickAgent receives matching
 * pause and resume calls. Low memory flushes and clears the image cache, and showError shows a
 * toast from any thread. The shake listener and the dialog buttons share mIsDialogShown.
 */
package com.avos.minute;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.avos.minute.tools.ImageCache;
import com.umeng.analytics.MobclickAgent;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class PlayshotBaseActivity extends FragmentActivity {

	protected final static String TAG = PlayshotBaseActivity.class.getSimpleName();
	private SensorManager mSensorManager;
	private ShakeDetector mShakeDetector;
	/**
	 * True while the report dialog is up. Either button or a cancel sets it back to false.
	 */
	private boolean mIsDialogShown;

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created once per activity. It only receives sensor events between the registerListener
		// call in onResume and the unregisterListener call in onPause.
		mShakeDetector = new ShakeDetector(new ShakeDetector.OnShakeListener() {
			@Override
			public void onShake() {
				Log.d(TAG, "detected shake event. mIsDialogShown:" + mIsDialogShown);
				// The flag stops repeated shakes from stacking dialogs; the two buttons and a cancel
				// clear it.
				if (!mIsDialogShown) {
					mIsDialogShown = true;
					AlertDialog.Builder builder = new AlertDialog.Builder(PlayshotBaseActivity.this);
					builder.setMessage(R.string.dialog_send_log)
							.setPositiveButton(R.string.dialog_send, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									Log.d(TAG, "send debug log.");
									// Built inside the click handler, so the report includes
									// logcat output up to the moment Send is tapped.
									String report = generateLogcatReport();
									Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
									emailIntent.setType("text/html");
									emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"debug-reports@mail.example"});
									emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "com.avos.minute Logcat Report");
									emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, report);
									startActivity(Intent.createChooser(emailIntent, "Send Report via Email"));
									mIsDialogShown = false;
								}
							})
							.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									Log.d(TAG, "cancel send debug log.");
									mIsDialogShown = false;
								}
							})
							.setOnCancelListener(new DialogInterface.OnCancelListener() {
								public void onCancel(DialogInterface dialog) {
									mIsDialogShown = false;
								}
							});
					// Create and show the dialog
					AlertDialog dialog = builder.create();
					dialog.show();
				}
			}
		});
		// Kept for the register and unregister calls in onResume and onPause.
		mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		mIsDialogShown = false;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pairs with registerListener in onResume, so shakes are ignored whenever the activity is
		// not in the foreground.
		mSensorManager.unregisterListener(mShakeDetector);
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume(){
		super.onResume();
		// Uses the default accelerometer at the UI delay rate.
		mSensorManager.registerListener(mShakeDetector, mSensorManager
				.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
				SensorManager.SENSOR_DELAY_UI);
		MobclickAgent.onResume(this);
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();  // Always call the superclass method first

		// Get the ImageCache instance
		ImageCache.ImageCacheParams cacheParams =
				new ImageCache.ImageCacheParams(this, "WanPai/images");
		// Flushes and then clears the ImageCache returned for the WanPai/images params, then
		// requests a garbage collection.
		ImageCache cache = ImageCache.getInstance(cacheParams);

		// Clear the cache
		cache.flush();
		cache.clearCache();

		System.gc();

		Log.w(TAG, "finished to called onLowMemory");
	}

	/**
	 * Posts to the UI thread so background threads can call it. The toast uses the application
	 * context, and any throwable from it is logged rather than rethrown.
	 */
	protected void showError(final String message) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					Toast messageToast = Toast.makeText(getApplicationContext(), message,
							Toast.LENGTH_LONG);
					messageToast.show();
				} catch (Throwable t) {
					Log.e(TAG, "toast error", t);
				}
			}
		});
	}

	/**
	 * Emits KEY=value lines, each ending in a newline, then the log, then a COMMENT= marker. A
	 * missing package skips the version lines, and an IOException skips the log, but the device
	 * lines and marker are always written.
	 */
	private String generateLogcatReport() {
		StringBuilder report = new StringBuilder();

		// get app version
		try {
			PackageInfo pInfo =  getPackageManager().getPackageInfo(getPackageName(), 0);
			report.append("APP_VERSION_NAME=").append(pInfo.versionName).append("\n");
			report.append("APP_VERSION_CODE=").append(pInfo.versionCode).append("\n");
		} catch (PackageManager.NameNotFoundException e) {
			//Do nothing
		}

		// device info
		report.append("ANDROID_VERSION=").append(Build.VERSION.RELEASE).append("\n");
		report.append("BRAND=").append(Build.BRAND).append("\n");
		report.append("PHONE_MODEL=").append(Build.MODEL).append("\n");
		report.append("DEVICE_ID=").append(((TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId()).append("\n");

		Process process;
		try {
			// -t 400 prints the last 400 lines and exits, and -v time adds timestamps. Because the
			// process ends, readLine eventually returns null and the loop stops.
			process = Runtime.getRuntime().exec("logcat -t 400 -v time");
			BufferedReader bufferedReader = new BufferedReader(
					new InputStreamReader(process.getInputStream()));

			String line;
			StringBuilder log = new StringBuilder();

			while ((line = bufferedReader.readLine()) != null) {
				log.append(line).append("\n");
			}
			// The reader is closed and the process destroyed only after all output is read; an
			// IOException skips both.
			bufferedReader.close();
			process.destroy();
			report.append(log.toString());
		} catch (IOException e) {
			//Do nothing
		}
		report.append("COMMENT=\n-------------\n");
		return report.toString();
	}
}
