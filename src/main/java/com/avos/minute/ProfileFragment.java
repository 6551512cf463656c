/*
 * Shows a user's profile page as a pull-to-refresh list. One adapter switches that list between
 * four data sets: the user's own videos, liked videos, followings and followers. Loading runs as a
 * chain: loadUserInfo fetches the profile, UserProfileResponseHandler stores it and posts
 * REFRESH_AT_ALL to networkHandler, networkHandler requests one page for the adapter's current
 * category, and the matching completion callback merges that page into the cached list. The write
 * lock of the shared ReentrantReadWriteLock marks a load in flight from the first request until
 * the last callback, and tab switches, pull-to-refresh and load-more are ignored while it is held.
 * A single onClick routes every row, header and tab tap, while photo pick, capture and crop hand
 * off through onActivityResult to an upload service.
 */
package com.avos.minute;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.avos.avoscloud.AVAnalytics;
import com.avos.minute.auth.WPUserKeeper;
import com.avos.minute.data.Like;
import com.avos.minute.data.Media;
import com.avos.minute.data.User;
import com.avos.minute.handler.MediaListResponseHandler;
import com.avos.minute.handler.RelationShipResponseHandler;
import com.avos.minute.handler.VideoLikeResponseHandler;
import com.avos.minute.handler.VoidHandler;
import com.avos.minute.recorder.FullscreenShootActivity;
import com.avos.minute.service.ProfileUpdateService;
import com.avos.minute.service.WPMediaPlayerCallback;
import com.avos.minute.tools.RestClient;
import com.avos.minute.tools.VideoFetcher;
import com.avos.minute.util.AnalyticTrackerUtil;
import com.avos.minute.util.ImageLoader;
import com.avos.minute.util.SocialShareUtils;
import com.avos.minute.util.StringUtil;
import com.avos.minute.util.Utils;
import com.avos.minute.view.MediaViewHolder;
import com.google.analytics.tracking.android.Tracker;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileFragment extends SherlockFragment implements View.OnClickListener, AbsListView.OnScrollListener {
	private static final String TAG = ProfileFragment.class.getSimpleName();
	/**
	 * Self when the profile shown belongs to the signed-in user; it decides whether the header
	 * button shares the profile or follows the user, and whether the refreshed profile is written
	 * back to local storage.
	 */
	private enum ProfileCategory { Self, Others }; // who is viewing this profile page: self? third-party?
	
	/**
	 * Key of the parcelable User read from the fragment arguments in onCreate; when it is absent,
	 * the stored signed-in user is shown instead.
	 */
	public static final String USERDATA = "User"; // this will be transfered from intent calling.
	
	/**
	 * Message codes for networkHandler: REFRESH_AT_ALL asks for the first page and makes the
	 * callback replace the cached list, while REFRESH_LOAD_MORE asks for the page after the items
	 * already cached and makes the callback append it.
	 */
	private static final int REFRESH_AT_ALL = 0;
	private static final int REFRESH_LOAD_MORE = 1;
	
	/**
	 * Analytics tracker fetched in onCreate; it sends one view event per creation and a click
	 * event when a signed-out user taps like.
	 */
	private Tracker mGaTracker;
	
	// cached data
	private User user = null;	
	
	// handlers
	private JsonHttpResponseHandler userInfoHandler = new UserProfileResponseHandler();
	/**
	 * Starts downloading the tapped video and hands it, together with the row's view holder, to
	 * the shared player callback.
	 */
	private VideoFetcher videoFetcher = new VideoFetcher();
	
	// containers for UI resources.
	private PullToRefreshListView contentList = null;
	/**
	 * The three dialogs are created once in onCreateView and reused; the click listeners on their
	 * buttons are rebound each time a dialog is shown, so they act on the item that was just
	 * tapped.
	 */
	private Dialog actionDialog = null;
	private Dialog shareDialog = null;
	private Dialog pickDialog = null;
	private View rootView = null;
	/**
	 * Image view that shows the cropped picture; pickImageFromSystem sets it before the pick
	 * dialog appears, and onActivityResult reads it after cropping.
	 */
	private ImageView changingImageView = null;
	
	// for changing background image
	private final static int CHANGE_IMAGE_AVATAR = 1;
	private final static int CHANGE_IMAGE_COVER = 2;
	/**
	 * Stays 0 until a picture change starts, then holds CHANGE_IMAGE_AVATAR or CHANGE_IMAGE_COVER,
	 * which selects the crop size and the service extra that carries the file path.
	 */
	private int imageChangeMode = 0;
	
	// containers for data
	private ProfileAdapter adapter = null;
	/**
	 * Cached pages per tab, kept across tab switches so the adapter can show the old rows at once
	 * while the first page is fetched again.
	 */
	private List<Media> ownVideos = new ArrayList<Media>();
	private List<Media> likeVideos = new ArrayList<Media>();
	private List<User> followers = new ArrayList<User>();
	private List<User> followings = new ArrayList<User>();
	/**
	 * Start offset of the request in flight, read by both completion callbacks: 0 means the
	 * returned page replaces the list, and any larger value means the page is appended. With 10
	 * owned videos cached, load-more sends start=10 and the next page is added after them.
	 */
	private int loadingStart = 0;
	
	// control playing video item
	private MediaViewHolder playingViewHolder = null;
	
	// whether this profile belongs to the signed-in user
	private ProfileCategory category = ProfileCategory.Others;
	
	/**
	 * Decides whose profile this is before any view exists. With no user argument, the stored
	 * signed-in user is shown as Self. With an argument, the page is Self only if its object id
	 * equals the stored user's id; it is Others when nobody is signed in or the argument has no
	 * id.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Arguments are read only here, so the user to show must be set through setArguments
		// before the fragment is created.
		Bundle args = getArguments();
		if (args != null) {
			user = args.getParcelable(ProfileFragment.USERDATA);
		}
		
		if (null == user) {
			category = ProfileCategory.Self;
			user = WPUserKeeper.readUser(getSherlockActivity());
		} else {			
			User loginUser = WPUserKeeper.readUser(getSherlockActivity());
			if (loginUser != null && user.getObjectId() != null && user.getObjectId().equals(loginUser.getObjectId())) {
				category = ProfileCategory.Self;
			} else {
				category = ProfileCategory.Others;
			}
		}
		
		mGaTracker = AnalyticTrackerUtil.getTracker(getSherlockActivity());
		mGaTracker.sendView("ProfileView");
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}
	
	
	/**
	 * Paired with onFragmentEnd in onPause, so the analytics page time covers only the time the
	 * page is in the foreground.
	 */
	@Override
	public void onResume() {
		super.onResume();
		
		// for analytics
		AVAnalytics.onFragmentStart("ProfileView");		
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		// for analytics
		AVAnalytics.onFragmentEnd("ProfileView");
		
		// Stopping here keeps a video from playing on after the page leaves the foreground.
		stopCurrentVideo();
	}
	
	/**
	 * Builds the list, wires its refresh, load-more and scroll hooks, creates the dialogs and
	 * starts the first load. If onCreate found no user, the stored user is read again before the
	 * adapter is built around it.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (null == user) {
			user = WPUserKeeper.readUser(getSherlockActivity());
		}
		
		// The theme wrapper makes the inflated layout use the page indicator theme rather than the
		// activity's own.
		Context contextThemeWrapper = new ContextThemeWrapper(getSherlockActivity(), R.style.Theme_PageIndicatorDefaults);

		rootView = inflater.cloneInContext(contextThemeWrapper)
				.inflate(R.layout.fragment_profile, container, false);
		
		contentList = (PullToRefreshListView)rootView.findViewById(R.id.profile_list);
		adapter = new ProfileAdapter(getSherlockActivity(), user);
		// add listener to adapter
		adapter.setListener(this);
		// Fast scroll is enabled on the inner ListView, because the pull-to-refresh wrapper is not
		// itself a list.
		ListView rawListView = contentList.getRefreshableView();
        rawListView.setFastScrollEnabled(true);
		contentList.getRefreshableView().setAdapter(adapter);
		contentList.setOnScrollListener(this);
		// Pull-to-refresh reloads everything: first the profile, then the first page of the
		// current tab through the handler chain.
		contentList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				stopCurrentVideo();
				loadUserInfo();
			}
		});
		contentList.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
			@Override
			public void onLastItemVisible() {
				// stop current video
				stopCurrentVideo();
				// Load-more is dropped while any load holds the write lock; the lock taken here is
				// released by the list completion callback for the current category.
				if (!lock.isWriteLocked()) {
					lock.writeLock().lock();
					networkHandler.sendEmptyMessage(REFRESH_LOAD_MORE);
				}
			}
		});
		
		
		// The dialogs have no title bar and live as long as the fragment; only their listeners
		// change.
		actionDialog = new Dialog(getSherlockActivity());
		actionDialog.requestWindowFeature(Window.FEATURE_NO_TITLE); 
		actionDialog.setContentView(R.layout.item_video_more_action);
		
		shareDialog = new Dialog(getSherlockActivity());
		shareDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		shareDialog.setContentView(R.layout.item_video_share_action);
		
		pickDialog = new Dialog(getSherlockActivity());
		pickDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		pickDialog.setContentView(R.layout.dialog_get_pictures);
		
		// load user information
		loadUserInfo();
		
		return rootView;
	}
	
	/**
	 * Stops playback through the shared player callback. It then makes the playing row's thumbnail
	 * visible again, hides its spinner and forgets the row, so the next tap starts from a clean
	 * state. Taps on play, share, more and tabs call it, as do refresh, load-more, scroll-state
	 * changes and pause.
	 */
	private void stopCurrentVideo() {
		WPMediaPlayerCallback.getInstance(getSherlockActivity()).stop(playingViewHolder);
		if (null != playingViewHolder) {
			if (playingViewHolder.thumbnail != null) {
				playingViewHolder.thumbnail.setVisibility(View.VISIBLE);
				playingViewHolder.loading.setVisibility(View.GONE);
			}
			playingViewHolder = null;
		}
	}
	
	/**
	 * Request codes for the image flow: capture and pick both lead to the crop step, and only the
	 * crop result is applied.
	 */
	private static final int PHOTOCAPTURE = 2001;
	private static final int PHOTOPICK = 2002;
	private static final int PHOTOZOOMRESULT = 2003;
	private static final String IMAGE_UNSPECIFIED = "image/*";
	
	/**
	 * Records which image is being changed and where to show it, then offers gallery or camera.
	 * The mode must be set before the crop step, because startPhotoZoom and onActivityResult read
	 * it to choose the crop size and the service extra.
	 */
	private void pickImageFromSystem(boolean isAvatar) {
		if (isAvatar) {
			imageChangeMode = CHANGE_IMAGE_AVATAR;
			changingImageView = (ImageView)contentList.findViewById(R.id.profile_user_avatar);
		} else {
			imageChangeMode = CHANGE_IMAGE_COVER;
			changingImageView = (ImageView)contentList.findViewById(R.id.profile_background);
		}
		// try to get picture from photos or camera.
		Button pickImages = (Button) pickDialog.findViewById(R.id.pick_picture_from_photos);
		Button captureImages = (Button) pickDialog.findViewById(R.id.capture_picture_from_camera);
		pickImages.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Gallery pick limited to images on external storage; the chosen URI comes back in
				// the result data.
				Intent intent = new Intent(Intent.ACTION_PICK, null);
				intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, IMAGE_UNSPECIFIED);
				startActivityForResult(intent, PHOTOPICK);
				pickDialog.dismiss();
			}
		});
		
		captureImages.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View view) {
				// capture from camera.
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				// The camera writes the photo to a fixed temp file in the public Pictures
				// directory, and onActivityResult rebuilds the same path instead of reading the
				// result data.
				intent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, 
						Uri.fromFile(new File(Environment.getExternalStoragePublicDirectory(
								Environment.DIRECTORY_PICTURES), "wanpai-temp.jpg")));
				intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
				startActivityForResult(intent, PHOTOCAPTURE);
				pickDialog.dismiss();
			}
		});
		
		// show dialog
		pickDialog.show();
	}
	
	/**
	 * Renders the root view through its drawing cache, copies the cached bitmap, turns the cache
	 * off again and writes the copy as a PNG at quality 100 to a fixed file under external
	 * storage. It returns that path, or null when there is no root view or when opening or writing
	 * the file throws, for example when the folder does not exist.
	 */
	private String getScreenshot() {
		String profileSS = null;
		if (null != rootView) {
			rootView.setDrawingCacheEnabled(true);
			rootView.buildDrawingCache();
			Bitmap bmp = Bitmap.createBitmap(rootView.getDrawingCache());
			rootView.setDrawingCacheEnabled(false);
			if (null != bmp) {
				profileSS = Environment.getExternalStorageDirectory() + File.separator 
						+ "wanpai" + File.separator + "profileSS.png";
	            try {  
	                FileOutputStream out = new FileOutputStream(profileSS);  
	                bmp.compress(Bitmap.CompressFormat.PNG, 100, out);  
	                out.flush();  
	                out.close();  
	            } catch (Exception e) {  
	            	profileSS = null;
	            }  
	        }  
		}
		return profileSS;
	}
	
	@Override
	public void onClick(View v) {
		final int id = v.getId();		
		// The signed-in user is read from storage on every tap, so a login made on another screen
		// takes effect without reloading the page.
		final User wpLoginUser = WPUserKeeper.readUser(getSherlockActivity());
		if (null == wpLoginUser || StringUtil.empty(wpLoginUser.getObjectId())) {
			switch (id) {
			case R.id.video_thumb:			
				break;
			default:
				Utils.promoteLogin(getSherlockActivity());
				return;
			}
		}
		
		switch (id) {
		// Opens the creator's profile in a new ProfileActivity; nothing happens when the tag holds
		// no media or the media has no user.
		case R.id.video_author_avatar:
		case R.id.video_author_name:
			Media item = (Media) v.getTag(R.id.tag_media);
			if (null != item) {
				User creator = item.getUser();
				if (null != creator) {
					// on the current user information
					Intent intent = new Intent(getSherlockActivity(), ProfileActivity.class);
					intent.putExtra("com.avos.minute.user_intent", creator);
					intent.putExtra("com.avos.minute.self_intent", 0);
					startActivity(intent);
					getSherlockActivity().overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
				}
			}
			break;
		// Opens the tower screen only when the media has a non-empty tower id.
		case R.id.video_tower_icon:
		case R.id.video_tower_text:
			Media medium = (Media) v.getTag(R.id.tag_media);
			if (null != medium) {
				String tower = medium.getTower_id();
				if (!StringUtil.empty(tower)) {
					Intent intent = new Intent(getSherlockActivity(), MediaTowerActivity.class);
					intent.putExtra("com.avos.minute.target_tower_id", tower);
					startActivity(intent);
					getSherlockActivity().overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
				}
			}
			break;
			
		// The previous video is stopped first so that only one row plays. The tapped row's holder
		// becomes playingViewHolder, shows its spinner and receives the media before the fetcher
		// starts loading the media path.
		case R.id.video_thumb:
			stopCurrentVideo();
			
			final int position = (Integer) v.getTag(R.id.tag_position);			
			playingViewHolder = (MediaViewHolder) v.getTag(R.id.tag_video_holder);			
			Media targetMedia = (Media) v.getTag(R.id.tag_media);
			
			// show loading view, and kick off loading thread.
			playingViewHolder.loading.setVisibility(View.VISIBLE);
			playingViewHolder.targetMedia = targetMedia;
			videoFetcher.LoadVideo(targetMedia.getMedia_path(), 
					WPMediaPlayerCallback.getInstance(getSherlockActivity()),
					playingViewHolder);
			break;
		case R.id.video_action_share:
			stopCurrentVideo();
			
			// m is final so that the share listeners below capture the media that was tapped.
			final Media m = (Media) v.getTag(R.id.tag_media);
			
			LinearLayout sinaShare = (LinearLayout)shareDialog.findViewById(R.id.action_share_to_sina);
			LinearLayout tencentShare = (LinearLayout)shareDialog.findViewById(R.id.action_share_to_tencent);
			LinearLayout wxShare = (LinearLayout)shareDialog.findViewById(R.id.action_share_to_weixin);
			LinearLayout wxMshare = (LinearLayout)shareDialog.findViewById(R.id.action_share_to_weixin_friends);
			LinearLayout fbShare = (LinearLayout)shareDialog.findViewById(R.id.action_share_to_facebook);
			
			// Each share target calls the same helper with its own code string and the tapped
			// media, then closes the dialog; the listeners are rebound on every open because m
			// changes.
			sinaShare.setOnClickListener(new View.OnClickListener() {					
				@Override
				public void onClick(View view) {		
					SocialShareUtils.shareMediaWithView(getSherlockActivity(), 
							"1", m);
					shareDialog.dismiss();				
				}
			});
			tencentShare.setOnClickListener(new View.OnClickListener() {					
				@Override
				public void onClick(View view) {
					SocialShareUtils.shareMediaWithView(getSherlockActivity(), 
							"2", m);
					shareDialog.dismiss();					
				}
			});
			wxShare.setOnClickListener(new View.OnClickListener() {					
				@Override
				public void onClick(View view) {
					SocialShareUtils.shareMediaWithView(getSherlockActivity(), 
							"22", m);
					shareDialog.dismiss();					
				}
			});
			wxMshare.setOnClickListener(new View.OnClickListener() {					
				@Override
				public void onClick(View view) {
					SocialShareUtils.shareMediaWithView(getSherlockActivity(), 
							"23", m);
					shareDialog.dismiss();					
				}
			});
			fbShare.setOnClickListener(new View.OnClickListener() {					
				@Override
				public void onClick(View view) {
					SocialShareUtils.shareMediaWithView(getSherlockActivity(), 
							"10", m);
					shareDialog.dismiss();					
				}
			});
			
			shareDialog.show();
			break;
		// The dialog's content depends on the owner: the signed-in owner gets three privacy
		// buttons and delete, anyone else gets a spam report, and reply is offered to both. If the
		// action button is missing from the layout, nothing is shown.
		case R.id.video_action_more:
			stopCurrentVideo();
			
			final Media media = (Media) v.getTag(R.id.tag_media);
			// set dialog information according to video
			Button action = (Button) actionDialog.findViewById(R.id.action_for_user);
			Button privateBtn = (Button) actionDialog.findViewById(R.id.action_change_privacy_private);
			Button networkBtn = (Button) actionDialog.findViewById(R.id.action_change_privacy_network);
			Button publicBtn = (Button) actionDialog.findViewById(R.id.action_change_privacy_public);
			Button replyBtn = (Button) actionDialog.findViewById(R.id.action_for_reply);
			if (null == action) {
				Log.w(TAG, "WARNING!!! can't find view by Id: R.id.action_for_user");
				break;
			}
			
			if (null != media && null != media.getUser()) {
				if (wpLoginUser != null 
						&& wpLoginUser.getObjectId() != null 
						&& wpLoginUser.getObjectId().equals(media.getUser().getObjectId())) {
					// the video is post by current user.
					privateBtn.setVisibility(View.VISIBLE);
					networkBtn.setVisibility(View.VISIBLE);
					publicBtn.setVisibility(View.VISIBLE);
					// Privacy is sent as 0 here, as 1 for networkBtn and as 2 for publicBtn. The
					// local media is updated right after the request is sent, without waiting for
					// a reply, so the list redraws at once.
					privateBtn.setOnClickListener(new View.OnClickListener() {						
						@Override
						public void onClick(View view) {
							RequestParams params = new RequestParams();
							params.put("privacy", String.valueOf(0));							
							RestClient.put(getSherlockActivity(), StringUtil.getMediaURL("http://api.video-app.example/api/v1/media/:media_id", media.getObject_id()), params, new VoidHandler());
							actionDialog.dismiss();
							media.setPrivacy(0);
							adapter.notifyDataSetChanged();
						}
					});
					
					networkBtn.setOnClickListener(new View.OnClickListener() {						
						@Override
						public void onClick(View view) {
							RequestParams params = new RequestParams();
							params.put("privacy", String.valueOf(1));							
							RestClient.put(getSherlockActivity(), StringUtil.getMediaURL("http://api.video-app.example/api/v1/media/:media_id", media.getObject_id()), params, new VoidHandler());
							actionDialog.dismiss();
							media.setPrivacy(1);
							adapter.notifyDataSetChanged();
						}
					});
					
					publicBtn.setOnClickListener(new View.OnClickListener() {						
						@Override
						public void onClick(View view) {
							RequestParams params = new RequestParams();
							params.put("privacy", String.valueOf(2));							
							RestClient.put(getSherlockActivity(), StringUtil.getMediaURL("http://api.video-app.example/api/v1/media/:media_id", media.getObject_id()), params, new VoidHandler());
							actionDialog.dismiss();
							media.setPrivacy(2);
							adapter.notifyDataSetChanged();
						}
					});
					action.setText(R.string.delete_text);
					action.setOnClickListener(new View.OnClickListener() {					
						@Override
						public void onClick(View view) {
							// Deletion needs confirmation. On confirm, the DELETE request is sent,
							// the media is removed from ownVideos, the adapter is reset to that
							// list and the user's media count drops by one; cancel only closes the
							// alert.
							AlertDialog.Builder builder = new AlertDialog.Builder(getSherlockActivity());
							builder.setMessage(R.string.text_delete_confirm);
							builder.setCancelable(false)
								   .setPositiveButton(R.string.text_confirm, new DialogInterface.OnClickListener() {					   
									   @Override
									   public void onClick(DialogInterface dial, int id) {
										   RestClient.delete(StringUtil.getMediaURL("http://api.video-app.example/api/v1/media/:media_id", media.getObject_id()), new VoidHandler());
										   
										   // remove this video, and refresh data
										   ownVideos.remove(media);
										   adapter.updateMediaList(ownVideos, true);
										   adapter.notifyDataSetChanged();
	
										   user.setMedia(user.getMedia() - 1);
										   dial.dismiss();
									   }
							       })
							       .setNegativeButton(R.string.text_cancel, new DialogInterface.OnClickListener() {							    	   
						               @Override
						               public void onClick(DialogInterface dial, int id) {
						                   dial.cancel();
						               }
						           });
							builder.show();
							
							actionDialog.dismiss();
						}
					});
				} else {
					// the video is shared by others.
					privateBtn.setVisibility(View.GONE);
					networkBtn.setVisibility(View.GONE);
					publicBtn.setVisibility(View.GONE);
					action.setText(R.string.report_spam);
					action.setOnClickListener(new View.OnClickListener() {					
						@Override
						public void onClick(View view) {
							// The spam report carries the reporter's id when a user is stored, and
							// a toast confirms it at once.
							RequestParams params = new RequestParams();
							if (null != wpLoginUser) {
								// client may not signed in yet.
								params.put("user_id", wpLoginUser.getObjectId());
							}
							RestClient.post(
									getSherlockActivity(), 
									StringUtil.getMediaURL("http://api.video-app.example/api/v1/media/:media_id/spam", media.getObject_id()), 
									params, new VoidHandler());
							actionDialog.dismiss();
							
							Toast.makeText(getSherlockActivity(), getResources().getString(R.string.notification_spam_video), Toast.LENGTH_SHORT).show();
						}
					});
				}
				
				// A reply opens the recorder with a root id: the media's tower id, or the media's
				// own object id when it has no tower id.
				replyBtn.setOnClickListener(new View.OnClickListener() {					
					@Override
					public void onClick(View v) {
						actionDialog.dismiss();						
						Intent shootIntent = new Intent(getSherlockActivity(), FullscreenShootActivity.class);
						String towerRoot = media.getTower_id();
						if (StringUtil.empty(towerRoot)) {
							towerRoot = media.getObject_id();
						}
						shootIntent.putExtra("com.avos.minute.video_refer_tower", towerRoot);							
						getSherlockActivity().startActivity(shootIntent);
						getSherlockActivity().overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);	
					}
				});
				
				actionDialog.show();
			} else {
				Log.w(TAG, "WARNING!!! can't find view by Id: R.id.action_for_user");
			}
			break;
		case R.id.video_action_comment:
		case R.id.show_all_comments:
			// The comment screen opens with request code 1200 and receives the row position, so
			// onActivityResult can put the updated media back into the same row.
			int childPosition = (Integer) v.getTag(R.id.tag_position);
			final Media commentMedia = (Media) v.getTag(R.id.tag_media);
		
			Intent intent = new Intent(getSherlockActivity(), CommentActivity.class);
			intent.putExtra("com.avos.minute.media_intent", commentMedia);
			intent.putExtra("com.avos.minute.media_position_intent", childPosition);
			startActivityForResult(intent, 1200);		
			getSherlockActivity().overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
			break;
		// All four tab cases work the same way. The tap is ignored while a load holds the write
		// lock; otherwise the lock is taken, the adapter switches category and shows the cached
		// list right away, and REFRESH_AT_ALL fetches the first page. Because the lock stays held
		// until the callback, no tab switch can change the category under a running request.
		case R.id.tab_own_video:
			stopCurrentVideo();
			
			if (!lock.isWriteLocked()) {
				lock.writeLock().lock();
				
				adapter.setCurrentCategory(ProfileAdapter.DataCategory.Media_Owned);
				adapter.updateMediaList(ownVideos, true);			
				networkHandler.sendEmptyMessage(REFRESH_AT_ALL);
			}
			break;
		case R.id.tab_liked_video:
			stopCurrentVideo();
			
			if (!lock.isWriteLocked()) {
				lock.writeLock().lock();
				
				adapter.setCurrentCategory(ProfileAdapter.DataCategory.Media_Liked);
				adapter.updateMediaList(likeVideos, true);
				networkHandler.sendEmptyMessage(REFRESH_AT_ALL);
			}
			break;
		case R.id.video_action_like:
			// The like request depends on the state before the tap: a media not yet liked gets a
			// POST, a liked one gets a DELETE. The request is sent for any view, but the local
			// update below runs only when the tapped view is an ImageView.
			int likeItemPosition = (Integer) v.getTag(R.id.tag_position);
			final Media likedMedia = (Media) v.getTag(R.id.tag_media);
			if (null == wpLoginUser || null == wpLoginUser.getObjectId()) {
				// do login first
				AVAnalytics.onEvent(getSherlockActivity(), "LoginPath", "LikeMedia");
				mGaTracker.sendEvent("UserClickTrace", "LoginPath", "LikeMedia", 0L);
				
				final Intent loginIntent = new Intent(getSherlockActivity(), LoginActivity.class);
				loginIntent.putExtra("com.avos.minute.activity_type", "internal_login");
				startActivity(loginIntent);
				getSherlockActivity().overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);				
				
				return;
			}
			
			if (!likedMedia.isLiked()) {
				RestClient.post(getSherlockActivity(),
						StringUtil.getMediaURL("http://api.video-app.example/api/v1/media/:media_id/likes", likedMedia.getObject_id()), 
						null, new VideoLikeResponseHandler(null));
			} else {
				RestClient.delete(
						StringUtil.getMediaURL("http://api.video-app.example/api/v1/media/:media_id/likes", likedMedia.getObject_id()),
						new VideoLikeResponseHandler(null));
			}
			
			// The icon is picked from the old state, so a media that was liked now shows the plain
			// icon. Next, the signed-in user's entries are removed from the partial likes list, or
			// one is added. Finally the flag flips and the count follows it: 5 likes and not liked
			// becomes liked with 6.
			if (v instanceof ImageView) {
				((ImageView)v).setImageResource(likedMedia.isLiked() ? R.drawable.ic_v_like : R.drawable.ic_v_liked);		
				if (likedMedia.isLiked()) {
					Iterator<Like> iterator = likedMedia.getPartLikes().iterator(); 
					while (iterator.hasNext()) {
						final Like like = iterator.next(); 
						// Every like whose user has the signed-in user's object id is removed.
						if (like.getUser().getObjectId().equals(wpLoginUser.getObjectId()))
							iterator.remove(); 
					}
				} else {
					likedMedia.getPartLikes().add(new Like(wpLoginUser));
				}
				likedMedia.setLiked(!likedMedia.isLiked());
				
				// adjust likes number
				likedMedia.setLikes(likedMedia.getLikes() + (likedMedia.isLiked() ? 1 : -1));
				
				adapter.notifyDataSetChanged();
			}
			break;
		// The same locked tab switch as above, this time for the users the profile follows.
		case R.id.tab_following_users:
			stopCurrentVideo();
			
			if (!lock.isWriteLocked()) {
				lock.writeLock().lock();
				
				adapter.setCurrentCategory(ProfileAdapter.DataCategory.User_Following);
				adapter.updateUserList(followings, true);
				networkHandler.sendEmptyMessage(REFRESH_AT_ALL);
			}
			break;
		// A tap on any part of a relationship row opens that user's profile.
		case R.id.relationship_username:
		case R.id.relationship_avatar:
		case R.id.relationship_user_description:
			final User profileUser = (User) v.getTag(R.id.tag_user);

			final Intent profileIntent = new Intent(getSherlockActivity(), ProfileActivity.class);
			profileIntent.putExtra("com.avos.minute.user_intent", profileUser);
			profileIntent.putExtra("com.avos.minute.self_intent", 0);
			startActivity(profileIntent);
			getSherlockActivity().overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
			break;
		case R.id.tab_followers:
			stopCurrentVideo();
			
			if (!lock.isWriteLocked()) {
				lock.writeLock().lock();
				
				adapter.setCurrentCategory(ProfileAdapter.DataCategory.User_Follower);
				adapter.updateUserList(followers, true);
				networkHandler.sendEmptyMessage(REFRESH_AT_ALL);
			}
			break;
		// Follow button in a relationship row: the request is DELETE or POST depending on the old
		// state, then the flag flips. Signed-out users are sent to login instead.
		case R.id.relationship_action:
			// follow user action
			final User followedUser = (User) v.getTag(R.id.tag_user);
			
			if (null == wpLoginUser || null == wpLoginUser.getObjectId()) {
				// do login first
				final Intent followLoginIntent = new Intent(getSherlockActivity(), LoginActivity.class);
				followLoginIntent.putExtra("com.avos.minute.activity_type", "internal_login");
				startActivity(followLoginIntent);
				getSherlockActivity().overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);			
				break;
			}
			
			if (followedUser.isFollowing()) {
				RestClient.delete(
						StringUtil.getUserURL("http://api.video-app.example/api/v1/users/:uid/relationships", followedUser.getObjectId()), 
						new VoidHandler());
			} else {
				RestClient.post(
						getSherlockActivity(), 
						StringUtil.getUserURL("http://api.video-app.example/api/v1/users/:uid/relationships", followedUser.getObjectId()), 
						null, new VoidHandler());
			}
			followedUser.setIsFollowing(!followedUser.isFollowing());
			((ImageView)v).setImageResource(followedUser.getFollowshipResourceId());
			break;
		// actions related with user profile settings
		case R.id.profile_follow_status:
			// On the user's own profile, this header button shares the profile with a screenshot
			// of the page; when the screenshot could not be written, the path passed on is null.
			// On anyone else's profile, it toggles following that user, the same way as in
			// relationship rows.
			if (category == ProfileCategory.Self) {
				LinearLayout sinaShareUser = (LinearLayout)shareDialog.findViewById(R.id.action_share_to_sina);
				LinearLayout tencentShareUser = (LinearLayout)shareDialog.findViewById(R.id.action_share_to_tencent);
				LinearLayout wxShareUser = (LinearLayout)shareDialog.findViewById(R.id.action_share_to_weixin);
				LinearLayout wxMshareUser = (LinearLayout)shareDialog.findViewById(R.id.action_share_to_weixin_friends);
				LinearLayout fbShareUser = (LinearLayout)shareDialog.findViewById(R.id.action_share_to_facebook);
				
				sinaShareUser.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						shareDialog.dismiss();
						String profileSS = getScreenshot();
						SocialShareUtils.shareProfileWithUser(getSherlockActivity(), "1", wpLoginUser, profileSS);
					}				
				});
				tencentShareUser.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						shareDialog.dismiss();
						String profileSS = getScreenshot();
						SocialShareUtils.shareProfileWithUser(getSherlockActivity(), "2", wpLoginUser, profileSS);
					}				
				});
				wxShareUser.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						shareDialog.dismiss();
						String profileSS = getScreenshot();
						SocialShareUtils.shareProfileWithUser(getSherlockActivity(), "22", wpLoginUser, profileSS);
					}				
				});
				
				wxMshareUser.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						shareDialog.dismiss();
						String profileSS = getScreenshot();
						SocialShareUtils.shareProfileWithUser(getSherlockActivity(), "23", wpLoginUser, profileSS);
					}				
				});
				
				fbShareUser.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						shareDialog.dismiss();
						String profileSS = getScreenshot();
						SocialShareUtils.shareProfileWithUser(getSherlockActivity(), "10", wpLoginUser, profileSS);
					}				
				});
				
				shareDialog.show();				
			} else {
				// follow or unfollow user actions
				if (user.isFollowing()) {
					RestClient.delete(
							StringUtil.getUserURL("http://api.video-app.example/api/v1/users/:uid/relationships", user.getObjectId()), 
							new VoidHandler());
				} else {
					RestClient.post(
							getSherlockActivity(), 
							StringUtil.getUserURL("http://api.video-app.example/api/v1/users/:uid/relationships", user.getObjectId()), 
							null, new VoidHandler());
				}
				user.setIsFollowing(! user.isFollowing());
				((ImageView)v).setImageResource(user.getFollowshipResourceId());
			}
			break;
			
		case R.id.profile_user_description:
			final Intent settingIntent = new Intent(getSherlockActivity(), SettingActivity.class);
			startActivity(settingIntent);
			getSherlockActivity().overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
			break;
			
		case R.id.profile_fortune:
		{
			Intent i = new Intent(getSherlockActivity(), AboutActivity.class);
			i.putExtra("com.avos.minute.intent_activity_url", "http://www.video-app.example/coinrules.html");
			startActivity(i);
			getSherlockActivity().overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
			return;
		}
			
		// Opens the user's web profile in an external browser, or a fixed users page when the view
		// carries no user.
		case R.id.profile_user_zone_url:
		{
			User zoneUser = (User) v.getTag(R.id.tag_user);
			final Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(zoneUser != null ? zoneUser.getWeb_profile_url() : "http://www.video-app.example/users/"));
			startActivity(i);
			getSherlockActivity().overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
			return;
		}		
		
		// The background and its tip change the cover image, and the avatar changes the avatar;
		// both go through pickImageFromSystem.
		case R.id.profile_background:
		case R.id.profile_background_change_tip:
			pickImageFromSystem(false);
			return;
		case R.id.profile_user_avatar:
			pickImageFromSystem(true);			
			return;		
			
		default:
			return;
		}
	}
	
	
	/**
	 * Guards against overlapping profile and list requests.
	 */
	protected ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
	/**
	 * Turns a REFRESH code into one page request for the adapter's current category; it is bound
	 * to the looper of the thread that creates the fragment. It sets loadingStart before sending,
	 * and the reply reaches the completion callback for that kind of list. It returns early while
	 * the adapter does not exist yet.
	 */
	private Handler networkHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (null == adapter) {
				return;
			}
			final ProfileAdapter.DataCategory dataCategory = adapter.getCurrentCategory();

			// media categories
			if (ProfileAdapter.DataCategory.Media_Owned == dataCategory 
					|| ProfileAdapter.DataCategory.Media_Liked == dataCategory) {
				// Media pages hold 10 items and come from the owned or liked list endpoint of the
				// profile's user.
				String url = null;
				if (ProfileAdapter.DataCategory.Media_Owned == dataCategory) {
					url = "http://api.video-app.example/api/v1/users/:uid/media";
				} else {
					// for Liked category
					url = "http://api.video-app.example/api/v1/users/:uid/media/liked";
				}
				// user is the object last set by the profile reply, so the list requests use the
				// refreshed object id.
				url = StringUtil.getUserURL(url, user.getObjectId());
				// we need to record current loading start position.
				RequestParams params = new RequestParams();
				params.put("limit", "10");
				loadingStart = 0;
				// The first page starts at 0; load-more starts at the number of items already
				// cached for the tab, so 20 cached liked videos give start=20.
				if (msg.what == REFRESH_AT_ALL) {
					loadingStart = 0;
				} else {
					// refresh by loading more
					if (ProfileAdapter.DataCategory.Media_Owned == dataCategory) {
						loadingStart = (ownVideos != null) ? ownVideos.size() : 0;
					} else {
						loadingStart = (likeVideos != null) ? likeVideos.size() : 0;
					}
				}	
				params.put("start", Integer.toString(loadingStart));

				RestClient.get(url, params, 
						new MediaListResponseHandler(new profileListCompleteCallback()));
			} else {
				// for following and follower lists
				loadingStart = 0;
				if (msg.what == REFRESH_AT_ALL) {
					loadingStart = 0;
				} else {
					// refresh by loading more
					if (ProfileAdapter.DataCategory.User_Following == dataCategory) {
						loadingStart = (followings != null) ? followings.size() : 0;
					} else {
						loadingStart = (followers != null) ? followers.size() : 0;
					}
				}
				
				final RequestParams params = new RequestParams();
				params.put("start", Integer.toString(loadingStart));
				params.put("limit", "20");
				
				// Followers map to the followed-by path, followings to the followings path.
				String relationshipType = "";
				if (ProfileAdapter.DataCategory.User_Follower == dataCategory) {
					relationshipType = "followed-by";
				} else if (ProfileAdapter.DataCategory.User_Following == dataCategory) {
					relationshipType = "followings";
				}
				
				String url = StringUtil.getUserURL("http://api.video-app.example/api/v1/users/:uid/"
						+ relationshipType, user.getObjectId());
				RestClient.get(url, params, 
						new RelationShipResponseHandler(new relationshipListCompleteCallback()));
			}				
		}
	};
	
	/**
	 * Merges a media page into the list of the current tab: when loadingStart is 0 the list is
	 * cleared and refilled, otherwise the page is appended. An empty or null page leaves every
	 * list unchanged, but still ends the refresh and frees the lock so the next load can start.
	 */
	public class profileListCompleteCallback implements MediaListResponseHandler.onCompleteCallback {
		@Override
		public void onComplete(List<Media> resultlist) {
			if (null != resultlist && resultlist.size() > 0) {
				if (ProfileAdapter.DataCategory.Media_Owned == adapter.getCurrentCategory()) {
					if (null != ownVideos) {
						if (loadingStart == 0) {							
							ownVideos.clear();	
							ownVideos.addAll(resultlist);
						} else {
							ownVideos.addAll(resultlist);
						}
					} else {
						ownVideos = resultlist;
					}
					adapter.updateMediaList(ownVideos);
				} else if (ProfileAdapter.DataCategory.Media_Liked == adapter.getCurrentCategory()) {
					if (likeVideos != null) {
						if (loadingStart == 0) {
							likeVideos.clear();
							likeVideos.addAll(resultlist);
						} else {
							likeVideos.addAll(resultlist);
						}
					} else {
						likeVideos = resultlist;
					}					
					adapter.updateMediaList(likeVideos, true);
				}				
				adapter.notifyDataSetChanged();					
			}
			
			// Freeing the lock here closes the chain started by loadUserInfo, a tab tap or
			// load-more; the refresh spinner is stopped in the same step.
			if (lock.isWriteLocked()) {
				contentList.onRefreshComplete();
				lock.writeLock().unlock();
			}
		}		
	}
	
	/**
	 * Uses the same merge rule as the media callback, for the followers and followings lists, and
	 * releases the lock at the end in the same way.
	 */
	public class relationshipListCompleteCallback implements RelationShipResponseHandler.RelationShipResponseCallback {
		@Override
		public void callback(List<User> resultlist) {
			if (null != resultlist && resultlist.size() > 0) {
				if (ProfileAdapter.DataCategory.User_Follower == adapter.getCurrentCategory()) {
					if (null != followers) {
						if (loadingStart == 0) {
							followers.clear();
							followers.addAll(resultlist);
						} else {
							followers.addAll(resultlist);
						}						
					} else {
						followers = resultlist;
					}					
					adapter.updateUserList(followers);
				} else if (ProfileAdapter.DataCategory.User_Following == adapter.getCurrentCategory()) {
					if (null != followings) {
						if (loadingStart == 0) {
							followings.clear();
							followings.addAll(resultlist);
						} else {
							followings.addAll(resultlist);
						}
					} else {
						followings = resultlist;
					}
					adapter.updateUserList(followings);
				}				
				adapter.notifyDataSetChanged();					
			}
			
			if (lock.isWriteLocked()) {
				contentList.onRefreshComplete();
				lock.writeLock().unlock();
			}
		}		
	}
	
	/**
	 * Starts the load chain by fetching the profile by object id, or by trimmed user name when
	 * there is no id. It does nothing while a load holds the lock or when no user is known, so a
	 * pull-to-refresh during a tab load is dropped rather than queued.
	 */
	private void loadUserInfo() {		
		if (!lock.isWriteLocked() && user != null) {
			String userDetails = "";
			if (user.getObjectId() != null) {
				userDetails = "http://api.video-app.example/api/v1/users/" + user.getObjectId();
			} else if (user.getUsername() != null) {
				userDetails = "http://api.video-app.example/api/v1/users/name/" + user.getUsername().trim();
			}
			// block further loads while this request is in flight; taken first, since an offline
			// answer comes back before get returns
			lock.writeLock().lock();
			RestClient.get(userDetails, null, userInfoHandler);
		}
	}
	
	/**
	 * Asks for a new layout on every scroll callback.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
			int totalItemCount) {
		view.requestLayout();
	}

	/**
	 * Any change of scroll state, including the start of a drag or fling, stops the playing video.
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		stopCurrentVideo();
	}
		
	/**
	 * Handles three result flows: the comment screen's return, photo capture and pick (both lead
	 * to the crop step), and the crop result, which updates the image and starts the upload. The
	 * superclass is called last for every request code.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 1200) {
			// Only result code 1111 is handled. A missing position reads as -1 and is ignored;
			// otherwise the row at that position receives the returned media.
			if (resultCode == 1111) {
				final int position = data.getIntExtra("com.avos.minute.media_position_intent", -1);
				final Media media = data.getParcelableExtra("com.avos.minute.video_intent");
				if (position > -1) {
					adapter.getMediaList().set(position, media);
					adapter.notifyDataSetChanged();
				}
			}
		} else if (requestCode == PHOTOCAPTURE && resultCode == Activity.RESULT_OK) {
			final File picture = new File(Environment.getExternalStoragePublicDirectory(
							Environment.DIRECTORY_PICTURES), "wanpai-temp.jpg");
			startPhotoZoom(Uri.fromFile(picture));
		} else if (requestCode == PHOTOPICK && null != data) {
			Uri selectedImageUri = data.getData();
			startPhotoZoom(selectedImageUri);
		} else if (requestCode == PHOTOZOOMRESULT && resultCode == Activity.RESULT_OK) {
			File fileInfo = new File(Environment.getExternalStoragePublicDirectory(
					Environment.DIRECTORY_PICTURES), "wanpai-temp-crop.jpg");
			// The crop file is decoded with the sizes 300 and 640 given to the loader and shown in
			// the view chosen by pickImageFromSystem. Its path goes to ProfileUpdateService under
			// the avatar or cover extra, depending on imageChangeMode.
			if (fileInfo.exists()) {
				Bitmap image = ImageLoader.decodeSampledBitmapFromFile(fileInfo.getAbsolutePath(), 300, 640);
				if (null != image) {
					changingImageView.setImageBitmap(image);
				}
				final Intent serviceIntent = new Intent(getSherlockActivity(), ProfileUpdateService.class);
				if (CHANGE_IMAGE_AVATAR == imageChangeMode) {
					serviceIntent.putExtra("com.avos.minute.image_intent", fileInfo.getAbsolutePath());
				} else if (CHANGE_IMAGE_COVER == imageChangeMode) {
					serviceIntent.putExtra("com.avos.minute.profile_cover_intent", fileInfo.getAbsolutePath());
				}
				// The service is started even when decoding for the preview returned null.
				getSherlockActivity().startService(serviceIntent);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Asks the system crop activity for a square crop of the given image: 300 by 300 for an
	 * avatar, 640 by 640 for a cover. The result is written as JPEG to a fixed temp file that
	 * onActivityResult reads back under PHOTOZOOMRESULT. With imageChangeMode 0, no output size is
	 * set.
	 */
	private void startPhotoZoom(Uri uri) {
		// use system's image tailor. 
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, IMAGE_UNSPECIFIED);		
		intent.putExtra("crop", "true");
		// 裁剪框的比例，1：1
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		// 输出图片大小
		if (CHANGE_IMAGE_AVATAR == imageChangeMode) {
			intent.putExtra("outputX", 300);
			intent.putExtra("outputY", 300);
		} else if (CHANGE_IMAGE_COVER == imageChangeMode) {
			intent.putExtra("outputX", 640);
			intent.putExtra("outputY", 640);
		}
		intent.putExtra("scale", true);		
		
		intent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT,
                Uri.fromFile(new File(Environment.getExternalStoragePublicDirectory(
    					Environment.DIRECTORY_PICTURES), "wanpai-temp-crop.jpg")));
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		startActivityForResult(intent, PHOTOZOOMRESULT);
	}
	
	
	/**
	 * Handles the profile reply requested by loadUserInfo. A code of 0 with a result object
	 * replaces the user field and pushes it to the adapter. The profile is stored when it is the
	 * signed-in user's own, and REFRESH_AT_ALL is posted with the write lock still held, so the
	 * list load continues the same chain. Any other code, a JSON error or a network failure calls
	 * loadFailed instead.
	 */
	public class UserProfileResponseHandler extends JsonHttpResponseHandler {
		@Override
		public void onSuccess(JSONObject response) {
			try {
				int code = response.getInt("code");
				if (code == 0) {
					GsonBuilder gsonb = new GsonBuilder();
			    	// Dates in the reply are parsed as timestamps with milliseconds and a literal
			    	// Z suffix.
			    	Gson gson = gsonb.setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create();
			        final JSONObject result = response.getJSONObject("result");
			        if (result != null) {
			        	user = gson.fromJson(result.toString(), User.class);
			        	adapter.updateUser(user);
			        	
			        	// cache the refreshed profile of the signed-in user.
			        	if (category == ProfileCategory.Self) {
			        		WPUserKeeper.keepUser(getSherlockActivity(), user);	
			        	}
			        	
			        	// The lock is not released here; the list callback that follows releases
			        	// it.
			        	networkHandler.sendEmptyMessage(REFRESH_AT_ALL);
			        }	
				} else {
					loadFailed();
				}
			} catch (JSONException e) {
				e.printStackTrace();
				Log.w(TAG, "failed to parse UserProfileResponse. cause:" + e.getMessage());
				loadFailed();
			}
		}
		
		@Override
	      public void onFailure(Throwable e, JSONObject errorResponse) {
			loadFailed();
	      }

		// A failed profile request ends the refresh and frees the lock that loadUserInfo took.
		private void loadFailed() {
			// Checked first, because unlocking a write lock that the current thread does not hold
			// throws IllegalMonitorStateException.
			if (lock.isWriteLocked()) {
				contentList.onRefreshComplete();
				lock.writeLock().unlock();
			}
		}
	}
}
