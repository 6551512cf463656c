/*
 * Binds a list of Media items to scrolling rows, creating each row from the item_video layout once
 * and caching its child views in a MediaViewHolder stored as the row's tag, so recycled rows skip
 * the lookups. getView then fills the header, tower, badge, thumbnail, description, comment and
 * like areas for one item, pulling images through the shared ImageLoader. Comment, description and
 * like text become spannable strings whose user and tag spans come from the two private builders.
 * Most taps go to one shared listener; each tapped view carries the Media, and often its position,
 * as view tags, so that listener can tell which row was hit.
 */
package com.avos.minute;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.avos.minute.data.Comment;
import com.avos.minute.data.CommentTag;
import com.avos.minute.data.Like;
import com.avos.minute.data.Media;
import com.avos.minute.data.MentionedUser;
import com.avos.minute.data.User;
import com.avos.minute.tools.ImageFetcherOptions;
import com.avos.minute.util.ImageLoadingTracker;
import com.avos.minute.util.StringUtil;
import com.avos.minute.view.MediaViewHolder;
import com.avos.minute.view.TagSpan;
import com.avos.minute.view.UserSpan;
import com.avos.minute.view.VideoLikeLinesHolder;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.Collections;
import java.util.List;

/**
 * Every row uses one view type and there are no auxiliary rows, so positions map straight onto
 * mediaList indexes.
 */
public class MediaListAdapter extends BaseAdapter {
    private static final String TAG = MediaListAdapter.class.getSimpleName();
    /**
     * Held by reference, not copied; getCount and getItem read it live, so the owner must notify
     * the adapter after changing it.
     */
    protected List<Media> mediaList = null;
    protected Context mContext = null;
    protected LayoutInflater inflater = null;
    /**
     * Read each time getView binds a row, so rows bound before setOnClickListener keep the earlier
     * value; only the like-count text and the touch-driven buttons read the field at tap time.
     */
    protected View.OnClickListener onClickListener = null;
    protected DisplayImageOptions avatarOption = ImageFetcherOptions
            .getInstance(ImageFetcherOptions.ImageSpec.AVATAR_NORMAL);
    protected DisplayImageOptions thumbnailOption = ImageFetcherOptions
            .getInstance(ImageFetcherOptions.ImageSpec.THUMBNAIL_NORMAL);
    /**
     * One tracker is passed to every displayImage call, for both avatars and thumbnails.
     */
    protected ImageLoadingTracker loadingTracker = new ImageLoadingTracker();
    /*
     * Formatting strings and colors, loaded once when the adapter is
     * constructed instead of in every getView() call
     */
    protected String mTowerOwnerFormat;
    protected String mTowerParticipantFormat;
    protected String mShowAllComments;
    protected String mLikeUserCounter;
    protected int mUsernameColor;
    protected String mPlaystatsFormat;

    /**
     * Only CELL_TYPE_MEDIA is returned by getItemViewType; the other two values are unused here.
     */
    protected static final int CELL_TYPE_MEDIA = 0,
            CELL_TYPE_BANNER = 1,
            CELL_TYPE_EVENT = 2;

    /**
     * All format strings and the username color are resolved here from ctx, so the adapter keeps
     * that Context for its lifetime and needs a live one for spans and activity launches.
     */
    public MediaListAdapter(Context ctx, List<Media> content) {
        mContext = ctx;
        inflater = LayoutInflater.from(ctx);
        mediaList = content;

        mTowerOwnerFormat = ctx.getResources()
                .getString(R.string.label_text_format_tower_holder);
        mTowerParticipantFormat = ctx.getResources()
                .getString(R.string.label_text_format_tower_participant);
        mShowAllComments = ctx.getResources().getString(
                R.string.text_show_all_comments);
        mLikeUserCounter = ctx.getResources().getString(
                R.string.text_like_user_count);
        mUsernameColor = ctx.getResources().getColor(R.color.mainline_username_color);
        mPlaystatsFormat = ctx.getResources().getString(R.string.play_stats_format);
    }
    /*
     * Returns the count of all auxiliary items, NOT including Media.
     */
    public int getAuxItemsCount() {
        // Always zero here, matching getCount, which counts only media.
        return 0;
    }

