/*
 * Holds an ordered, mutable list of row layouts, starting empty.
 */
package com.avos.minute.view;

import android.widget.LinearLayout;

import java.util.LinkedList;

public class VideoLikeLinesHolder {

	public LinkedList<LinearLayout> lines=new LinkedList<LinearLayout>();
	
	public VideoLikeLinesHolder() {

	}
}
