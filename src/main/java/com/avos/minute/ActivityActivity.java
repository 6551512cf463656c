/*
 * Shows the signed-in user's message feed inside a custom action bar with a navigation drop-down
 * and a shortcut to the fullscreen recorder. onCreate builds the action bar and then hands the
 * popup and netWorkHandler to an ActivityService, which loads the first feed view. Later pages
 * come back through netWorkHandler messages, each of which becomes a REST request whose response
 * goes back to the same service. Pressing back twice within two seconds sends the user to the home
 * screen.
 */
package com.avos.minute;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.avos.minute.auth.WPUserKeeper;
import com.avos.minute.data.User;
import com.avos.minute.handler.ActivityResponseHandler;
import com.avos.minute.recorder.FullscreenShootActivity;
import com.avos.minute.service.ActivityService;
import com.avos.minute.tools.RestClient;
import com.avos.minute.util.AnalyticTrackerUtil;
import com.avos.minute.util.StringUtil;
import com.avos.minute.view.NavigationListView;
import com.google.analytics.tracking.android.Tracker;
import com.loopj.android.http.RequestParams;

public class ActivityActivity extends PlayshotBaseActivity {
	private static final String TAG = ActivityActivity.class.getSimpleName();
	/**
	 * Set on each back press and cleared 2000 ms later by a posted Runnable, so it is only true
	 * during that window.
	 */
	boolean doubleBackToExitPressedOnce;
	/**
	 * Created in setupActionBar and shared by the title and icon click handlers, onPause and the
	 * ActivityService.
	 */
	PopupWindow navigationListView;
	ActivityService service;
	User wpUser;
	private Tracker mGaTracker;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
		View root = getLayoutInflater().inflate(R.layout.activity_activity,
				null);
		setContentView(root);
		// Must run before the ActivityService is built, because it assigns navigationListView; in
		// the opposite order the service would receive null.
		setupActionBar();
		mGaTracker = AnalyticTrackerUtil.getTracker(this);
		// netWorkHandler is a field initializer, so it already exists here and the service can
		// post paging messages to it.
		service = new ActivityService(this, getSupportFragmentManager(),
				netWorkHandler,navigationListView);
		// The result is dereferenced right away below and later in netWorkHandler, so this screen
		// requires a stored user.
		wpUser = WPUserKeeper.readUser(this);
		service.loadActivityView(
				root,
				"http://api.service.example/api/v1"
						+ StringUtil.getUserURL("/users/:uid/messages",
								wpUser.getObjectId()), null);
	}

	/**
	 * The action bar stays hidden while it is set up and is shown again only at the end of this
	 * method.
	 */
	public void setupActionBar() {
		ActionBar actionbar = getActionBar();
		actionbar.hide();
		actionbar.setDisplayShowTitleEnabled(false);
		actionbar.setDisplayShowCustomEnabled(true);
		actionbar.setDisplayShowHomeEnabled(false);
		// Comes before the findViewById calls below so that views from the custom action bar
		// layout can be found.
		getActionBar().setCustomView(R.layout.item_activity_actionbar);
		ImageView navigationView = (ImageView) findViewById(R.id.activity_navigation_icon);
		navigationView.setImageDrawable(getResources().getDrawable(
				R.drawable.baractivity));
		ImageView moreAction = (ImageView) findViewById(R.id.activity_more_action);
		navigationListView = new NavigationListView(this,
				R.id.navigation_activity).getNavigationView();
		TextView navigationTitle = (TextView) findViewById(R.id.activity_actionbar_title);
		navigationTitle.setText(getResources().getString(
				R.string.activity_navigation_text));
		// The title and the icon both toggle the same popup, anchored directly under the action
		// bar.
		navigationTitle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (!navigationListView.isShowing()) {
					navigationListView.showAsDropDown(
							findViewById(R.id.activity_actionbar), 0, 0);
				} else {
					navigationListView.dismiss();
				}
			}
		});

		navigationView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (!navigationListView.isShowing()) {
					navigationListView.showAsDropDown(
							findViewById(R.id.activity_actionbar), 0, 0);
				} else {
					navigationListView.dismiss();
				}
			}
		});
		moreAction.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				Intent intent = new Intent(ActivityActivity.this,
						FullscreenShootActivity.class);
				startActivity(intent);
			}
		});
		actionbar.show();
	}

	// msg.what carries the paging start, msg.arg1 == 1 selects the user's own messages
	private Handler netWorkHandler = new Handler() {
		// The no-argument Handler binds to the thread that constructs the activity, so
		// handleMessage runs on the UI thread.
		@Override
		public void handleMessage(Message msg) {
			int start = msg.what;
			RequestParams params = new RequestParams();
			params.put("start", Integer.toString(start));
			// Page size is fixed: a message with what = 40 asks for items starting at 40, with
			// limit 20.
			params.put("limit", "20");
			String url;
			// Any arg1 other than 1, including the default 0, requests the following feed.
			if (msg.arg1 == 1) {
				url = StringUtil.getUserURL(
						"http://api.service.example/api/v1/users/:uid/messages", wpUser.getObjectId());
			} else {
				url = StringUtil.getUserURL(
						"http://api.service.example/api/v1/users/:uid/messages/following",
						wpUser.getObjectId());
			}
			Log.d(TAG, "get message via " + msg.arg1 + url);
			// The response handler wraps the service, so fetched messages flow back into the same
			// ActivityService.
			RestClient.get(url, params, new ActivityResponseHandler(service));
		}
	};

	@Override
	public void onPause() {
		super.onPause();
		// Closes the popup when the activity leaves the foreground, so it is not left showing over
		// a paused window.
		if (navigationListView.isShowing()) {
			navigationListView.dismiss();
		}
	}
	
	@Override
	public void onStart() {
	    super.onStart();
	    // mGaTracker is assigned in onCreate, which always runs before onStart.
	    mGaTracker.sendView("ActivityView");
	  }
	
	@Override
	public void onBackPressed() {
		// First press: the flag is false, so only the toast is shown. A second press within 2000
		// ms starts the home screen; this activity is not finished. The toast and the timer
		// restart on every press.
		if(doubleBackToExitPressedOnce){
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_HOME);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		}
		this.doubleBackToExitPressedOnce = true;
		Toast.makeText(this, getResources().getString(R.string.text_back_to_exit), Toast.LENGTH_SHORT).show();
		
		// The Handler is created on the UI thread, so the reset runs there, two seconds after this
		// press.
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				doubleBackToExitPressedOnce = false;
				
			}
		}, 2000);
	}
}
