/*
 * Shows the invite-friends screen. onCreate inflates the invite layout and builds a custom action
 * bar whose back icon behaves like the back key. It also records the screen width and wires the
 * mail invitation link. A LocalActivityManager receives this activity's create, pause and resume
 * events so that a TabHost set up on it can host tab content. setupTabView uses the tabHost and
 * screenWidth fields that onCreate fills, so it can only run after onCreate. It builds three
 * equal-width tabs and recolours their indicators on each switch. The analytics tracker fetched in
 * onCreate sends a screen view in every onStart.
 */
package com.avos.minute;

import android.app.ActionBar;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import cn.sharesdk.framework.AbstractWeibo;

import com.avos.minute.util.AnalyticTrackerUtil;
import com.google.analytics.tracking.android.Tracker;

public class FriendActivity extends PlayshotBaseActivity {
	private final static String TAG = FriendActivity.class.getSimpleName();

	TabHost tabHost;
	/**
	 * Given to tabHost.setup as the host for tab content; this activity forwards dispatchCreate,
	 * dispatchPause and dispatchResume to it so embedded activities follow its lifecycle.
	 */
	LocalActivityManager mlam;
	TextView navigationTitle;
	ImageView navigationView;
	ImageView moreAction;

	View inviteFriendTab;
	View sinaFriendTab;
	View tencentFriendTab;

	TextView inviteFriendTabName;
	TextView sinaFriendTabName;
	TextView tencentFriendTabName;

	/**
	 * Display width in pixels, read in onCreate. setupTabView gives each of the three indicators a
	 * third of it: 1080 gives 360 each, and integer division drops any remainder.
	 */
	int screenWidth;

	private Tracker mGaTracker;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The window feature must be requested before setContentView, or the framework throws;
		// setupActionBar depends on the action bar this enables.
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
		setContentView(R.layout.item_invite_friends);
		AbstractWeibo.initSDK(this);

		mlam = new LocalActivityManager(this, false);

		setupActionBar();
		// The saved state goes to the manager before the TabHost is looked up and later set up
		// with this manager.
		mlam.dispatchCreate(savedInstanceState);
		tabHost = (TabHost) findViewById(R.id.tabhost);

		// getSize fills the Point with the display size in pixels; only the width (x) is kept.
		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		screenWidth = size.x;

		setupInvitation();

