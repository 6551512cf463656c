/*
 * A friend-picker fragment whose list comes from one of three sources, chosen by the socialType
 * argument: "0" loads the logged-in user's followings over REST, while "1" and "2" ask a ShareSDK
 * platform for its friend list. Each load ends in socialOnComplete, which fills or extends a
 * single SocialUserAdapter and advances the start offset used for paging. Tapping a row toggles
 * that user in pickedUsers. The invite button then either returns the picks to the calling
 * activity or posts one mention message. The write lock of a ReentrantReadWriteLock serves as a
 * busy flag around loads, and setContext must be called before onCreate because context is read
 * there.
 */
package com.avos.minute;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.avos.avoscloud.AVAnalytics;
import com.avos.minute.RelationshipAdapter.RelationshipHolder;
import com.avos.minute.auth.WPUserKeeper;
import com.avos.minute.data.User;
import com.avos.minute.handler.RelationShipResponseHandler;
import com.avos.minute.handler.RelationShipResponseHandler.RelationShipResponseCallback;
import com.avos.minute.tools.RestClient;
import com.avos.minute.util.SocialShareUtils;
import com.avos.minute.util.StringUtil;
import com.avos.minute.util.Utils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnLastItemVisibleListener;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.json.JSONException;
import org.json.JSONObject;

