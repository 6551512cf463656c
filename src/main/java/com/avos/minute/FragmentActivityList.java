/*
 * Shows a list of message activities for the stored user, either the user's own or those of users
 * they follow, picked by an ActivityType name passed in the fragment arguments. The host activity
 * must be supplied through setCustActivity before onCreate runs, because only then are the
 * analytics tracker and the ActivityFetcherService built. onCreateView loads the first list
 * through the service, and the service is also handed netWorkHandler, which builds paged requests
 * from message fields.
 */
package com.avos.minute;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.avos.minute.auth.WPUserKeeper;
import com.avos.minute.data.User;
import com.avos.minute.handler.ActivityResponseHandler;
import com.avos.minute.service.ActivityFetcherService;
import com.avos.minute.tools.RestClient;
import com.avos.minute.util.AnalyticTrackerUtil;
import com.avos.minute.util.StringUtil;
import com.google.analytics.tracking.android.Tracker;
import com.loopj.android.http.RequestParams;

import java.lang.ref.WeakReference;

public class FragmentActivityList extends Fragment{
    public static final String ACTIVITYTYPE="ActivityType";
	public static enum ActivityType{
		SelfActivity,
		CircleActivity;
	}
	
    private static final String TAG=FragmentActivityList.class.getSimpleName();
	private User wpUser=null;
	private Tracker mGaTracker=null;
	private ActivityFetcherService service=null;
	/**
	 * Held weakly so the fragment does not keep the host activity alive; getCustActivity returns
	 * null when it was never set or has been collected.
	 */
	private WeakReference<Activity> custActivity=null;

	
	/**
	 * Each message asks for one page: what is the start offset, and arg1 equal to 1 picks the
	 * user's own messages while any other value picks the following feed; for example what=40,
	 * arg1=1 requests up to 20 of the user's own items from offset 40. It reads wpUser, which
	 * onCreateView sets.
	 */
	private Handler netWorkHandler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			final int start=msg.what;
			String url=null;
			RequestParams params=new RequestParams();
			params.put("start",Integer.toString(start));
			params.put("limit", "20");
			if(msg.arg1==1){
				url= StringUtil.getUserURL("http://api.example/api/v1/users/:uid/messages", wpUser.getObjectId());
			}else{
				url= StringUtil.getUserURL("http://api.example/api/v1/users/:uid/messages/following", wpUser.getObjectId());
			}
			
			RestClient.get(url,params, new ActivityResponseHandler(service));
		}
		
	};
	
	private ActivityType activityType=ActivityType.SelfActivity;
	
	public static final String ACTIVITYCONTEXT="ActivityContext";
	
    public Activity getCustActivity() {
		return custActivity == null ? null : custActivity.get();
	}

	public void setCustActivity(Activity custActivity) {
		this.custActivity = new WeakReference<Activity>(custActivity);
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
		
        super.onCreate(savedInstanceState);
        
        // valueOf needs the exact constant name, such as "CircleActivity"; any other string makes
        // it throw.
        String activityTypeStr=getArguments().getString(ACTIVITYTYPE);
        activityType=ActivityType.valueOf(activityTypeStr);
        
        // Without a host activity at this point, mGaTracker and service stay null, so onCreateView
        // loads nothing and onResume sends no view.
        if(this.getCustActivity()!=null){
            mGaTracker=AnalyticTrackerUtil.getTracker(this.getCustActivity());
            service=new ActivityFetcherService(this.getCustActivity(),netWorkHandler,activityType);
        }

    }

	
	public View onCreateView(final LayoutInflater inflater, ViewGroup container,
			final Bundle savedInstanceState) {
		final View rootView = inflater.inflate(
				R.layout.fragment_activity_list, container, false);
		// The user is read again on each view creation and kept in wpUser for the paging handler.
		wpUser=WPUserKeeper.readUser(this.getCustActivity());        
        
        if(wpUser!=null&&service!=null){
    		String url=null;
    		if(activityType==ActivityType.SelfActivity){
    			url= StringUtil.getUserURL("http://api.example/api/v1/users/:uid/messages", wpUser.getObjectId());
    		}else{
    			url= StringUtil.getUserURL("http://api.example/api/v1/users/:uid/messages/following", wpUser.getObjectId());
    		}
    		// The URL choice mirrors the handler's arg1 test but is driven by activityType, and no
    		// extra parameters are passed.
    		service.loadActivityView(rootView,url,null);    		
        }
		return rootView;
	}


    @Override
    public void onResume() {
        super.onResume();
        
        // The view name ends with the enum constant's name, for example
        // "ActivityView-SelfActivity".
        if(mGaTracker!=null)
        	mGaTracker.sendView("ActivityView-"+this.activityType);
    }

    @Override
    public void onPause() {
        super.onPause();
    }
	
	

}
