/*
 * Takes a recorded video's paths, size and capture settings from intent extras and lets the user
 * edit a description, location, tags, mentions, privacy level and Weibo/Tencent share switches
 * before handing a VideoSendTask off for upload. Pickers started with startActivityForResult
 * report back through onActivityResult, which fills the description text and the location fields
 * that the share action reads later. The share action branches on connectivity: with no network
 * the task is queued in the local task database, on Wi-Fi ShareService starts at once, and on
 * other networks the user chooses. Turning a share switch on without a valid stored account starts
 * ShareSDK authorization.
 */
package com.avos.minute;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.amap.api.location.AMapLocation;
import com.avos.avoscloud.AVAnalytics;
import com.avos.minute.auth.CommonAuthorizeCallback;
import com.avos.minute.auth.ThirdpartyAccountKeeper;
import com.avos.minute.auth.WPUserKeeper;
import com.avos.minute.auth.listener.AuthorizeActionListener;
import com.avos.minute.data.Account;
import com.avos.minute.data.User;
import com.avos.minute.data.VideoSendTask;
import com.avos.minute.handler.ThirdPartyBindingCallback;
import com.avos.minute.service.ShareService;
import com.avos.minute.tools.WanpaiDBAHelper;
import com.avos.minute.util.AnalyticTrackerUtil;
import com.avos.minute.util.StringUtil;
import com.avos.minute.util.Utils;
import com.google.analytics.tracking.android.Tracker;

import java.io.File;
import java.util.ArrayList;

public class MediaPublishActivity extends SherlockActivity {
	private static final String TAG = MediaPublishActivity.class.getSimpleName();

	EditText description;
	LinearLayout locationArea;
	TextView locationText;
	CompoundButton weibo;
	/**
	 * Placeholder text of the location label, loaded in onCreate; the share action compares the
	 * label with it to tell that no place was picked.
	 */
	String defaultLocation = "";
	/**
	 * Stays 0.0 until the location picker returns coordinates or the share action falls back to
	 * the application's last location.
	 */
	double currentLatitude = 0.0;
	double currentLongitude = 0.0;
	int loopType = 0;

	Account weiboAccount;

	CompoundButton tencent;
	Account tencentAccount;

	TextView buttonAddPerson;
	TextView buttonAddTag;
	TextView buttonPrivacy;

	/**
	 * Index into the media_privacy_levels array; the three dialog buttons set 0, 1 and 2, and the
	 * initial 2 matches the public button.
	 */
	int privacy=2;
	Dialog dialog=null;

	int taskId;
	/**
	 * Defaults to 2 when the extra is absent and is copied onto the task with setNextStep.
	 */
	int taskNextStep;
	int videoWidth;
	int videoHeight;
	String videoPath;
	String newThumb;
	String transcodeVideoPath;
	String thumbPath;
	private String targetTower = null;
	private boolean usingFrontCamera = false;

	User loginUser;
	private Tracker mGaTracker=null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
		setContentView(R.layout.activity_share);
		// Each extra has a default, so a missing value gives 0, false or null rather than failing
		// here.
		taskId = getIntent().getIntExtra("com.avos.minute.task_Id",0);
		taskNextStep = getIntent().getIntExtra("com.avos.minute.task_nextStep",2);
		thumbPath = getIntent().getStringExtra("com.avos.minute.image_intent");
		videoPath = getIntent().getStringExtra("com.avos.minute.video_intent");
		videoWidth = getIntent().getIntExtra("com.avos.minute.video_width", 0);

		videoHeight = getIntent().getIntExtra("com.avos.minute.video_height", 0);

		String targetTag = getIntent().getStringExtra("com.avos.minute.target_tag");
		String initDesc = getIntent().getStringExtra("com.avos.minute.user_description");
		targetTower = getIntent().getStringExtra("com.avos.minute.video_refer_tower");
		usingFrontCamera = getIntent().getBooleanExtra("com.avos.minute.video_camera", false);
		loopType = getIntent().getIntExtra("com.avos.minute.video_loop", 0);

