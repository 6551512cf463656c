/*
 * Holds the cover image view of a banner row for reuse.
 */
package com.avos.minute.view;

import android.widget.ImageView;

public class BannerViewHolder {

	public ImageView cover;
	
	public BannerViewHolder() {

	}
}
