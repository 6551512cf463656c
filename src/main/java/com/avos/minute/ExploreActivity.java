/*
 * Drives an explore screen with a search field, a two-tab result area for users and tags, a grid
 * of featured tags and three tiles that open ranked listings. Gaining focus on the search field
 * shows the tabs, and losing focus hides them. Both typing and switching tabs send a search
 * request built from currentSearchQuery, which the tab-change listener sets and the text watcher
 * reads. The TabHost is backed by a LocalActivityManager, which is created before setupTabView and
 * then receives the activity's pause and resume calls. The featured tags arrive asynchronously and
 * are bound to the grid in FeaturedTagResponseCallback.
 */
package com.avos.minute;

import android.app.ActionBar;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.avos.minute.auth.WPUserKeeper;
import com.avos.minute.data.Tag;
import com.avos.minute.data.User;
import com.avos.minute.handler.FeaturedTagResponseHandler;
import com.avos.minute.handler.TagSearchResponseHandler;
import com.avos.minute.handler.UserSearchResponseHandler;
import com.avos.minute.recorder.FullscreenShootActivity;
import com.avos.minute.tools.ImageFetcher;
import com.avos.minute.tools.RestClient;
import com.avos.minute.util.AnalyticTrackerUtil;
import com.avos.minute.util.StringUtil;
import com.avos.minute.view.NavigationListView;
import com.google.analytics.tracking.android.Tracker;
import com.loopj.android.http.RequestParams;

import java.util.List;

