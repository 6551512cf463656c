/*
 * Shows the media list of one tower, taken from an intent extra, by hosting a MediaListFragment
 * whose page URL contains the tower id. The action bar lets the user switch the list between
 * normal and reversed order.
 */
package com.avos.minute;

import android.os.Bundle;
import android.view.Window;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.avos.avoscloud.AVAnalytics;
import com.avos.minute.util.AnalyticTrackerUtil;
import com.google.analytics.tracking.android.Tracker;

public class MediaTowerActivity extends SherlockFragmentActivity{
	private static final String TAG=MediaTowerActivity.class.getSimpleName();
	private 	MediaListFragment mediaFragment;
	/**
	 * Tracks the current order so resortAll runs only when the order really changes; picking the
	 * current order again does nothing.
	 */
	private boolean reversedPresent=false;
	private Tracker mGaTracker = null;

	  @Override
	  protected void onStart() {
	    super.onStart();
	  }

	  @Override
	  protected void onResume() {
	    super.onResume();
	    AVAnalytics.onResume(this);
	  }

	  @Override
	  protected void onStop() {
	    super.onStop();
  }

  @Override
  protected void onPause() {
    super.onPause();
    AVAnalytics.onPause(this);
  }
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
		setContentView(R.layout.activity_tower);
		setupActionBar();
		String towerId= getIntent().getStringExtra("com.avos.minute.target_tower_id");
		mediaFragment=new MediaListFragment();
		Bundle params=new Bundle();
		// The tower id fills the %s in the path, so each tower gets its own media endpoint.
		params.putString(MediaListFragment.PAGEURL, String.format("http://media-service.example/api/v1/towers/%s/media", towerId));
		mediaFragment.setArguments(params);
		mediaFragment.setCustActivity(this);
		getSupportFragmentManager()
			 .beginTransaction()
			 .replace(R.id.container, mediaFragment)
			 .commitAllowingStateLoss();
		mGaTracker = AnalyticTrackerUtil.getTracker(this);
		// Set when a push notification opened this screen; it is counted in both analytics
		// services.
		boolean pushActivated
			= getIntent().getBooleanExtra("com.avos.minute.push_activate", false);
		if (pushActivated) {
			AVAnalytics.onEvent(this, "PushActivate", MediaTowerActivity.class.getSimpleName(), 0);
			mGaTracker.sendEvent("PushActivate", "PushActivate", MediaTowerActivity.class.getSimpleName(), 0l);
		}
	}
	public void setupActionBar(){


		ActionBar aBar=getSupportActionBar();
		aBar.setTitle(getResources().getText(R.string.title_activity_media_tower));
		aBar.setDisplayShowTitleEnabled(true);
		aBar.setDisplayHomeAsUpEnabled(true);
		aBar.setDisplayShowHomeEnabled(false);
		aBar.setDisplayUseLogoEnabled(false);

	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.action2tower, menu);
		// Returning true shows the inflated order items.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
	      case android.R.id.home:
	    	 onBackPressed();
	         return true;
	      case R.id.action_change2_normal:
              if(reversedPresent){
	    	reversedPresent=false;
	    	mediaFragment.resortAll();
              }
	         return true;
	      case R.id.action_change2_reverse:
              if(!reversedPresent){
	    	reversedPresent=true;
	    	mediaFragment.resortAll();
              }
	        return true;
	      default:
	        return super.onOptionsItemSelected(item);
	    }
	}
	@Override
	public void onBackPressed() {
		this.finish();
		this.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
	}
}