public class FragmentSocialFriends extends Fragment implements
    OnClickListener, RelationShipResponseCallback {

  private static final String TAG = FragmentSocialFriends.class.getSimpleName();
  
  /**
   * Argument keys: NEED_RETURN_RESULT holds a boolean and SOCIALTYPE holds the source code "0",
   * "1" or "2".
   */
  public static final String NEED_RETURN_RESULT = "ReturnUsers";
  public static final String SOCIALTYPE = "SocialType";
  /**
   * Page size for platform listing and for search; the followings request asks for 20 instead.
   */
  public static final int MAX_USERS_PER_PAGE = 30;
  
  /**
   * Stays "" when no arguments are given, and then no platform is looked up.
   */
  private String socialType = "";
  /**
   * Number of rows loaded since the last reset; it is the REST offset for followings, and start /
   * MAX_USERS_PER_PAGE gives the platform page.
   */
  private int start = 0;
  /**
   * Only the write lock is used; it is taken on UI callbacks and released in socialOnComplete or
   * by the listener's release runnable.
   */
  private ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
  private Context context = null;
  private PullToRefreshListView contentList = null;
  private Button inviteButton = null;
  /**
   * Remains null for socialType "0" and for any value other than "1" or "2".
   */
  private Platform weibo = null;
  /**
   * Created on the first completed load and reused afterwards, so it is null until then.
   */
  private SocialUserAdapter adapter = null;
  /**
   * Holds the same SocialUser objects as the adapter's list, so a row's selected icon follows the
   * object's invited flag.
   */
  private ArrayList<SocialUser> pickedUsers = new ArrayList<SocialUser>();

  /**
   * When true, the invite button hands the picks back to the caller through a result Intent
   * instead of sending invites.
   */
  private boolean transferPickedUsers = false;
  
  private LinearLayout searchLayout = null;
  private EditText searchQuery = null;
  private ImageView searchBtn = null;
  private boolean searchable = true;
  /**
   * True while the list shows search results; it blocks paging and is cleared by a followings
   * refresh.
   */
  private boolean searchShown = false;
  
  public Context getContext() {
    return context;
  }

  public void setContext(Context context) {
    this.context = context;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // With no arguments, socialType stays "" and transferPickedUsers stays false.
    Bundle args = getArguments();
    if (args != null) {
      socialType = args.getString(SOCIALTYPE);
      transferPickedUsers = args.getBoolean(NEED_RETURN_RESULT);
    }
    // "1" maps to SinaWeibo and "2" to TencentWeibo; the context used here must already have been
    // set.
    if ("1".equals(socialType)) {
      weibo = ShareSDK.getPlatform(context, "SinaWeibo");
    } else if ("2".equals(socialType)) {
      weibo = ShareSDK.getPlatform(context, "TencentWeibo");
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    View root = inflater.inflate(R.layout.fragment_social_friends, container, false);
    contentList = (PullToRefreshListView) root.findViewById(R.id.social_friends_list);
    // Applies the shared fast-scroll thumb to the inner ListView.
    Utils.setFastScrollThumb(context, contentList.getRefreshableView());
    contentList.setOnRefreshListener(new OnRefreshListener<ListView>() {

      @Override
      public void onRefresh(PullToRefreshBase<ListView> refreshView) {
        // The write lock works as a busy flag: a pull-to-refresh is ignored while a load is
        // running, and the lock is held until socialOnComplete, or a failed listing, releases it.
        if (!lock.isWriteLocked()) {
          lock.writeLock().lock();
          listFriends(true);
        }
      }
    });

    contentList.setOnLastItemVisibleListener(new OnLastItemVisibleListener() {

      @Override
      public void onLastItemVisible() {
        // Paging is skipped while any load is running, so reaching the end of the list twice does
        // not request the same page twice, and while search results are shown.
        if (!lock.isWriteLocked() && !searchShown) {
          lock.writeLock().lock();
          listFriends(false);
        }
      }
    });

    inviteButton = (Button) root.findViewById(R.id.invite_button);
    inviteButton.setOnClickListener(this);

    searchLayout = (LinearLayout) root.findViewById(R.id.search_query_area);
    searchQuery = (EditText) root.findViewById(R.id.search_query_edit);
    searchQuery.addTextChangedListener(new TextWatcher() {
      
      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
      }
      
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }
      
      @Override
      public void afterTextChanged(Editable e) {
        // A query is sent only once the trimmed text is longer than 2 characters, and again on
        // every further change: "abc" searches, "ab" does not.
        String query = e.toString().trim();
        // An empty box shows the cancel icon; a click on it then reloads the list, as handled
        // below.
        if (StringUtil.empty(query)) {
          searchable = false;
          searchBtn.setImageResource(R.drawable.ic_cancel);
        } else {
          searchBtn.setImageResource(R.drawable.ic_search);
          searchable = true;
          if (query.length() > 2) {
            searchWanpaiUser(query);
          }
        }
      }
    });
    searchBtn = (ImageView) root.findViewById(R.id.btn_search);
    searchBtn.setOnClickListener(new OnClickListener() {
      
      @Override
      public void onClick(View view) {
        // An empty query reloads the list from offset 0, which for type "0" also leaves search
        // mode; otherwise the typed text is searched.
        String q = searchQuery.getText().toString().trim();
        if (StringUtil.empty(q)) {
          searchBtn.setImageResource(R.drawable.ic_search);
          searchable = true;
          listFriends(true);
        } else {
          searchWanpaiUser(q);
        }
        
      }
    });
    
    // The search bar appears only when picking followings to return to the caller.
    if (transferPickedUsers && "0".equals(socialType)) {
      searchLayout.setVisibility(View.VISIBLE);
    } else {
      searchLayout.setVisibility(View.GONE);
    }
    
    return root;
  }

  @Override
  public void onResume() {
    super.onResume();
    // Only followings load on resume; platform lists load on pull-to-refresh or on the first
    // invite press.
    if ("0".equals(socialType)) {
      if (!lock.isWriteLocked()) {
        lock.writeLock().lock();
        listFriends(true);
      }
    }
    // The analytics name carries the source code, for example "SocialFriendFragment-1".
    AVAnalytics.onFragmentStart("SocialFriendFragment-" + socialType);
  }
  
  @Override
  public void onPause() {
    super.onPause();
    AVAnalytics.onFragmentEnd("SocialFriendFragment-" + socialType);
  }
  
  /**
   * Searches users by query and always asks for the first page, at most MAX_USERS_PER_PAGE
   * results.
   */
  private void searchWanpaiUser(String query) {
    RequestParams params = new RequestParams();
    params.put("start", "0");
    params.put("limit", String.valueOf(MAX_USERS_PER_PAGE));
    String url = "http://api.service.example/api/v1/users/search/:terms";
    // The URL template and the query are passed to StringUtil.searchQuery, and its result is the
    // URL requested.
    url = StringUtil.searchQuery(url, query);
    RestClient.get(url, params, new JsonHttpResponseHandler() {
        private static final String RESULT_KEY = "result";
        private static final String CODE_KEY = "code";

        @Override
        public void onSuccess(JSONObject wholeResponse) {
          try {
            // Only code 0 is handled; any other code leaves the list unchanged and shows nothing.
            int code = wholeResponse.getInt(CODE_KEY);
            if (code == 0) {
              GsonBuilder builder = new GsonBuilder();
              // Dates in the results are parsed with a millisecond timestamp pattern ending in a
              // literal Z.
              builder.setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
              Gson g = builder.create();
              Type listType = new TypeToken<LinkedList<User>>() {}
                  .getType();
              Object result = wholeResponse.get(RESULT_KEY);
              LinkedList<User> users = g.fromJson(result.toString(), listType);
              // An empty or missing result shows a toast and keeps the current rows.
              if (users == null || users.size() < 1) {
                Toast.makeText(context, R.string.text_search_user_noresult, Toast.LENGTH_SHORT).show();
                return;
              }
              
              List<SocialUser> lists = new ArrayList<SocialUser>();
              for (User user : users) {
                // Search hits carry an empty openId and start unselected.
                SocialUser su = new SocialUser();
                su.setInvited(false);
                su.setOpenId("");
                su.setUsername(user.getUsername());
                su.setProfileUrl(user.getProfileUrl());
                lists.add(su);
              }
              
              // Resetting start makes socialOnComplete replace the rows rather than append them;
              // afterwards start equals the number of hits.
              start = 0;
              searchShown = true;
              socialOnComplete(lists);
            } 
          } catch (JSONException e) {
            Log.w(TAG, "failed to parse UserSearchResponse. cause:" + e.getMessage());
          }
          return;
        }
      });
  }
  
  /**
   * Starts one asynchronous load; refresh restarts at offset 0, otherwise the next page after the
   * rows already loaded is requested.
   */
  private void listFriends(boolean refresh) {
    if ("0".equals(socialType)) {
      //listing the users you are following.
      if (refresh) {
        // A refresh also leaves search mode, so paging works again.
        start = 0;
        searchShown = false;
      }
      
      User wpLoginUser = WPUserKeeper.readUser(context);
      
      // No request is sent when no logged-in user with an object id is stored.
      if (wpLoginUser != null && !StringUtil.empty(wpLoginUser.getObjectId())) {
        RequestParams params = new RequestParams();
        params.put("start", Integer.toString(start));
        // Offset-based paging: after a first load of 20 rows start is 20, so the next request asks
        // for rows from 20 onward.
        params.put("limit", "20");
        String url = "http://api.service.example/api/v1/users/:uid/followings";
        url = StringUtil.getUserURL(url, wpLoginUser.getObjectId());
        // The handler reports back through callback(List<User>) on this fragment.
        RestClient.get(url, params, new RelationShipResponseHandler(this));
      }
    } else {
      // A fresh listener is attached before each platform call, so the results are routed to
      // SocialFriendActionListener.
      weibo.setPlatformActionListener(new SocialFriendActionListener());
      int page = 0;
      if (refresh) {
        page = 0;
        start = 0;
      } else {
        // Zero-based page from the row count: after one full page start is 30, so page 30 / 30 = 1
        // is asked next.
        page = start / MAX_USERS_PER_PAGE;
      }
      weibo.listFriend(MAX_USERS_PER_PAGE, page, null);
    }
  }

  private void updateInviteButton() {
    // Shows the pick count through the format string, for example 3 picks giving the text
    // formatted with 3.
    String title = context.getResources().getString(R.string.invite_friends_text_format);
    title = String.format(title, pickedUsers.size());
    inviteButton.setText(title);
  }

  @Override
  public void onClick(View view) {
    int id = view.getId();
    // Rows carry their SocialUser under R.id.tag_user, set in getView; for the invite button this
    // is null.
    SocialUser user = (SocialUser)view.getTag(R.id.tag_user);
    switch (id) {
    case R.id.invite_button: 
      // For a platform source with nothing loaded yet, the first press only starts loading.
      if (adapter == null) {
        if (!"0".equals(socialType)) {
          listFriends(true);
          return;
        }
      }
      
      if (pickedUsers.size() < 1) {
        Toast.makeText(context, 
            context.getResources().getString(R.string.invite_friends_empty), 
            Toast.LENGTH_LONG).show();
        return;
      }
      
      // Returns the picks as a Parcelable list together with the source code, then closes the
      // activity.
      if (transferPickedUsers) {
        Intent intent = new Intent();
        intent.putParcelableArrayListExtra(
            "com.avos.minute.picked_user_list", 
            pickedUsers);
        intent.putExtra(
            "com.avos.minute.social_type", 
            socialType);
        getActivity().setResult(Activity.RESULT_OK, intent);
        getActivity().finish();
        return;
      } else {
        // The post id used for the invite is looked up per source on the application object.
        final PlayshotApplication app = 
            (PlayshotApplication)getActivity().getApplication();
        StringBuilder invites = new StringBuilder("");
        // Builds one mention string such as "@a@b" with no separators; each picked user's flag is
        // cleared along the way, and the picks are dropped once sent.
        for (SocialUser u : pickedUsers) {
          u.setInvited(false);
          invites.append("@" + u.getUsername());
        }
        
        String inviteMsg = invites.toString();
        String msg = inviteMsg + " " + context.getResources().getString(R.string.invite_email_body);
        // The message is the mention string, a space, and the invite body text.
        String postId = app.getWeiboPostId(socialType);
        SocialShareUtils.inviteFriends(context, socialType, postId, msg, null);
        // Once sent, the picks are dropped and the rows redrawn with their flags already cleared
        // above.
        pickedUsers.clear();
        updateInviteButton();
        adapter.notifyDataSetChanged();
      }
      break;
    case R.id.relationship_item:
    case R.id.relationship_avatar:
    case R.id.relationship_action:
    case R.id.relationship_username:
      // Toggles membership; since SocialUser does not override equals, remove matches this exact
      // object.
      if (user.isInvited()) {
        user.setInvited(false);
        pickedUsers.remove(user);
      } else {
       pickedUsers.add(user);
       user.setInvited(true);
      } 
      adapter.notifyDataSetChanged();
      updateInviteButton();
      break;
    default: break;
    }
  }

  /**
   * Maps followings to SocialUser, using the object id as openId and leaving invited false.
   */
  @Override
  public void callback(List<User> users) {
   List<SocialUser> lists = new ArrayList<SocialUser>();
   for (User user : users) {
     SocialUser su = new SocialUser();
     su.setOpenId(user.getObjectId());
     su.setUsername(user.getUsername());
     su.setProfileUrl(user.getProfileUrl());
     lists.add(su);
   }
   updateInviteButton();
   socialOnComplete(lists);
  }

  /**
   * Merges one load into the adapter, for example: first call wraps res directly; later, start 30
   * with 30 new rows appends them and start becomes 60; start 0 replaces the rows. An empty res
   * leaves the current rows in place.
   */
  public void socialOnComplete(List<SocialUser> res) {
    updateInviteButton();
    if (adapter ==  null) {
      // The adapter keeps res itself, so later addAll calls grow this same list.
      adapter = new SocialUserAdapter(context, this, res);
    } else {
      if (start != 0 && res.size() > 0) {
        adapter.getList().addAll(res);
      } else if (start == 0 && res.size() > 0) {
        adapter.getList().clear();
        adapter.getList().addAll(res);
      }
    }
    // The adapter is attached to the ListView only once.
    if (contentList.getRefreshableView().getAdapter() == null) {
      contentList.getRefreshableView().setAdapter(adapter);
    }
    
    // Ends the pull-to-refresh animation whether or not any rows arrived.
    contentList.onRefreshComplete();
    adapter.notifyDataSetChanged();
    try {
      // Unlocking only when locked avoids the IllegalMonitorStateException thrown when nothing
      // holds the lock; any exception here is printed, not rethrown.
      if (lock.isWriteLocked()) {
        lock.writeLock().unlock();
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    // start is advanced last, so the start checks above still see the offset from before this
    // load.
    start += res.size();
  }
  
  /**
   * Receives ShareSDK results, which may arrive off the UI thread, and posts all list work to it
   * through the context cast to SherlockFragmentActivity.
   */
  class SocialFriendActionListener implements PlatformActionListener {

    // A failed or cancelled listing ends the refresh and frees the busy lock, as socialOnComplete does.
    private final Runnable release = new Runnable() {

      @Override
      public void run() {
        contentList.onRefreshComplete();
        if (lock.isWriteLocked()) {
          lock.writeLock().unlock();
        }
      }
    };

    @Override
    public void onError(Platform weibo, int action, Throwable t) {
      ((SherlockFragmentActivity)context).runOnUiThread(release);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onComplete(Platform weibo, int action,
        HashMap<String, Object> res) {
      // action 1: authorization finished, action 2: friend list returned
      if (action == 1) {
        // After authorization the same page is asked again: start / MAX_USERS_PER_PAGE, as in
        // listFriends.
        weibo.listFriend(MAX_USERS_PER_PAGE, start / MAX_USERS_PER_PAGE, null);
        return;
      } else if (action == 2) {
        List<SocialUser> lists = new ArrayList<SocialUser>();
        // Sina entries are read from "users", using the keys idstr, name and profile_image_url.
        if (weibo.getName().equals("SinaWeibo")) {
          ArrayList<Object> users = (ArrayList<Object>)res.get("users");
          for (int i=0; i<users.size(); i++) {
            HashMap<String, Object> u = (HashMap<String, Object>)users.get(i);
            String openId = (String)u.get("idstr");
            String username = (String)u.get("name");
            String profUrl = (String)u.get("profile_image_url");
            SocialUser su = new SocialUser();
            su.setOpenId(openId);
            su.setProfileUrl(profUrl);
            su.setUsername(username);
            lists.add(su);
          }
        } else if (weibo.getName().equals("TencentWeibo")) {
          // Tencent entries are read from "info", using openid and name; "/120" is appended to the
          // head value to form the avatar URL.
          ArrayList<Object> users = (ArrayList<Object>)res.get("info");
          for (int i=0; i<users.size(); i++) {
            HashMap<String, Object> u = (HashMap<String, Object>)users.get(i);
            String openId = (String)u.get("openid");
            String username = (String)u.get("name");
            String profUrl = (String)u.get("head") + "/120";
            SocialUser su = new SocialUser();
            su.setOpenId(openId);
            su.setProfileUrl(profUrl);
            su.setUsername(username);
            lists.add(su);
          }
        }
        // A final reference lets the runnable pass the parsed list to socialOnComplete on the UI
        // thread.
        final List<SocialUser> resultUsers = lists;
        ((SherlockFragmentActivity)context).runOnUiThread(new Runnable() {

          @Override
          public void run() {
            socialOnComplete(resultUsers);
          }
        });
      }
    }

    @Override
    public void onCancel(Platform weibo, int action) {
      ((SherlockFragmentActivity)context).runOnUiThread(release);
    }
   
  }
  
  
  /**
   * A selectable friend row that can be put into an Intent; the invited flag is what marks a row
   * as picked.
   */
  public static class SocialUser implements Parcelable {
    
    private String openId = "";
    private String username = "";
    private String profileUrl = "";
    private boolean invited = false;
    
    public SocialUser() {
      
    }
    
    /**
     * Reads the fields in the same order writeToParcel writes them, with invited stored as byte 1
     * or 0.
     */
    public SocialUser(Parcel in) {
      openId = in.readString();
      username = in.readString();
      profileUrl = in.readString();
      invited = in.readByte()==1;
    }
    
    public String getOpenId() {
      return openId;
    }

    public void setOpenId(String openId) {
      this.openId = openId;
    }

    public String getUsername() {
      return username;
    }

    public void setUsername(String username) {
      this.username = username;
    }

    public String getProfileUrl() {
      return profileUrl;
    }

    public void setProfileUrl(String profileUrl) {
      this.profileUrl = profileUrl;
    }

    public boolean isInvited() {
      return invited;
    }

    public void setInvited(boolean invited) {
      this.invited = invited;
    }

    @Override
    public int describeContents() {
      return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
      out.writeString(openId);
      out.writeString(username);
      out.writeString(profileUrl);
      out.writeByte((byte)(invited?1:0));
    }
    
    /**
     * Required by Parcelable so a receiver can rebuild the list passed as
     * "com.avos.minute.picked_user_list".
     */
    public static final Parcelable.Creator<SocialUser> CREATOR = 
        new Parcelable.Creator<SocialUser>() {

          @Override
          public SocialUser createFromParcel(Parcel in) {
            return new SocialUser(in);
          }

          @Override
          public SocialUser[] newArray(int size) {
            return new SocialUser[size];
          }
      };
  }
  
  /**
   * Binds SocialUser rows to item_relationship views, sharing its list by reference so the
   * fragment can change it and then call notifyDataSetChanged.
   */
  public static class SocialUserAdapter extends BaseAdapter {
    
    LayoutInflater inflater = null;
    List<SocialUser> results = null;
    OnClickListener listener = null;
    
    public SocialUserAdapter(Context context, 
        OnClickListener listener, List<SocialUser> results) {
      inflater = LayoutInflater.from(context);
      this.results = results;
      this.listener = listener;
    }
    
    public List<SocialUser> getList() {
      return results;
    }
    
    @Override
    public int getCount() {
      // A null list counts as zero rows.
      return results == null ? 0 : results.size();
    }

    @Override
    public Object getItem(int position) {
      return results.get(position);
    }

    @Override
    public long getItemId(int position) {
      // The position doubles as the row id.
      return position;
    }

    @Override
    public View getView(int index, View view, ViewGroup parent) {
      ImageLoader loader = ImageLoader.getInstance();
      RelationshipHolder holder;
      if (view == null) {
        holder = new RelationshipHolder();
        view = inflater.inflate(R.layout.item_relationship, parent, false);
        holder.layout = (RelativeLayout) view.findViewById(R.id.relationship_item);
        holder.avatar = (ImageView) view.findViewById(R.id.relationship_avatar);
        holder.username = (TextView) view.findViewById(R.id.relationship_username);
        holder.action = (ImageView) view.findViewById(R.id.relationship_action);
        view.setTag(holder);
      } else {
        holder = (RelationshipHolder) view.getTag();
      }
      
      SocialUser item = (SocialUser) getItem(index);
      // Tags are rewritten on every bind because a recycled view may now show a different user.
      holder.action.setTag(R.id.tag_user, item);
      holder.avatar.setTag(R.id.tag_user, item);
      holder.username.setTag(R.id.tag_user, item);
      holder.layout.setTag(R.id.tag_user, item);
      
      loader.displayImage(item.getProfileUrl(), 
          holder.avatar);
      holder.username.setText(StringUtil.shortenString(item.getUsername()));
      holder.action.setVisibility(View.VISIBLE);
      // The action icon shows the selected or unselected image according to the invited flag.
      holder.action.setImageResource(item.isInvited()? R.drawable.selected: R.drawable.unselect);
      // All four views share one listener; the fragment's onClick treats each of their ids as a
      // toggle.
      if (listener != null) {
        holder.layout.setOnClickListener(listener);
        holder.username.setOnClickListener(listener);
        holder.avatar.setOnClickListener(listener);
        holder.action.setOnClickListener(listener);
      }
      
      return view;
    }
    
  }
}
