/*
 * Reuses the home layout and TimelineService to show one of three feeds, chosen by the
 * activity_type extra: a single video, a tag's media, or any URL and title passed in the intent.
 * It has no navigation dropdown, so the service gets null for it. netWorkHandler fetches later
 * pages in steps of five from pageUrl. setupActionBar runs last because it shows titleText, which
 * each branch sets.
 */
package com.avos.minute;

import android.app.ActionBar;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.avos.minute.data.Media;
import com.avos.minute.data.Tag;
import com.avos.minute.handler.TimelineResponseHandler;
import com.avos.minute.service.TimelineService;
import com.avos.minute.tools.RestClient;
import com.avos.minute.util.StringUtil;
import com.loopj.android.http.RequestParams;

public class MetricActivity extends PlayshotBaseActivity{
	
	private final static String TAG = MetricActivity.class.getSimpleName();
	TimelineService service;
	/**
	 * Set in every branch of onCreate before loading starts; netWorkHandler reads it for each
	 * later page.
	 */
	String pageUrl;
	
	private int screenWidth;
	
	private String titleText;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
		
		String activityType = getIntent().getStringExtra("activity_type");
		
		View homeView = getLayoutInflater().inflate(R.layout.activity_home, null);
		setContentView(homeView);
		
		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		screenWidth = size.x;
		
		// null where HomeActivity passes its navigation popup, because this screen has no
		// dropdown.
		service = new TimelineService(this, getSupportFragmentManager(), screenWidth, netWorkHandler, null);
		
		// single_video builds the URL by putting the media object id in place of :media_id and
		// passes false as the final argument. The other two branches pass true.
		if("single_video".equals(activityType)){
			Media media = getIntent().getParcelableExtra("video_intent");
			pageUrl = StringUtil.getMediaURL("http://api.shortvideo.example/api/v1/media/:media_id", media.getObject_id());
			service.loadTimelineView(homeView, pageUrl,null,null, false);
			
			titleText = this.getResources().getString(R.string.profile_own_video_text);
		}else if("tag_video".equals(activityType)){
			Tag tag = getIntent().getParcelableExtra("tag_intent");
			pageUrl = StringUtil.getTagUrl("http://api.shortvideo.example/api/v1/tags/:tag/media", tag.getTag());
			service.loadTimelineView(homeView, pageUrl,null,null, true);
			
			// For a tag "cats" the title reads "#cats#".
			titleText = "#" + tag.getTag() + "#";
		}else {
			// Any other or missing type takes the URL and title straight from the intent. The
			// first page asks for start 0 and limit 20, while later pages from netWorkHandler ask
			// for 5.
			pageUrl = getIntent().getStringExtra("intent_activity_url");
			RequestParams rp = new RequestParams();
			rp.put("start", "0");
			rp.put("limit", "20");
			
			titleText = getIntent().getStringExtra("intent_activity_title");
			
			service.loadTimelineView(homeView, pageUrl,rp,null, true);
		}
		
		setupActionBar();
	}
	
	public void setupActionBar()
	{
		final ActionBar actionbar = getActionBar();
		actionbar.hide();
		actionbar.setDisplayShowTitleEnabled(false);
		actionbar.setDisplayShowCustomEnabled(true);
		actionbar.setDisplayShowHomeEnabled(false);
		getActionBar().setCustomView(R.layout.item_activity_actionbar);
		
		ImageView navigationView = (ImageView)findViewById(R.id.activity_navigation_icon);
		navigationView.setImageResource(R.drawable.back);
		
		navigationView.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View view) {
				// Closes the screen directly instead of going through onBackPressed.
				MetricActivity.this.finish();
			}
		});
		
		TextView title = (TextView)findViewById(R.id.activity_actionbar_title);
		title.setText(titleText);
		
		ImageView moreAction = (ImageView)findViewById(R.id.activity_more_action);
		moreAction.setVisibility(View.GONE);
		
		actionbar.show();
	}
	
	/**
	 * Same paging as HomeActivity: the message's what value becomes start, and limit is fixed at
	 * 5.
	 */
	private Handler netWorkHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			RequestParams rp = new RequestParams();
			
			rp.put("start", Integer.toString(msg.what));
			rp.put("limit", "5");
			
			RestClient.get(pageUrl, rp, new TimelineResponseHandler(service));
		}
	};
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "response from comment:" +requestCode + ":" +resultCode);
		// Request code 1 with result code 1111 carries a list position and an updated media
		// object, which the service writes back at that position.
		if(requestCode == 1){
			if(resultCode == 1111){
				int position = data.getExtras().getInt("com.avos.minute.media_position_intent");
				Media media = data.getExtras().getParcelable("com.avos.minute.video_intent");
				Log.d(TAG, "update new media object:" + (media.getPartComments() == null ? 0 : media.getPartComments().size()));
				service.updateLocalData(media, position);
			}
		}
	}

}
