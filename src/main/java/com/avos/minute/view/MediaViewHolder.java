/*
 * Caches the views of one media feed row so a reused row can be filled again without looking them
 * up: the author's avatar, name, location, age and description, the thumbnail and icons, the like,
 * comment, share and more buttons, the like and comment areas, the video frame and loading bar,
 * plus a Media reference.
 */
package com.avos.minute.view;

import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.avos.minute.data.Media;

public class MediaViewHolder {

	public ImageView  avatar;
	public TextView   username;
	public TextView   location;
	public TextView   timeago;
	public TextView   description;
	public TextView   playStats;

	public ImageView  thumbnail;
	public ImageView  towerIcon;
	public ImageView  locationIcon;
	public ImageView descriptionIcon;
	public TextView   towerText;
	public ImageView  videoLikeIcon;

	public ImageButton like;
	public ImageButton comment;
	public ImageButton shareButton;
	public TextView    showAllComments;
	public ImageButton moreAction;

	public RelativeLayout towerInfo;
	public RelativeLayout videoLikes;
	public LinearLayout videoComments;

	public Media targetMedia;
	
	public ImageView recoView;
	
	public FrameLayout videoArea;
	
	public ProgressBar loading;

	public TextView videoLikeUsers;

	public MediaViewHolder() {

	}
}