    public int getCount() {
        return mediaList == null ? 0 : mediaList.size();
    }

    public int getViewTypeCount() {
        return 1;
    }

    /**
     * Must stay below getViewTypeCount, which is 1, so the only valid value is 0.
     */
    public int getItemViewType(int position) {
        // TODO depending on viewtypecount, return the correct viewtype
        return CELL_TYPE_MEDIA;
    }

    /**
     * Gives null for a null list or an out-of-range position; getView casts and dereferences the
     * result without a check, so it relies on positions from getCount.
     */
    public Object getItem(int position) {
        return (mediaList != null && position >= 0 && position < mediaList.size()) ? mediaList
                .get(position) : null;
    }

    /**
     * The position doubles as the id, so ids are not stable when the list changes.
     */
    public long getItemId(int position) {
        return position;
    }

    /**
     * A recycled row keeps every visibility, text and listener from its previous item, which is
     * why each section below sets both its shown and hidden state.
     */
    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        ImageLoader imageLoader = ImageLoader.getInstance();
        final MediaViewHolder holder;
        // The instanceof check also makes sure a convertView carrying some other tag is never
        // cast; such a view is ignored and a fresh row is inflated.
        if (convertView != null && convertView.getTag() instanceof MediaViewHolder) {
            holder = (MediaViewHolder) convertView.getTag();
        } else {
            holder = new MediaViewHolder();
            final VideoLikeLinesHolder likeLine = new VideoLikeLinesHolder();
            convertView = inflater.inflate(R.layout.item_video, parent, false);
            //video_head
            holder.avatar = (ImageView) convertView.findViewById(R.id.video_author_avatar);
            holder.username = (TextView) convertView.findViewById(R.id.video_author_name);
            holder.locationIcon = (ImageView) convertView.findViewById(R.id.video_author_location_icon);
            holder.location = (TextView) convertView.findViewById(R.id.video_author_location);
            holder.timeago = (TextView) convertView.findViewById(R.id.video_author_timeago);
            //video body
            holder.thumbnail = (ImageView) convertView.findViewById(R.id.video_thumb);
            holder.videoArea = (FrameLayout) convertView.findViewById(R.id.video_area);
            holder.playStats = (TextView) convertView.findViewById(R.id.video_plays);
            holder.recoView = (ImageView) convertView.findViewById(R.id.video_recommend);
            holder.loading = (ProgressBar) convertView.findViewById(R.id.loading);
            //video like info area
            holder.videoLikes = (RelativeLayout) convertView.findViewById(R.id.video_like_info);
            //video info area
            holder.description = (TextView) convertView.findViewById(R.id.video_description);
            holder.showAllComments = (TextView) convertView.findViewById(R.id.show_all_comments);
            holder.descriptionIcon = (ImageView) convertView.findViewById(R.id.video_description_icon);
            //video action
            holder.like = (ImageButton) convertView.findViewById(R.id.video_action_like);
            holder.comment = (ImageButton) convertView.findViewById(R.id.video_action_comment);
            holder.videoComments = (LinearLayout) convertView.findViewById(R.id.video_user_comments_list);
            holder.videoLikeUsers = (TextView) convertView.findViewById(R.id.video_like_user_list);
            holder.videoLikeIcon = (ImageView) convertView.findViewById(R.id.video_like_icon);
            holder.moreAction = (ImageButton) convertView.findViewById(R.id.video_action_more);
            holder.shareButton = (ImageButton) convertView.findViewById(R.id.video_action_share);
            // The like-users text view carries its own VideoLikeLinesHolder tag, which getView
            // does not read again.
            holder.videoLikeUsers.setTag(likeLine);
            //tower area
            holder.towerInfo = (RelativeLayout) convertView.findViewById(R.id.video_tower_info);
            holder.towerIcon = (ImageView) convertView.findViewById(R.id.video_tower_icon);
            holder.towerText = (TextView) convertView.findViewById(R.id.video_tower_text);
            // Stored only after every child lookup is done, so later passes for this row can take
            // the holder straight from the tag.
            convertView.setTag(holder);
        }

