/*
 * Binds a list of Comment objects to comment rows showing an avatar, a shortened username, a
 * time-ago label, and content with clickable mention and tag spans. The adapter keeps the exact
 * list reference it was given and returns it from getList. The activity edits that list in place
 * and then calls notifyDataSetChanged. Rows are recycled through a CommentHolder stored in each
 * view's tag.
 */
package com.avos.minute;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.avos.minute.data.Comment;
import com.avos.minute.data.CommentTag;
import com.avos.minute.data.MentionedUser;
import com.avos.minute.data.User;
import com.avos.minute.tools.ImageFetcherOptions;
import com.avos.minute.util.ImageLoadingTracker;
import com.avos.minute.util.StringUtil;
import com.avos.minute.view.TagSpan;
import com.avos.minute.view.UserSpan;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class CommentAdapter extends BaseAdapter {
  private List<Comment>         comments      = null;
  private LayoutInflater        inflater      = null;
  /**
   * Display options for normal-size avatars, used with loadingTracker when loading each row's
   * profile picture.
   */
  private DisplayImageOptions   avatarOption  = ImageFetcherOptions.getInstance(ImageFetcherOptions.ImageSpec.AVATAR_NORMAL);
  private ImageLoadingTracker   loadingTracker = new ImageLoadingTracker();
  private Context mContext;
  protected int mUsernameColor;
  private int whiteBGColor = 0;
  
  /**
   * Caches a row's child views in the row's tag so recycled rows skip findViewById.
   */
  public static class CommentHolder {
    public ImageView  avatar;
    public TextView   username;
    public TextView   content;
    public TextView   timeago;
    public View       actionView;
  }

  
  /**
   * The list is stored as given, not copied, so changes made through getList show up after
   * notifyDataSetChanged.
   */
  public CommentAdapter(Context context, User wpUser, List<Comment> content, boolean forceDeleteComment) {
    super();
    this.comments = content;
    this.inflater = LayoutInflater.from(context);
    this.mContext = context;
    
    mUsernameColor = context.getResources().getColor(R.color.mainline_username_color);
    whiteBGColor   = context.getResources().getColor(R.color.white_background);
  }
  
  @Override
  public int getCount() {
    // A null list counts as empty.
    return this.comments == null ? 0 : this.comments.size();
  }

  @Override
  public Object getItem(int position) {
    // Returns null for a null list or an out-of-range position; the activity relies on this after
    // subtracting one from the row index.
    return this.comments == null || position < 0 || position >= this.comments.size() ? 
                   null : this.comments.get(position);
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  @Override
  public View getView(final int position, View convertView, ViewGroup parent) {
    ImageLoader    imageLoader = ImageLoader.getInstance();
    CommentHolder  holder = null;

    if (convertView == null) {
      convertView = this.inflater.inflate(R.layout.item_comment, parent, false);
      holder = new CommentHolder();
      holder.avatar = (ImageView) convertView.findViewById(R.id.comment_avatar);
      holder.username = (TextView) convertView.findViewById(R.id.comment_username);
      holder.content = (TextView) convertView.findViewById(R.id.comment_content);
      holder.timeago = (TextView) convertView.findViewById(R.id.comment_timeago);
      convertView.setTag(holder);
    } else {
      holder = (CommentHolder) convertView.getTag();
    }

    // Both the comment and its user are dereferenced below, so the position must be in range and
    // the comment must have a user.
    final Comment item = (Comment) this.getItem(position);
    imageLoader.displayImage(item.getUser().getProfileUrl(),
                             holder.avatar,
                             this.avatarOption,
                             this.loadingTracker);
    // Tapping the avatar or the username opens ProfileActivity for the comment's author with self
    // flag 0. The cast requires the adapter's context to be an Activity.
    holder.avatar.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(mContext, ProfileActivity.class);
            intent.putExtra("com.avos.minute.user_intent", item.getUser());
            intent.putExtra("com.avos.minute.self_intent", 0);
            mContext.startActivity(intent);
            
            ((Activity)mContext).overridePendingTransition(R.anim.slide_in_left,R.anim.slide_out_left); 
        }
    });


    holder.timeago.setText(StringUtil.getTimeAgo(item.getCreated()));
    holder.content.setText(buildClickableComment(item.getContent()),
                           TextView.BufferType.SPANNABLE);
    // LinkMovementMethod lets taps reach the clickable spans in the content.
    holder.content.setMovementMethod(LinkMovementMethod.getInstance());

    holder.username.setText(StringUtil.shortenString(item.getUser().getUsername()));
    holder.username.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
          Intent intent = new Intent(mContext, ProfileActivity.class);
          intent.putExtra("com.avos.minute.user_intent", item.getUser());
          intent.putExtra("com.avos.minute.self_intent", 0);
          mContext.startActivity(intent);
          
          ((Activity)mContext).overridePendingTransition(R.anim.slide_in_left,R.anim.slide_out_left); 
      }
    });
    
    // The background is reset because a recycled row may still carry the gray highlight the
    // activity sets on click.
    convertView.setBackgroundColor(whiteBGColor);
    
    return convertView;
  }
  
  /**
   * Puts a UserSpan over each mention range and a TagSpan over each tag range, both in the
   * username color. Each mentioned user becomes a new User that carries only the matched username.
   */
  private SpannableStringBuilder buildClickableComment(String comment) {
      SpannableStringBuilder  ssb     = new SpannableStringBuilder(comment);    
      
      List<MentionedUser> users = StringUtil.getMentionedUsers(comment);
      for (MentionedUser u : users) {
          User tmpUser = new User();
          tmpUser.setUsername(u.getContent());          
          ssb.setSpan(new UserSpan(mContext, tmpUser, mUsernameColor),
                  u.getStart(),
                  u.getEnd(),
                  0);          
      }
      for (CommentTag t : StringUtil.getTagsInComment(comment)) {
          ssb.setSpan(new TagSpan(mContext, t.getContent(), mUsernameColor), t.getStart(), t.getEnd(), 0);
      }
      
      return ssb;       
  }  
  public List<Comment> getList() {
    return this.comments;
  }
  
}