		mGaTracker = AnalyticTrackerUtil.getTracker(this);

	}

	/**
	 * Hides the bar while the custom layout is swapped in and shows it again at the end. The icon,
	 * overflow and title views are found from the activity window, which includes the custom bar.
	 */
	public void setupActionBar(){
		final ActionBar actionbar = getActionBar();
		actionbar.hide();
		actionbar.setDisplayShowTitleEnabled(false);
		actionbar.setDisplayShowCustomEnabled(true);
		actionbar.setDisplayShowHomeEnabled(false);
		getActionBar().setCustomView(R.layout.item_activity_actionbar);

		navigationView = (ImageView)findViewById(R.id.activity_navigation_icon);
		moreAction = (ImageView)findViewById(R.id.activity_more_action);
		navigationTitle = (TextView)findViewById(R.id.activity_actionbar_title);

		navigationView.setImageDrawable(getResources().getDrawable(R.drawable.back));
		moreAction.setVisibility(View.GONE);
		navigationTitle.setText(getResources().getString(R.string.title_activity_friend));

		// Delegating to onBackPressed makes the icon act exactly like the hardware back key.
		navigationView.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View view) {
				FriendActivity.this.onBackPressed();
			}

		});

		actionbar.show();
	}

	/**
	 * Needs tabHost and screenWidth from onCreate. Builds three TabSpecs tagged invite_friend,
	 * sina_friend and tencent_friend. Each has an inflated indicator and a factory that inflates
	 * its content only when TabHost asks for it.
	 */
	public void setupTabView(){

		// setup must precede any addTab; passing the manager lets the host run activity-based
		// content.
		tabHost.setup(mlam);

		TabHost.TabSpec tab1 = tabHost.newTabSpec("invite_friend");
		inviteFriendTab = getLayoutInflater().inflate(R.layout.item_profile_tab_indicator, tabHost.getTabWidget(), false);
		// lp is the invite indicator's own params object, resized to a third of the width. The
		// Sina and Tencent indicators receive the same object, so changing it later resizes all
		// three.
		ViewGroup.LayoutParams lp = inviteFriendTab.getLayoutParams();
		lp.width = screenWidth/3;
		inviteFriendTab.setLayoutParams(lp);
		inviteFriendTabName = (TextView)inviteFriendTab.findViewById(R.id.tab_name);
		inviteFriendTabName.setText(R.string.invite_friends);
		tab1.setIndicator(inviteFriendTab);
		tab1.setContent(new TabHost.TabContentFactory() {
			@Override
			public View createTabContent(String tag) {
				return getLayoutInflater().inflate(R.layout.item_invite_friends, tabHost.getTabWidget(), false);
			}
		});

		TabHost.TabSpec tab2 = tabHost.newTabSpec("sina_friend");
		sinaFriendTab = getLayoutInflater().inflate(R.layout.item_profile_tab_indicator, tabHost.getTabWidget(), false);
		sinaFriendTab.setLayoutParams(lp);
		// The Sina and Tencent indicators start gray, while the invite indicator keeps its layout
		// default until the change listener recolours it.
		sinaFriendTab.setBackgroundResource(R.color.tab_disable_gray);
		sinaFriendTabName = (TextView)sinaFriendTab.findViewById(R.id.tab_name);
		sinaFriendTabName.setText(R.string.find_sina_friend);
		tab2.setIndicator(sinaFriendTab);
		tab2.setContent(new TabHost.TabContentFactory() {
			@Override
			public View createTabContent(String tag) {
				return getLayoutInflater().inflate(R.layout.item_search_result, tabHost.getTabWidget(), false);
			}
		});

		TabHost.TabSpec tab3 = tabHost.newTabSpec("tencent_friend");
		tencentFriendTab = getLayoutInflater().inflate(R.layout.item_profile_tab_indicator, tabHost.getTabWidget(), false);
		tencentFriendTab.setLayoutParams(lp);
		tencentFriendTab.setBackgroundResource(R.color.tab_disable_gray);
		tencentFriendTabName = (TextView)tencentFriendTab.findViewById(R.id.tab_name);
		tencentFriendTabName.setText(R.string.find_tencent_friend);
		tab3.setIndicator(tencentFriendTab);
		tab3.setContent(new TabHost.TabContentFactory() {
			@Override
			public View createTabContent(String tag) {
				return getLayoutInflater().inflate(R.layout.item_search_result, tabHost.getTabWidget(), false);
			}
		});

		tabHost.addTab(tab1);
		tabHost.addTab(tab2);
		tabHost.addTab(tab3);

		// Compares tabId with the three tags. A matching tag turns its own indicator white and the
		// other two gray; an unknown tag changes nothing.
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener(){

			@Override
			public void onTabChanged(String tabId) {
				if("invite_friend".equals(tabId)){
					sinaFriendTab.setBackgroundResource(R.color.tab_disable_gray);
					tencentFriendTab.setBackgroundResource(R.color.tab_disable_gray);
					inviteFriendTab.setBackgroundResource(R.color.tab_enable_white);

					Log.d(TAG, tabHost.getCurrentTabTag());
				}

				if("sina_friend".equals(tabId)){
					sinaFriendTab.setBackgroundResource(R.color.tab_enable_white);
					inviteFriendTab.setBackgroundResource(R.color.tab_disable_gray);
					tencentFriendTab.setBackgroundResource(R.color.tab_disable_gray);

					Log.d(TAG, tabHost.getCurrentTabTag());
				}

				if("tencent_friend".equals(tabId)){
					tencentFriendTab.setBackgroundResource(R.color.tab_enable_white);
					sinaFriendTab.setBackgroundResource(R.color.tab_disable_gray);
					inviteFriendTab.setBackgroundResource(R.color.tab_disable_gray);

					Log.d(TAG, tabHost.getCurrentTabTag());
				}
			}

		});
		// Selects the invite tab only after all tabs and the listener are attached.
		tabHost.setCurrentTabByTag("invite_friend");

	}
	@Override
	public void onPause() {
		super.onPause();
		// isFinishing tells the embedded activities whether the host is pausing for good or only
		// temporarily.
		mlam.dispatchPause(isFinishing());
	}
	@Override
	public void onResume() {
		super.onResume();
		mlam.dispatchResume();
	}
	@Override
	public void onStart() {
		super.onStart();
		// Sent on every start, so returning to this screen from the background counts as another
		// view.
		mGaTracker.sendView("UserFollowView");
	}

	/**
	 * Looks up invite_mail in the content view. On click it builds an ACTION_SEND intent typed
	 * message/rfc822, which targets mail-capable apps, fills in the localized subject and body,
	 * and opens a chooser.
	 */
	public void setupInvitation(){
		TextView sendEmail = (TextView)findViewById(R.id.invite_mail);
		sendEmail.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View view) {
				Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
				emailIntent.setType("message/rfc822");
				emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getResources().getString(R.string.invite_email_subject));
				emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, getResources().getString(R.string.invite_email_body));

				startActivity(Intent.createChooser(emailIntent, "Send Email"));
			}

		});
	}

}
