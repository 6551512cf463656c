/*
 * Holds an ordered list of line layouts, which starts empty for each holder.
 */
package com.avos.minute.data;

import android.widget.LinearLayout;

import java.util.LinkedList;

public class VideoLikeLinesHolder {
	public LinkedList<LinearLayout> lines = new LinkedList<LinearLayout>();
}