        // The tower strip shows only when the item has a non-empty tower id and at least one
        // tower; the top of a tower is the item whose tower id equals its own object id.
        Media media = (Media) getItem(position);
        // video head area
        if (!StringUtil.empty(media.getTower_id()) && media.getTowers() > 0) {
            String towertextFormat = "";
            // if media is the top of the tower
            if (media.getTower_id().equals(media.getObject_id())) {
                towertextFormat = mTowerOwnerFormat;
            } else {
                towertextFormat = mTowerParticipantFormat;
            }
            // The shown count is towers plus one, so an item with getTowers() of 2 is formatted
            // with 3.
            holder.towerText.setText(String.format(towertextFormat, media.getTowers() + 1));
            holder.towerInfo.setVisibility(View.VISIBLE);
        } else {
            holder.towerInfo.setVisibility(View.GONE);
        }
        // visibility of recommendation and privacy labels
        if (media.getFlag() == -1) {
            // The flag check comes first, so a flag of -1 shows the reco badge even when privacy
            // is 0 or 1; privacy 0 gives the only-me badge, 1 the friends badge, and any other
            // value hides the view.
            holder.recoView.setVisibility(View.VISIBLE);
            holder.recoView.setImageResource(R.drawable.reco);
        } else if (media.getPrivacy() == 0) {
            holder.recoView.setVisibility(View.VISIBLE);
            holder.recoView.setImageResource(R.drawable.only_me);
        } else if (media.getPrivacy() == 1) {
            holder.recoView.setVisibility(View.VISIBLE);
            holder.recoView.setImageResource(R.drawable.only_friends);
        } else {
            holder.recoView.setVisibility(View.GONE);
        }
        // plays
        holder.playStats.setText(String.format(mPlaystatsFormat, media.getPlays()));
        // user avatar
        imageLoader.displayImage(media.getUser().getProfileUrl(),
                holder.avatar, avatarOption, loadingTracker);
        // username
        holder.username.setText(StringUtil.shortenString(media.getUser().getUsername()));
        // Bundle given objects via Tag
        holder.avatar.setTag(R.id.tag_media, media);
        // Avatar, username, tower icon and tower text all share the one listener and carry only
        // the Media tag, not the position.
        holder.avatar.setOnClickListener(onClickListener);

        holder.username.setTag(R.id.tag_media, media);
        holder.username.setOnClickListener(onClickListener);

        holder.towerIcon.setTag(R.id.tag_media, media);
        holder.towerIcon.setOnClickListener(onClickListener);

        holder.towerText.setTag(R.id.tag_media, media);
        holder.towerText.setOnClickListener(onClickListener);

        // location
        if (StringUtil.empty(media.getLocation())) {
            holder.location.setVisibility(View.GONE);
            holder.locationIcon.setVisibility(View.GONE);
        } else {
            holder.location.setVisibility(View.VISIBLE);
            holder.locationIcon.setVisibility(View.VISIBLE);
            holder.location.setText(media.getLocation());
        }

        // timeago
        // :TODO update time ago everyminute.
        holder.timeago.setText(StringUtil.getTimeAgo(media.getCreated()));
        // The placeholder is set before the load starts, so a recycled row does not keep the
        // previous item's thumbnail while the new one loads.
        holder.thumbnail.setImageResource(R.drawable.video_thumb_placeholder);
        imageLoader.displayImage(media.getThumbnailUrl(), holder.thumbnail,
                thumbnailOption, loadingTracker);

