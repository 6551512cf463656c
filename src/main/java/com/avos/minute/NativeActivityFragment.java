/*
 * Shows a list of activity messages for the stored user: either the user's own messages or the
 * messages of users they follow, chosen by the ActivityType argument. onCreate reads the type, an
 * optional message type and the last message id from the arguments and picks an analytics tracker.
 * onCreateView reads the user, builds a first-page URL ending in "/new" and hands it to an
 * ActivityFetcherService along with netWorkHandler. Each message that handler receives turns into
 * a paged request whose reply goes back to the same service. When custContext is set before
 * onCreate, it is used in place of the host activity for every context lookup.
 */
package com.avos.minute;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragment;
import com.avos.avoscloud.AVAnalytics;
import com.avos.minute.ActivityFragment.ActivityType;
import com.avos.minute.auth.WPUserKeeper;
import com.avos.minute.data.User;
import com.avos.minute.handler.ActivityResponseHandler;
import com.avos.minute.service.ActivityFetcherService;
import com.avos.minute.tools.RestClient;
import com.avos.minute.util.AnalyticTrackerUtil;
import com.avos.minute.util.StringUtil;
import com.google.analytics.tracking.android.Tracker;
import com.loopj.android.http.RequestParams;

public class NativeActivityFragment extends SherlockFragment {
	private static final String TAG = NativeActivityFragment.class.getSimpleName();
	private User wpUser = null;
	private Tracker mGaTracker = null;
	private ActivityFetcherService service = null;
	private ActivityType activityType = ActivityType.SelfActivity;
	private Context custContext = null;
	private int messageType = 0;
	private int lastMessageId = 0;
	
	public int getLastMessageId() {
		return lastMessageId;
	}

	public void setLastMessageId(int lastMessageId) {
		this.lastMessageId = lastMessageId;
	}

	public Context getCustContext() {
		return custContext;
	}

	public void setCustContext(Context custContext) {
		this.custContext = custContext;
	}

	/**
	 * Turns a message into a page request with a fixed size of 20. msg.what is the start offset.
	 * arg1 == 1 selects the user's own messages, with messageType appended when it is nonzero. Any
	 * other arg1 selects the messages of followed users. Example: what=40, arg1=1, messageType=3
	 * requests .../users/<id>/messages/3?start=40&limit=20. The handler is only given to a service
	 * after wpUser was read as non-null.
	 */
	private Handler netWorkHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			RequestParams params = new RequestParams();
			params.put("start", Integer.toString(msg.what));
			params.put("limit", "20");
			
			String url = null;
			if (msg.arg1 == 1) {
				url = StringUtil.getUserURL("http://api.example/api/v1/users/:uid/messages", wpUser.getObjectId());
				if(messageType != 0) {
					url += "/"+messageType;
				}
			} else {
				url = StringUtil.getUserURL("http://api.example/api/v1/users/:uid/messages/following", wpUser.getObjectId());
			}
			RestClient.get(url, params,
					new ActivityResponseHandler(service));
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Bundle bundle = getArguments();
		// The arguments must exist and hold a valid ActivityType name; otherwise getArguments or
		// valueOf throws here.
		this.activityType = ActivityType.valueOf(bundle.getString("ActivityType"));
		this.messageType = bundle.getInt("MessageType", 0);
		
		// custContext only affects the tracker if it was set before onCreate runs.
		if(this.custContext != null) {
			mGaTracker = AnalyticTrackerUtil.getTracker(this.custContext);
		} else {
			mGaTracker = AnalyticTrackerUtil
					.getTracker(this.getSherlockActivity());
		}
		// Defaults to 0 and is passed unchanged to the service in onCreateView.
		this.lastMessageId = bundle.getInt("LastMessageId", 0);
	}
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_activity_list,
				container, false);

		String pageUrl = null;
		
		if (this.custContext != null) {
			this.wpUser = WPUserKeeper.readUser(this.custContext);
		} else {
			this.wpUser = WPUserKeeper.readUser(this.getSherlockActivity());
		}

		// With no stored user, the empty layout is returned, service stays null and no request is
		// made.
		if (this.wpUser != null) {

			if (this.activityType == ActivityType.SelfActivity)
				pageUrl = StringUtil.getUserURL(
						"http://api.example/api/v1/users/:uid/messages/new", wpUser.getObjectId());
			else {
				pageUrl = StringUtil.getUserURL(
						"http://api.example/api/v1/users/:uid/messages/following/new",
						wpUser.getObjectId());
			}
			

			// The service keeps netWorkHandler, so later page loads come back through it.
			if (this.custContext != null) {
				service = new ActivityFetcherService(this.custContext,
						netWorkHandler, activityType, this.lastMessageId);
			} else {
				service = new ActivityFetcherService(
						this.getSherlockActivity(), netWorkHandler, activityType, this.lastMessageId);
			}
			
			service.loadActivityView(rootView, pageUrl, null);
		}

		return rootView;
	}
	
	@Override
    public void onResume() {
        super.onResume();
        if (mGaTracker != null) {
            // The view name carries the enum constant name, e.g. "ActivityView-SelfActivity".
            mGaTracker.sendView("ActivityView-" + this.activityType);
        }
        
        // Paired with the onFragmentEnd call in onPause under the same name, so each resume/pause
        // pair brackets one visit.
        AVAnalytics.onFragmentStart("ActivityNativeView-"
                + this.activityType);
    }
	
	@Override
    public void onPause() {
        super.onPause();
        AVAnalytics.onFragmentEnd("ActivityNativeView-" + this.activityType);
    }
}
