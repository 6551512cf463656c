/*
 * Shows a pageable list of users for the relationship type named in the intent. The type
 * "popular-user" reads the rank endpoint; any other type reads users/:uid/<type> for the user
 * passed in. onCreate loads the first 20 users, pull-to-refresh reloads the first 10, and reaching
 * the last row loads the next 10 from offset start. The write lock is taken when a request is sent
 * and released in callback(), so a new request starts only after the previous one has returned.
 * Clicks open a profile or toggle a follow, as on the recommend screen.
 */
package com.avos.minute;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.avos.minute.auth.WPUserKeeper;
import com.avos.minute.data.User;
import com.avos.minute.handler.RelationShipResponseHandler;
import com.avos.minute.handler.VoidHandler;
import com.avos.minute.tools.RestClient;
import com.avos.minute.util.AnalyticTrackerUtil;
import com.avos.minute.util.StringUtil;
import com.google.analytics.tracking.android.Tracker;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.RequestParams;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class RelationshipActivity extends SherlockActivity implements
		RelationShipResponseHandler.RelationShipResponseCallback, View.OnClickListener {

	private static final String TAG = RelationshipActivity.class
			.getSimpleName();

	/**
	 * The user whose relationships are listed; its object id fills the :uid part of the request
	 * URL for every type other than "popular-user".
	 */
	User checkUser = null;
	User wpLoginUser = null;
	int screenWidth = 0;
	String relationshipType = "";

	PullToRefreshListView contentList = null;

	/**
	 * Used only as a busy flag, checked with isWriteLocked before each request. Taking and
	 * releasing it both happen on the main thread, in the listeners and in callback().
	 */
	ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
	/**
	 * Number of users loaded so far; it is sent as the "start" offset of the next page and grows
	 * in callback().
	 */
	int start = 0;
	RelationshipAdapter adapter = null;

	// analytics tracker
	private Tracker mGaTracker = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// enable the action bar
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR);

		setContentView(R.layout.activity_relationship);

		checkUser = getIntent().getParcelableExtra(
				"com.avos.minute.user_intent");
		relationshipType = getIntent().getStringExtra(
				"com.avos.minute.relationship_intent");

		this.setupActionBar();

		wpLoginUser = WPUserKeeper.readUser(RelationshipActivity.this);

		contentList = (PullToRefreshListView) findViewById(R.id.relationship_list);
		ListView rawListView = contentList.getRefreshableView();

		rawListView.setFastScrollEnabled(true);

		// reflection setting Drawable
		try {
			// Reaches the private fast-scroller fields of AbsListView by reflection to swap in a
			// custom thumb drawable. If a field is missing or not accessible, the exception is
			// printed and the default thumb stays.
			Field f = AbsListView.class.getDeclaredField("mFastScroller");
			f.setAccessible(true);
			Object o = f.get(rawListView);
			f = f.getType().getDeclaredField("mThumbDrawable");
			f.setAccessible(true);
			Drawable scrollerSrc = (Drawable) f.get(o);
			Drawable myDrawable = getResources().getDrawable(
					R.drawable.wp_list_fast_thumb);
			f.set(o, myDrawable);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		contentList
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
					@Override
					public void onRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// Do work to refresh the list here.
						if (!lock.isWriteLocked()) {
							lock.writeLock().lock();
							// Resetting start to 0 makes callback() replace the whole list instead
							// of appending to it.
							start = 0;
							RequestParams param = new RequestParams();
							param.put("start", Integer.toString(start));
							param.put("limit", "10");

							// 更新
							if (relationshipType.equals("popular-user")) {
								RestClient.get("http://app-server.example/api/v1/users/rank", param,
										new RelationShipResponseHandler(
												RelationshipActivity.this));
							}else {
								RestClient.get(StringUtil.getUserURL(
										"http://app-server.example/api/v1/users/:uid/"
												+ relationshipType, checkUser
												.getObjectId()), param,
										new RelationShipResponseHandler(
												RelationshipActivity.this));
							}
						}
					}
				});

		contentList
				.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
					@Override
					public void onLastItemVisible() {
						if (!lock.isWriteLocked()) {
							lock.writeLock().lock();

							RequestParams param = new RequestParams();
							// Loading more reuses the current start, so the request continues
							// right after the users already shown.
							param.put("start", Integer.toString(start));
							param.put("limit", "10");

							// 更新
							if (relationshipType.equals("popular-user")) {
								RestClient.get("http://app-server.example/api/v1/users/rank", param,
										new RelationShipResponseHandler(
												RelationshipActivity.this));
							} else {
								RestClient.get(StringUtil.getUserURL(
										"http://app-server.example/api/v1/users/:uid/"
												+ relationshipType, checkUser
												.getObjectId()), param,
										new RelationShipResponseHandler(
												RelationshipActivity.this));
							}
						}
					}
				});

		// The first load asks for 20 users, while refresh and load-more ask for 10.
		if (!lock.isWriteLocked()) {
			lock.writeLock().lock();
			start = 0;
			RequestParams param = new RequestParams();
			param.put("start", Integer.toString(start));
			param.put("limit", "20");
			if (relationshipType.equals("popular-user")) {
				RestClient.get("http://app-server.example/api/v1/users/rank", param,
						new RelationShipResponseHandler(this));
			} else {
				RestClient.get(StringUtil.getUserURL(
						"http://app-server.example/api/v1/users/:uid/"
								+ relationshipType, checkUser.getObjectId()),
						param, new RelationShipResponseHandler(this));
			}
		}

		mGaTracker = AnalyticTrackerUtil.getTracker(RelationshipActivity.this);

	}

	public void setupActionBar() {

		ActionBar actionBar = getSupportActionBar();

		// Only "followings" and "followed-by" set a title; other types keep the action bar's
		// default title.
		if ("followings"
				.equals(this.relationshipType)) {
			actionBar.setTitle(getResources().getText(
					R.string.relationship_following));
		} else if ("followed-by"
				.equals(this.relationshipType)) {
			actionBar.setTitle(getResources().getText(
					R.string.relationship_follower));
		}

		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayUseLogoEnabled(false);

	}

	@Override
	public void onResume() {
		super.onResume();

		if ("followings"
				.equals(this.relationshipType)) {
			// google analytics
			this.mGaTracker.sendView("FollowingUserView");
		} else if ("followed-by"
				.equals(this.relationshipType)) {
			this.mGaTracker.sendView("FollowedUserView");
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			this.finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * The first response creates the adapter. Its third argument is true only when the listed user
	 * is the logged-in user, and it is always false for "popular-user".
	 */
	public void callback(List<User> resultList) {

		String loginUserid = wpLoginUser == null ? null : wpLoginUser
				.getObjectId();
		if (adapter == null) {
			if (relationshipType.equals("popular-user")) {
				this.adapter = new RelationshipAdapter(this,
						loginUserid, false, resultList);
			} else {
				this.adapter = new RelationshipAdapter(this,
						loginUserid, (checkUser.getObjectId().equals(
								loginUserid)), resultList);
			}
			this.adapter.setOnClickListener(this);
			contentList.getRefreshableView().setAdapter(adapter);
			adapter.notifyDataSetChanged();
		} else {
			// When start is nonzero the page is appended, and an empty page changes nothing. When
			// start is 0 the list is replaced. For example, with start 20 and 10 new users, the
			// rows are appended and start becomes 30.
			if (start != 0 && resultList.size() > 0) {
				adapter.getList().addAll(resultList);
				adapter.notifyDataSetChanged();
			} else if (start == 0) {
				adapter.getList().clear();
				adapter.getList().addAll(resultList);
				adapter.notifyDataSetChanged();
			}
		}

		// Stops the pull-to-refresh spinner and frees the busy flag, so the next refresh or
		// load-more can proceed.
		contentList.onRefreshComplete();
		if (lock.isWriteLocked()) {
			lock.writeLock().unlock();
		}
		start += resultList.size();
	}

	@Override
	public void onClick(View view) {

		int viewId = view.getId();

		// The clicked view carries its User under R.id.tag_user.
		User item = (User) view.getTag(R.id.tag_user);
		switch (viewId) {
			case R.id.relationship_item:
			case R.id.relationship_avatar:
			case R.id.relationship_username: {
				Intent intent = new Intent(this, ProfileActivity.class);
				intent.putExtra("com.avos.minute.user_intent", item);
				intent.putExtra("com.avos.minute.self_intent", 0);
				startActivity(intent);
				break;
			}
			case R.id.relationship_action: {
				// A missing login or a missing object id sends the user to login instead of
				// changing a follow.
				if (wpLoginUser == null || wpLoginUser.getObjectId() == null) {
					Intent intent = new Intent(this, LoginActivity.class);
					intent.putExtra("com.avos.minute.activity_type",
							"internal_login");
					startActivity(intent);
				} else {
					if (item.isFollowing()) {
						RestClient.delete(
								StringUtil.getUserURL("http://app-server.example/api/v1/users/:uid/relationships",
										item.getObjectId()), new VoidHandler());
					} else {
						RestClient.post(this, StringUtil.getUserURL(
								"http://app-server.example/api/v1/users/:uid/relationships", item.getObjectId()), null,
								new VoidHandler());

					}
	
					// The follow flag and icon flip right after the request is sent, without
					// waiting for the server's reply.
					item.setIsFollowing(!item.isFollowing());
					ImageView followImage = (ImageView) view;
					followImage.setImageResource(item.getFollowshipResourceId());
				}
				break;
			}
		}
	}
}
