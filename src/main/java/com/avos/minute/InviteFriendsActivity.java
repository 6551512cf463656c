package com.avos.minute;

import android.os.Bundle;
import android.view.Window;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.avos.avoscloud.AVAnalytics;

/**
 * Picks friends to mention in a new video (MediaPublishActivity, request 1115, which always passes
 * involve_wp_friends=1: the app's own friends). The list is the signed-in user's followings (social
 * type "0"); the fragment returns the picks as com.avos.minute.picked_user_list with
 * com.avos.minute.social_type.
 */
public class InviteFriendsActivity extends SherlockFragmentActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Requested before setContentView, since window features cannot be added after content is set.
    getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
    setContentView(R.layout.activity_setting);
    setupActionBar();

    Bundle arguments = new Bundle();
    arguments.putString(FragmentSocialFriends.SOCIALTYPE, "0");
    arguments.putBoolean(FragmentSocialFriends.NEED_RETURN_RESULT, true);

    FragmentSocialFriends fragment = new FragmentSocialFriends();
    fragment.setArguments(arguments);
    fragment.setContext(this);
    getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
  }

  public void setupActionBar() {
    ActionBar actionBar = this.getSupportActionBar();
    actionBar.setTitle(this.getResources().getText(R.string.title_involve_friends));
    actionBar.setDisplayShowTitleEnabled(true);
    actionBar.setDisplayHomeAsUpEnabled(true);
    actionBar.setDisplayShowHomeEnabled(false);
    actionBar.setDisplayUseLogoEnabled(false);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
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
    AVAnalytics.onResume(this);
  }
}
