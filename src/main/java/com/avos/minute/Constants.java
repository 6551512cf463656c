package com.avos.minute;

import android.graphics.Bitmap;
import android.graphics.Color;

public class Constants {

	/**
	 * The verb of each message action, indexed by ActivityItem.action: 0 commented on a video,
	 * 1 liked a video, 2 followed a user, 3 mentioned in a comment, 4 system message. Messages
	 * with a higher action are not shown.
	 */
	public static final int[] ACTIVITY_ACTION_LIST = { R.string.activity_action_comment,
			R.string.activity_action_like, R.string.activity_action_follow,
			R.string.activity_action_mention, R.string.activity_action_system };

	/** Colours of the recorded clips on the shooting progress bar, in turn. */
	public static final int[] CLIP_COLORS = { Color.rgb(255, 204, 0), Color.rgb(255, 153, 0) };

	/** Colour of the last clip while it is marked for removal. */
	public static final int CLIP_REMOVE_COLOR = Color.rgb(230, 40, 40);

	public static final Bitmap.CompressFormat DEFAULT_COMPRESS_FORMAT = Bitmap.CompressFormat.JPEG;
}
