/*
 * Shows a paged media timeline for the URL given in its arguments and hands loading, rendering and
 * state keeping to a MediaFetcherService. The first resume loads items 0 to 9, and later resumes
 * restore from the Bundle filled in onPause. Further pages are requested through netWorkHandler,
 * whose message what is the start offset. Comment-screen results come back in onActivityResult,
 * and resortAll flips the sort order and reloads from the start.
 */
package com.avos.minute;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.avos.avoscloud.AVAnalytics;
import com.avos.minute.data.Media;
import com.avos.minute.handler.MediaListResponseHandler;
import com.avos.minute.service.MediaFetcherService;
import com.avos.minute.tools.RestClient;
import com.avos.minute.util.Utils;
import com.loopj.android.http.RequestParams;

public class MediaListFragment extends Fragment {

  private static final String TAG = MediaListFragment.class.getSimpleName();
  public static final String PAGEURL = "PageUrl";
  public static final String SCREENWIDTH = "screenWidth";
  private int screenWidth = 0;
  private String pageUrl = "";
  private MediaFetcherService service = null;
  private View rootView = null;
  private Activity activity = null;
  private boolean firstLoading = true;
  private Bundle stateBundle = null;
  private boolean reverseByCreated = false;
  /**
   * Given to the service in onCreate. Each message fetches 10 items starting at msg.what, so
   * what=20 asks for items 20 to 29, and reverse=true is added only when the order is flipped.
   */
  private Handler netWorkHandler = new Handler() {
    public void handleMessage(Message msg) {
      RequestParams params = new RequestParams();
      params.put("start", Integer.toString(msg.what));
      params.put("limit", "10");
      if (reverseByCreated) {
        params.put("reverse", String.valueOf(reverseByCreated));
      }
      RestClient.get(pageUrl, params, new MediaListResponseHandler(service));
    };
  };

  public Activity getCustActivity() {
    return activity;
  }

  public void setCustActivity(Activity activity) {
    this.activity = activity;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Bundle data = getArguments();
    pageUrl = data.getString(PAGEURL);
    // An activity set through setCustActivity supplies the width from its display. Otherwise the
    // width must come from the SCREENWIDTH argument. The arguments must exist and hold PAGEURL.
    if (getCustActivity() != null) {
      Display display = getCustActivity().getWindowManager().getDefaultDisplay();
      screenWidth = Utils.getScreenWidth(display);
    } else {
      activity = getActivity();
      screenWidth = data.getInt(SCREENWIDTH);
    }
    service = new MediaFetcherService(getCustActivity(), this, screenWidth, netWorkHandler);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    rootView = inflater.inflate(R.layout.fragment_media_list, container, false);
    return rootView;
  }

  @Override
  public void onResume() {
    super.onResume();
    // Only the first resume after the view exists does a fresh load. Later resumes rebuild from
    // the state saved in onPause.
    if (rootView != null && firstLoading) {
      RequestParams params = new RequestParams();
      params.put("start", "0");
      params.put("limit", "10");
      if (reverseByCreated) {
        params.put("reverse", String.valueOf(reverseByCreated));
      }
      service.loadTimelineView(rootView, pageUrl, params, null, firstLoading);
      if (firstLoading) {
        firstLoading = false;
      }
    } else if (stateBundle != null) {
      service.reloadInstanceState(rootView, pageUrl, stateBundle);
    }
    // The analytics name uses the last path segment; a URL ending in /feed is logged as
    // MediaListFragment-feed.
    String splited[] = pageUrl.split("/");
    AVAnalytics.onFragmentStart("MediaListFragment-" + splited[splited.length - 1]);
  }

  @Override
  public void onPause() {
    super.onPause();
    // The bundle is created once and reused, so each pause overwrites the previous saved state.
    if (stateBundle == null) {
      stateBundle = new Bundle();
    }
    service.onPause();
    service.saveInstanceState(stateBundle);
    String splited[] = pageUrl.split("/");
    AVAnalytics.onFragmentEnd("MediaListFragment-" + splited[splited.length - 1]);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // 1200 is the request code the click listener uses for the comment screen. A missing position
    // defaults to -1 and is ignored.
    if (requestCode == 1200 && resultCode == 1111) {
      int position = data.getIntExtra("com.avos.minute.media_position_intent", -1);
      Media m = data.getParcelableExtra("com.avos.minute.video_intent");
      if (position > -1)
        service.updateLocalData(m, position);
    }
  }

  public void resortAll() {
    // Flips the order, then loads from offset 0 with firstLoading set to true, so the list reloads
    // from the start.
    reverseByCreated = !reverseByCreated;
    RequestParams params = new RequestParams();
    params.put("start", "0");
    params.put("limit", "10");
    if (reverseByCreated) {
      params.put("reverse", String.valueOf(reverseByCreated));
    }
    service.loadTimelineView(rootView, pageUrl, params, null, true);
  }
}
