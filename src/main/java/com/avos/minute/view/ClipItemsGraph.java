/*
 * Renders recorded clips as one horizontal bar: each clip is a coloured rectangle sized by its
 * share of the duration limit, then the live recording segment, then a translucent dark overlay
 * over unused time. Clips arrive through setClips or addClip and live progress through
 * setActiveRecordingTime; mTimestamps holds running offsets whose last entry is the total
 * duration. Every mutator calls invalidate so onDraw repaints.
 */
package com.avos.minute.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.avos.minute.Constants;
import com.avos.minute.data.ClipItem;
import com.avos.minute.util.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws a graph of clips.
 */
public class ClipItemsGraph extends View {
	private static final String TAG = ClipItemsGraph.class.getSimpleName();

	/** Paint for the drawing tasks. */
	private Paint mPaint;
	
	/** Clip items to draw. */
	private List<ClipItem> mClips;
	
	/** Clips' position offset on recording panel. */
	private List<Long> mTimestamps;
	
	/** Current active recording progress size. */
	private long mActiveRecordingTime = 0;
	
	/** Recording duration limit. */
	private long durationLimit = 0;
	
	/** To indicate recording position on screen, and make the graph looks clean too. */
	private float mIndicatorLeft = 0;
	
	/**
	 * When true, onDraw paints the last clip in the removal colour.
	 */
	private boolean prepare2RemoveLatestClip = false;

	public ClipItemsGraph(Context context, AttributeSet attrs) {
		super(context, attrs);
		mClips = new ArrayList<ClipItem>();
		mTimestamps = new ArrayList<Long>();
		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mActiveRecordingTime = 0;
		durationLimit = 0;
		prepare2RemoveLatestClip = false;
	}
	
	public void setDurationLimit(long limit) {
		durationLimit = limit;
	}

	/**
	 * Set the clips to be display on panel.
	 * @param clips ClipItems to draw on the graph.
	 */
	public void setClips(List<? extends ClipItem> clips) {
		mClips.clear();
		mTimestamps.clear();
		long timestamp = 0;
		if (clips != null) {
			for (ClipItem mi : clips) {
				mClips.add(mi);
				mTimestamps.add(Long.valueOf(timestamp));
				timestamp += mi.getDuration();
			}
		}
		
		// Appends the closing total, giving one more offset than clips: durations 2000 and 3000
		// give [0, 2000, 5000], and no clips gives [0].
		mTimestamps.add(Long.valueOf(timestamp));
		invalidate();
	}
	
	public long getTotalDuration() {
		return mTimestamps.size() > 0 ? mTimestamps.get(mTimestamps.size() - 1) : 0; 
	}
	
	public void addClip(ClipItem clip) {
		mClips.add(clip);
		// Appends the new running total and zeroes the live segment, so it is no longer drawn.
		mTimestamps.add(Long.valueOf((long) (getTotalDuration() + clip.getDuration())));
		mActiveRecordingTime = 0;
		invalidate();
	}
	
	public void prepareRemoveLatestClip() {
		prepare2RemoveLatestClip = true;
		invalidate();
	}
	
	public void cancelRemoveLatestClip() {
		prepare2RemoveLatestClip = false;
		invalidate();
	}
	
	public void removeLatestClip() {
		// The pending-removal flag is cleared even when there is no clip to remove.
		prepare2RemoveLatestClip = false;
		if (mClips.size() > 0) {
			mClips.remove(mClips.size() - 1);
			mTimestamps.remove(mTimestamps.size() - 1);
			invalidate();
		}
	}
	
	/**
	 * A live recording.
	 * @param t current active recording duration.
	 */
	public void setActiveRecordingTime(long t) {
		mActiveRecordingTime = t;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int w = canvas.getWidth();
		int h = canvas.getHeight();
		// With no clips and no live recording, the whole bar is dimmed instead.
		if (!Utils.isNullOrEmptyList(mClips) || mActiveRecordingTime != 0) {
			long totalTime = mActiveRecordingTime + getTotalDuration();
			float offsetX = 0;
			for (int i = 0; i < mClips.size(); i++) {
				ClipItem mi = mClips.get(i);
				// Width scales against durationLimit, not the recorded total: with a 10000 ms
				// limit on a 400 px canvas, a 2500 ms clip is 100 px wide; expects
				// setDurationLimit to have set a positive limit.
				float wClip = ((float) mi.getDuration() / durationLimit) * (float) w;
				
				if (prepare2RemoveLatestClip && i == mClips.size() - 1) {
					mPaint.setColor(Constants.CLIP_REMOVE_COLOR);
				} else {
					mPaint.setColor(Constants.CLIP_COLORS[i % Constants.CLIP_COLORS.length]);
				}
				
				// Subtracting 2 px leaves a gap between neighbouring segments.
				canvas.drawRect(offsetX, 0, offsetX + wClip - 2, h, mPaint);
				offsetX += wClip;
			}
			
			if (mActiveRecordingTime > 0) {
				float wCurrentRecording = ((float) mActiveRecordingTime / durationLimit) * (float) w;
				// The live segment takes the next colour in the cycle after the last clip.
				mPaint.setColor(Constants.CLIP_COLORS[mClips.size() % Constants.CLIP_COLORS.length]);
				canvas.drawRect(offsetX, 0, offsetX + wCurrentRecording - 2, h, mPaint);
			}
			
			if (totalTime < durationLimit) {
				mIndicatorLeft = ((float) totalTime / durationLimit) * (float) w;
				mPaint.setColor(Color.BLACK);
				// Alpha is applied after setColor because setColor also sets alpha, here to
				// opaque.
				mPaint.setAlpha(75);
				canvas.drawRect(mIndicatorLeft, 0, w, h, mPaint);
			}
		} else {
			mPaint.setColor(Color.BLACK);
			mPaint.setAlpha(75);
			canvas.drawRect(0, 0, w, h, mPaint);
		}
	}
}
