package com.avos.minute.view;

import android.content.Context;
import android.view.SurfaceView;

/**
 * A SurfaceView that is always as tall as it is wide, so a video plays in a square area.
 */
public class SquareSurfaceView extends SurfaceView {

	public SquareSurfaceView(Context context) {
		super(context);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		// The height spec is ignored, and the height follows the width even beyond the space the
		// parent offers.
		setMeasuredDimension(width, width);
	}
}
