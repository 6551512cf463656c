/*
 * Binds a list of activity feed items to list rows, reusing inflated rows through a holder kept in
 * each row's tag. Each row shows the sender's avatar and name, a sentence built from a verb chosen
 * by the item's action code, optional text, a thumbnail and a relative time. Its background marks
 * whether the item is newer than the last seen message id. A single click listener, if set, goes
 * on the avatar, name and thumbnail, which it tells apart through view tags set here. Replacing or
 * appending to the list triggers a redraw.
 */
package com.avos.minute;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.avos.minute.data.ActivityItem;
import com.avos.minute.tools.ImageFetcherOptions;
import com.avos.minute.util.ImageLoadingTracker;
import com.avos.minute.util.StringUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class ActivityAdapter extends BaseAdapter {
  private static final int readMessageColor = Color.rgb(240, 240, 240);
  private static final int unreadMessageColor = Color.rgb(255, 255, 255);
  
  private List<ActivityItem> activities = null;
  private LayoutInflater inflater = null;
  /**
   * Indexed by action code, so verbs line up with the order of Constants.ACTIVITY_ACTION_LIST.
   */
  private String[] actionVerbs = new String[Constants.ACTIVITY_ACTION_LIST.length];
  private String youText = null;
  private String videoText = null;
  private DisplayImageOptions avatarOption = ImageFetcherOptions.getInstance(ImageFetcherOptions.ImageSpec.AVATAR_NORMAL);  
  private DisplayImageOptions thumbnailOption = ImageFetcherOptions.getInstance(ImageFetcherOptions.ImageSpec.THUMBNAIL_NORMAL);
  private ImageLoadingTracker loadingTracker = new ImageLoadingTracker();
  private View.OnClickListener onClickListener = null;
  /**
   * When true, sentences are phrased as done to the current user, and the thumbnail slot never
   * shows another user's avatar.
   */
  private boolean actionToMe = false;
  /**
   * Items with an id above this are drawn as unread.
   */
  private int lastMessageId = 0;
  
  public ActivityAdapter(Context context, List<ActivityItem> content, boolean actionToMe, int lastMsgId) {
    for(int i=0;i<Constants.ACTIVITY_ACTION_LIST.length;++i){
      actionVerbs[i] = context.getResources().getString(Constants.ACTIVITY_ACTION_LIST[i]);
    }
    youText = context.getResources().getString(R.string.text_activity_you);
    videoText = context.getResources().getString(R.string.profile_own_video_text);
    inflater = LayoutInflater.from(context);
    activities = content;
    this.actionToMe = actionToMe;
    this.lastMessageId = lastMsgId;
  }

  public boolean getTabSelection() {
    return actionToMe;
  }

  public void updateTabSelection(boolean actionToMe) {
    this.actionToMe = actionToMe;
  }
  
  @Override
  public int getCount() {
    // A null list is shown as empty rather than failing.
    return activities == null ? 0 : activities.size();
  }

  @Override
  public Object getItem(int position) {
    return activities == null ? null : activities.get(position);
  }

  @Override
  public long getItemId(int position) {
    // Row ids are positions, so they do not stay with an item when the list changes.
    return position;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    ActivityItemHolder holder;
    final ImageLoader imageLoader = ImageLoader.getInstance();
    
    // A fresh row is inflated and its child views looked up once; recycled rows get them back from
    // the tag.
    if (convertView == null){
      holder = new ActivityItemHolder();
      convertView = inflater.inflate(R.layout.item_activity, parent, false);
      holder.avatar = (ImageView) convertView.findViewById(R.id.activity_avatar);
      holder.username = (TextView) convertView.findViewById(R.id.activity_username);
      holder.action = (TextView) convertView.findViewById(R.id.activity_action_text);
      holder.timeAgo = (TextView) convertView.findViewById(R.id.activity_timeago);
      holder.mediaThumb = (ImageView) convertView.findViewById(R.id.activity_video_thumb);
      holder.actionContent = (TextView)convertView.findViewById(R.id.activity_content);
      convertView.setTag(holder);
    }else{
      holder = (ActivityItemHolder)convertView.getTag();
    }
    
    final ActivityItem item = (ActivityItem)getItem(position);
    
    // make the message READ/UNREAD
    final int curId = Integer.valueOf(item.getObject_id());
    if(curId > lastMessageId){
      convertView.setBackgroundColor(unreadMessageColor);
    }else{
      convertView.setBackgroundColor(readMessageColor);
    }
    
    imageLoader.displayImage(item.getFrom_user().getProfileUrl(), holder.avatar,
        avatarOption, loadingTracker);
    holder.avatar.setTag(R.id.tag_user, item.getFrom_user());
    // The listener only reaches rows bound after setOnClickListener; rows already drawn keep what
    // they had.
    if(onClickListener != null){
      holder.avatar.setOnClickListener(onClickListener);
      holder.username.setOnClickListener(onClickListener);
    }
    
    // Visibility is reset first because a recycled row may have been hidden for action 4 or 5.
    holder.username.setVisibility(View.VISIBLE);
    if(5 == item.getAction() ||
       4 == item.getAction()){
      holder.username.setVisibility(View.GONE);
    }else{
      holder.username.setText(StringUtil.shortenString(item.getFrom_user().getUsername()));
      holder.username.setTag(R.id.tag_user, item.getFrom_user());
    }
    
    String verb = "";
    // Action codes outside the verb array yield an empty verb instead of an index error.
    if(0 <= item.getAction() && item.getAction() < actionVerbs.length){
      verb = actionVerbs[item.getAction()];
    }
    holder.action.setText(StringUtil.buildActionString(verb,
        item.getAction(), actionToMe, item.getTarget(), youText, videoText));
    
    // Text content is shown only for actions 0, 3 and 4, and only when it is non-empty; otherwise
    // the view is hidden so a recycled row loses old text.
    if((item.getAction() == 0 ||
        item.getAction() == 3 ||
        item.getAction() == 4) &&
        !StringUtil.empty(item.getContent())){
      holder.actionContent.setText(item.getContent());
      holder.actionContent.setVisibility(View.VISIBLE);
    }else{
      holder.actionContent.setVisibility(View.GONE);
    }
    
    // Action 2, or an item without media, puts the target user's avatar in the thumbnail slot,
    // tagged with that user; otherwise the media thumbnail is shown, tagged with the media.
    // Example: action 2 with a target shows the target's avatar when actionToMe is false, and
    // hides the slot when it is true.
    if(item.getAction() == 2 || item.getMedia() == null){
      if(!actionToMe && item.getTarget() != null){
        holder.mediaThumb.setVisibility(View.VISIBLE);
        holder.mediaThumb.setTag(R.id.tag_user, item.getTarget());
        holder.mediaThumb.setTag(R.id.tag_position, position);
        holder.mediaThumb.setTag(R.id.tag_action, item.getAction());
        // The placeholder is set first so a recycled row does not show the previous image while
        // the new one loads.
        holder.mediaThumb.setImageResource(R.drawable.video_thumb_placeholder);          
        imageLoader.displayImage(item.getTarget().getProfileUrl(), holder.mediaThumb, avatarOption, loadingTracker);
        
        if(onClickListener != null){
          holder.mediaThumb.setOnClickListener(onClickListener);
        }        
      }else{
        holder.mediaThumb.setVisibility(View.GONE);
      }
    }else{
      holder.mediaThumb.setTag(R.id.tag_action, item.getAction());
      holder.mediaThumb.setVisibility(View.VISIBLE);
      holder.mediaThumb.setTag(R.id.tag_media, item.getMedia());
      holder.mediaThumb.setTag(R.id.tag_position, position);      
      holder.mediaThumb.setImageResource(R.drawable.video_thumb_placeholder);
      imageLoader.displayImage(item.getMedia().getThumbnailUrl(), holder.mediaThumb, thumbnailOption, loadingTracker);
      
      if(onClickListener != null){
        holder.mediaThumb.setOnClickListener(onClickListener);
      }
    }

    holder.timeAgo.setText(StringUtil.getTimeAgo(item.getUpdated()));
    
    
    return convertView;
  }
  
  public void setOnClickListener(View.OnClickListener listener){
    onClickListener = listener;
  }
  
  public List<ActivityItem> getList(){
    return activities;
  }
  
  /**
   * When replaceFlag is false, the new items are appended to the current list object, which must
   * then be non-null.
   */
  public void updateContentList(List<ActivityItem> list,boolean replaceFlag){
    if(replaceFlag){
      activities = list;
    }else{
      activities.addAll(list);
    }
    this.notifyDataSetChanged();
  }
  public static class ActivityItemHolder {
    public ImageView avatar;
    public TextView username;
    public TextView action;
    public TextView actionContent;
    public TextView timeAgo;
    public ImageView mediaThumb;
  }  
}
