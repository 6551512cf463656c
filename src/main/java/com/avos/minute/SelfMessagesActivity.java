/*
 * Shows a CategoriedMessageFragment in the profile layout's container, seeded with the latest
 * message id read from the application object, and reports a page view to both analytics services
 * on resume.
 */
package com.avos.minute;

import android.os.Bundle;
import android.view.Window;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.avos.avoscloud.AVAnalytics;
import com.avos.minute.util.AnalyticTrackerUtil;
import com.google.analytics.tracking.android.Tracker;

public class SelfMessagesActivity extends SherlockFragmentActivity {
  private String title = "";
  private Tracker mGaTracker = null;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // requestFeature must precede setContentView.
    getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
    setContentView(R.layout.activity_profile);
    // The title is read first because setupActionBar uses this field.
    title = getResources().getString(R.string.title_activity_activity);
    setupActionBar();
    
    // The application object must be a PlayshotApplication for this cast to work; the id reaches
    // the fragment through setLastMessageId before the commit.
    int msgId = ((PlayshotApplication)getApplication()).getLastestMsgId();
    
    CategoriedMessageFragment fragment = new CategoriedMessageFragment();
    fragment.setLastMessageId(msgId);
    getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
    // Created here so onResume, which follows onCreate, can send the view.
    mGaTracker = AnalyticTrackerUtil.getTracker(this);
  }

  public void setupActionBar() {
    ActionBar actionBar = this.getSupportActionBar();
    actionBar.setTitle(title);
    actionBar.setDisplayShowTitleEnabled(true);
    actionBar.setDisplayHomeAsUpEnabled(true);
    actionBar.setDisplayShowHomeEnabled(false);
    actionBar.setDisplayUseLogoEnabled(false);

  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Take appropriate action for each action item click
    switch (item.getItemId()) {
      case android.R.id.home:
        onBackPressed();
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }

  @Override
  public void onBackPressed() {
    finish();
    // Plays the slide-right exit animation as the activity finishes.
    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
  }

  @Override
  public void onPause() {
    super.onPause();
    AVAnalytics.onPause(this);
  }

  @Override
  public void onResume() {
    super.onResume();
    mGaTracker.sendView("UserMessageView");
    AVAnalytics.onResume(this);
  }
}
