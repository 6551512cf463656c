/*
 * Runs the settings screen: profile fields for a signed-in user, three toggles, sign-out, links to
 * web pages, an update check, the user guide and cache clearing. Each time the view is built it
 * reads the stored user, and the sign-out click handler keeps the login state it saw then. Editing
 * any of the three profile fields enables the Save item, which the options menu creates disabled.
 * Save compares the trimmed text with a fresh read of the stored user, starts ProfileUpdateService
 * and writes the store back, then disables Save again. The toggles write to the application object
 * on every change and do not wait for Save.
 */
package com.avos.minute;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.amap.api.location.AMapLocation;
import com.avos.avoscloud.AVAnalytics;
import com.avos.minute.auth.ThirdpartyAccountKeeper;
import com.avos.minute.auth.WPUserKeeper;
import com.avos.minute.data.User;
import com.avos.minute.service.ProfileUpdateService;
import com.avos.minute.tools.AutoUpdater;
import com.avos.minute.tools.RestClient;
import com.avos.minute.util.AnalyticTrackerUtil;
import com.avos.minute.util.StringUtil;
import com.avos.minute.util.VideoPathUtil;
import com.google.analytics.tracking.android.Tracker;

public class SettingFragment extends SherlockFragment {
  private static final String TAG = SettingFragment.class.getSimpleName();

  private Tracker              mGaTracker = null;

  boolean                      updateFlag = false;
  View                         rootView;
  /**
   * Copy of the stored user, read again in onCreateView and in saveInfo; a non-empty objectId is
   * what counts as signed in.
   */
  User                         wpLoginUser;
  EditText                     username   = null;
  EditText                     location   = null;
  EditText                     userDescription = null;

  Dialog                       dialog;

  CompoundButton               enableVideoEdit;
  CompoundButton               saveToRoll;
  CompoundButton               enableWatermark;

  /**
   * A null user gives false, as does a user whose objectId is empty.
   */
  private boolean isLoggedIn() {
    return wpLoginUser != null && !StringUtil.empty(wpLoginUser.getObjectId());
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Without this the host never calls onCreateOptionsMenu, so saveMenu would stay null and the
    // Save action would not appear.
    setHasOptionsMenu(true);
    mGaTracker = AnalyticTrackerUtil.getTracker(getSherlockActivity());
  }

