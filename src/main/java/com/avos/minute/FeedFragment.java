/*
 * Shows the signed-in user's feed of media from followed users, or a login promotion when no user
 * id is stored. onCreateView builds the views and a MediaFetcherService, then asks for a banner.
 * Both the banner's completion and onResume can start the timeline through the service, and the
 * dataVisible flag lets only the first of them do so. Further pages come through netWorkHandler,
 * whose message carries the start offset. onActivityResult writes an edited media item back into
 * the service's list.
 */
package com.avos.minute;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.actionbarsherlock.app.SherlockFragment;
import com.avos.avoscloud.AVAnalytics;
import com.avos.minute.auth.WPUserKeeper;
import com.avos.minute.data.Event;
import com.avos.minute.data.Media;
import com.avos.minute.data.User;
import com.avos.minute.handler.MediaListResponseHandler;
import com.avos.minute.handler.TagEventsResponseHandler;
import com.avos.minute.service.MediaFetcherService;
import com.avos.minute.tools.RestClient;
import com.avos.minute.util.AnalyticTrackerUtil;
import com.avos.minute.util.StringUtil;
import com.google.analytics.tracking.android.Tracker;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.RequestParams;

import java.util.List;

public class FeedFragment extends SherlockFragment{
	
	private static final String TAG = FeedFragment.class.getSimpleName();
	private int screenWidth = 0;	
	private User loginUser = null;
	private View root = null;
	private static final float DEFAULT_BANNER_HEIGHT = 60;
	private String pageUrl = "";
	private ImageView loginImage = null;
	private PullToRefreshListView listView = null;
	private ProgressBar loadingProgress = null;
	private MediaFetcherService service = null;
	private Tracker mGaTracker = null; 
	
	/**
	 * True once the timeline has been started. It blocks a second load and decides whether onPause
	 * must pause the service.
	 */
	private boolean dataVisible = false;  
	
	/**
	 * Each message's what field is the start offset sent with a limit of 10, so what 20 sends
	 * start 20 and limit 10 to pageUrl. Results go to the service through
	 * MediaListResponseHandler.
	 */
	private Handler netWorkHandler = new Handler(){
		public void handleMessage(Message msg){
			RequestParams params = new RequestParams();
			params.put("start", Integer.toString(msg.what));
			params.put("limit", "10");
			RestClient.get(pageUrl, params, new MediaListResponseHandler(service));
		}
	};
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mGaTracker = AnalyticTrackerUtil.getTracker(getSherlockActivity());
	}
	
	@Override
	public void onResume(){
		super.onResume();
		loginUser = WPUserKeeper.readUser(getSherlockActivity());
		// A missing user or an empty object id counts as signed out. Only the promotion is shown,
		// and the flag is cleared so that a later sign-in reloads the feed.
		if(loginUser == null || StringUtil.empty(loginUser.getObjectId())){
			this.loginImage.setVisibility(View.VISIBLE);
			this.listView.setVisibility(View.GONE);
			this.loadingProgress.setVisibility(View.GONE);
			dataVisible = false;
		}else{
			loginImage.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
			// The feed URL is rebuilt on every resume so it follows the current user, but the
			// timeline loads only once while dataVisible stays true.
			pageUrl = StringUtil.getUserURL("http://api.service.example/api/v1/users/:uid/media/follow", loginUser.getObjectId());
			if(!dataVisible){
				this.loadingProgress.setVisibility(View.VISIBLE);
				service.loadTimelineView(root, pageUrl, null, null);			
				dataVisible = true;
			}
		}
		mGaTracker.sendView("FeedFragment");
		AVAnalytics.onFragmentStart("FeedFragment");
	}
	
	@Override
	public void onPause(){
		super.onPause();
		AVAnalytics.onFragmentEnd("FeedFragment");
		// The service is paused only if a timeline was started on it.
		if(dataVisible){
			service.onPause();
		}
	}
		
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
		Bundle savedInstanceState) {
		root = inflater.inflate(R.layout.fragment_feed, container, false);
		screenWidth = ((PlayshotApplication)getSherlockActivity().getApplication()).getScreenWidth();
		
		// Falls back to 720 pixels when the application reports no width.
		if(screenWidth <= 0){
			screenWidth = 720;
		}
		
		loginImage = (ImageView) root.findViewById(R.id.non_login_promotion);
		loginImage.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(getSherlockActivity(), LoginActivity.class);
				getSherlockActivity().startActivity(intent);
				getSherlockActivity().overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
			}
		});
		
		listView = (PullToRefreshListView) root.findViewById(R.id.list);
		loadingProgress = (ProgressBar) root.findViewById(R.id.loading);
		Display dim = getSherlockActivity().getWindowManager().getDefaultDisplay();
		DisplayMetrics dm = new DisplayMetrics();
		dim.getMetrics(dm);
	    float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, DEFAULT_BANNER_HEIGHT, dm);
	    if(px <= 1){
	    }
		
		// The handler given here is what turns a posted message into the next page request.
		service = new MediaFetcherService(getSherlockActivity(), this, screenWidth, netWorkHandler);
		String clientCode = ((PlayshotApplication)getSherlockActivity().getApplication()).getClientCode();
		RequestParams params = new RequestParams();
		params.put("client_code", clientCode);
		// Any banner is set on the service when the banner request completes; loadMedia then loads
		// the timeline only if onResume has not started it yet. loadMedia runs even when no banner
		// comes back.
		RestClient.get("http://api.service.example/api/v1/misc/banner", params, new TagEventsResponseHandler(new TagEventsResponseHandler.onCompleteCallback(){
			@Override
			public void onComplete(List<Event> resultlist) {
				if(resultlist != null && resultlist.size() > 0){
					service.setBanner(resultlist.get(0));
				}
				loadMedia();
			}
		},true));
		
		return root;
	}
	
	private void loadMedia(){
		// Repeats onResume's sign-in check because the banner reply may arrive before or after it.
		// Unlike onResume, it leaves dataVisible unchanged when signed out.
		loginUser = WPUserKeeper.readUser(getSherlockActivity());
		if(loginUser == null || StringUtil.empty(loginUser.getObjectId())){
			this.loginImage.setVisibility(View.VISIBLE);
			this.listView.setVisibility(View.GONE);
			this.loadingProgress.setVisibility(View.GONE);
		}else if(!dataVisible){
			loginImage.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
			loadingProgress.setVisibility(View.VISIBLE);
			pageUrl = StringUtil.getUserURL("http://api.service.example/api/v1/users/:uid/media/follow", loginUser.getObjectId());
			service.loadTimelineView(root, pageUrl, null, null);
			dataVisible = true;
		}
	}

	@Override
	public void onActivityResult (int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode == 1200){
			if(resultCode == 1111 && data != null){
				// Only request 1200 returning result 1111 with data is handled. A missing position
				// extra defaults to -1 and skips the update.
				int listIndex = data.getIntExtra("com.avos.minute.media_position_intent", -1);
				Media media = data.getParcelableExtra("com.avos.minute.video_intent");
				if(listIndex > -1){
					service.updateLocalData(media, listIndex);
				}
			}
		}
	}
}
