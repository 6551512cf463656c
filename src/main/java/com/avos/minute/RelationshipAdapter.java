/*
 * Feeds a ListView with one row per User, showing an avatar, a shortened name, a description and a
 * follow-state action icon. Rows reuse inflated views through a RelationshipHolder kept in the
 * row's tag. Each tappable child view is tagged with the row's User under R.id.tag_user, so the
 * one listener set through setOnClickListener can tell which user was tapped. The list given to
 * the constructor is held as passed and returned by getList.
 */
package com.avos.minute;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.avos.minute.data.User;
import com.avos.minute.tools.ImageFetcherOptions;
import com.avos.minute.util.ImageLoadingTracker;
import com.avos.minute.util.StringUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class RelationshipAdapter extends BaseAdapter {
  
  /**
   * Caches a row's child views so findViewById runs only when the row is first inflated.
   */
  public static class RelationshipHolder {
    public RelativeLayout layout = null;
    public ImageView avatar = null;
    public TextView username = null;
    public ImageView action = null;
    public TextView userDescription  = null;
  }
  boolean isSelf = false;
  String loginUserId= "";
  protected LayoutInflater inflater = null;
  List<User> content = null;
  View.OnClickListener listener = null;
  /**
   * Built once per adapter and reused for every avatar request.
   */
  DisplayImageOptions avatarOption =  ImageFetcherOptions.getInstance(ImageFetcherOptions.ImageSpec.AVATAR_NORMAL);
  ImageLoadingTracker loadingTracker = new ImageLoadingTracker();
  
  public RelationshipAdapter(Context context, String currentLoginUserId, boolean isSelfPage,List<User> array){
    this.isSelf  = isSelfPage;
    this.loginUserId = currentLoginUserId;
    // With a null context the inflater stays null, and getCount then reports zero rows, so getView
    // is never asked to inflate.
    if (context != null) {
      inflater = LayoutInflater.from(context);
    }
    content = array; 
  }
  
  @Override
  public int getCount() {
    // Zero when either the inflater or the list is missing, e.g. a null context with a three-user
    // list still yields 0.
    return (inflater!=null && content!=null) ? content.size() : 0;
  }
  
  @Override
  public Object getItem(int position) {
    return content != null? content.get(position) : null;
  }

  @Override
  public long getItemId(int position) {
    return position;
  }
  
  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    ImageLoader imageLoader = ImageLoader.getInstance();
    RelationshipHolder holder = null;
    // A null convertView means no recycled row, so the layout is inflated and its views are cached
    // in a new holder; otherwise the holder saved by setTag is reused.
    if (convertView == null) {
      holder = new RelationshipHolder();
      convertView = inflater.inflate(R.layout.item_relationship, parent, false);
      holder.layout = (RelativeLayout)convertView.findViewById(R.id.relationship_item);
      holder.avatar = (ImageView)convertView.findViewById(R.id.relationship_avatar);
      holder.username = (TextView)convertView.findViewById(R.id.relationship_username);
      holder.userDescription = (TextView)convertView.findViewById(R.id.relationship_user_description);
      holder.action = (ImageView)convertView.findViewById(R.id.relationship_action);
      convertView.setTag(holder);
    }else{
      holder = (RelationshipHolder)convertView.getTag();
    }
    User item = (User)getItem(position);
    // Tags are rewritten on every bind because a recycled row may last have shown a different
    // user.
    holder.layout.setTag(R.id.tag_user, item);
    holder.avatar.setTag(R.id.tag_user, item);
    holder.username.setTag(R.id.tag_user, item);
    holder.userDescription.setTag(R.id.tag_user, item);
    holder.action.setTag(R.id.tag_user, item);
    imageLoader.displayImage(item.getProfileUrl(), holder.avatar, avatarOption, loadingTracker);
    holder.username.setText(StringUtil.shortenString(item.getUsername()));
    holder.userDescription.setText(item.getDescription());
    // A row for the logged-in user hides the action icon with GONE, so it takes no space; other
    // rows show the icon given by getFollowshipResourceId.
    if(item.getObjectId().equals(this.loginUserId)){
      holder.action.setVisibility(View.GONE);
    }else{
      holder.action.setVisibility(View.VISIBLE);
      holder.action.setImageResource(item.getFollowshipResourceId());
    }
    // Only rows bound after a listener was set get it; userDescription gets no click listener.
    if (listener != null) {
      holder.layout.setOnClickListener(listener);
      holder.username.setOnClickListener(listener);
      holder.avatar.setOnClickListener(listener);
      holder.action.setOnClickListener(listener);
    }
    return convertView;
  }
  
  public void setOnClickListener(View.OnClickListener clickListener){
    listener = clickListener;
  }

  public List<User> getList() {
    return content;
  }

}
