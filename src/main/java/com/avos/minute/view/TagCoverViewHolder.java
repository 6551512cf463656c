/*
 * Holds the ViewPager of a tag cover row for reuse.
 */
package com.avos.minute.view;

import android.support.v4.view.ViewPager;

public class TagCoverViewHolder {

	public ViewPager pager;
	
	public TagCoverViewHolder() {

	}
}
