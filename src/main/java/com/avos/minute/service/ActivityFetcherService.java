package com.avos.minute.service;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.avos.minute.ActivityAdapter;
import com.avos.minute.ActivityFragment;
import com.avos.minute.FragmentActivityList;
import com.avos.minute.PlayshotApplication;
import com.avos.minute.ProfileActivity;
import com.avos.minute.R;
import com.avos.minute.SingleVideoActivity;
import com.avos.minute.data.ActivityItem;
import com.avos.minute.data.User;
import com.avos.minute.handler.ActivityResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.List;

/**
 * Loads the message list into the view's activity_list: the first page on loadActivityView, the
 * next one when the list is scrolled to its end. Pages are asked of the handler, with what = the
 * start offset and arg1 = 1 for the user's own messages, and come back through onComplete.
 * Own messages whose object_id is above the last read id show as unread; once shown, the
 * application's latest message id moves to the highest id seen, which clears its unread count.
 */
public class ActivityFetcherService implements View.OnClickListener, AbsListView.OnScrollListener, ActivityResponseHandler.onCompleteCallback {
	private final static String TAG = ActivityFetcherService.class.getSimpleName();
	/**
	 * A page shorter than this is taken as the last one. A full page that ends the list costs one
	 * more request, which comes back empty.
	 */
	private final static int PAGE_SIZE = 20;

	private Context mContext;
	private Handler handler;
	private boolean selfActivity;
	private int lastMessageId;

	private ListView contentList = null;
	/**
	 * Stays null until the first page arrives. onScroll asks for nothing before then.
	 */
	private ActivityAdapter adapter = null;
	private int start = 0;
	/**
	 * Set while a page is in flight, so scrolling cannot ask for the same offset twice.
	 */
	private boolean loading = false;
	private boolean lastPage = false;

	public ActivityFetcherService(Activity activity, Handler requestHandler, FragmentActivityList.ActivityType type) {
		// The list screen takes the last read id from the application. The fragment passes it in.
		this(activity, requestHandler, type == FragmentActivityList.ActivityType.SelfActivity,
				((PlayshotApplication) activity.getApplication()).getLastestMsgId());
	}

	public ActivityFetcherService(Context context, Handler requestHandler, ActivityFragment.ActivityType type, int lastMessageId) {
		this(context, requestHandler, type == ActivityFragment.ActivityType.SelfActivity, lastMessageId);
	}

	private ActivityFetcherService(Context context, Handler requestHandler, boolean selfActivity, int lastMessageId) {
		this.mContext = context;
		this.handler = requestHandler;
		this.selfActivity = selfActivity;
		this.lastMessageId = lastMessageId;
	}

	/**
	 * Binds the list in root and asks for the first page. The url only names the list in the log;
	 * the handler builds the request.
	 */
	public void loadActivityView(View root, String url, RequestParams params) {
		Log.d(TAG, url);
		contentList = (ListView) root.findViewById(R.id.activity_list);
		contentList.setOnScrollListener(this);
		// Reset so that a reload starts from offset 0 even after paging had ended.
		start = 0;
		lastPage = false;
		requestPage();
	}

	private void requestPage() {
		loading = true;
		Message message = new Message();
		message.what = start;
		message.arg1 = selfActivity ? 1 : 0;
		handler.sendMessage(message);
	}

	@Override
	public void onComplete(List<ActivityItem> result) {
		loading = false;
		if (adapter == null) {
			adapter = new ActivityAdapter(mContext, result, selfActivity, lastMessageId);
			adapter.setOnClickListener(this);
			contentList.setAdapter(adapter);
		} else {
			// Passes true only for a page asked from offset 0, that is after loadActivityView.
			adapter.updateContentList(result, start == 0);
		}
		// Advanced only after the adapter call, so start == 0 above still means this page came
		// from offset 0.
		start += result.size();
		lastPage = result.size() < PAGE_SIZE;

		if (selfActivity) {
			int latest = 0;
			for (ActivityItem item : result) {
				// object_id must be a decimal integer. Any other value throws
				// NumberFormatException here.
				latest = Math.max(latest, Integer.valueOf(item.getObject_id()));
			}
			((PlayshotApplication) mContext.getApplicationContext()).setLastestMsgId(latest);
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// The end of the list is in sight: ask for the page after the rows already held.
		if (!loading && !lastPage && adapter != null && totalItemCount > 0
				&& firstVisibleItem + visibleItemCount >= totalItemCount) {
			// Example: with 20 rows held and rows 14 to 19 visible, 14 + 6 = 20 reaches the end,
			// so the page at offset 20 is asked for. totalItemCount > 0 keeps an empty list from
			// paging.
			requestPage();
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onClick(View view) {
		Intent intent = null;
		switch (view.getId()) {
		case R.id.activity_avatar:
		case R.id.activity_username:
			intent = new Intent(mContext, ProfileActivity.class);
			intent.putExtra("com.avos.minute.user_intent", (User) view.getTag(R.id.tag_user));
			intent.putExtra("com.avos.minute.self_intent", 0);
			break;
		case R.id.activity_video_thumb:
			// The row carries its position under tag_position, and the item is taken from the
			// adapter at that position.
			ActivityItem item = (ActivityItem) adapter.getItem((Integer) view.getTag(R.id.tag_position));
			// A follow, or a message without a video, shows the target user there.
			if (item.getAction() == 2 || item.getMedia() == null) {
				intent = new Intent(mContext, ProfileActivity.class);
				intent.putExtra("com.avos.minute.user_intent", item.getTarget());
				intent.putExtra("com.avos.minute.self_intent", 0);
			} else {
				intent = new Intent(mContext, SingleVideoActivity.class);
				intent.putExtra("com.avos.minute.video_intent", item.getMedia());
			}
			break;
		}
		// Clicks on any other view open nothing.
		if (intent != null) {
			mContext.startActivity(intent);
		}
	}
}
