/*
 * Shows a media timeline for a single tag, which arrives in the launching intent. onCreate builds
 * a MediaFetcherService that is wired to netWorkHandler and then requests the tag's events. When
 * that request completes, the callback hands the events to the service, registers the slide
 * handler and runnable, and loads the timeline. From then on, each page of media is fetched by
 * netWorkHandler using an offset carried in the message. While the activity is resumed, slideTask
 * advances the service to its next page every four seconds. The action bar offers up-navigation
 * and a button that opens the recorder for this tag.
 */
package com.avos.minute;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.widget.TabWidget;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.avos.avoscloud.AVAnalytics;
import com.avos.minute.data.Event;
import com.avos.minute.data.Tag;
import com.avos.minute.handler.MediaListResponseHandler;
import com.avos.minute.handler.TagEventsResponseHandler;
import com.avos.minute.recorder.FullscreenShootActivity;
import com.avos.minute.service.MediaFetcherService;
import com.avos.minute.tools.RestClient;
import com.avos.minute.util.AnalyticTrackerUtil;
import com.avos.minute.util.StringUtil;
import com.google.analytics.tracking.android.Tracker;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

public class TagDetailActivity extends SherlockActivity {
	private final static String TAG = TagDetailActivity.class.getSimpleName();

	private static final float DEFAULT_TAGCOVER_HEIGHT = 150;

	private int screenWidth = 0;

	private View root = null;

	private Tag tag = null;

	private MediaFetcherService service = null;

	private String titleText = "";

	private String pageUrl = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getWindow().requestFeature(Window.FEATURE_ACTION_BAR);

		root = getLayoutInflater().inflate(R.layout.fragment_media_list, null);

		setContentView(root);

		// The intent must carry the tag under this key, because tag.getTag() is read without a
		// check on the lines below.
		tag = getIntent().getParcelableExtra("com.avos.minute.tag_intent");

		screenWidth = ((PlayshotApplication) getApplication()).getScreenWidth();
		// A non-positive width means the application has not recorded the screen size yet, so 720
		// pixels is used for the service instead.
		if (screenWidth <= 0) {
			screenWidth = 720;
		}

		Display display = getWindowManager().getDefaultDisplay();

		DisplayMetrics metrics = new DisplayMetrics();

		display.getMetrics(metrics);

