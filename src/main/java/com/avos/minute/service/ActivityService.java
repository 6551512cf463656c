package com.avos.minute.service;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.avos.minute.ActivityAdapter;
import com.avos.minute.MetricActivity;
import com.avos.minute.ProfileActivity;
import com.avos.minute.R;
import com.avos.minute.auth.WPUserKeeper;
import com.avos.minute.data.ActivityItem;
import com.avos.minute.data.Media;
import com.avos.minute.data.User;
import com.avos.minute.handler.ActivityResponseHandler;
import com.avos.minute.tools.ImageFetcher;
import com.loopj.android.http.RequestParams;

import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * This class is responsible for loading all activity related data and the UI components
 * 
 */
public class ActivityService implements View.OnClickListener, AbsListView.OnScrollListener, ActivityResponseHandler.onCompleteCallback {
	private final static String TAG= ActivityService.class.getSimpleName();
	
	User wpUser;
	
	ImageFetcher avatarFetcher;
	ImageFetcher thumbnailFetcher;

	View header;
	View footer;
	
	private ListView contentList;
	
	ActivityAdapter adapter;
	List<ActivityItem> owns;
	List<ActivityItem> friends;
	
	ReentrantReadWriteLock lock= new ReentrantReadWriteLock();

	Context mContext;
	FragmentManager mFragmentManager;
	Handler handler;
	
	int start= 0;
	
	PopupWindow popupWindow= null;
	
	public ActivityService(Context context, FragmentManager fragmentManger, Handler requestHandler, PopupWindow popupWindow){
		mContext= context;
		mFragmentManager= fragmentManger;
		
		wpUser = WPUserKeeper.readUser(context);
		
		avatarFetcher = ImageFetcher.getInstance(context, ImageFetcher.ImageSpec.AVATAR_SMALL, R.drawable.avatar);
		thumbnailFetcher= ImageFetcher.getInstance(context, ImageFetcher.ImageSpec.THUMBNAIL_SMALL,  R.drawable.video_thumb_placeholder);
		this.handler= requestHandler;
		
		this.popupWindow= popupWindow;
	}
	
	/**
	 * Prepare the activity view and request its first page of data
	 */
	public View loadActivityView(View root, String url, RequestParams params){
		if (null == root){
			root= ((Activity)mContext).getLayoutInflater().inflate(R.layout.activity_home, null, false);
		}
		
		contentList= (ListView) root.findViewById(R.id.activity_list);
		contentList.setOnScrollListener(this);
		
		/** as we want to load more stuffs when reach the end of the list, we put two views on top and back of the list **/
		header= ((Activity)mContext).getLayoutInflater().inflate(R.layout.item_list_header, null);
		footer= ((Activity)mContext).getLayoutInflater().inflate(R.layout.item_list_tailer, null);
		contentList.addHeaderView(header);
		// The own and following tabs head the list below the refresh header.
		View tabs= ((Activity)mContext).getLayoutInflater().inflate(R.layout.item_activity_tabs, null);
		tabs.findViewById(R.id.tab_first).setOnClickListener(this);
		tabs.findViewById(R.id.tab_second).setOnClickListener(this);
		contentList.addHeaderView(tabs);
		contentList.addFooterView(footer);
		
		/** recycle the image bitmap with activity item view **/
		contentList.setRecyclerListener(new ListView.RecyclerListener(){
			@Override
			public void onMovedToScrapHeap(View view) {
				Object tag= view.getTag();
				if (null != tag && (tag instanceof ActivityAdapter.ActivityItemHolder)){
					ActivityAdapter.ActivityItemHolder holder= (ActivityAdapter.ActivityItemHolder)tag;
					holder.avatar.setImageBitmap(null);
					holder.mediaThumb.setImageBitmap(null);
				}				
			}
		});
		
		Log.d(TAG, url);
		
		// The write lock is the only guard against overlapping loads: it is taken before each
		// request message and released only in onComplete, so a request whose result never arrives
		// blocks every later load. Checking isWriteLocked then locking is not atomic; both run on
		// the UI thread here.
		if (!lock.isWriteLocked()){
			lock.writeLock().lock();
			
			/** ask the handler to load the data; the lock is released once the result comes back **/
			Message message= new Message();
			// what carries the offset to load from; start is 0 on the first load, so this always
			// asks for the first page.
			message.what= start;
			message.arg1= 1;
			
			handler.sendMessage(message);
		}
		
		return root;
	}
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		view.requestLayout();
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (contentList.getFirstVisiblePosition() == 0){
			header.setVisibility(View.VISIBLE);
		}
		
		// Footer shows once the last visible position reaches the final data row; there is no
		// adapter before the first non-empty result arrives.
		if (adapter != null && contentList.getLastVisiblePosition() > adapter.getCount()-2){
			footer.setVisibility(View.VISIBLE);
		}
		
		if (null != popupWindow && popupWindow.isShowing()){
			popupWindow.dismiss();
		}
		
		/** we are on the top of the list, try to load new contents from the remote server **/
		if (contentList.getFirstVisiblePosition() == 0 && scrollState==SCROLL_STATE_IDLE){
			((TextView)header.findViewById(R.id.header_tips)).setText(R.string.list_header_loading);
			header.findViewById(R.id.header_loading_icon).setVisibility(View.VISIBLE);
			Log.d(TAG, "try to refresh data");
			
			if (!lock.isWriteLocked()){

				lock.writeLock().lock();
				
				/** essentially here we are reloading rather than loading more, so start from the beginning **/
				start= 0;
				
				Message message= new Message();
				message.what= start;
				/** arg1 indicates the type of activity tab **/
				message.arg1= adapter == null ? 1 : adapter.getTabSelection() ? 1 : 0;
				handler.sendMessage(message);
			}else{
				Log.d(TAG, "skipped this load because of lock");
			}
		}

