package com.avos.minute;

import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.avos.avoscloud.AVAnalytics;
import com.avos.minute.data.User;

/**
 * Shows a user's profile: hosts ProfileFragment with the User passed as com.avos.minute.user_intent
 * (none means the signed-in user's own profile).
 */
public class ProfileActivity extends SherlockFragmentActivity {
  private ProfileFragment fragment = null;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Requested before setContentView, since window features cannot be added after content is set.
    getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
    setContentView(R.layout.activity_profile);

    User user = getIntent().getParcelableExtra("com.avos.minute.user_intent");
    setupActionBar(user);

    Bundle arguments = new Bundle();
    arguments.putParcelable(ProfileFragment.USERDATA, user);
    fragment = new ProfileFragment();
    fragment.setArguments(arguments);
    getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
  }

  public void setupActionBar(User user) {
    ActionBar actionBar = this.getSupportActionBar();
    if (user != null) {
      actionBar.setTitle(user.getUsername());
    }
    actionBar.setDisplayShowTitleEnabled(true);
    actionBar.setDisplayHomeAsUpEnabled(true);
    actionBar.setDisplayShowHomeEnabled(false);
    actionBar.setDisplayUseLogoEnabled(false);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    fragment.onActivityResult(requestCode, resultCode, data);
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
