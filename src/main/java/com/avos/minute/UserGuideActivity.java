/*
 * Shows a three-page welcome guide in a ViewPager with a circle indicator. The openWithinApp
 * intent flag decides how the guide behaves. When the guide is opened from inside the app, it is
 * always shown, the screen size is not recorded, and its last page either opens the recorder or
 * simply closes. When it is launched as the entry screen, onCreate stores the screen size in the
 * application. onStart then checks a per-version launch counter and either shows the guide or
 * forwards straight to the main activity. The guide fragments restore their settings from saved
 * state, because fields set through setters would be lost when the framework recreates them.
 */
package com.avos.minute;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.avos.avoscloud.AVAnalytics;
import com.avos.minute.recorder.FullscreenShootActivity;
import com.avos.minute.util.AnalyticTrackerUtil;
import com.avos.minute.util.Utils;
import com.google.analytics.tracking.android.Tracker;
import com.viewpagerindicator.CirclePageIndicator;

public class UserGuideActivity extends SherlockFragmentActivity {
	private static final String PREFERENCES_NAME = "user_guide_display";
	/**
	 * With the counter logic in guideShowTimes, this lets the guide show on the first two entry
	 * launches of a given app version.
	 */
	private static final int GUIDE_SHOW_LIMIT = 3;

	private Tracker mGaTracker = null;

	private ViewPager pager = null;

	/**
	 * True when the guide is opened from inside the app; this skips the launch counter and the
	 * screen-size recording.
	 */
	private boolean openWithinApp = false;

	private CirclePageIndicator indicator = null;

	private FragmentPagerAdapter adapter = null;

