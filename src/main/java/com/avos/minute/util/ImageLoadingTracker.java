package com.avos.minute.util;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Remembers which images an adapter has shown, and gives each a slower fade-in the first time it
 * is displayed.
 */
public class ImageLoadingTracker extends SimpleImageLoadingListener {
	/**
	 * Holds one entry per uri ever shown through this tracker.
	 */
	private final Set<String> displayedImages = Collections.synchronizedSet(new HashSet<String>());

	@Override
	public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
		// add is false for a uri already present, so each uri fades in only once. A failed load is
		// not recorded, so a later success still fades in.
		if (loadedImage != null && displayedImages.add(imageUri)) {
			// The fade lasts 500 ms. The view must be an ImageView, or the cast throws.
			FadeInBitmapDisplayer.animate((ImageView) view, 500);
		}
	}
}
