/*
 * Loads ranked summaries of featured users five at a time and shows them in a list that grows with
 * each page. Each resume sends a request from the current offset unless one is already pending.
 * The response handler calls onFinished, which builds or fills the adapter, releases the pending
 * flag and advances the offset. Clicks open either a full ranking screen or a user's profile.
 * setCustContext has to be called with an Activity first, because the adapter, the analytics
 * tracker, the intents and the transition calls all use that context.
 */
package com.avos.minute;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.avos.avoscloud.ParseAnalytics;
import com.avos.minute.auth.WPUserKeeper;
import com.avos.minute.data.User;
import com.avos.minute.handler.UserSummaryResponseHandler;
import com.avos.minute.tools.RestClient;
import com.avos.minute.util.AnalyticTrackerUtil;
import com.google.analytics.tracking.android.Tracker;
import com.loopj.android.http.RequestParams;

import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * A fragment showing a ranked summary of featured users.
 */
public class FeaturedUserSummaryFragment extends Fragment implements
		UserSummaryResponseHandler.UserSummaryResponseCallback, View.OnClickListener {
	private String pageUrl = "http://api.service.example/api/v1/users/new-rank";
	private ListView contentList = null;
	private User wpLoginUser = null;
	private FeaturedUserSummaryAdapter adapter = null;
	/**
	 * Offset of the next page to request. Example: the first reply has 5 rows, so start becomes 5;
	 * the next resume asks for start=5, and a reply of 3 rows is appended, leaving start at 8.
	 */
	private int start = 0;
	/**
	 * Used only as a "request in flight" flag: it is write-locked when a request is sent and
	 * unlocked in onFinished.
	 */
	private ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
	private Context custContext = null;
	private Tracker mGaTracker = null;

	/**
	 * @return custContext
	 */
	public Context getCustContext() {
		return custContext;
	}

	
	/**
	 * @param context set custContext
	 */
	public void setCustContext(Context context) {
		this.custContext = context;
		// The tracker is taken from the new context, so onResume sends no screen view until this
		// has run.
		this.mGaTracker = AnalyticTrackerUtil.getTracker(custContext);
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_featured_user_summary,
				container, false);
		contentList = (ListView) root.findViewById(R.id.relationship_list);
		return root;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (this.mGaTracker != null) {
			this.mGaTracker.sendView("FeaturedUsersView");
		}
		// Skips a new request while the previous reply has not arrived, so one page is not fetched
		// twice.
		if (!lock.isWriteLocked()) {
			lock.writeLock().lock();
			RequestParams params = new RequestParams();
			params.put("start", Integer.toString(start));
			params.put("limit", "5");
			RestClient.get(pageUrl, params, new UserSummaryResponseHandler(this));
		}
		ParseAnalytics.onFragmentStart("FeaturedUserGridView");
	}

	@Override
	public void onPause() {
		super.onPause();
		ParseAnalytics.onFragmentEnd("FeaturedUserGridView");
	}

	@Override
	public void onFinished(List<UserSummaryResponseHandler.UserRankSummary> resultList) {
		// The logged-in user is read again on each reply, but only the first reply passes its id
		// into the adapter.
		wpLoginUser = WPUserKeeper.readUser(custContext);
		// initial adapter
		if (adapter == null) {
			adapter = new FeaturedUserSummaryAdapter(
					custContext,
					(wpLoginUser != null) ? wpLoginUser.getObjectId() : null,
					false,
					resultList);
			adapter.setOnClickListener(this);
		} else {
			// An empty page leaves the current rows in place rather than clearing the list; a page
			// from the start replaces the rows, a later page is added after them.
			if (resultList.size() > 0) {
				if (start == 0) {
					adapter.getList().clear();
				}
				adapter.getList().addAll(resultList);
			}
		}
		// init list view if necessary
		if (contentList.getAdapter() == null) {
			contentList.setAdapter(adapter);
		}
		adapter.notifyDataSetChanged();
		// The lock is released before start is advanced, so the offset is updated only after the
		// rows are already in the adapter.
		if (lock.isWriteLocked()) {
			lock.writeLock().unlock();
		}
		// update start;
		start += resultList.size();
	}

	@Override
	public void onClick(View view) {
		int viewId = view.getId();
		switch (viewId) {
		// The "more" row carries the ranking title and type in its tags, and these are passed on
		// to the full ranking screen.
		case R.id.user_rank_list_more:
			String title = (String) view.getTag(R.id.tag_title);
			String type = (String) view.getTag(R.id.tag_action);
			Intent rankIntent = new Intent(custContext, FeaturedUsersActivity.class);
			rankIntent.putExtra("com.avos.minute.featuredTitle", title);
			rankIntent.putExtra("com.avos.minute.featuredType", type);
			startActivity(rankIntent);
			((Activity) custContext).overridePendingTransition(R.anim.slide_in_left,
					R.anim.slide_out_left);
			break;
		default:
			// Any other clicked view is expected to carry a User tag; self_intent 0 marks the
			// profile as someone else's.
			User user = (User) view.getTag(R.id.tag_user);
			Intent profileIntent = new Intent(custContext, ProfileActivity.class);
			profileIntent.putExtra("com.avos.minute.user_intent", user);
			profileIntent.putExtra("com.avos.minute.self_intent", 0);
			startActivity(profileIntent);
			((Activity) custContext).overridePendingTransition(R.anim.slide_in_left,
					R.anim.slide_out_left);
			break;
		}
	}
}