  @Override
  public View onCreateView(final LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    updateFlag = false;
    rootView = inflater.inflate(R.layout.fragment_setting, container, false);

    // Reading the store each time the view is built lets the screen match a sign-in or sign-out
    // that happened elsewhere while it was away.
    wpLoginUser = WPUserKeeper.readUser(getSherlockActivity());
    final boolean loggedIn = isLoggedIn();

    dialog = new Dialog(getSherlockActivity());
    dialog.setContentView(R.layout.item_warning);

    final LinearLayout userInfos = (LinearLayout) rootView
        .findViewById(R.id.user_info_area);

    final TextView personalInfos = (TextView) rootView
        .findViewById(R.id.tips_for_personal_setting);

    // Signed-out users see neither the profile fields nor their caption.
    if (!loggedIn) {
      userInfos.setVisibility(View.GONE);
      personalInfos.setVisibility(View.GONE);
    }

    PackageManager manager = getSherlockActivity().getPackageManager();

    final TextView versionView = (TextView) rootView
        .findViewById(R.id.setting_version);

    // With versionName "1.2" and versionCode 5 the label reads as the current-version text, then "
    // 1.2(builds:5)". If the package lookup fails, the stack trace is printed and the label keeps
    // its layout text.
    try {
      PackageInfo info = manager.getPackageInfo(
          getSherlockActivity().getPackageName(), 0);
      int versionCode = info.versionCode;
      String versionName = info.versionName;
      String version = getResources().getString(
          R.string.text_current_version)
          + " "
          + versionName
          + "("
          + "builds:" + versionCode + ")";

      versionView.setText(version);
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    }

    username = (EditText) rootView.findViewById(R.id.setting_username);
    // Each field is filled before its watcher is attached, so the initial text does not enable
    // Save; only a later user edit does.
    username.setText(wpLoginUser.getUsername());
    username.addTextChangedListener(new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {

      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {

      }

      @Override
      public void afterTextChanged(Editable s) {
        // The menu may not exist yet when text changes; onCreateOptionsMenu disables the item
        // anyway once it is created.
        if (saveMenu != null) {
          saveMenu.setEnabled(true);
        }
      }
    });

    location = (EditText) rootView.findViewById(R.id.setting_location);
    // Fallback order is stored location, then the city of the app's current location, then its
    // province, then empty. Because this fill differs from the empty stored value, a later Save
    // started by editing another field also sends the filled-in location.
    if (!StringUtil.empty(wpLoginUser.getLocation())) {
      location.setText(wpLoginUser.getLocation());
    } else {
      // use current location rather than default empty
      AMapLocation curLocation = ((PlayshotApplication) getSherlockActivity()
          .getApplication()).getCurrentLocation();
      String locationStr = null;
      if (curLocation != null) {
        locationStr = curLocation.getCity();
        if (StringUtil.empty(locationStr)) {
          locationStr = curLocation.getProvince();
        }
      }
      if (StringUtil.empty(locationStr)) {
        location.setText("");
      } else {
        location.setText(locationStr);
      }
    }
    location.addTextChangedListener(new TextWatcher() {

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {

      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {

      }

      @Override
      public void afterTextChanged(Editable s) {
        if (saveMenu != null) {
          saveMenu.setEnabled(true);
        }
      }
    });

    userDescription = (EditText)rootView.findViewById(R.id.setting_userdescription);
    userDescription.setText(wpLoginUser.getDescription());
    userDescription.addTextChangedListener(new TextWatcher() {

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {

      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {

      }

      @Override
      public void afterTextChanged(Editable s) {
        if (saveMenu != null) {
          saveMenu.setEnabled(true);
        }
      }
    });

    // Each switch is set from the application object before its listener is attached, so the
    // initial state is not written back. Later changes are applied at once, with no Save needed.
    saveToRoll = (CompoundButton) rootView
        .findViewById(R.id.saving_video_to_camera);
    saveToRoll.setChecked(((PlayshotApplication) getSherlockActivity()
        .getApplication()).isSaveToCameraRoll());
    saveToRoll
        .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
          @Override
          public void onCheckedChanged(CompoundButton buttonView,
              boolean isChecked) {
            ((PlayshotApplication) getSherlockActivity().getApplication())
                .setSaveToCameraRoll(isChecked);
          }
        });

    enableVideoEdit = (CompoundButton) rootView
        .findViewById(R.id.enable_video_edit);
    enableVideoEdit.setChecked(((PlayshotApplication) getSherlockActivity()
        .getApplication()).isEnableVideoEdit());
    enableVideoEdit
        .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
          @Override
          public void onCheckedChanged(CompoundButton buttonView,
              boolean isChecked) {
            ((PlayshotApplication) getSherlockActivity().getApplication())
                .setEnableVideoEdit(isChecked);
          }
        });

    enableWatermark = (CompoundButton) rootView
        .findViewById(R.id.enable_watermark);
    enableWatermark.setChecked(((PlayshotApplication) getSherlockActivity()
        .getApplication()).isEnableWatermark());
    enableWatermark
        .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
          @Override
          public void onCheckedChanged(CompoundButton buttonView,
              boolean isChecked) {
            ((PlayshotApplication) getSherlockActivity().getApplication())
                .setEnableWatermark(isChecked);
          }
        });

    final TextView signout = (TextView) rootView
        .findViewById(R.id.setting_signout);
    // Hiding the view and also giving it the login label leaves it hidden. The click handler does
    // nothing while logged out, since loggedIn was captured when the view was built.
    if (!loggedIn) {
      signout.setVisibility(View.GONE);
      signout.setText(getResources().getString(R.string.login_title_text));
    }
    signout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Sign-out clears the REST cookie, the stored user, two third-party account keepers and
        // four ShareSDK platform accounts, and resets the unread count to zero. It then hides the
        // profile views and this button. The wpLoginUser field is not reset here; saveInfo
        // re-reads the store and so returns early afterwards.
        if (loggedIn) {
          RestClient.clearCookie();
          WPUserKeeper.clear(getSherlockActivity());

          ThirdpartyAccountKeeper weiboKeeper = ThirdpartyAccountKeeper.getInstance("1");
          weiboKeeper.clear(getSherlockActivity());
          ThirdpartyAccountKeeper tencentKeeper = ThirdpartyAccountKeeper.getInstance("2");
          tencentKeeper.clear(getSherlockActivity());

          Platform sinaWeibo = ShareSDK.getPlatform(getSherlockActivity(), "SinaWeibo");
          sinaWeibo.removeAccount();
          Platform tencentWeibo = ShareSDK.getPlatform(getSherlockActivity(), "TencentWeibo");
          tencentWeibo.removeAccount();
          Platform qzone = ShareSDK.getPlatform(getSherlockActivity(), "QZone");
          qzone.removeAccount();
          Platform renren = ShareSDK.getPlatform(getSherlockActivity(), "Renren");
          renren.removeAccount();

          ((PlayshotApplication) getSherlockActivity().getApplication())
              .setUnreadMsgCount(0);

          userInfos.setVisibility(View.GONE);
          personalInfos.setVisibility(View.GONE);
          signout.setVisibility(View.GONE);
        }
      }
    });

    // Terms, about and coin-rule rows all open AboutActivity with a page address in the same extra
    // key. Each plays the slide-left transition right after startActivity.
    View serviceTerm = rootView.findViewById(R.id.setting_service_term);
    serviceTerm.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // open online pages for terms of service
        Intent intent = new Intent(getSherlockActivity(), AboutActivity.class);
        intent.putExtra("com.avos.minute.intent_activity_url",
            "http://video-app.example/services.html");
        startActivity(intent);
        getSherlockActivity().overridePendingTransition(
            R.anim.slide_in_left, R.anim.slide_out_left);
      }
    });

    View about = rootView.findViewById(R.id.setting_about);
    about.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // open online pages for about
        Intent intent = new Intent(getSherlockActivity(), AboutActivity.class);
        intent.putExtra("com.avos.minute.intent_activity_url", "http://video-app.example/about.html");
        startActivity(intent);
        getSherlockActivity().overridePendingTransition(
            R.anim.slide_in_left, R.anim.slide_out_left);
      }
    });

    View checkAndUpdater = rootView.findViewById(R.id.setting_update);
    checkAndUpdater.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // check for new version
        AutoUpdater updater = new AutoUpdater(getSherlockActivity(), true);
        updater.checkAndUpdate();
      }
    });

    // Same pattern as the terms and about rows, with a different page address.
    View coinRules = rootView.findViewById(R.id.coin_rules);
    coinRules.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent intent = new Intent(getSherlockActivity(), AboutActivity.class);
        intent.putExtra("com.avos.minute.intent_activity_url",
            "http://video-app.example/coinrules.html");
        startActivity(intent);
        getSherlockActivity().overridePendingTransition(
            R.anim.slide_in_left, R.anim.slide_out_left);
      }
    });

    View guide = rootView.findViewById(R.id.user_guide);
    guide.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            // The extra marks the guide as opened from inside the app.
            Intent intent = new Intent(getSherlockActivity(), UserGuideActivity.class);
            intent.putExtra("com.avos.minute.intent_openguide_inapp", true);
            startActivity(intent);
            getSherlockActivity().overridePendingTransition(
                R.anim.slide_in_left, R.anim.slide_out_left);
          }
        });

    View cacheClear = rootView.findViewById(R.id.setting_clear_cache);
    cacheClear.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getSherlockActivity());
        builder.setMessage(R.string.text_clear_cache);
        // Non-cancelable, so back or an outside tap cannot close it; the cache is cleaned only on
        // confirm.
        builder.setCancelable(false)
          .setPositiveButton(R.string.text_confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
              VideoPathUtil.cleanCache(getSherlockActivity());
              dialog.dismiss();
            }
          })
          .setNegativeButton(R.string.text_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
              dialog.cancel();
            }
          });

        builder.show();
      }
    });

    return rootView;
  }

  @Override
  public void onResume() {
    super.onResume();
    // The view-start call here pairs with the view-end call in onPause, so each visible stretch is
    // counted once.
    mGaTracker.sendView("SettingView");
    AVAnalytics.onFragmentStart("SettingView");
  }

  @Override
  public void onPause() {
    super.onPause();
    // hide the soft keyboard
    InputMethodManager imm = (InputMethodManager) getSherlockActivity()
        .getSystemService(Context.INPUT_METHOD_SERVICE);
    // Any view in the fragment's window would do; the username field supplies the window token for
    // hiding the keyboard.
    imm.hideSoftInputFromWindow(username.getWindowToken(), 0);
    AVAnalytics.onFragmentEnd("SettingView");
  }

  /**
   * Saves only when one or more trimmed fields differ from the stored user. With a stored name
   * "amy" and field text "amy ", the trimmed values match, nothing is sent and Save stays enabled.
   * Otherwise all three values go to the service together. The local store is updated right after
   * the service starts, without waiting for its result.
   */
  private void saveInfo() {
    wpLoginUser = WPUserKeeper.readUser(getSherlockActivity());

    // Reading the store again, rather than trusting the field, means a sign-out made since the
    // view was built stops the save here.
    if (wpLoginUser == null || StringUtil.empty(wpLoginUser.getObjectId())) {
      return;
    }

    String newName = username.getText().toString().trim();
    String newLocation = location.getText().toString().trim();
    String newDescription = userDescription.getText().toString().trim();
    if (!newName.equals(wpLoginUser.getUsername())
        || !newLocation.equals(wpLoginUser.getLocation())
        || !newDescription.equals(wpLoginUser.getDescription())) {
      // construct up intent and send to profile update service
      Intent intent = new Intent(getSherlockActivity(),
          ProfileUpdateService.class);
      intent.putExtra("com.avos.minute.user_intent", newName);
      intent.putExtra("com.avos.minute.user_description", newDescription);
      intent.putExtra("com.avos.minute.user_location", newLocation);
      getSherlockActivity().startService(intent);

      wpLoginUser.setUsername(newName);
      wpLoginUser.setLocation(newLocation);
      wpLoginUser.setDescription(newDescription);
      WPUserKeeper.keepUser(getSherlockActivity(), wpLoginUser);

      saveMenu.setEnabled(false);
    }
  }

  /**
   * Starts disabled, is enabled by any profile edit and is disabled again after a save that sends
   * changes.
   */
  private MenuItem saveMenu = null;// 保存选项菜单

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    super.onCreateOptionsMenu(menu, inflater);
    inflater.inflate(R.menu.setting_actionitems, menu);
    // Assumes the save action is the first item of the inflated menu.
    saveMenu = menu.getItem(0);
    saveMenu.setEnabled(false);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = true;
    // Only Save is handled here; other items, such as the home button, go to the superclass.
    switch (item.getItemId()) {
      case R.id.action_save: {
        saveInfo();
        break;
      }
      default:
        handled = super.onOptionsItemSelected(item);
    }
    return handled;
  }

}
