/*
 * Shows a web page whose address arrives in the launching intent, under an action bar whose title
 * is picked from that address. onCreate reads the address and builds the bar. onResume configures
 * the web view, loads the page again on each resume, and reports the view to both analytics
 * trackers. Back and up both close the screen with a rightward slide.
 */
package com.avos.minute;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.avos.avoscloud.AVAnalytics;
import com.avos.minute.util.AnalyticTrackerUtil;
import com.google.analytics.tracking.android.Tracker;

public class AboutActivity extends SherlockActivity{
  private Tracker mGaTracker = null;
  private String url = "";
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Window features must be requested before setContentView, so this call has to stay ahead of
    // it.
    getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
    Intent intent = getIntent();
    url = intent.getStringExtra("com.avos.minute.intent_activity_url");
    setContentView(R.layout.activity_about);
    setupActionBar();
    mGaTracker = AnalyticTrackerUtil.getTracker(this);
  }

  
  public void setupActionBar(){
    ActionBar bar = getSupportActionBar();
    // Matching ignores case; any other address, including a missing extra, falls back to the
    // application name.
    if("http://video-app.example/about.html".equalsIgnoreCase(url)){
      bar.setTitle(getResources().getText(R.string.about_us));
    }else if("http://video-app.example/services.html".equalsIgnoreCase(url)){
      bar.setTitle(getResources().getText(R.string.service_contract));
    }else if("http://video-app.example/coinrules.html".equalsIgnoreCase(url)){
      bar.setTitle(getResources().getText(R.string.coin_rules));
    }else{
      bar.setTitle(getResources().getText(R.string.app_name));      
    }

    bar.setDisplayShowTitleEnabled(true);
    // The up arrow is shown while the home icon and logo stay hidden, so the bar shows just a back
    // arrow and the title.
    bar.setDisplayHomeAsUpEnabled(true);
    bar.setDisplayShowHomeEnabled(false);
    bar.setDisplayUseLogoEnabled(false);
  }

  @Override
  public void onResume(){
    super.onResume();
    final WebView webView = (WebView)this.findViewById(R.id.web);
    webView.getSettings().setJavaScriptEnabled(true);
    webView.setWebChromeClient(new WebChromeClient(){
      // The flag belongs to this client, and a new client is set on each resume, so the view is
      // revealed when progress first passes 80 after that resume.
      private boolean reachThreshold = false;
      public void onProgressChanged(WebView view, int progress){
        if(!reachThreshold && progress > 80){
          reachThreshold = true;
          webView.setVisibility(View.VISIBLE);
        }
      }
    });        
    webView.loadUrl(url);
    // Uses the tracker obtained in onCreate, which always runs before the first resume.
    mGaTracker.sendView("OptionView");
    AVAnalytics.onResume(this);
  }     
  

  @Override
  public void onPause(){
    super.onPause();
    AVAnalytics.onPause(this);
  }  
  
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
    case android.R.id.home:
      this.finish();
      // The transition is applied right after finish so the closing screen slides out to the
      // right.
      overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
      return true;
    default:
      return super.onOptionsItemSelected(item);
    } 
  }
  
  @Override
  public void onBackPressed() {
    this.finish();
    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);    
  }  
}
