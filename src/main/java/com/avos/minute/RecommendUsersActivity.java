/*
 * Builds a list of recommended users from two sources: a short page of popular users from the app
 * server, and friends on a social platform who are also registered on that server. onResume starts
 * both fetches. Popular users come back through callback(). Social friends come back through a
 * chain: findSocialFriends, SocialFriendListener, checkSocialFriendSigned, FindWanpaiFriends, then
 * findSocialFriends again, one 30-friend page at a time, until a page is empty or a step fails.
 * Each source posts a message to displayUserHandler, and the adapter is built only once both
 * messages have arrived.
 */
package com.avos.minute;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.avos.avoscloud.AVAnalytics;
import com.avos.minute.auth.WPUserKeeper;
import com.avos.minute.data.User;
import com.avos.minute.handler.RelationShipResponseHandler;
import com.avos.minute.handler.VoidHandler;
import com.avos.minute.tools.RestClient;
import com.avos.minute.util.AnalyticTrackerUtil;
import com.avos.minute.util.StringUtil;
import com.google.analytics.tracking.android.Tracker;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecommendUsersActivity extends SherlockActivity implements
		RelationShipResponseHandler.RelationShipResponseCallback, View.OnClickListener {

	private static final String TAG = RecommendUsersActivity.class
			.getSimpleName();

	// analytics tracker
	private Tracker mGaTracker = null;

	private ListView recommendUserList;
	private LinearLayout progressOverlay;

	/**
	 * These two codes are used as bit flags: popular users set bit 1, social friends set bit 2,
	 * and both together give 3.
	 */
	private static int MSG_CODE_UPDATE_POPULARUSERS = 1;
	private static int MSG_CODE_UPDATE_SOCIALUSERS = 2;

	private RelationshipAdapter userAdapter = null;

	private String socialType = "";
	private Platform weibo = null;
	/**
	 * Counts how many social friends have been requested so far and drives the page number in
	 * findSocialFriends; onResume resets it to 0.
	 */
	private int currentOffset = 0;

	private String findWanpaiFriendUrl = "";

	/**
	 * Filled page by page in FindWanpaiFriends and read by the handler when the adapter is built;
	 * onResume clears it so a return to the screen does not duplicate entries.
	 */
	private List<User> socialFriends = new ArrayList<User>();
	private List<User> popularUsers = new ArrayList<User>();

	/**
	 * Bitmask of the sources that have reported in. It is never cleared in this class, so once it
	 * reaches 3, every later message rebuilds the adapter from the current lists.
	 */
	private int userCollectResult = 0;

	/**
	 * The no-argument Handler binds to the looper of the thread that creates the activity, so
	 * handleMessage and the adapter and view updates run on the main thread.
	 */
	private Handler displayUserHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == MSG_CODE_UPDATE_POPULARUSERS) {
				userCollectResult = userCollectResult | MSG_CODE_UPDATE_POPULARUSERS;
			} else if (msg.what == MSG_CODE_UPDATE_SOCIALUSERS) {
				userCollectResult = userCollectResult | MSG_CODE_UPDATE_SOCIALUSERS;
			}

			// Only the value 3 passes this check. For example, if popular users arrive first the
			// value is 1 and nothing is shown; when the social message follows, the value becomes
			// 3 and the list is built.
			if (userCollectResult > MSG_CODE_UPDATE_SOCIALUSERS) {
				User wpLoginUser = WPUserKeeper
						.readUser(RecommendUsersActivity.this);
				// An empty string stands in for the id when nobody is logged in.
				userAdapter = new RecommendUserAdapter(
						RecommendUsersActivity.this,
						wpLoginUser == null ? "" : wpLoginUser.getObjectId(),
						popularUsers, socialFriends);
				userAdapter.setOnClickListener(RecommendUsersActivity.this);
				recommendUserList.setAdapter(userAdapter);
				progressOverlay.setVisibility(View.GONE);
				userAdapter.notifyDataSetChanged();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getWindow().requestFeature(Window.FEATURE_ACTION_BAR);

		setContentView(R.layout.activity_user_recommend);

		this.setupActionBar();

		// Only the codes "1", "2", "6" and "7" select a platform. Any other value leaves weibo
		// null, so the social section is marked done at once with no friends.
		this.socialType = getIntent().getStringExtra(
				"com.avos.minute.social_type");
		if ("1".equals(socialType)) {
			this.weibo = ShareSDK.getPlatform(RecommendUsersActivity.this,
					"SinaWeibo");
		} else if ("2".equals(socialType)) {
			this.weibo = ShareSDK.getPlatform(RecommendUsersActivity.this,
					"TencentWeibo");
		} else if ("6".equals(socialType)) {
			this.weibo = ShareSDK.getPlatform(RecommendUsersActivity.this,
					"QZone");
		} else if ("7".equals(socialType)) {
			this.weibo = ShareSDK.getPlatform(RecommendUsersActivity.this,
					"Renren");
		}
		// The social type code is also the path segment of the server endpoint that maps platform
		// ids to registered users.
		this.findWanpaiFriendUrl = String.format(
				"http://app-server.example/api/v1/users/%s/friends", this.socialType);

		recommendUserList = (ListView) findViewById(R.id.wanpai_recommend_users);
		progressOverlay = (LinearLayout) findViewById(R.id.progress_overlay);

		mGaTracker = AnalyticTrackerUtil
				.getTracker(RecommendUsersActivity.this);
	}

	public void setupActionBar() {

		ActionBar actionBar = getSupportActionBar();

		actionBar.setTitle(getResources().getText(
				R.string.text_title_recommend_user));

		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayUseLogoEnabled(false);
	}

	@Override
	public void onResume() {
		super.onResume();

		// google analytics
		this.mGaTracker.sendView("RecommendUsersView");
		// avos analytics
		AVAnalytics.onResume(this);

		// Requests the first five popular users; RelationShipResponseHandler hands the parsed list
		// to callback().
		RequestParams params = new RequestParams();
		params.put("start", "0");
		params.put("limit", "5");
		RestClient.get("http://app-server.example/api/v1/users/recommend", params,
				new RelationShipResponseHandler(this));

		this.currentOffset = 0;
		this.socialFriends.clear();
		this.findSocialFriends();
	}

	@Override
	public void onPause() {
		super.onPause();

		// avos analytics
		AVAnalytics.onPause(this);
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
	 * Replaces rather than appends, because each onResume asks for the same first page again.
	 */
	@Override
	public void callback(List<User> resultList) {

		popularUsers.clear();
		popularUsers.addAll(resultList);
		this.displayUserHandler.sendEmptyMessage(MSG_CODE_UPDATE_POPULARUSERS);
	}

	@Override
	public void onClick(View view) {
		int viewId = view.getId();

		// The clicked view carries the User it represents under the R.id.tag_user tag.
		User item = (User) view.getTag(R.id.tag_user);
		User wpLoginUser = WPUserKeeper.readUser(RecommendUsersActivity.this);
		switch (viewId) {
		case R.id.relationship_item:
		case R.id.relationship_avatar:
		case R.id.relationship_username:
		case R.id.relationship_user_description: {
			Intent intent = new Intent(this, ProfileActivity.class);
			intent.putExtra("com.avos.minute.user_intent", item);
			intent.putExtra("com.avos.minute.self_intent", 0);
			startActivity(intent);
			break;
		}
		case R.id.relationship_action: {
			// A missing user or a missing object id both count as logged out, and send the user to
			// the login screen instead of changing a follow.
			if (wpLoginUser == null || wpLoginUser.getObjectId() == null) {
				Intent intent = new Intent(this, LoginActivity.class);
				intent.putExtra("com.avos.minute.activity_type",
						"internal_login");
				startActivity(intent);
			} else {
				if (item.isFollowing()) {
					RestClient.delete(StringUtil.getUserURL(
							"http://app-server.example/api/v1/users/:uid/relationships",
							item.getObjectId()), new VoidHandler());
				} else {
					RestClient.post(
							this,
							StringUtil.getUserURL(
									"http://app-server.example/api/v1/users/:uid/relationships",
									item.getObjectId()), null,
							new VoidHandler());
				}

				// The follow flag and its icon flip right after the request is sent, without
				// waiting for the server's reply.
				item.setIsFollowing(!item.isFollowing());
				// This cast relies on the action view being an ImageView.
				ImageView followImage = (ImageView) view;
				followImage.setImageResource(item.getFollowshipResourceId());
			}
			break;
		}
		}
	}

	private void findSocialFriends() {

		if (this.weibo == null)
			displaySocialFriends();
		else {
			this.weibo
					.setPlatformActionListener(new SocialFriendListener());
			// The page number comes from the offset before it advances: offset 0 gives page 0, and
			// offset 30 gives page 1. The result arrives later in SocialFriendListener.
			int page = currentOffset / 30;
			this.weibo.listFriend(30, page, null);
			currentOffset = currentOffset + 30;
		}
	}

	/**
	 * Joins the open ids of one page into a comma-separated list, for example ids a, b, c become
	 * "a,b,c". It posts that list to the server to learn which friends have accounts.
	 */
	private void checkSocialFriendSigned(List<FragmentSocialFriends.SocialUser> results) {

		// An empty or null page ends the paging chain and marks the social section as ready.
		if (results == null || results.size() == 0)
			displaySocialFriends();
		else {
			// 从wanpai后台查询有多少朋友注册。
			RequestParams params = new RequestParams();
			StringBuilder sb = new StringBuilder();
			int index = 0;
			for (FragmentSocialFriends.SocialUser user : results) {
				if (index > 0)
					sb.append(",");
				sb.append(user.getOpenId());
				index++;
			}

			params.put("userid_list", sb.toString());
			RestClient.post(this, this.findWanpaiFriendUrl, params,
					new FindWanpaiFriends());
		}
	}

	/**
	 * Handles the server's answer for one page. With code 0 it appends the returned users and
	 * requests the next social page; any other code, a parse error or an HTTP failure marks the
	 * social section ready with the friends gathered so far.
	 */
	class FindWanpaiFriends extends JsonHttpResponseHandler {

		@Override
		public void onSuccess(JSONObject object) {

			List<User> followUsers = new LinkedList<User>();
			try {
				int code = object.getInt("code");
				if (code == 0) {
					// Dates in the returned user JSON are parsed with this fixed pattern, which
					// has milliseconds and a literal Z.
					Gson gson = new GsonBuilder()
							.setDateFormat(
									"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
							.create();
					JSONArray userArray = object.getJSONObject("result")
							.getJSONArray("users");
					Type userListType = new TypeToken<LinkedList<User>>() {
					}.getType();
					List<User> users = gson.fromJson(userArray.toString(),
							userListType);
					if (users.size() > 0) {
						socialFriends.addAll(users);
					}

					// The next page is requested even when this page matched no registered users;
					// the chain stops only when a platform page comes back empty.
					findSocialFriends();

				} else {
					displaySocialFriends();
				}
			} catch (JSONException e) {
				Log.w(TAG,
						"failed to parse RelationShipResponse. cause:"
								+ e.getMessage());
				displaySocialFriends();
			}
		}

		@Override
		public void onFailure(Throwable e, JSONObject errorResponse) {
			displaySocialFriends();
		}
	}

	/**
	 * Receives the platform's answer to listFriend. Errors and cancellations of the friend-list
	 * action end the chain through checkSocialFriendSigned(null); other actions are only logged.
	 */
	class SocialFriendListener implements PlatformActionListener {

		@Override
		public void onError(Platform weiboObject, int action, Throwable throwable) {
			// action 2: friend list request
			if (action == 2) {
				checkSocialFriendSigned(null);
			} else {
				Log.w(TAG, "error action type: " + action);
			}
		}

		@Override
		public void onComplete(Platform weiboObject, int action,
				HashMap<String, Object> res) {
			if (action == 2) {
				List<FragmentSocialFriends.SocialUser> results = new ArrayList<FragmentSocialFriends.SocialUser>();
				// Sina Weibo returns its friends under "users", with the id in "idstr" and the
				// avatar in "profile_image_url".
				if (weiboObject.getName().equals("SinaWeibo")) {
					// process sinaweibo
					@SuppressWarnings("unchecked")
					ArrayList<Object> users = (ArrayList<Object>) res
							.get("users");
					for (int i = 0; i < users.size(); i++) {
						@SuppressWarnings("unchecked")
						HashMap<String, Object> user = (HashMap<String, Object>) users
								.get(i);
						String openId = (String) user.get("idstr");
						String username = (String) user.get("name");
						String profileUrl = (String) user
								.get("profile_image_url");

						FragmentSocialFriends.SocialUser socialUser = new FragmentSocialFriends.SocialUser();
						socialUser.setOpenId(openId);
						socialUser.setProfileUrl(profileUrl);
						socialUser.setUsername(username);
						results.add(socialUser);
					}
				} else if (weiboObject.getName().equals("TencentWeibo")) {
					// process txweibo
					@SuppressWarnings("unchecked")
					ArrayList<Object> users = (ArrayList<Object>) res
							.get("info");
					for (int i = 0; i < users.size(); i++) {
						@SuppressWarnings("unchecked")
						HashMap<String, Object> user = (HashMap<String, Object>) users
								.get(i);
						String openId = (String) user.get("openid");
						String username = (String) user.get("name");
						// Tencent Weibo returns friends under "info", and the suffix "/120" is
						// appended to the "head" value to form the avatar URL.
						String profileUrl = (String) user.get("head")
								+ "/120";

						FragmentSocialFriends.SocialUser socialUser = new FragmentSocialFriends.SocialUser();
						socialUser.setOpenId(openId);
						socialUser.setProfileUrl(profileUrl);
						socialUser.setUsername(username);
						results.add(socialUser);
					}
				} else if (weiboObject.getName().equals("Renren")) {
					// renren friends are not processed
				}
				// Platforms with no branch above, such as Renren or QZone, leave results empty, so
				// this call ends the social section with no new friends.
				checkSocialFriendSigned(results);
			} else {
				Log.w(TAG, "error action type: " + action);
			}
		}

		@Override
		public void onCancel(Platform weiboObject, int action) {

			if (action == 2) {
				checkSocialFriendSigned(null);
			} else {
				Log.w(TAG, "error action type: " + action);
			}
		}
	}
	
	private void displaySocialFriends() {
		this.displayUserHandler.sendEmptyMessage(MSG_CODE_UPDATE_SOCIALUSERS);
	}

	/**
	 * Flattens both user lists into one list with a placeholder User before each section. With 5
	 * popular and 3 network users the list holds 10 entries, with labels at positions 0 and 6.
	 */
	public static class RecommendUserAdapter extends RelationshipAdapter {

		int popularUserCount = 0;
		int networkUserCount = 0;
		private String popularUserLabel;
		private String networkUserLabel;

		static final int ITEM_TYPE_LABEL = 0;
		static final int ITEM_TYPE_USER = 1;

		/**
		 * 
		 * @param context
		 * @param myUserID
		 *            object id of the logged-in user.
		 * @param popularUsers
		 * @param networkUsers
		 */
		public RecommendUserAdapter(Context context, String myUserID,
				List<User> popularUsers, List<User> networkUsers) {
			// The capacity adds 2 for the two placeholder label entries.
			super(context, myUserID, false, new ArrayList<User>(popularUsers
					.size() + networkUsers.size() + 2));
			this.getList().add(new User());
			this.getList().addAll(popularUsers);
			this.getList().add(new User());
			this.getList().addAll(networkUsers);
			this.popularUserCount = popularUsers.size();
			this.networkUserCount = networkUsers.size();

			this.popularUserLabel = context.getResources().getString(
					R.string.text_recommend_source_wanpai);
			this.networkUserLabel = context.getResources().getString(
					R.string.text_recommend_source_network);
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		public int getItemViewType(int position) {
			// Labels sit at index 0 and just after the last popular user; every other position is
			// a user row.
			return (position == 0 || position == this.popularUserCount + 1) ? ITEM_TYPE_LABEL
					: ITEM_TYPE_USER;
		}

		/**
		 * Label rows reuse convertView only when it is not null. This works because
		 * getViewTypeCount returns 2, so the ListView passes back only views of the same type.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			int itemType = getItemViewType(position);
			if (itemType == ITEM_TYPE_LABEL) {
				if (convertView == null) {
					convertView = this.inflater.inflate(
							R.layout.item_recommend_user_label, parent, false);
				}

				TextView label = (TextView) convertView
						.findViewById(R.id.text_wanpai_recommend_users);
				if (position == 0) {
					label.setText(this.popularUserLabel);
				} else {
					label.setText(this.networkUserLabel);
				}

			} else {
				// User rows, including their follow button and click wiring, are drawn by
				// RelationshipAdapter.
				convertView = super.getView(position, convertView, parent);
			}

			return convertView;
		}
	}
}
