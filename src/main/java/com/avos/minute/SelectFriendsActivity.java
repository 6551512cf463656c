/*
 * Hosts a friend-picker screen: it builds a FragmentSocialFriends with social type "0" and a flag
 * asking it to return its result, puts it in the container of the settings layout, and reports a
 * page view to both analytics services on resume.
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

public class SelectFriendsActivity extends SherlockFragmentActivity {
  private static final String TAG = SelectFriendsActivity.class.getSimpleName();
  private Tracker mGaTracker = null;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // requestFeature must come before setContentView, or Android throws.
    getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
    setContentView(R.layout.activity_setting);
    setupActionBar();

    FragmentSocialFriends fragment = new FragmentSocialFriends();

    Bundle arguments = new Bundle();
    // Arguments are set before the commit so the fragment can read them when it is created.
    arguments.putString(FragmentSocialFriends.SOCIALTYPE, "0");

    arguments.putBoolean(FragmentSocialFriends.NEED_RETURN_RESULT, true);
    fragment.setArguments(arguments);

    fragment.setContext(this);
    this.getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
    // Created in onCreate, which runs before onResume, so sendView there has a tracker.
    mGaTracker = AnalyticTrackerUtil.getTracker(this);
  }

  public void setupActionBar() {
    ActionBar actionBar = this.getSupportActionBar();
    actionBar.setTitle(this.getResources().getText(R.string.title_involve_friends));
    actionBar.setDisplayShowTitleEnabled(true);
    actionBar.setDisplayHomeAsUpEnabled(true);
    // Shows only the up arrow and title, with no home icon.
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
    mGaTracker.sendView("SelectFriendsView");
    AVAnalytics.onResume(this);
  }

  @Override
  public void onStart() {
    super.onStart();
  }
}
