/*
 * Shows four social-platform login buttons and starts authorization on the chosen platform through
 * ShareSDK. Each tap installs a fresh AuthorizeActionListener wrapping a CommonAuthorizeCallback,
 * then calls authorize. The callback is built from the client code, a per-platform code string,
 * whether the login was opened from inside the app, and the share checkbox's state at that moment.
 * The activity finishes on the back key or the up button, or when the screen it started with
 * request code 1112 returns.
 */
package com.avos.minute;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.ImageView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.avos.avoscloud.AVAnalytics;
import com.avos.minute.auth.CommonAuthorizeCallback;
import com.avos.minute.auth.listener.AuthorizeActionListener;
import com.avos.minute.util.AnalyticTrackerUtil;
import com.google.analytics.tracking.android.Tracker;

/**
 * 处理用户登录
 */
public class LoginActivity extends SherlockActivity {

	private static final String TAG = LoginActivity.class.getSimpleName();

	private Platform sinaWeibo = null;

	private Platform tencentWeibo = null;

	private Platform renrenWeibo = null;

	private Platform qqWeibo = null;

	private CheckBox autoShare = null;

	private Tracker mGaTracker = null;

	/**
	 * True only when the starting intent has extras and its "com.avos.minute.activity_type" extra
	 * equals "internal_login"; the value is passed to every callback.
	 */
	private boolean internalLoginFlag = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
		setContentView(R.layout.activity_login);
		setupActionBar();

		// 是否是内部登陆
		Bundle extras = getIntent().getExtras();
		internalLoginFlag = (extras == null ? false : "internal_login"
				.equals(getIntent().getStringExtra(
						"com.avos.minute.activity_type")));
		// Platforms are looked up by their ShareSDK names, which must match the platforms ShareSDK
		// is configured with.
		tencentWeibo = ShareSDK.getPlatform(this, "TencentWeibo");
		sinaWeibo = ShareSDK.getPlatform(this, "SinaWeibo");
		renrenWeibo = ShareSDK.getPlatform(this, "Renren");
		qqWeibo = ShareSDK.getPlatform(this, "QZone");
		ImageView weiboLogin = (ImageView) findViewById(R.id.weibo_login);
		ImageView tencentLogin = (ImageView) findViewById(R.id.tencent_login);
		ImageView renrenLogin = (ImageView) findViewById(R.id.renren_login);
		ImageView qqLogin = (ImageView) findViewById(R.id.qq_login);

		autoShare = (CheckBox) findViewById(R.id.share_2_friend);
		// Sharing to friends starts unchecked; the box is read at tap time, so its state then is
		// what each callback receives.
		autoShare.setChecked(false);
		// Read once here and captured by all four click listeners.
		final String clientCode = ((PlayshotApplication) getApplication())
				.getClientCode();
		weiboLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A new listener is set on every tap, so each authorization uses the checkbox
				// value of that moment; "1" is this button's code string for the callback.
				sinaWeibo.setPlatformActionListener(new AuthorizeActionListener(
						LoginActivity.this, new CommonAuthorizeCallback(
								LoginActivity.this, clientCode,
								"1", internalLoginFlag,
								autoShare.isChecked(), null)));
				sinaWeibo.authorize();
			}
		});

		tencentLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				tencentWeibo
						.setPlatformActionListener(new AuthorizeActionListener(
								LoginActivity.this,
								new CommonAuthorizeCallback(LoginActivity.this,
										clientCode, "2",
										internalLoginFlag, autoShare
												.isChecked(), null)));
				tencentWeibo.authorize();
			}
		});

		renrenLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				renrenWeibo
						.setPlatformActionListener(new AuthorizeActionListener(
								LoginActivity.this,
								new CommonAuthorizeCallback(LoginActivity.this,
										clientCode, "7",
										internalLoginFlag, autoShare
												.isChecked(), null)));
				renrenWeibo.authorize();
			}
		});

		qqLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				qqWeibo.setPlatformActionListener(new AuthorizeActionListener(
						LoginActivity.this, new CommonAuthorizeCallback(
								LoginActivity.this, clientCode,
								"6", internalLoginFlag,
								autoShare.isChecked(), null)));
				qqWeibo.authorize();
			}
		});
		// Must be set before onResume, which sends the screen view through it.
		mGaTracker = AnalyticTrackerUtil.getTracker(this);
	}

	public void setupActionBar() {
		ActionBar bar = getSupportActionBar();
		bar.setTitle(getResources().getText(R.string.login_title_text));
		bar.setDisplayShowTitleEnabled(true);
		bar.setDisplayHomeAsUpEnabled(true);
		bar.setDisplayShowHomeEnabled(false);
		bar.setDisplayUseLogoEnabled(false);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Leaving the recommended users (1112), shown after a first login, ends the login too.
		if (requestCode == 1112) {
			finish();
		}
	}

	@Override
	public void onBackPressed() {
		// Finishes without calling setResult, so a caller waiting for a result gets
		// RESULT_CANCELED.
		finish();
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
	}

	@Override
	public void onResume() {
		super.onResume();
		mGaTracker.sendView("LoginView");
		AVAnalytics.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		AVAnalytics.onPause(this);
	}
}
