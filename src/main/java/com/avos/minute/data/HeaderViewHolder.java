/*
 * Holds references to a list row's header views: avatar, user name, elapsed time and location.
 */
package com.avos.minute.data;

import android.widget.ImageView;
import android.widget.TextView;

public class HeaderViewHolder {
	public ImageView avatar;
	public TextView username;
	public TextView timeago;
	public ImageView locationIcon;
	public TextView location;
}
