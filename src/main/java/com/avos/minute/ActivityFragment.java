/*
 * Shows the signed-in user's message page in a web view: either their own new messages or those
 * from people they follow, chosen by a type passed in the arguments. onCreateView builds the views
 * and the progress hook. onResume, which runs after it, decides on each resume between loading the
 * page and showing a login prompt that opens the login screen when tapped. Resume and pause report
 * the fragment's start and end to analytics under a name that includes the type.
 */
package com.avos.minute;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.actionbarsherlock.app.SherlockFragment;
import com.avos.avoscloud.AVAnalytics;
import com.avos.minute.auth.WPUserKeeper;
import com.avos.minute.data.User;
import com.avos.minute.util.AnalyticTrackerUtil;
import com.avos.minute.util.StringUtil;
import com.google.analytics.tracking.android.Tracker;

public class ActivityFragment extends SherlockFragment{
  private static final String TAG = ActivityFragment.class.getSimpleName();
  public static final String MESSAGETYPE = "MessageType";
  public static final String ACTIVITYTYPE = "ActivityType";
  public static final String ACTIVITYCONTEXT = "ActivityContext";
  public static final String LAST_MSGID = "LastMessageId";
  
  /**
   * The constant names are parsed from the arguments and also used as the suffix of analytics
   * names.
   */
  public enum ActivityType{
    SelfActivity, CircleActivity
  }
  
  private View root = null;
  private WebView webView = null;
  private ProgressBar progressBar = null;
  private ImageView loginImage = null;
  private Tracker mGaTracker = null;
  private ActivityType activityType = ActivityType.SelfActivity;
  
  
  @Override
  public void onCreate(Bundle savedInstanceState){
    super.onCreate(savedInstanceState);
    Bundle param = getArguments();    
    // The argument must hold the exact name of a constant; a missing or unknown value makes
    // valueOf throw.
    activityType = ActivityType.valueOf(param.getString(ACTIVITYTYPE));   
    mGaTracker = AnalyticTrackerUtil.getTracker(getSherlockActivity());
  }
  
  @Override
  public void onResume(){
    super.onResume();
    // The user is read on every resume, so signing in on the login screen and returning switches
    // from the prompt to the page.
    User wpUser = WPUserKeeper.readUser(getSherlockActivity());
    if(null != wpUser && !StringUtil.empty(wpUser.getObjectId())){
      // The progress bar stays visible until the web client hides it at the 80 percent mark.
      progressBar.setVisibility(View.VISIBLE);
      webView.setVisibility(View.VISIBLE);
      loginImage.setVisibility(View.INVISIBLE);
      String pageUrl;
      // The page address is built from a template and the user's object id; the type only picks
      // which template.
      if(activityType == ActivityType.SelfActivity){
        pageUrl = StringUtil.getUserURL("http://api.example/api/v1/users/:uid/messages/new",
            wpUser.getObjectId());        
      }else{
        pageUrl = StringUtil.getUserURL("http://api.example/api/v1/users/:uid/messages/following/new",
            wpUser.getObjectId());          
      }
      webView.loadUrl(pageUrl);
    }else{
      webView.setVisibility(View.INVISIBLE);
      progressBar.setVisibility(View.INVISIBLE);
      loginImage.setVisibility(View.VISIBLE);
    }
    // The tracker may be null, so the view is only sent when one was obtained.
    if(mGaTracker != null){
      mGaTracker.sendView("ActivityView-" + activityType);
    }
    AVAnalytics.onFragmentStart("ActivityWebView-" + activityType);    
  }

  @Override
  public void onPause(){
    super.onPause();
    AVAnalytics.onFragmentEnd("ActivityWebView-" + activityType);
  }

  
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    // These views are the ones onResume uses, so onResume depends on this having run first.
    root = inflater.inflate(R.layout.fragment_activity, container, false);
    webView = (WebView)root.findViewById(R.id.activity_webview);
    progressBar = (ProgressBar)root.findViewById(R.id.loading);
    webView.getSettings().setJavaScriptEnabled(true);
    webView.setWebChromeClient(new WebChromeClient(){
      private boolean reachThreshold = false;
      public void onProgressChanged(WebView view, int progress){
        // The page replaces the spinner once per load, when loading first passes 80%.
        if(!reachThreshold && progress > 80){
          reachThreshold = true;
          progressBar.setVisibility(View.GONE);
          webView.setVisibility(View.VISIBLE);
        }
        // A finished load lets the next one, started on a later resume, hide the spinner again.
        if(progress == 100){
          reachThreshold = false;
        }
      }
    });
    
    loginImage = (ImageView)root.findViewById(R.id.non_login_promotion);
    loginImage.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view){
        Intent intent = new Intent(getSherlockActivity(), LoginActivity.class);
        getSherlockActivity().startActivity(intent);
        getSherlockActivity().overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
      }
    });
    
    return root;
  }
   

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // Only the root reference is dropped; the other view fields keep their old views until the
    // next onCreateView replaces them.
    root = null;
  }  
}
