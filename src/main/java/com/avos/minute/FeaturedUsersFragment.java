/*
 * Lists ranked users for one period in a pull-to-refresh list, and lets the viewer open a profile
 * or follow and unfollow from each row. Pages of 20 users are requested on resume, on pull-down
 * refresh and on reaching the last row. All three take the write lock first and skip the request
 * while it is held, and callback releases it when results arrive. The start field is shared paging
 * state: refresh resets it to zero, and callback appends or replaces the adapter's rows depending
 * on it, then advances it by the number of users received.
 */
package com.avos.minute;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.avos.avoscloud.AVAnalytics;
import com.avos.minute.auth.WPUserKeeper;
import com.avos.minute.data.User;
import com.avos.minute.handler.RelationShipResponseHandler;
import com.avos.minute.handler.VoidHandler;
import com.avos.minute.tools.RestClient;
import com.avos.minute.util.AnalyticTrackerUtil;
import com.avos.minute.util.StringUtil;
import com.avos.minute.util.Utils;
import com.google.analytics.tracking.android.Tracker;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.RequestParams;

import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class FeaturedUsersFragment extends Fragment implements RelationShipResponseHandler.RelationShipResponseCallback, View.OnClickListener{
	private static final String TAG = FeaturedUsersFragment.class.getSimpleName();
	private String pageUrl = "http://api.service.example/api/v1/users/rank";
	private PullToRefreshListView contentList = null;
	private User wpLoginUser = null; 
	private RelationshipAdapter adapter = null;
	
	/**
	 * Offset of the next page to request. Callback adds each result count to it, so after two full
	 * pages it is 40.
	 */
	private int start = 0; 
	/**
	 * Used only as a busy flag, through isWriteLocked and the write lock; no read lock is taken.
	 */
	private ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
	private Tracker mGaTracker = null;
	private String type = "";
	
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = this.getArguments(); 
        if(bundle != null){
        	// Without arguments, type stays empty. With a bundle that lacks the key, getString
        	// gives null.
        	type = bundle.getString("com.avos.minute.featuredType");
        }
 
        mGaTracker = AnalyticTrackerUtil.getTracker(getActivity());
    }
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
    	Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_featured_users, container, false);
    	
    	contentList = (PullToRefreshListView) root.findViewById(R.id.relationship_list);
    	ListView refreshableView = contentList.getRefreshableView();
    	Utils.setFastScrollThumb(getActivity(), refreshableView);
    	
    	contentList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>(){
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// A refresh started while a request is outstanding is dropped, not queued.
				if(!FeaturedUsersFragment.this.lock.isWriteLocked())
				{
					FeaturedUsersFragment.this.lock.writeLock().lock();
					// Resetting start makes callback clear the list and replace it with the first
					// page instead of appending.
					start = 0;
					RequestParams para = new RequestParams();
					para.put("start", Integer.toString(start));
					para.put("limit", "20");
					para.put("type", type);
					RestClient.get(pageUrl, para, new RelationShipResponseHandler(FeaturedUsersFragment.this));
				}
			}
    	});
    	
    	contentList.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener(){
			@Override
			public void onLastItemVisible() {
				if(!FeaturedUsersFragment.this.lock.isWriteLocked())
				{
					FeaturedUsersFragment.this.lock.writeLock().lock();
					RequestParams para = new RequestParams();
					para.put("start", Integer.toString(start));
					para.put("limit", "20");
					para.put("type", type);
					RestClient.get(pageUrl, para, new RelationShipResponseHandler(FeaturedUsersFragment.this));
				}
			}
    	});
    
    	return root;
    }
	
	public void onResume(){
		super.onResume();
		 wpLoginUser = WPUserKeeper.readUser(getActivity());
		 // start is not reset here, so the first resume loads from 0 and a later resume asks for
		 // the page after the rows already held.
		 if(!lock.isWriteLocked()){
				lock.writeLock().lock();
				RequestParams para = new RequestParams();
				para.put("start", Integer.toString(start));
				para.put("limit", "20");
				para.put("type", type);
				RestClient.get(pageUrl, para, new RelationShipResponseHandler(FeaturedUsersFragment.this));
		 }
		 
		 if(mGaTracker != null){
			 mGaTracker.sendView("FeaturedUserFragment-" + type);
		 }
		 AVAnalytics.onFragmentStart("FeaturedUserFragment-" + type);
	}
	
	@Override
	public void onPause(){
		super.onPause();
		AVAnalytics.onFragmentEnd("FeaturedUserFragment-" + type);
	}
	
	public void callback(List<User> resultList){
		
		if(adapter == null){
			// The first result list becomes the adapter's backing list. The viewer's id is passed
			// along, or null when nobody is signed in.
			adapter = new RelationshipAdapter(getActivity(), (wpLoginUser != null) ? wpLoginUser.getObjectId() : null, false, resultList);
			adapter.setOnClickListener(this);
		}else{
			// With start above 0, a non-empty page is appended and an empty one changes nothing.
			// With start at 0 the rows are replaced: a refresh returning 20 users swaps the list
			// for those 20.
			if(start != 0 && resultList.size() > 0){
				adapter.getList().addAll(resultList);
			}else if(start == 0){
				adapter.getList().clear();
				adapter.getList().addAll(resultList);
			}
		}
		
		if(contentList.getRefreshableView().getAdapter() == null){
			contentList.getRefreshableView().setAdapter(adapter);
		}
		adapter.notifyDataSetChanged();
		contentList.onRefreshComplete();
		
		// Releases the busy flag so the next refresh, scroll or resume may send a request.
		if(lock.isWriteLocked()){
			lock.writeLock().unlock();
		}
		
		// Advanced after the merge so the checks above still see the offset the request used. For
		// example, start 20 plus a 15-user page gives 35.
		start += resultList.size();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		User user = (User)v.getTag(R.id.tag_user);
		
		switch(id){
		case R.id.relationship_item:
		case R.id.relationship_avatar:
		case R.id.relationship_username:
		case R.id.relationship_user_description:
			Intent intent = new Intent(getActivity(), ProfileActivity.class);
			intent.putExtra("com.avos.minute.user_intent", user);
			intent.putExtra("com.avos.minute.self_intent", 0);
			startActivity(intent);
			break;
		case R.id.relationship_action:
			// A visitor without a signed-in id is logged to analytics and sent to login instead of
			// changing any relationship.
			if(wpLoginUser == null || wpLoginUser.getObjectId() == null){
				AVAnalytics.onEvent(getActivity(), "LoginPath", "FollowUser");
		        mGaTracker.sendEvent("UserClickTrace", "LoginPath", "FollowUser", 0L);
				Intent loginIntent = new Intent(getActivity(), LoginActivity.class);
				loginIntent.putExtra("com.avos.minute.activity_type", "internal_login");
				startActivity(loginIntent);
			}else{
				// If the user is already followed, a delete is sent; if not, a post is sent. Both
				// go to the same relationships URL for the row's user, and neither response is
				// inspected.
				if(user.isFollowing()){
					String url = StringUtil.getUserURL("http://api.service.example/api/v1/users/:uid/relationships", user.getObjectId());
					RestClient.delete(url, new VoidHandler());
				}else{
					String url = StringUtil.getUserURL("http://api.service.example/api/v1/users/:uid/relationships", user.getObjectId());
					RestClient.post(getActivity(), url, null, new VoidHandler());
				}
				// The flag and the button image flip at once, before the server answers, so the
				// row shows the new state immediately.
				user.setIsFollowing(!user.isFollowing());
				ImageView iv = (ImageView) v;
				iv.setImageResource(user.getFollowshipResourceId());
			}
			break;
		}
	}
}