        // Show all comments
        int total = media.getComments();
        // A null partial list counts as zero loaded comments.
        int parts = media.getPartComments() == null ? 0 : media.getPartComments().size();
        // The link shows only when the server total exceeds the loaded comments: a total of 7 with
        // 3 loaded shows it, formatted with 7, while 3 of 3 hides it.
        if (total > parts) {
            holder.showAllComments.setVisibility(View.VISIBLE);
            holder.showAllComments.setText(String.format(mShowAllComments, total));
            holder.showAllComments.setTextColor(mUsernameColor);
            holder.showAllComments.setOnClickListener(onClickListener);
            holder.showAllComments.setTag(R.id.tag_media, media);
            holder.showAllComments.setTag(R.id.tag_position, position);
        } else {
            holder.showAllComments.setVisibility(View.GONE);
        }
        // The description is laid out like a comment, as "author:text", so the author name becomes
        // a clickable UserSpan.
        if (StringUtil.empty(media.getDescription())) {
            holder.descriptionIcon.setVisibility(View.GONE);
            holder.description.setVisibility(View.GONE);
        } else {
            holder.descriptionIcon.setVisibility(View.VISIBLE);
            holder.description.setVisibility(View.VISIBLE);
            holder.description
                    .setText(buildClickableComment(media.getUser().getUsername(),
                            media.getDescription(), media.getUser()),
                            TextView.BufferType.SPANNABLE);
            // LinkMovementMethod is what lets taps reach the clickable spans in this text view.
            holder.description.setMovementMethod(LinkMovementMethod.getInstance());
        }