	/**
	 * This instance's count, taken at its first start only.
	 */
	private int showTimes = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getWindow().requestFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.activity_guide);

		openWithinApp = getIntent().getBooleanExtra(
				"com.avos.minute.intent_openguide_inapp", false);

		pager = (ViewPager) findViewById(R.id.guide_view_pager);

		adapter = new GuidePagerAdapter(getSupportFragmentManager());
		pager.setAdapter(adapter);

		indicator = (CirclePageIndicator) findViewById(R.id.guide_view_indicator);
		indicator.setViewPager(pager);

		mGaTracker = AnalyticTrackerUtil.getTracker(this);

		// Only the entry launch records the screen size; fallbacks of 600 by 800 are used when the
		// display reports non-positive values.
		if (!openWithinApp) {
			Display display = getWindowManager().getDefaultDisplay();

			int width = Utils.getScreenWidth(display);

			if (width <= 0) {
				width = 600;
			}

			int height = Utils.getScreenHeight(display);

			if (height <= 0) {
				height = 800;
			}

			((PlayshotApplication) this.getApplication()).setScreenHeight(height);
			((PlayshotApplication) this.getApplication()).setScreenWidth(width);
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		boolean shouldShow = true;

		if (!openWithinApp) {
			// guideShowTimes never returns 0, so it runs at most once per instance and later
			// onStart calls do not bump the stored counter again.
			if (0 == showTimes) {
				showTimes = guideShowTimes();
			}

			// Launches return 1, 2, 3 and so on, so the first two show the guide, and from the
			// third on the activity forwards to the main screen.
			shouldShow = showTimes < GUIDE_SHOW_LIMIT;
		}

		if (shouldShow) {
			mGaTracker.sendView("UserGuideView");
		} else {
			// jump to the entry point Activity directly
			Intent intent = new Intent(UserGuideActivity.this,
					PlayshotMainActivity.class);
			// Forwarding here never starts recording, unlike the try button on the last guide
			// page.
			intent.putExtra("com.avos.minute.intent_start_shoot", false);

			UserGuideActivity.this.startActivity(intent);

			// close myself
			UserGuideActivity.this.finish();
		}

	}

	@Override
	public void onResume() {
		super.onResume();

		AVAnalytics.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();

		AVAnalytics.onPause(this);
	}

	/**
	 * Reads and bumps a counter keyed by the app's versionName, so each new version starts at
	 * zero. Tracing it: stored 0 returns 1, stored 2 returns 3, and stored 3 returns 4. Once the
	 * stored value reaches 4, nothing more is written and 4 is returned from then on.
	 */
	private int guideShowTimes() {
		SharedPreferences guideSharePref = getSharedPreferences(
				PREFERENCES_NAME, MODE_APPEND);

		int result = 0;

		PackageManager manager = this.getPackageManager();

		try {
			PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);

			result = guideSharePref.getInt(info.versionName, 0);

			if (result <= GUIDE_SHOW_LIMIT) {
				SharedPreferences.Editor editor = guideSharePref.edit();

				editor.putInt(info.versionName, ++result);

				editor.commit();
			}

		} catch (android.content.pm.PackageManager.NameNotFoundException e) {

			// If the package info cannot be read, the count is treated as used up and the guide is
			// skipped.
			result = GUIDE_SHOW_LIMIT;
		}

		return result;

	}

	private class GuidePagerAdapter extends FragmentPagerAdapter {

		/**
		 * Must match the three branches in getItem; any position from 2 up gets the last page.
		 */
		private int pageCount = 3;

		CommonGuideFragment guide1 = null;
		CommonGuideFragment guide2 = null;
		LastGuideFragment guide3 = null;

		public GuidePagerAdapter(FragmentManager fm) {
			super(fm);
		}

		/**
		 * Each page's fragment is created once and cached, so repeated calls for a position return
		 * the same instance.
		 */
		@Override
		public Fragment getItem(int position) {
			Fragment result = null;

			if (position == 0) {
				if (null == guide1) {
					guide1 = new CommonGuideFragment();
					guide1.setImageResourceId(R.drawable.welcome1);
				}
				result = guide1;

			} else if (1 == position) {
				if (null == guide2) {
					guide2 = new CommonGuideFragment();
					guide2.setImageResourceId(R.drawable.welcome2);
				}
				result = guide2;

			} else {
				if (null == guide3) {
					guide3 = new LastGuideFragment();
					// The flag is copied in when the fragment is built; onCreate later restores it
					// from saved state after recreation.
					guide3.setOpenWithinApp(openWithinApp);
				}
				result = guide3;
			}

			return result;
		}

		@Override
		public int getCount() {
			return pageCount;
		}

	}

	public static class CommonGuideFragment extends Fragment {
		private int resourceId = 0;

		public void setImageResourceId(int resId) {
			resourceId = resId;
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Restores the image id on recreation, since the value given to setImageResourceId
			// does not survive it.
			if (savedInstanceState != null) {
				resourceId = savedInstanceState.getInt("resourceId");
			}
		}

		@Override
		public void onSaveInstanceState(Bundle outState) {
			super.onSaveInstanceState(outState);
			outState.putInt("resourceId", resourceId);
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View rootView = inflater.inflate(R.layout.fragment_common_guide,
					container, false);

			ImageView guideView = (ImageView) rootView
					.findViewById(R.id.common_guide_view);
			guideView.setImageResource(resourceId);
			return rootView;
		}

		@Override
		public void onResume() {
			super.onResume();
		}
	}

	public static class LastGuideFragment extends Fragment {

		boolean openWithinApp = false;

		public boolean isOpenWithinApp() {
			return openWithinApp;
		}
		
		public void setOpenWithinApp(boolean openWithinApp) {
			this.openWithinApp = openWithinApp;
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			if (savedInstanceState != null) {
				openWithinApp = savedInstanceState.getBoolean("openWithinApp");
			}
		}

		@Override
		public void onSaveInstanceState(Bundle outState) {
			super.onSaveInstanceState(outState);
			outState.putBoolean("openWithinApp", openWithinApp);
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View rootView = inflater.inflate(R.layout.fragment_action_guide,
					container, false);

			TextView actionView = (TextView) rootView
					.findViewById(R.id.action_guide_try);
			actionView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					Intent intent = null;

					// From inside the app, try goes straight to the recorder; from the entry
					// launch, it opens the main screen and asks it to start shooting.
					if (openWithinApp) {
						intent = new Intent(getActivity(),
								FullscreenShootActivity.class);
					} else {
						intent = new Intent(getActivity(),
								PlayshotMainActivity.class);
						intent.putExtra("com.avos.minute.intent_start_shoot",
								true);
					}

					LastGuideFragment.this.startActivity(intent);
					getActivity().finish();
				}
			});

			TextView skipView = (TextView) rootView
					.findViewById(R.id.action_guide_skip);
			skipView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					
					// Skip opens the main screen only on the entry launch; inside the app it just
					// closes the guide.
					if (!openWithinApp) {
						Intent intent = new Intent(getActivity(),
								PlayshotMainActivity.class);
						intent.putExtra("com.avos.minute.intent_start_shoot",
								false);

						LastGuideFragment.this.startActivity(intent);
					}

					getActivity().finish();
				}
			});
			return rootView;
		}

		@Override
		public void onResume() {
			super.onResume();
		}
	}
}