		// Converts the 150 dp cover height into pixels for this display; at a density of 2.0 this
		// gives 300.
		float tagCoverHeight = TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, DEFAULT_TAGCOVER_HEIGHT, metrics);

		if (tagCoverHeight > 1.0f) {

		}

		// netWorkHandler is declared further down but is a field initializer, so it already exists
		// when onCreate runs and can be handed to the service here.
		service = new MediaFetcherService(TagDetailActivity.this, null,
				screenWidth, netWorkHandler);

		// pageUrl is both the timeline source passed to loadMedia and the endpoint that
		// netWorkHandler pages through, so it must be set before either can run.
		pageUrl = StringUtil.getTagUrl("http://backend.example/api/v1/tags/:tag/media",
				tag.getTag());

		titleText = "#" + tag.getTag() + "#";

		RequestParams params = new RequestParams();
		params.put("tag", tag.getTag());
		// The timeline is not loaded until this events request completes, so the service always
		// has its event info and slide components before the first load.
		RestClient.get("http://backend.example/api/v1/misc/event", params,
				new TagEventsResponseHandler(
						new TagEventsResponseHandler.onCompleteCallback() {

							@Override
							public void onComplete(List<Event> resultlist) {
								if (resultlist != null && resultlist.size() > 0) {
									service.setEventInfo(resultlist);
								} else {
									// default to 10
									Event defaultEvent = new Event();
									Event.Action action = new Event.Action();

									action.setType(10);
									action.setPayload(tag.getTag());

									defaultEvent.setAction(action);

									List<Event> events = new ArrayList<Event>(1);
									events.add(defaultEvent);

									service.setEventInfo(events);
								}

								service.setSlideComponents(tagSlideHandler,
										slideTask);

								// Passes no extra parameters and no tab widget, and asks for a
								// refresh, so the first view replaces any earlier content.
								loadMedia(null, null, true);
							}
						}, false));

		setupActionBar();
		mGaTracker = AnalyticTrackerUtil.getTracker(this);

		// if the intent will trigger the third party jump activity (for example,
		// push), we add the count to analytic service
		boolean firedFromPush = getIntent()
				.getBooleanExtra("com.avos.minute.push_activate", false);
		if (firedFromPush) {
			AVAnalytics.onEvent(this, "PushActivate",
					"TagDetailActivity",
					-1);
			mGaTracker.sendEvent("PushActivate", "PushActivate",
					"TagDetailActivity",
					0L);
		}
	}

	/**
	 * Thin wrapper that always uses the current root view and pageUrl; params and tabs are passed
	 * through unchanged, even when null.
	 */
	private void loadMedia(RequestParams params, TabWidget tabs,
			boolean shouldRefresh) {
		// load media
		service.loadTimelineView(root, pageUrl, params, tabs, shouldRefresh);
	}

	private Tracker mGaTracker = null;

	public void setupActionBar() {

		ActionBar actionBar = getSupportActionBar();

		actionBar.setTitle(titleText);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayUseLogoEnabled(false);

	}

	private Handler tagSlideHandler = new Handler();

	/**
	 * Reposts itself after each page switch, giving an endless four-second cycle until onPause
	 * removes it.
	 */
	private Runnable slideTask = new Runnable() {

		@Override
		public void run() {
			service.switchNextPage();
			tagSlideHandler.postDelayed(slideTask, 4000L);
		}
	};

	public void onResume() {
		super.onResume();

		// Starts the slide cycle; onPause removes the callback, so the pages only advance while
		// the activity is in the foreground.
		tagSlideHandler.postDelayed(slideTask, 4000L);

		mGaTracker.sendView("TagDetailView");

		AVAnalytics.onResume(this);
	}

	public void onPause() {
		super.onPause();

		if (tagSlideHandler != null) {
			tagSlideHandler.removeCallbacks(slideTask);
		}

		// Lets the service pause its own work along with the activity.
		service.onPause();
		AVAnalytics.onPause(this);
	}

	public boolean onOptionsItemSelected(MenuItem item) {

		boolean result = false;
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			result = true;
			break;
		// Opens the recorder with this tag preset, using the slide-left animation that mirrors the
		// slide-right used when leaving.
		case R.id.action_join_tag: {
			// jump to fullscreen shoot
			Intent fullscreenIntent = new Intent(this,
					FullscreenShootActivity.class);

			fullscreenIntent.putExtra("com.avos.minute.target_tag",
					this.tag.getTag());

			this.startActivity(fullscreenIntent);
			this.overridePendingTransition(R.anim.slide_in_left,
					R.anim.slide_out_left);
			result = true;
			break;
		}
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	@Override
	public void onBackPressed() {

		this.finish();
		// The transition must be set right after finish() to replace the default exit animation.
		this.overridePendingTransition(R.anim.slide_in_right,
				R.anim.slide_out_right);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public boolean onCreateOptionsMenu(Menu menu) {
		com.actionbarsherlock.view.MenuInflater menuInfl = getSupportMenuInflater();
		menuInfl.inflate(R.menu.action2tag, menu);
		return true;
	}

	private Handler netWorkHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			RequestParams params = new RequestParams();
			// The message's what field is the start offset; for example, what = 20 requests items
			// 20 through 29, since limit is fixed at 10.
			int start = msg.what;

			params.put("start", Integer.toString(start));
			params.put("limit", "10");

			RestClient.get(pageUrl, params, new MediaListResponseHandler(
					service));
		}
	};
}