		ImageView thumb = (ImageView) findViewById(R.id.share_thumb);
		thumb.setImageBitmap(BitmapFactory.decodeFile(thumbPath));
		description = (EditText)findViewById(R.id.share_description);
		locationArea = (LinearLayout) findViewById(R.id.location);
		locationText = (TextView) findViewById(R.id.fine_location_text);
		defaultLocation = getResources().getString(R.string.add_location);

		// Declared final so the privacy button listeners can capture it; they index it with
		// privacy values 0 to 2.
		final String[] privacyLevels = getResources().getStringArray(R.array.media_privacy_levels);

		// Read again when sharing, because the user may log in through LoginActivity in the
		// meantime.
		loginUser = WPUserKeeper.readUser(this);
		locationArea.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				Intent locationIntent = new Intent(MediaPublishActivity.this,LocationPickerActivity.class);
				// Request code 1114 is matched in onActivityResult to read the picked place and
				// coordinates.
				startActivityForResult(locationIntent, 1114);
				MediaPublishActivity.this.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
			}

		});

		weibo = (CompoundButton) findViewById(R.id.share_sina_switch);
		tencent = (CompoundButton) findViewById(R.id.share_tencent_switch);
		// One listener serves both switches and tells them apart by view id.
		AuthorizeOnCheckListener listener =
				new AuthorizeOnCheckListener(((PlayshotApplication) getApplication())
												.getClientCode());
		weibo.setOnCheckedChangeListener(listener);
		tencent.setOnCheckedChangeListener(listener);
		setupActionBar();

		// Built once and reused; each tap on the privacy button shows the same dialog.
		dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.item_video_privacy_action);

		buttonAddPerson = (TextView) findViewById(R.id.button_at);
		buttonAddPerson.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(MediaPublishActivity.this, InviteFriendsActivity.class);
				intent.putExtra("involve_wp_friends", 1);
				// Request code 1115 sends the picked friends back to onActivityResult, where they
				// become @ mentions.
				startActivityForResult(intent, 1115);
				MediaPublishActivity.this.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
			}
		});

		buttonAddTag = (TextView) findViewById(R.id.button_hash);
		buttonAddTag.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(MediaPublishActivity.this, TagPickerActivity.class);
				// Request code 1113 returns a tag that onActivityResult appends to the
				// description.
				startActivityForResult(intent, 1113);
				MediaPublishActivity.this.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
			}
		});

		buttonPrivacy = (TextView) findViewById(R.id.button_visible);
		buttonPrivacy.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				dialog.show();
				Button privatedBtn = (Button) dialog.findViewById(R.id.action_privated);
				Button networkBtn = (Button) dialog.findViewById(R.id.action_network);
				Button publicBtn = (Button) dialog.findViewById(R.id.action_public);
				// The three button listeners are set again on every show, replacing the ones from
				// the previous show.
				privatedBtn.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View view) {
						privacy = 0;
						buttonPrivacy.setText(privacyLevels[privacy]);
						dialog.dismiss();
						// mGaTracker is assigned at the end of onCreate, which finishes before any
						// click can run this.
						mGaTracker.sendEvent("MediaPublish", "ModifyPrivacy", privacyLevels[privacy], 0l);
						AVAnalytics.onEvent(MediaPublishActivity.this, "ModifyPrivacy", privacyLevels[privacy]);
					}
				});
				networkBtn.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View view) {
						privacy = 1;
						buttonPrivacy.setText(privacyLevels[privacy]);
						dialog.dismiss();
						mGaTracker.sendEvent("MediaPublish", "ModifyPrivacy", privacyLevels[privacy], 0l);
						AVAnalytics.onEvent(MediaPublishActivity.this, "ModifyPrivacy", privacyLevels[privacy]);
					}
				});
				publicBtn.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View view) {
						privacy = 2;
						buttonPrivacy.setText(privacyLevels[privacy]);
						dialog.dismiss();
						mGaTracker.sendEvent("MediaPublish", "ModifyPrivacy", privacyLevels[privacy], 0l);
						AVAnalytics.onEvent(MediaPublishActivity.this, "ModifyPrivacy", privacyLevels[privacy]);
					}
				});
			}
		});
		mGaTracker = AnalyticTrackerUtil.getTracker(this);
		// Given text takes priority over a tag; with no text and the tag "fun", the field starts
		// as "#fun# ".
		if (!StringUtil.empty(initDesc)) {
			description.setText(initDesc);
		} else {
			if (targetTag != null && targetTag.length() > 0) {
				description.setText("#" + targetTag + "# ");
			}
		}
	}

	public void setupActionBar() {
		ActionBar aBar=getSupportActionBar();
		aBar.setTitle(getResources().getText(R.string.activity_title_publish));
		aBar.setDisplayShowTitleEnabled(true);
		aBar.setDisplayHomeAsUpEnabled(true);
		aBar.setDisplayShowHomeEnabled(false);
		aBar.setDisplayUseLogoEnabled(false);
	}

	@Override
	public void onBackPressed() {
		this.finish();
		mGaTracker.sendEvent("MediaPublish", "Rollback2Preview", "", 0l);
		AVAnalytics.onEvent(this, "Rollback2Preview");
		this.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				return true;
			case R.id.action_share:
				// Re-reading picks up a login completed after onCreate; a null object id means no
				// user is logged in.
				loginUser = WPUserKeeper.readUser(this);
				if (loginUser.getObjectId() != null) {
					String wmFilePath = WPUserKeeper.getUserWatermarkFile();
					File wmFile = new File(wmFilePath);
					// keepUser stores the user again and writes a new watermark file.
					if (!wmFile.exists()) {
						WPUserKeeper.keepUser(MediaPublishActivity.this, loginUser);
					}

					// The placeholder label means nothing was picked, so an empty location string
					// goes into the task.
					String location = (String)locationText.getText();
					if (defaultLocation.equals(location)) {
						location = "";
					}
					// fall back to the last known location when none was picked
					if (currentLatitude < 0.0009) {
						// A latitude left at its 0.0 default passes the check; if the application
						// has no location either, 0.0 and 0.0 go into the task.
						PlayshotApplication application = (PlayshotApplication)this.getApplication();
						AMapLocation theLocation = application.getCurrentLocation();
						if (theLocation != null) {
							currentLatitude = theLocation.getLatitude();
							currentLongitude = theLocation.getLongitude();
						}
					}
					// The switch states and the description are captured now, so later changes on
					// this screen do not reach the task.
					final VideoSendTask task = new VideoSendTask(
							videoPath,
							thumbPath,
							location,
							privacy,
							currentLatitude,
							currentLongitude,
							weibo.isChecked(),
							tencent.isChecked(),
							videoWidth,
							videoHeight,
							0,
							description.getText().toString(),
							targetTower, usingFrontCamera);
					task.setId(0);
					task.setNextStep(taskNextStep);
					task.setLoopType(loopType);
					// With no network the task is stored for later, and RESULT_OK is still
					// returned so the caller treats the video as handled.
					if (!Utils.networkAvailable(this)) {
						Toast.makeText(this, getResources().getString(R.string.message_network_unavailable), Toast.LENGTH_SHORT).show();
						WanpaiDBAHelper taskCollection = WanpaiDBAHelper.getInstance(this);
						taskCollection.addTask(task);
						Intent retIntent = new Intent();
						setResult(RESULT_OK, retIntent);
						this.finish();
					} else if (!Utils.wifiAvailable(this)) {
						// Not cancelable, so the user must choose: confirm uploads now like the
						// Wi-Fi path, and the other button stores the task like the offline path.
						AlertDialog.Builder builder = new AlertDialog.Builder(this);
						builder.setMessage(R.string.message_wifi_unavailable);
						builder.setCancelable(false).setPositiveButton(R.string.text_confirm, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dial, int id) {
										Toast.makeText(MediaPublishActivity.this, getResources().getString(R.string.text_video_process_promotion), Toast.LENGTH_SHORT).show();
										Intent retIntent = new Intent();
										setResult(RESULT_OK, retIntent);
										MediaPublishActivity.this.finish();
										Intent serviceIntent = new Intent(MediaPublishActivity.this, ShareService.class);
										serviceIntent.putExtra("com.avos.minute.video_task_intent", task);
										MediaPublishActivity.this.startService(serviceIntent);
										dial.dismiss();
									}
								}).setNegativeButton(R.string.text_update_later,new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dial, int id) {
										Toast.makeText(MediaPublishActivity.this, getResources().getString(R.string.message_save_offline_task), Toast.LENGTH_SHORT).show();
										WanpaiDBAHelper taskCollection = WanpaiDBAHelper.getInstance(MediaPublishActivity.this);
										taskCollection.addTask(task);
										dial.cancel();
										Intent retIntent = new Intent();
										setResult(RESULT_OK, retIntent);
										MediaPublishActivity.this.finish();
									}
								});
						builder.show();

					} else {
						// On Wi-Fi the task is sent straight to ShareService as an intent extra.
						Toast.makeText(MediaPublishActivity.this, getResources().getString(R.string.text_video_process_promotion), Toast.LENGTH_SHORT).show();
						Intent retIntent = new Intent();
						setResult(RESULT_OK, retIntent);
						this.finish();
						Intent serviceIntent = new Intent(this, ShareService.class);
						serviceIntent.putExtra("com.avos.minute.video_task_intent", task);
						this.startService(serviceIntent);
					}
				} else {
					// Returns true without finishing, so the user comes back to this screen after
					// login and the next share re-reads the user.
					AVAnalytics.onEvent(MediaPublishActivity.this, "LoginPath", "PublishMedia");
					mGaTracker.sendEvent("UserClickTrace", "LoginPath", "PublishMedia", 0l);
					Intent loginIntent = new Intent(MediaPublishActivity.this, LoginActivity.class);
					loginIntent.putExtra("com.avos.minute.activity_type", "internal_login");
					MediaPublishActivity.this.startActivity(loginIntent);
				}
				return true;
			default:
				return super.onOptionsItemSelected(item);
		 }

	}
	@Override
	public void onResume() {
		super.onResume();
		mGaTracker.sendView("PublishView");
		AVAnalytics.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		AVAnalytics.onPause(this);
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.share_actionitems, menu);
		return super.onCreateOptionsMenu(menu);
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		// A null result is ignored for all three request codes.
		if(data != null){
			  if(1114 == requestCode){
					// The coordinates are taken even when no place name came back.
					if(RESULT_OK == resultCode && data != null && data.getExtras() != null){
						String pickedLocation = data.getExtras().getString(LocationPickerActivity.CURRENT_LOCATION);
						// An empty or missing place name keeps the current label, but the
						// coordinates below are still applied.
						if(pickedLocation != null && pickedLocation.length() > 0){
							locationText.setText(pickedLocation);
						}
						// getDouble gives 0.0 when the key is absent, which the share action then
						// treats as no location picked.
						currentLatitude = data.getExtras().getDouble(LocationPickerActivity.CURRENT_LOCATION_LAT);
						currentLongitude = data.getExtras().getDouble(LocationPickerActivity.CURRENT_LOCATION_LNG);
					}
			  } else if (1113 == requestCode) {
				  String newTag = data.getStringExtra(TagPickerActivity.INTENT_TAG);
				  if (!StringUtil.empty(newTag)) {
					  // A tag "fun" appends " #fun# " to whatever text is already there.
					  description.append(" #" + newTag + "# ");
				  }
			  }else if (1115 == requestCode) {
				  String socialType=data.getStringExtra("com.avos.minute.social_type");
				  ArrayList<FragmentSocialFriends.SocialUser> pickUsers= data.getParcelableArrayListExtra("com.avos.minute.picked_user_list");
				  // Each picked user adds " @" plus the username, so two users give " @a @b".
				  if(null!=pickUsers && pickUsers.size() > 0){
					  StringBuilder sb=new StringBuilder();
					  for (FragmentSocialFriends.SocialUser suser:pickUsers) {
						sb.append(" @"+suser.getUsername());
					}
					  description.append(sb.toString());
				  }
				  // "1" and "2" are the same ids used for the Weibo and Tencent account keepers;
				  // setting a switch on fires its listener, which may start authorization.
				  if("1".equals(socialType)){
					  weibo.setChecked(true);
				  }else if("2".equals(socialType)){
					  tencent.setChecked(true);
				  }
		      }
		}
	 }


	/**
	 * Callback for the result of a media upload.
	 */
	public interface MediaUploadCallback {
		/**
		 * Receives whether an upload succeeded, the media URL and a message.
		 */
		public void afterUpload(boolean success, String mediaURL, String message);
	}

	/**
	 * Authorize third party accounts when share video with sina or tencent
	 */
	public class AuthorizeOnCheckListener implements CompoundButton.OnCheckedChangeListener {
		private String clientCode = "";
		public AuthorizeOnCheckListener(String clientCode) {
			this.clientCode = clientCode;
		}
		/**
		 * Set from the view that changed and used to pick the platform branch.
		 */
		int buttonId;
		@Override
		public void onCheckedChanged(CompoundButton button, boolean flag) {
			buttonId = button.getId();

			// Both accounts are read again on every change, so an account bound elsewhere is seen.
			ThirdpartyAccountKeeper weiboKeeper = ThirdpartyAccountKeeper.getInstance("1");
			weiboAccount = weiboKeeper.readAccount(MediaPublishActivity.this);
			ThirdpartyAccountKeeper tencentKeeper = ThirdpartyAccountKeeper.getInstance("2");
			tencentAccount = tencentKeeper.readAccount(MediaPublishActivity.this);
			switch (buttonId) {
				case R.id.share_sina_switch:
						// Only turning the switch on with no valid stored account starts anything;
						// turning it off does nothing here.
						if(flag && !weiboAccount.isValid()){
							Platform sinaWeibo = ShareSDK.getPlatform(MediaPublishActivity.this, "SinaWeibo");
							sinaWeibo.setPlatformActionListener(new AuthorizeActionListener(MediaPublishActivity.this,
									new CommonAuthorizeCallback(MediaPublishActivity.this,
											clientCode, "1",false, false,
											null)));
							// When ShareSDK already holds a valid session, showUser fetches the
							// profile instead of asking for authorization; either result goes to
							// CommonAuthorizeCallback with platform id "1".
							if(sinaWeibo.isValid()){
								sinaWeibo.showUser(null);
							}else{
								sinaWeibo.authorize();
							}

						}
						break;
				case R.id.share_tencent_switch :
						if(flag && !tencentAccount.isValid()){
							Platform tencentWeibo = ShareSDK.getPlatform(MediaPublishActivity.this, "TencentWeibo");
							tencentWeibo.setPlatformActionListener(new AuthorizeActionListener(MediaPublishActivity.this,
									new CommonAuthorizeCallback(MediaPublishActivity.this,
											clientCode, "2",false, false,
											null)));

							// Same flow as Weibo, with platform id "2".
							if(tencentWeibo.isValid()){
									tencentWeibo.showUser(null);
							}else{
								tencentWeibo.authorize();
							}
						}
						break;
			}
		}
	}


	/**
	 * Turns a switch on from a message: what -1 for Tencent, 0 for Weibo. Being a field, it is
	 * created with the activity and handles messages on that thread's looper.
	 */
	private Handler switchHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == -1) {
				tencent.setChecked(true);
			} else if (msg.what == 0) {
				weibo.setChecked(true);
			}
		}
	};

	/**
	 * Success (0), or code 3 with exactly that message, turns the Weibo switch on through
	 * switchHandler; any other result leaves it unchanged.
	 */
	public class SinaBindingCallback implements ThirdPartyBindingCallback {
		@Override
		public void onBindingResult(int errorCode, String message) {
			if (errorCode == 3
					&& message
							.equals("The thirdparty account has been already connected")) {
				Message msg = new Message();
				msg.what = 0;
				switchHandler.sendMessage(msg);
			} else if (errorCode == 0) {
				Message msg = new Message();
				msg.what = 0;
				switchHandler.sendMessage(msg);
			}
		}
	}

	/**
	 * Same as the Sina callback, but it sends -1 so the Tencent switch is turned on.
	 */
	public class TencentBindingCallback implements ThirdPartyBindingCallback {
		@Override
		public void onBindingResult(int errorCode, String message) {
			if (errorCode == 3
					&& message
							.equals("The thirdparty account has been already connected")) {
				Message msg = new Message();
				msg.what = -1;
				switchHandler.sendMessage(msg);
			} else if (errorCode == 0) {
				Message msg = new Message();
				msg.what = -1;
				switchHandler.sendMessage(msg);
			}
		}
	}

}