        // thumbnail click
        holder.thumbnail.setOnClickListener(onClickListener);
        // Besides media and position, the thumbnail carries the holder and the whole row view, so
        // the listener can work inside the row that was tapped.
        holder.thumbnail.setTag(R.id.tag_media, media);
        holder.thumbnail.setTag(R.id.tag_position, position);
        holder.thumbnail.setTag(R.id.tag_video_holder, holder);
        holder.thumbnail.setTag(R.id.tag_parent_view, convertView);
        // like info
        if (media.getLikes() <= 0) {
            // The like section is hidden when the count is zero or negative.
            holder.videoLikes.setVisibility(View.GONE);
        } else {
            holder.videoLikes.setVisibility(View.VISIBLE);
        }
        // video have been liked by me
        holder.like.setImageResource(media.isLiked() ? R.drawable.ic_v_liked
                : R.drawable.ic_v_like);
        // The heart icon reflects isLiked at bind time; it changes only when the row is bound
        // again.
        holder.like.setOnClickListener(onClickListener);
        holder.like.setTag(R.id.tag_media, media);
        holder.like.setTag(R.id.tag_position, position);
        // Old comment views are cleared first because a recycled row still holds the previous
        // item's comments.
        holder.videoComments.removeAllViews();
        // One item_video_comment view is inflated per loaded comment, with none for a null list,
        // so rows with many loaded comments inflate that many views on every bind.
        for (Comment cc : media.getPartComments() == null ? Collections.<Comment>emptyList() : media.getPartComments()) {
            View v = this.inflater.inflate(R.layout.item_video_comment,
                    parent, false);
            TextView comment = (TextView) v.findViewById(R.id.video_comment);
            // construct the comment
            comment.setText(
                    buildClickableComment(cc.getUser().getUsername(),
                            cc.getContent(), cc.getUser()),
                    TextView.BufferType.SPANNABLE);
            comment.setMovementMethod(LinkMovementMethod.getInstance());
            holder.videoComments.addView(v);
        }
        if (media.getLikes() > 0) {
            // The measured size is not read anywhere in this method.
            holder.videoLikeIcon.measure(0, 0);

            // Up to five likes, the names are listed with a span each; above five, only the count
            // is shown.
            if (media.getLikes() <= 5) {
                // Clears any listener a recycled row got in the above-five branch, so taps here
                // reach only the name spans.
                holder.videoLikeUsers.setOnClickListener(null);
                // list the users who liked the video

                holder.videoLikeUsers.setText(
                        buildVideoLikeUsers(media.getPartLikes()),
                        TextView.BufferType.SPANNABLE);
                holder.videoLikeUsers.setMovementMethod(LinkMovementMethod.getInstance());
            } else {
                // The count is joined straight to the counter string, so 12 likes gives "12"
                // followed by mLikeUserCounter with no separator.
                holder.videoLikeUsers.setText(new StringBuilder()
                        .append(media.getLikes()).append(mLikeUserCounter).toString());
                holder.videoLikeUsers.setTextColor(mUsernameColor);
                // start user list activity
                holder.videoLikeUsers.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The Intent takes the Media by calling getItem when tapped, not when
                        // bound, so it reads whatever the list holds at that position at tap time.
                        Intent i = new Intent(mContext, LikeUserListActivity.class);
                        i.putExtra("com.avos.minute.media_intent", (Media) getItem(position));
                        mContext.startActivity(i);
                        ((Activity) mContext).overridePendingTransition(R.anim.slide_in_left,
                                R.anim.slide_out_left);
                    }

                });
            }
        }
        // video action bar.
        holder.comment.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Comment, share and more buttons each get a touch listener that swaps in a
                // pressed icon on ACTION_DOWN and calls the shared click listener on ACTION_UP.
                switch (event.getAction()) {

                    case MotionEvent.ACTION_DOWN:
                        holder.comment.setImageResource(R.drawable.ic_v_comment_down);
                        break;
                    case MotionEvent.ACTION_UP:
                        // The listener is read at tap time, so a listener set after binding still
                        // gets the event.
                        if (onClickListener != null) {
                            try {
                                // Waits 100 ms before calling the listener, on the thread that
                                // delivers touch events; an interruption is caught and ignored.
                                Thread.sleep(100);
                            } catch (
                            Exception e) {
                            }
                            onClickListener.onClick(v);
                        }
                    // ACTION_UP has no break and falls into this case, so the normal icon comes
                    // back after both a release and a cancel.
                    case MotionEvent.ACTION_CANCEL:
                        holder.comment.setImageResource(R.drawable.ic_v_comment);
                }
                // Returning true consumes every event, so these buttons get no ordinary click
                // events and act only through this touch path.
                return true;
            }
        });

        holder.comment.setTag(R.id.tag_media, media);
        holder.comment.setTag(R.id.tag_position, position);

        holder.shareButton.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {

                    case MotionEvent.ACTION_DOWN:
                        holder.shareButton.setImageResource(R.drawable.ic_v_share_down);
                        break;
                    // Unlike the comment button, the share click is forwarded with no delay.
                    case MotionEvent.ACTION_UP:
                        if (onClickListener != null) {
                            onClickListener.onClick(v);
                        }
                    // Reached both by falling through from ACTION_UP and on ACTION_CANCEL, so the
                    // share icon always resets.
                    case MotionEvent.ACTION_CANCEL:
                        holder.shareButton.setImageResource(R.drawable.ic_v_share);
                }
                return true;
            }
        });

        holder.shareButton.setTag(R.id.tag_media, media);
        holder.shareButton.setTag(R.id.tag_position, position);
        // more action touch pattern.
        holder.moreAction.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {

                    case MotionEvent.ACTION_DOWN:
                        holder.moreAction.setImageResource(R.drawable.ic_v_more_down);
                        break;
                    // Same touch pattern as share: no delay, then a fall-through that restores the
                    // normal icon.
                    case MotionEvent.ACTION_UP:
                        if (onClickListener != null) {
                            onClickListener.onClick(v);
                        }
                    case MotionEvent.ACTION_CANCEL:
                        holder.moreAction.setImageResource(R.drawable.ic_v_more);
                }
                return true;
            }
        });
        holder.moreAction.setTag(R.id.tag_media, media);
        holder.moreAction.setTag(R.id.tag_position, position);

        // The returned view may be the recycled convertView or a freshly inflated one, and its tag
        // always holds the holder.
        return convertView;
    }

    /**
     * Builds "username:comment" with clickable spans for the author, the
     * mentioned users and the tags.
     */
    private SpannableStringBuilder buildClickableComment(String username, String comment,
            User user) {
        // A null username becomes empty, so the text starts with ":" and the author span has zero
        // length.
        if (null == username) {
            username = "";
        }
        // Mentions and tags are found in this joined text, so their offsets line up with the
        // builder; a username that itself looks like a mention or tag would be matched too.
        String entireComment = new StringBuilder().append(username).append(":")
                .append(comment).toString();
        SpannableStringBuilder ssb = new SpannableStringBuilder(entireComment);

        // setup username
        // The author span covers only the username, [0, username.length()). For "bob:hi", that is
        // [0,3), which leaves the colon and the text unstyled.
        ssb.setSpan(new UserSpan(mContext, user, mUsernameColor), 0, username.length(), 0);
        // setup mentioned users
        List<MentionedUser> users = StringUtil.getMentionedUsers(entireComment);
        // Each mention gets a new User that has only its username set, so the span carries just
        // the name.
        for (MentionedUser u : users) {
            // A fresh User is made per mention, so spans never share an instance.
            User tmpUser = new User();
            tmpUser.setUsername(u.getContent());
            ssb.setSpan(new UserSpan(mContext, tmpUser, mUsernameColor),
                    u.getStart(), u.getEnd(), 0);
        }
        // setup tags
        List<CommentTag> tags = StringUtil.getTagsInComment(entireComment);
        // Tag spans are added after the user spans; where ranges overlap, the builder keeps both.
        for (CommentTag t : tags) {
            ssb.setSpan(new TagSpan(mContext, t.getContent(), mUsernameColor),
                    t.getStart(), t.getEnd(), 0);
        }
        return ssb;
    }

    /**
     * Gives a comma-separated name list, with no spaces, in list order, each name carrying a
     * UserSpan for its liker.
     */
    private SpannableStringBuilder buildVideoLikeUsers(List<Like> likeList) {
        StringBuilder s = new StringBuilder();
        // Every name but the last gets a trailing comma; for a single like the loop does not run
        // and only the last-name step below adds text.
        for (int i = 0; i < likeList.size() - 1; i++) {
            String username = likeList.get(i).getUser().getUsername();
            s.append(username);
            s.append(",");
        }
        // make the last one without comma.
        if (likeList.size() > 0) {
            // An empty list skips this step and gives an empty builder with no spans.
            s.append(likeList.get(likeList.size() - 1).getUser().getUsername());
        }
        SpannableStringBuilder ssb = new SpannableStringBuilder(s.toString());

        // left tracks where each name starts, stepping past the name and its comma, so the offsets
        // must match the string built above.
        int left = 0;
        int right = 0;
        for (Like l : likeList) {
            // For names "ann" and "bo" the text is "ann,bo": the first span is [0,3), left moves
            // to 4, and the second is [4,6).
            right = left + l.getUser().getUsername().length();
            ssb.setSpan(new UserSpan(mContext, l.getUser(), mUsernameColor),
                    left, right, 0);
            left = right + 1;
            // right is computed again from left at the top of each pass, so this step does not
            // change any span.
            right += 1;
        }
        return ssb;
    }

    /**
     * Affects only views bound after this call, apart from the touch-driven buttons and the
     * like-count text, which read the field when tapped; call notifyDataSetChanged to rebind
     * visible rows.
     */
    public void setOnClickListener(View.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    /**
     * Returns the adapter's own list, not a copy, so changes to it show up in this adapter.
     */
    public List<Media> getList() {
        return this.mediaList;
    }
}