		/** if we are at the end of the listview, try to load more data **/
		if (adapter != null && contentList.getLastVisiblePosition() > adapter.getCount()-1 && scrollState==SCROLL_STATE_IDLE){
			Log.d(TAG, "end of the list need to load from " + start);
			
			if (!lock.isWriteLocked()){
				lock.writeLock().lock();
				
				Message message= new Message();
				// The offset is the size of the list already held for the current tab, e.g. 20 own
				// items loaded means the next request starts at 20; a tab never loaded starts at
				// 0.
				message.what= adapter.getTabSelection() ? owns == null ? 0:owns.size() : friends==null? 0:friends.size();
				/** arg1 indicates the type of activity tab **/
				message.arg1= adapter == null ? 1 : adapter.getTabSelection() ? 1 : 0;
				handler.sendMessage(message);
			}else{
				Log.d(TAG, "skipped this load because of lock");
			}
		}
	}
	
	@Override
	public void onClick(View view) {
		switch(view.getId()){
		case R.id.activity_avatar:
			Log.d(TAG, "user avatar clicked");
		// Avatar clicks fall through into this case on purpose, so both views open the tagged
		// user's profile.
		case R.id.activity_username:
			User user= (User)view.getTag(R.id.tag_user);
			Log.d(TAG, "description author to expand:" + user.getUsername());
			
			Intent intent= new Intent(mContext, ProfileActivity.class);
			intent.putExtra("com.avos.minute.user_intent", user);
			intent.putExtra("com.avos.minute.self_intent", 0);
			mContext.startActivity(intent);
			
			((Activity)mContext).overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			break;
		case R.id.activity_video_thumb:
			int position= (Integer)view.getTag(R.id.tag_position);
			
			int action= (Integer)view.getTag(R.id.tag_action);
			// Action 2 opens the user's profile; any other action opens the tagged media as a
			// single video.
			switch (action){
			case 2:
				/** open the user's profile **/
				user= (User)view.getTag(R.id.tag_user);
				
				intent= new Intent(mContext, ProfileActivity.class);
				intent.putExtra("com.avos.minute.user_intent", user);
				intent.putExtra("com.avos.minute.self_intent", 0);
				mContext.startActivity(intent);
				
				((Activity)mContext).overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
				break;
				default:
					Media item= (Media)view.getTag(R.id.tag_media);
					
					intent= new Intent(mContext, MetricActivity.class);
					intent.putExtra("video_intent", item);
					intent.putExtra("activity_type", "single_video");
					mContext.startActivity(intent);
					
					((Activity)mContext).overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
					break;
			}
			break;
		case R.id.tab_first:
			Log.d(TAG, "own activity");
			adapter.updateTabSelection(true);
			adapter.updateContentList(owns, true);
			break;
		case R.id.tab_second:
			Log.d(TAG, "second activity");
			adapter.updateTabSelection(false);
			
			if (friends != null){
				adapter.updateContentList(friends, true);
			}else{
				// The friends tab is fetched lazily on its first selection; if a load is already
				// in flight the click does nothing and the tab stays empty until reselected.
				if (!lock.isWriteLocked()){
					lock.writeLock().lock();
					start= 0;
					
					Message message= new Message();
					message.what= start;
					message.arg1= 0;
					handler.sendMessage(message);
				}
			}
			break;
		}
	}

	@Override
	public void onComplete(List<ActivityItem> result) {
		Log.d(TAG, "result received:" + result.size());
		
		if (adapter == null && result.size()>0){
			owns= result;
			adapter= new ActivityAdapter(mContext, owns, true, 0);
			adapter.setOnClickListener(this);
			contentList.setAdapter(adapter);
			adapter.notifyDataSetChanged();
			// Position 1 skips the header row so the pull-to-refresh header starts hidden above
			// the first item.
			contentList.setSelection(1);
		}else if (start != 0 && result.size() > 0){
			adapter.getList().addAll(result);
			adapter.notifyDataSetChanged();
		}else if (start != 0 && result.size() == 0){
			footer.setVisibility(View.GONE);
		}else if (adapter == null && result.size()==0){
			header.setVisibility(View.GONE);
			footer.setVisibility(View.GONE);
		}else if (start == 0) {
			Log.d(TAG, "complete refresh");
			
			((TextView)header.findViewById(R.id.header_tips)).setText(R.string.list_header_release_to_load);
			header.findViewById(R.id.header_loading_icon).setVisibility(View.GONE);
			
			/** this is a tricky part for reload, save the refresh content **/
			if (adapter.getTabSelection()){
				owns= result;
			}else{
				friends= result;
			}
			adapter.updateContentList(adapter.getTabSelection() ? owns : friends, true);
			contentList.setSelection(1);
		}
		
		// Unlocks the lock taken when the request was sent; calling this without a pending request
		// throws IllegalMonitorStateException.
		lock.writeLock().unlock();
		Log.d(TAG, "update start from " + start + " --->  " + (start + result.size()));
		// start is cumulative across pages, e.g. 0 then 20 then 35 after pages of 20 and 15.
		start+= result.size();
	}

}