public class ExploreActivity extends PlayshotBaseActivity {
	private static final String TAG = ExploreActivity.class.getSimpleName(); 
	TextView tagSearchTabName;
	TextView userSearchTabName;
	TabHost tabHost;
	/**
	 * Built with single-activity mode off and dispatched create, pause and resume by this
	 * activity's lifecycle methods.
	 */
	LocalActivityManager mlam;
	Button cancel;
	TextView searchInput;
	View tagSearchTab;
	View userSearchTab;
	/**
	 * Pixel width of the display, read before setupTabView so that each tab indicator can take
	 * half of it.
	 */
	int screenWidth;
	FrameLayout editor;
	FrameLayout userRank;
	FrameLayout popular;
	boolean doubleBackToExitPressedOnce;
	PopupWindow navigationListView;
	GridView gridView;
	ImageFetcher fetcher;
	private Tracker mGaTracker;
	/**
	 * Template URL for the selected search tab, with a :terms placeholder filled by
	 * StringUtil.searchQuery.
	 */
	String currentSearchQuery;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
		setContentView(R.layout.activity_explore);
		mlam = new LocalActivityManager(this, false);
		// Must happen before setupTabView, which passes mlam to tabHost.setup.
		mlam.dispatchCreate(savedInstanceState);
		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		screenWidth = size.x;
		tabHost = (TabHost) findViewById(R.id.tabhost);
		searchInput = (TextView) findViewById(R.id.explore_search_input);
		// Runs after screenWidth and searchInput are assigned, since it uses both.
		setupTabView();
		cancel = (Button) findViewById(R.id.explore_search_cancel);
		searchInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Gaining focus empties the field. afterTextChanged then sees an empty string and
				// sends no request, so stale terms are not searched again.
				if(hasFocus){
					cancel.setVisibility(View.VISIBLE);
					tabHost.setVisibility(View.VISIBLE);
					searchInput.setText("");
				}else{
					cancel.setVisibility(View.GONE);
					tabHost.setVisibility(View.GONE);
				}
			}
		});
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clearing focus first hides the tabs through the focus listener. The field is then
				// emptied, so it shows its hint again.
				searchInput.clearFocus();
				searchInput.setText("");
				
			}
		});
		searchInput.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				RequestParams params = new RequestParams();
				params.put("limit","30");
				params.put("start", "0");
				// Fires after every edit, so each keystroke sends one request for the first 30
				// results. Empty text sends nothing. The user tab's content is cast to ListView,
				// which requires item_search_result to have a ListView as its root.
				if(tabHost.getCurrentTabTag().equals("explore_search_user") && !StringUtil.empty(s.toString())){
					RestClient.get(StringUtil.searchQuery(currentSearchQuery, s.toString()), params, new UserSearchResponseHandler(ExploreActivity.this,(ListView) tabHost.getCurrentView()));
				}else if(tabHost.getCurrentTabTag().equals("explore_search_tag") && !StringUtil.empty(s.toString())){
					RestClient.get(StringUtil.searchQuery(currentSearchQuery, s.toString()), params, new TagSearchResponseHandler(ExploreActivity.this,tabHost.getCurrentView()));
				}
			}
		});
		editor = (FrameLayout) findViewById(R.id.explore_editor_rcmd);
		// The editor and popular tiles both open MetricActivity in "other_types" mode. They differ
		// only in the endpoint extra and the title string.
		editor.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ExploreActivity.this,MetricActivity.class);
				intent.putExtra("activity_type", "other_types");
				intent.putExtra("intent_activity_url", "http://api.service.example/api/v1/media/featured");
				intent.putExtra("intent_activity_title", getResources().getString(R.string.title_editor_rcmd));
				startActivity(intent);
		        // Swaps the default activity transition for a cross-fade; it must follow
		        // startActivity.
		        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			}
		});
		popular = (FrameLayout) findViewById(R.id.explore_popular);
		popular.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ExploreActivity.this,MetricActivity.class);
				intent.putExtra("activity_type", "other_types");
				intent.putExtra("intent_activity_url", "http://api.service.example/api/v1/media/popular");
				intent.putExtra("intent_activity_title", getResources().getString(R.string.title_popular));
				startActivity(intent);
		        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
				
			}
		});
		userRank = (FrameLayout) findViewById(R.id.explore_user_rank);
		userRank.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ExploreActivity.this,RelationshipActivity.class);
				// A new User replaces a missing stored user, so the extra passed to
				// RelationshipActivity is never null.
				User user = WPUserKeeper.readUser(ExploreActivity.this);
				if(user == null){
					user = new User();
				}
				intent.putExtra("com.avos.minute.user_intent", user);
				intent.putExtra("com.avos.minute.relationship_intent", "popular-user");
				startActivity(intent);
				
		        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
				
			}
		});
		gridView = (GridView) findViewById(R.id.explore_featured_tags);
		setupActionBar();
		fetcher = ImageFetcher.getInstance(this, ImageFetcher.ImageSpec.TAG_NORMAL, -1);
		// The request runs asynchronously; the grid stays empty until
		// FeaturedTagResponseCallback.onComplete sets its adapter.
		RestClient.get("http://api.service.example/api/v1/tags/featured",null,
				new FeaturedTagResponseHandler(
						new FeaturedTagResponseCallback()));
		// Assigned last in onCreate, which is still before onStart reads it.
		mGaTracker = AnalyticTrackerUtil.getTracker(this);
	}
	
	

	/**
	 * Works like the action-bar setup of the activity feed screen, but uses the explore icon,
	 * title and navigation id.
	 */
	public void setupActionBar() {
		ActionBar actionbar = getActionBar();
		actionbar.hide();
		actionbar.setDisplayShowTitleEnabled(false);
		actionbar.setDisplayShowCustomEnabled(true);
		actionbar.setDisplayShowHomeEnabled(false);
		// Set before the findViewById lookups below so that views from the custom layout can be
		// found.
		getActionBar().setCustomView(R.layout.item_activity_actionbar);
		ImageView navigationView = (ImageView) findViewById(R.id.activity_navigation_icon);
		navigationView.setImageDrawable(getResources().getDrawable(
				R.drawable.barexplore));
		ImageView moreAction = (ImageView) findViewById(R.id.activity_more_action);
		navigationListView = new NavigationListView(this,
				R.id.navigation_explore).getNavigationView();
		TextView navigationTitle = (TextView) findViewById(R.id.activity_actionbar_title);
		navigationTitle.setText(getResources().getString(
				R.string.explore_navigation_text));
		// The title and the icon both toggle the shared popup, anchored under the action bar.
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
				Intent intent = new Intent(ExploreActivity.this,
						FullscreenShootActivity.class);
				startActivity(intent);
			}
		});
		actionbar.show();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Dismisses the popup so it is not left over a paused window, then passes the pause to the
		// hosted tab activities.
		if (navigationListView.isShowing()) {
			navigationListView.dismiss();
		}
		mlam.dispatchPause(isFinishing());
	}
	
	public void setupTabView(){
		// The LocalActivityManager must already have received dispatchCreate before it is passed
		// here.
		tabHost.setup(mlam);
		TabHost.TabSpec firstTabSpec = tabHost.newTabSpec("explore_search_user");
		TabHost.TabSpec secondTabSpec = tabHost.newTabSpec("explore_search_tag");
		userSearchTab = getLayoutInflater().inflate(R.layout.item_profile_tab_indicator, tabHost.getTabWidget(),false);
		ViewGroup.LayoutParams lp = userSearchTab.getLayoutParams();
		// The same LayoutParams object is reused for the tag indicator, so both tabs share one
		// width; for example, a 1080 px screen gives 540 px each.
		lp.width = screenWidth / 2;
		userSearchTab.setLayoutParams(lp);
		userSearchTabName = (TextView) userSearchTab.findViewById(R.id.tab_name);
		userSearchTabName.setText(getResources().getString(R.string.search_user));
		firstTabSpec.setIndicator(userSearchTab);
		firstTabSpec.setContent(new TabHost.TabContentFactory(){
			@Override
			public View createTabContent(String tag) {
				// Both tabs inflate the same result layout. The search handlers fill it through
				// tabHost.getCurrentView().
				return getLayoutInflater().inflate(R.layout.item_search_result, tabHost.getTabWidget(),false);
			}});
		tagSearchTab = getLayoutInflater().inflate(R.layout.item_profile_tab_indicator, tabHost.getTabWidget(),false);
		tagSearchTab.setLayoutParams(lp);
		tagSearchTabName = (TextView) tagSearchTab.findViewById(R.id.tab_name);
		tagSearchTabName.setText(getResources().getString(R.string.search_tag));
		// Starts grey because the user tab is selected first; onTabChanged swaps the two colours
		// when the tab changes.
		tagSearchTab.setBackgroundResource(R.color.tab_disable_gray);
		secondTabSpec.setIndicator(tagSearchTab);
		secondTabSpec.setContent(new TabHost.TabContentFactory(){
			@Override
			public View createTabContent(String tag) {
				return getLayoutInflater().inflate(R.layout.item_search_result, tabHost.getTabWidget(),false);
			}});
		tabHost.addTab(firstTabSpec);
		tabHost.addTab(secondTabSpec);
		// Runs on a real tab switch. It resets the hint and the query template for the new tab
		// and, if the field already holds text, searches again with it.
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {	
			@Override
			public void onTabChanged(String tabId) {
				Log.d(TAG, tabHost.getCurrentTabTag());
				tabHost.setVisibility(View.VISIBLE);
				RequestParams params = new RequestParams();
				params.put("limit","30");
				params.put("start", "0");
				if("explore_search_user".equals(tabId)){
					tagSearchTab.setBackgroundResource(R.color.tab_disable_gray);
					userSearchTab.setBackgroundResource(R.color.tab_enable_white);
					searchInput.setHint(R.string.user_search_hint);
					currentSearchQuery = "http://api.service.example/api/v1/users/search/:terms";
					if(!StringUtil.empty(searchInput.getText().toString())){
						RestClient.get(StringUtil.searchQuery(currentSearchQuery,searchInput.getText().toString()), params, new UserSearchResponseHandler(ExploreActivity.this,(ListView) tabHost.getCurrentView()));
					}
				}else if("explore_search_tag".equals(tabId)){
					tagSearchTab.setBackgroundResource(R.color.tab_enable_white);
					userSearchTab.setBackgroundResource(R.color.tab_disable_gray);
					searchInput.setHint(R.string.tag_search_hint);
					currentSearchQuery = "http://api.service.example/api/v1/tags/search/:terms";
					if(!StringUtil.empty(searchInput.getText().toString())){
						RestClient.get(StringUtil.searchQuery(currentSearchQuery,searchInput.getText().toString()), params, new TagSearchResponseHandler(ExploreActivity.this,tabHost.getCurrentView()));
					}
				}
			}});
		// Adding the first tab already made it current, and TabHost ignores a switch to the
		// current tab. The listener therefore does not fire here, so the user-search template is
		// set directly on the next line.
		tabHost.setCurrentTabByTag("explore_search_user");
		currentSearchQuery = "http://api.service.example/api/v1/users/search/:terms";
	}
	
	@Override
	public void onResume(){
		super.onResume();
		// Paired with dispatchPause in onPause, so the hosted tab activities follow this
		// activity's resume and pause.
		mlam.dispatchResume();
	}
	
	@Override
	public void onStart() {
	    super.onStart();
	    mGaTracker.sendView("DiscoverView");
	  }
	
	public class FeaturedTagResponseCallback implements
	FeaturedTagResponseHandler.onCompleteCallback{

		@Override
		public void onComplete(List<Tag> resultlist, List<Tag> textTags, int code) {
			Log.d(TAG, "tags received:" + resultlist.size());
			FeaturedTagAdapter gridAdapter = new FeaturedTagAdapter(resultlist,ExploreActivity.this, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(ExploreActivity.this,MetricActivity.class);
					intent.putExtra("activity_type", "tag_video");
					// Each grid cell stores its Tag under the R.id.tag_event_cover key, and the
					// click reads it back to pass to MetricActivity in "tag_video" mode.
					intent.putExtra("tag_intent", (Tag) v.getTag(R.id.tag_event_cover));
					startActivity(intent);
				}
			}, true);
			gridView.setAdapter(gridAdapter);
			gridAdapter.notifyDataSetChanged();
		}
		}
	
	@Override
	public void onBackPressed() {
		// A second press within 2000 ms of the last one starts the home screen without finishing
		// this activity. Every press shows the toast and restarts the reset timer.
		if(doubleBackToExitPressedOnce){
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
}
