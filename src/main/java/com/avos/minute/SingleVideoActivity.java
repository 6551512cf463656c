/*
 * Shows a single media item in the media-list layout. The API address comes from the "id" query
 * parameter of a VIEW intent, or else from the object id of a Media extra. MediaFetcherService
 * receives that address together with netWorkHandler and loads the view. When a comment screen
 * returns with request 1200 and result 1111, the updated media is pushed into the service at the
 * returned position.
 */
package com.avos.minute;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.avos.avoscloud.AVAnalytics;
import com.avos.minute.data.Media;
import com.avos.minute.handler.MediaListResponseHandler;
import com.avos.minute.service.MediaFetcherService;
import com.avos.minute.tools.RestClient;
import com.avos.minute.util.AnalyticTrackerUtil;
import com.avos.minute.util.StringUtil;
import com.google.analytics.tracking.android.Tracker;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;

public class SingleVideoActivity extends SherlockActivity {
  private static final String TAG = SingleVideoActivity.class.getSimpleName();

  private int screenWidth = 0;
  private String titleText = "";
  private String pageUrl = "";
  private View root = null;

  private MediaFetcherService service = null;
  private Tracker mGaTracker = null;

  /**
   * Message what 0 fetches pageUrl with a MediaListResponseHandler bound to the service. Any other
   * value completes the service with an empty list, so the load ends without data.
   */
  private Handler netWorkHandler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      if(msg.what == 0) {
        RequestParams params = new RequestParams();
        RestClient.get(pageUrl,
            params,
            new MediaListResponseHandler(service));
      }else {
        service.onComplete(new ArrayList<Media>());
      }
    }
  };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Window features must be requested before setContentView, or the request fails.
    getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
    root = getLayoutInflater().inflate(R.layout.fragment_media_list, null);
    setContentView(root);

    titleText =  getResources().getString(R.string.profile_own_video_text);
    setupActionBar();

    screenWidth = ((PlayshotApplication) getApplication()).getScreenWidth();
    // The service keeps the screen width and the handler, and later posts its network requests
    // through that handler.
    service = new MediaFetcherService(SingleVideoActivity.this, null, screenWidth, netWorkHandler);

    Intent intent = getIntent();
    String action  = intent.getAction();
    // Both branches fill the same template; only the source of the id differs.
    if(Intent.ACTION_VIEW.equals(action)) {
      final String mid = intent.getData().getQueryParameter("id");
      final String format = "http://api.video-app.example/api/v1/media/:media_id";
      pageUrl = StringUtil.getMediaURL(format, mid);
    }else {
      Media media = getIntent().getParcelableExtra("com.avos.minute.video_intent");
      final String format = "http://api.video-app.example/api/v1/media/:media_id";
      pageUrl = StringUtil.getMediaURL(format, media.getObject_id());
    }

    mGaTracker = AnalyticTrackerUtil.getTracker(this);
    // A launch from a push notification is logged in both analytics systems.
    boolean pushActivated = getIntent().getBooleanExtra("com.avos.minute.push_activate",
        false);
    if(pushActivated) {
      AVAnalytics.onEvent(this, "PushActivate", "SingleVideoActivity", -1);
      mGaTracker.sendEvent("PushActivate", "PushActivate", "SingleVideoActivity", 0L);
    }

    // First load, so refresh is false.
    loadMedia(false);
  }

  private void loadMedia(boolean refresh) {
    service.loadTimelineView(root, pageUrl, null, null, refresh);
  }

  public void setupActionBar() {
    ActionBar bar = getSupportActionBar();
    bar.setTitle(titleText);
    bar.setDisplayShowTitleEnabled(true);
    bar.setDisplayHomeAsUpEnabled(true);
    bar.setDisplayShowHomeEnabled(false);
    bar.setDisplayUseLogoEnabled(false);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = true;
    switch (item.getItemId()) {
      case android.R.id.home: {
        onBackPressed();
        break;
      }
      default:
        handled = super.onOptionsItemSelected(item);
    }
    return handled;
  }

  /**
   * The home button also routes here, so both exits play the slide-right transition that mirrors
   * the slide-left used when screens open.
   */
  @Override
  public void onBackPressed() {
    finish();
    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
  }

  @Override
  public void onResume() {
    super.onResume();
    mGaTracker.sendView("SingleMediaView");
    AVAnalytics.onResume(this);
  }

  @Override
  public void onPause() {
    super.onPause();
    AVAnalytics.onPause(this);
    // The service is paused together with the analytics session.
    service.onPause();
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    Log.d(TAG, "response from comment:"+requestCode+":"+resultCode);
    // A missing position defaults to -1 and is ignored. The log counts part comments and shows 0
    // when the list is null.
    if(requestCode == 1200 && resultCode == 1111) {
      int position = data.getIntExtra("com.avos.minute.media_position_intent", -1);
      Media media = data.getParcelableExtra("com.avos.minute.video_intent");
      if(position > -1) {
        Log.d(TAG, "update new media object:" + (media.getPartComments() == null ? 0 : media.getPartComments().size()));
        service.updateLocalData(media, position);
      }
    }
  }
}
