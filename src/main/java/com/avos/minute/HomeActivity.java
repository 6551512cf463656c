/*
 * Shows the main video timeline. onCreate reads the stored user and builds the action bar, which
 * creates the navigation popup. It then constructs a TimelineService from the fragment manager,
 * screen width, netWorkHandler and that popup. The feed URL is chosen from the user: the popular
 * feed when there is no object id or has_timeline is true, otherwise the user's follow feed.
 * netWorkHandler, handed to the service, turns each message's what value into a start offset and
 * fetches five items from pageUrl. onActivityResult passes an updated media object back to the
 * service, and back pressed twice within two seconds sends the app to the home screen.
 */
package com.avos.minute;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.avos.minute.auth.WPUserKeeper;
import com.avos.minute.data.Media;
import com.avos.minute.data.User;
import com.avos.minute.handler.TimelineResponseHandler;
import com.avos.minute.recorder.FullscreenShootActivity;
import com.avos.minute.service.TimelineService;
import com.avos.minute.tools.RestClient;
import com.avos.minute.util.AnalyticTrackerUtil;
import com.avos.minute.util.StringUtil;
import com.avos.minute.view.NavigationListView;
import com.emilsjolander.components.stickylistheaders.StickyListHeadersListView;
import com.google.analytics.tracking.android.Tracker;
import com.loopj.android.http.RequestParams;

@SuppressLint("NewApi")
public class HomeActivity extends PlayshotBaseActivity{
	private final static String TAG = HomeActivity.class.getSimpleName();

	/**
	 * Popup created in setupActionBar, toggled by both the navigation icon and the title, and
	 * dismissed in onPause.
	 */
	PopupWindow navigationListView;
	TimelineService service;

	StickyListHeadersListView contentList;
	/**
	 * Set by the first back press and cleared by a posted runnable 2000 ms later.
	 */
	boolean doubleBackToExitPressedOnce;

	User loginUser;
	private String pageUrl;

	private int screenWidth;

	private Tracker mGaTracker;

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		FragmentManager manager = getSupportFragmentManager();

		super.onCreate(savedInstanceState);
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
		View homeView = getLayoutInflater().inflate(R.layout.activity_home, null);
		setContentView(homeView);
		contentList = (StickyListHeadersListView)findViewById(R.id.list);

		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		screenWidth = size.x;

		// Read from local storage; the branch below dereferences it directly.
		loginUser = WPUserKeeper.readUser(this);

		setupActionBar();

		mGaTracker = AnalyticTrackerUtil.getTracker(this);

		// navigationListView is already set here because setupActionBar ran just above; moving
		// setupActionBar after this line would pass null to the service.
		service = new TimelineService(this, manager, screenWidth, netWorkHandler, navigationListView);

		// A user with an empty object id gets the popular feed. A user with an id and has_timeline
		// false gets the follow URL, with the object id substituted for :uid.
		if (StringUtil.empty(loginUser.getObjectId()) || loginUser.isHas_timeline()){
			pageUrl = "http://api.shortvideo.example/api/v1/media/popular";
		} else {
			pageUrl = "http://api.shortvideo.example/api/v1" + StringUtil.getUserURL("/users/:uid/media/follow", loginUser.getObjectId());
		}

		service.loadTimelineView(homeView, pageUrl,null,null);
	}

	public void setupActionBar()
	{
		final ActionBar actionbar = getActionBar();
		actionbar.hide();
		actionbar.setDisplayShowTitleEnabled(false);
		actionbar.setDisplayShowCustomEnabled(true);
		actionbar.setDisplayShowHomeEnabled(false);
		getActionBar().setCustomView(R.layout.item_activity_actionbar);

		ImageView navigationView = (ImageView)findViewById(R.id.activity_navigation_icon);
		ImageView moreView = (ImageView)findViewById(R.id.activity_more_action);
		navigationListView = new NavigationListView(HomeActivity.this, R.id.navigation_home).getNavigationView();

		navigationView.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View view) {
				// Same toggle as the title; the popup drops below the action bar with a one-pixel
				// upward offset.
				if(!navigationListView.isShowing()){
					navigationListView.showAsDropDown(findViewById(R.id.activity_actionbar), 0, -1);
				}else {
					navigationListView.dismiss();	
				}
			}

		});

		moreView.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View view) {
				// The right-hand action opens the full-screen recorder.
				Intent fullscreenIntent = new Intent(HomeActivity.this, FullscreenShootActivity.class);
				startActivity(fullscreenIntent);
			}

		});

		TextView titleView = (TextView)findViewById(R.id.activity_actionbar_title);
		titleView.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View view) {
				if(!navigationListView.isShowing()){
					navigationListView.showAsDropDown(findViewById(R.id.activity_actionbar), 0, -1);
				}else {
					navigationListView.dismiss();	
				}
			}

		});

		actionbar.show();
	}

	/**
	 * Created in a field initializer, so it is bound to the thread that constructs the activity. A
	 * message with what 10 requests start=10 and limit=5 from pageUrl, and the result goes to a
	 * TimelineResponseHandler wrapping the service.
	 */
	private Handler netWorkHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			RequestParams rp = new RequestParams();

			rp.put("start", Integer.toString(msg.what));
			rp.put("limit", "5");

			RestClient.get(pageUrl, rp, new TimelineResponseHandler(service));
		}
	};

	@Override
	public void onPause(){
		super.onPause();
		// Closes an open dropdown before the activity leaves the foreground.
		if(navigationListView.isShowing()){
			navigationListView.dismiss();
		}
	}

	@Override
	public void onStart(){
		super.onStart();
		mGaTracker.sendView("HomeView");
	}

	@Override 
	public void onBackPressed() {
		// The first press sets the flag, shows the hint toast and schedules a reset after 2000 ms.
		// A second press inside that window starts the home screen as a new task, which moves the
		// app to the background instead of finishing it.
		if (doubleBackToExitPressedOnce) {
			Intent intent = new Intent(Intent.ACTION_MAIN);  
			intent.addCategory(Intent.CATEGORY_HOME);  
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  
			startActivity(intent); 
		}
		this.doubleBackToExitPressedOnce = true;
		Toast.makeText(this, getResources().getString(R.string.text_back_to_exit), Toast.LENGTH_SHORT).show();

		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				doubleBackToExitPressedOnce = false;
			}

		}, 2000);
	}

	@Override
	public void onResume(){
		super.onResume();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "response from comment:" + requestCode + ":" + resultCode);
		// Only request code 1 with result code 1111 is handled. The extras give a list position
		// and the updated media, which the service stores at that position.
		if(requestCode == 1){
			if(resultCode == 1111){
				int position = data.getExtras().getInt("com.avos.minute.media_position_intent");
				Media media = data.getExtras().getParcelable("com.avos.minute.video_intent");
				Log.d(TAG, "update new media object:" + (media.getPartComments() == null ? 0 : media.getPartComments().size()));
				service.updateLocalData(media, position);
			}
		}
	}
}
