/*
 * Holds references to a media row's views: the video area with its thumbnail and loading bar, the
 * description, the likes and comments sections, and the like, comment and more-action buttons.
 */
package com.avos.minute.data;

import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class MediaViewHolder {
	public LinearLayout video;
	public ImageView thumbnail;
	public ProgressBar loading;
	
	public TextView description;
	public ImageView descriptionIcon;
	
	public RelativeLayout videoLikes;
	public TextView videoLikeUsers;
	public ImageView videoLikeIcon;
	public LinearLayout videoComments;
	
	public ImageButton like;
	public ImageButton comment;
	public ImageButton moreAction;
}
