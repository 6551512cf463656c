package com.avos.minute;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.avos.minute.data.Like;
import com.avos.minute.data.Media;
import com.avos.minute.data.User;
import com.avos.minute.handler.LikeUserListResponseHandler;
import com.avos.minute.tools.RestClient;
import com.avos.minute.util.StringUtil;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

/**
 * The users who liked one media (extra com.avos.minute.media_intent), 20 a page, with pull to
 * refresh and load more. A tap on a user opens the profile.
 */
public class LikeUserListActivity extends SherlockActivity implements
		LikeUserListResponseHandler.onCompleteCallback {

	private PullToRefreshListView contentList = null;
	private List<User> users = new ArrayList<User>();
	private UserAdapter adapter = null;
	private Media media = null;
	private int start = 0;
	private boolean loading = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
		setContentView(R.layout.activity_relationship);

		media = getIntent().getParcelableExtra("com.avos.minute.media_intent");

		ActionBar actionBar = getSupportActionBar();
		actionBar.setTitle(R.string.lbl_liked);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowHomeEnabled(false);

		contentList = (PullToRefreshListView) findViewById(R.id.relationship_list);
		adapter = new UserAdapter(this, users);
		contentList.getRefreshableView().setAdapter(adapter);
		contentList.getRefreshableView().setOnItemClickListener(
				new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position,
							long id) {
						User user = (User) parent.getItemAtPosition(position);
						Intent intent = new Intent(LikeUserListActivity.this, ProfileActivity.class);
						intent.putExtra("com.avos.minute.user_intent", user);
						intent.putExtra("com.avos.minute.self_intent", 0);
						startActivity(intent);
						overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
					}
				});
		contentList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				loadLikes(0);
			}
		});
		contentList.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
			@Override
			public void onLastItemVisible() {
				loadLikes(start);
			}
		});
		loadLikes(0);
	}

	private void loadLikes(int offset) {
		if (!loading) {
			loading = true;
			start = offset;
			RequestParams params = new RequestParams();
			params.put("start", Integer.toString(start));
			params.put("limit", "20");
			RestClient.get(StringUtil.getMediaURL(
					"https://video-service.example/api/v1/media/:media_id/likes",
					media.getObject_id()), params, new LikeUserListResponseHandler(this));
		}
	}

	/**
	 * A page starting at 0 replaces the list; a later page is appended. On an error (code -1)
	 * the list stays as it was.
	 */
	@Override
	public void onComplete(List<Like> likes, int code) {
		if (code != -1) {
			if (start == 0) {
				users.clear();
			}
			for (Like like : likes) {
				users.add(like.getUser());
			}
			start = users.size();
			adapter.notifyDataSetChanged();
		}
		contentList.onRefreshComplete();
		loading = false;
	}

	@Override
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
	public void onBackPressed() {
		finish();
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
	}
}
