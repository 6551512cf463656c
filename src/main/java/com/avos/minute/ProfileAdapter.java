/*
 * Backs a profile list in which position 0 is a header with the viewed user's details, position 1
 * is a tab strip, and every later position is a row taken from either the media list adapter or
 * the relationship adapter. The field dataCategory picks which of the two lists is counted,
 * fetched, edited and drawn, so every position-based method must agree with it. The shared click
 * listener goes both to the two inner adapters and to the header and tab views. Changing the
 * category does not notify the list, so callers refresh it by loading data through an update
 * method or by calling notifyDataSetChanged.
 */
package com.avos.minute;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.avos.minute.auth.WPUserKeeper;
import com.avos.minute.data.Media;
import com.avos.minute.data.User;
import com.avos.minute.tools.ImageFetcherOptions;
import com.avos.minute.util.ImageLoadingTracker;
import com.avos.minute.util.StringUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class ProfileAdapter extends BaseAdapter {
  private static final String TAG = ProfileAdapter.class.getSimpleName();
  
  // --------------------------------
  // 用户信息
  // --------------------------------
  private User checkUser = null;
  
  /**
   * The logged-in user, read once at construction. It is null when no user is stored.
   */
  private User loginUser = null;
  
  // --------------------------------
  // 显示参数
  // --------------------------------
  private DisplayImageOptions profileOption = ImageFetcherOptions
      .getInstance(ImageFetcherOptions.ImageSpec.AVATAR_BIG);
  
  /**
   * Passed to the image loader as the listener for avatar loads only.
   */
  private ImageLoadingTracker loadingTracker = new ImageLoadingTracker();
  
  // --------------------------------
  // 当前显示数据类别
  // --------------------------------
  private DataCategory dataCategory = DataCategory.Media_Owned;
  
  // --------------------------------
  // 各数据显示Adapter
  // --------------------------------
  private MediaListAdapter mediaAdapter = null;
  
  private RelationshipAdapter relationshipAdapter = null;
  
  // --------------------------------
  // 监听点击事件
  // --------------------------------
  private View.OnClickListener listener = null;
  
  // --------------------------------
  // 其它内部对象
  // --------------------------------
  protected LayoutInflater inflater = null;
  
  protected Context mContext = null;
  
  // 所显示用户如果是当前用户
  // 则ImageView点击后可以触发切换背景或头像的功能
  // 同时Follow按钮改为分享按钮
  private boolean isSelf = false;
  
  /**
   * Works out isSelf and builds both inner adapters with empty lists.
   */
  public ProfileAdapter(Context context, User targetUser) {
    mContext = context;
    mediaAdapter = new MediaListAdapter(context, new ArrayList<Media>());
    checkUser = targetUser;
    loginUser = WPUserKeeper.readUser(mContext);
    inflater = LayoutInflater.from(context);
    
    // The id stays empty when nobody is logged in. In that case isSelf stays false and the
    // relationship adapter receives the empty id.
    String loginUserId = "";
    isSelf = false;
    if (null != loginUser) {
      loginUserId = loginUser.getObjectId();
      // isSelf becomes true only when both users exist, the viewed user has a non-empty id, and
      // that id equals the logged-in user's id.
      if (null != checkUser && !StringUtil.empty(checkUser.getObjectId())) {
        isSelf = checkUser.getObjectId().equals(loginUserId);
      }
    }
    
    relationshipAdapter = new RelationshipAdapter(context, loginUserId, isSelf,
        new ArrayList<User>());
  }
  
  public View.OnClickListener getListener() {
    return listener;
  }
  
  /**
   * Passes the listener to both inner adapters right away, so rows they draw afterwards share the
   * same handler as the header and tabs.
   */
  public void setListener(View.OnClickListener listener) {
    this.listener = listener;
    mediaAdapter.setOnClickListener(listener);
    relationshipAdapter.setOnClickListener(listener);
  }
  
  /**
   * Returns the live media list only while a media tab is active. On a user tab it returns a new
   * empty list, so edits to that result change nothing.
   */
  public List<Media> getMediaList() {
    if (DataCategory.Media_Owned == dataCategory || DataCategory.Media_Liked == dataCategory) {
      return mediaAdapter.getList();
    } else {
      return new ArrayList<Media>();
    }
  }
  
  // 列表前面的辅助项:
  // 一个含用户信息
  // 一个TabSwitch
  // 后面为列表
  public int getAuxItemsCount() {
    // The getView and getItemViewType methods use the fixed offset 2 and fixed positions 0 and 1,
    // so this value must change together with them.
    return 2;
  }
  
  @Override
  public int getCount() {
    int count = getAuxItemsCount();
    List<Media> mediaList = mediaAdapter.getList();
    List<User> userList = relationshipAdapter.getList();
    
    if (DataCategory.Media_Owned == dataCategory || DataCategory.Media_Liked == dataCategory) {
      count += (mediaList != null ? mediaList.size() : 0);
    } else if (DataCategory.User_Following == dataCategory
        || DataCategory.User_Follower == dataCategory) {
      count += (userList != null ? userList.size() : 0);
    }
    
    return count;
  }
  
  @Override
  public Object getItem(int position) {
    Object item = null;
    int auxCount = getAuxItemsCount();
    
    List<Media> mediaList = mediaAdapter.getList();
    List<User> userList = relationshipAdapter.getList();
    
    if (DataCategory.Media_Owned == dataCategory || DataCategory.Media_Liked == dataCategory) {
      if (mediaList != null && position >= auxCount) {
        item = mediaList.get(position - auxCount);
      }
    } else if (DataCategory.User_Following == dataCategory
        || DataCategory.User_Follower == dataCategory) {
      if (userList != null && position >= auxCount) {
        item = userList.get(position - auxCount);
      }
    }
    return item;
  }
  
  /**
   * Replaces an element in the active list using the same offset as getItem. An item of the wrong
   * type for the active tab, or a position below 2, is ignored without error.
   */
  public void setItem(int position, Object item) {
    int auxCount = getAuxItemsCount();
    List<Media> mediaList = mediaAdapter.getList();
    List<User> userList = relationshipAdapter.getList();
    if (DataCategory.Media_Owned == dataCategory || DataCategory.Media_Liked == dataCategory) {
      if (mediaList != null && position >= auxCount) {
        if (item instanceof Media) {
          mediaList.set(position - auxCount, (Media) item);
        }
      }
    } else if (DataCategory.User_Following == dataCategory
        || DataCategory.User_Follower == dataCategory) {
      if (userList != null && position >= auxCount) {
        if (item instanceof User) {
          userList.set(position - auxCount, (User) item);
        }
      }
    }
  }
  
  @Override
  public long getItemId(int position) {
    // The position doubles as the id, so ids are not stable when lists are reloaded or the tab
    // changes.
    return position;
  }
  
  @SuppressWarnings("deprecation")
  private View getUserProfileView(int position, View convertView, ViewGroup parent) {
    View returnView = null;
    UserProfileHolder holder = null;
    ImageLoader imageLoader = ImageLoader.getInstance();
    if (null == convertView) {
      returnView = inflater.inflate(R.layout.item_profile_info, parent, false);
      holder = new UserProfileHolder();
      holder.profileBackground = (ImageView) returnView.findViewById(R.id.profile_background);
      holder.profileBgChangeTip = (ImageView) returnView.findViewById(R.id.profile_background_change_tip);
      holder.profileAvatar = (ImageView) returnView.findViewById(R.id.profile_user_avatar);
      holder.username = (TextView) returnView.findViewById(R.id.profile_username);
      holder.description = (TextView) returnView.findViewById(R.id.profile_user_description);
      holder.zoneUrl = (TextView) returnView.findViewById(R.id.profile_user_zone_url);
      holder.fortune = (TextView) returnView.findViewById(R.id.profile_fortune);
      holder.location = (TextView) returnView.findViewById(R.id.profile_location);
      holder.followButton = (ImageButton) returnView.findViewById(R.id.profile_follow_status);
      returnView.setTag(holder);
    } else {
      returnView = convertView;
      holder = (UserProfileHolder) returnView.getTag();
    }
    imageLoader.displayImage(checkUser.getProfileUrl(), holder.profileAvatar, profileOption,
        loadingTracker);
    // The cover image is requested only when a cover URL exists. Without one, the background view
    // is left as it is.
    if (!StringUtil.empty(checkUser.getCover_url())) {
      imageLoader.displayImage(checkUser.getCover_url(), holder.profileBackground);
    }
    
    // The coin value, the web profile link and the description are all wired to the shared
    // listener. The link view also carries the viewed user under tag_user, so the handler can find
    // out whose link was tapped.
    holder.fortune.setText(String.valueOf(checkUser.getCoin()));
    holder.username.setText(checkUser.getUsername());
    if (StringUtil.empty(checkUser.getDescription())) {
      holder.description.setText(mContext.getResources().getString(
          R.string.text_default_user_description));
    } else {
      holder.description.setText(checkUser.getDescription());
    }
    holder.zoneUrl.setText(checkUser.getWeb_profile_url());
    holder.zoneUrl.setTag(R.id.tag_user, checkUser);
    holder.zoneUrl.setOnClickListener(listener);
    holder.location.setText(checkUser.getLocation());
    holder.fortune.setOnClickListener(listener);
    // For the user's own profile, the avatar, the description and the background become clickable,
    // and the follow button shows a share icon. The change tip appears only when no cover is set,
    // and then it takes the click instead of the background.
    if (isSelf) {
      // 当前用户可以点击图像来设置
      if (StringUtil.empty(checkUser.getCover_url())) {
        holder.profileBgChangeTip.setVisibility(View.VISIBLE);
        holder.profileBgChangeTip.setOnClickListener(listener);
      } else {
        holder.profileBgChangeTip.setVisibility(View.GONE);
        holder.profileBackground.setOnClickListener(listener);
      }
      holder.profileAvatar.setOnClickListener(listener);
      holder.description.setOnClickListener(listener);
      holder.followButton.setImageResource(R.drawable.ic_share_profile);
      holder.followButton.setOnClickListener(listener);
    } else {
      holder.profileBgChangeTip.setVisibility(View.GONE);
      holder.followButton.setOnClickListener(listener);
      // For another user, the follow button icon comes from that user's follow state.
      holder.followButton.setImageResource(checkUser.getFollowshipResourceId());
    }
    return returnView;
  }
  
  /**
   * 显示上方Tab，以方便切换各视频列表和关注列表。
   */
  @SuppressWarnings("deprecation")
  private View getTabHostView(int position, View convertView, ViewGroup parent) {
    View returnView = null;
    TabHolder holder = null;
    if (null == convertView) {
      returnView = inflater.inflate(R.layout.item_profile_tab, parent, false);
      holder = new TabHolder();
      holder.ownVideos = (LinearLayout) returnView.findViewById(R.id.tab_own_video);
      holder.likedVideos = (LinearLayout) returnView.findViewById(R.id.tab_liked_video);
      holder.followingUsers = (LinearLayout) returnView.findViewById(R.id.tab_following_users);
      holder.followers = (LinearLayout) returnView.findViewById(R.id.tab_followers);
      holder.ownVideoCounter = (TextView) returnView.findViewById(R.id.own_video_counter);
      holder.likedVideoCounter = (TextView) returnView.findViewById(R.id.liked_video_counter);
      holder.followingCounter = (TextView) returnView.findViewById(R.id.following_counter);
      holder.followerCounter = (TextView) returnView.findViewById(R.id.follower_counter);
      returnView.setTag(holder);
    } else {
      returnView = convertView;
      holder = (TabHolder) returnView.getTag();
    }
    // Exactly one tab gets the selected background, matching dataCategory. A NoSuchMethodError
    // thrown in a branch is logged, and any backgrounds not yet set in that branch keep their
    // earlier state.
    if (DataCategory.Media_Owned == dataCategory) {
      try {
        holder.ownVideos.setBackgroundResource(R.drawable.tab_selected_apptheme);
        holder.likedVideos.setBackgroundResource(R.drawable.tab_unselected_apptheme);
        holder.followingUsers.setBackgroundResource(R.drawable.tab_unselected_apptheme);
        holder.followers.setBackgroundResource(R.drawable.tab_unselected_apptheme);
      } catch (NoSuchMethodError e) {
        Log.w(TAG, e.getMessage());
      }
    } else if (DataCategory.Media_Liked == dataCategory) {
      try {
        holder.ownVideos.setBackgroundResource(R.drawable.tab_unselected_apptheme);
        holder.likedVideos.setBackgroundResource(R.drawable.tab_selected_apptheme);
        holder.followingUsers.setBackgroundResource(R.drawable.tab_unselected_apptheme);
        holder.followers.setBackgroundResource(R.drawable.tab_unselected_apptheme);
      } catch (NoSuchMethodError e) {
        Log.w(TAG, e.getMessage());
      }
    } else if (DataCategory.User_Following == dataCategory) {
      try {
        holder.ownVideos.setBackgroundResource(R.drawable.tab_unselected_apptheme);
        holder.likedVideos.setBackgroundResource(R.drawable.tab_unselected_apptheme);
        holder.followingUsers.setBackgroundResource(R.drawable.tab_selected_apptheme);
        holder.followers.setBackgroundResource(R.drawable.tab_unselected_apptheme);
      } catch (NoSuchMethodError e) {
        Log.w(TAG, e.getMessage());
      }
    } else if (DataCategory.User_Follower == dataCategory) {
      try {
        holder.ownVideos.setBackgroundResource(R.drawable.tab_unselected_apptheme);
        holder.likedVideos.setBackgroundResource(R.drawable.tab_unselected_apptheme);
        holder.followingUsers.setBackgroundResource(R.drawable.tab_unselected_apptheme);
        holder.followers.setBackgroundResource(R.drawable.tab_selected_apptheme);
      } catch (NoSuchMethodError e) {
        Log.d(TAG, e.getMessage());
      }
    }
    // All four tabs share the one listener. The listener is expected to tell them apart by view
    // and then switch the category and reload.
    holder.likedVideos.setOnClickListener(listener);
    holder.ownVideos.setOnClickListener(listener);
    holder.followingUsers.setOnClickListener(listener);
    holder.followers.setOnClickListener(listener);
    
    // The counters come from the totals on the user object, not from the sizes of the loaded
    // lists.
    holder.followerCounter.setText(String.valueOf(checkUser.getFollowers()));
    holder.followingCounter.setText(String.valueOf(checkUser.getFollowings()));
    holder.likedVideoCounter.setText(Integer.toString(checkUser.getLikes()));
    holder.ownVideoCounter.setText(Integer.toString(checkUser.getMedia()));
    return returnView;
  }
  
  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    View returnView = null;
    // Sends each position to the builder for its view type. Rows are passed to the inner adapters
    // with position minus 2. For example, position 5 on a follower tab has type 3, so
    // relationshipAdapter draws its index 3.
    int viewType = getItemViewType(position);
    switch (viewType) {
      case 0:
        returnView = getUserProfileView(position, convertView, parent);
        break;
      case 1:
        returnView = getTabHostView(position, convertView, parent);
        break;
      case 2:
        returnView = mediaAdapter.getView(position - 2, convertView, parent);
        break;
      case 3:
        returnView = relationshipAdapter.getView(position - 2, convertView, parent);
        break;
    }
    return returnView;
  }
  
  @Override
  public int getItemViewType(int position) {
    int viewType = 0;
    switch (position) {
      case 0:
        viewType = 0;
        break;
      case 1:
        viewType = 1;
        break;
      default:
        if (DataCategory.Media_Liked == dataCategory || DataCategory.Media_Owned == dataCategory) {
          viewType = 2;
        } else if (DataCategory.User_Follower == dataCategory
            || DataCategory.User_Following == dataCategory) {
          viewType = 3;
        }
    }
    return viewType;
  }
  
  @Override
  public int getViewTypeCount() {
    // UserInfo,TapHost,Video,User
    return 4;
  }
  
  /**
   * Replaces the viewed user and redraws the header and tab counters. The isSelf flag, which was
   * worked out in the constructor, is not recalculated.
   */
  public void updateUser(User target) {
    checkUser = target;
    notifyDataSetChanged();
  }
  
  public void updateMediaList(List<Media> list) {
    this.updateMediaList(list, true);
  }
  
  /**
   * With replaceFlag set, the list is cleared first, as for a first page. Without it, the items
   * are appended, as for the next page. A redraw is triggered either way.
   */
  public void updateMediaList(List<Media> list, boolean replaceFlag) {
    if (replaceFlag) {
      mediaAdapter.getList().clear();
    }
    mediaAdapter.getList().addAll(list);
    notifyDataSetChanged();
  }
  
  public void updateUserList(List<User> list) {
    this.updateUserList(list, true);
  }
  
  /**
   * Works the same way as updateMediaList, but on the relationship adapter's user list.
   */
  public void updateUserList(List<User> list, boolean replace) {
    if (replace) {
      relationshipAdapter.getList().clear();
    }
    relationshipAdapter.getList().addAll(list);
    notifyDataSetChanged();
  }
  
  public DataCategory getCurrentCategory() {
    return dataCategory;
  }
  
  /**
   * Sets the category only. The next notifyDataSetChanged or update call makes getCount, getItem
   * and getView use the new list.
   */
  public void setCurrentCategory(DataCategory dataCategory) {
    this.dataCategory = dataCategory;
  }
  
  /**
   * One tab for each value. The two Media values read the media list and the two User values read
   * the relationship list.
   */
  public enum DataCategory {
    Media_Owned,
    Media_Liked,
    User_Following,
    User_Follower
  }
  
  /**
   * Caches the header's child views in the header view's tag.
   */
  public class UserProfileHolder {
    ImageView profileBackground;
    ImageView profileBgChangeTip;
    ImageView profileAvatar;
    TextView username;
    TextView description;
    TextView zoneUrl;
    TextView fortune;
    TextView location;
    ImageButton followButton;
  }
  
  /**
   * Caches the four tab containers and their counters in the tab strip view's tag.
   */
  public class TabHolder {
    LinearLayout ownVideos;
    LinearLayout likedVideos;
    LinearLayout followingUsers;
    LinearLayout followers;
    TextView ownVideoCounter;
    TextView likedVideoCounter;
    TextView followingCounter;
    TextView followerCounter;
  }
}
