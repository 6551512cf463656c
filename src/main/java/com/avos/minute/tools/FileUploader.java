package com.avos.minute.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.util.Log;

import com.avos.minute.util.ImageLoader;

/**
 * Makes the thumbnail of a recorded video from its first frame and stores it beside the video, as
 * "<video>.jpg", so it lives and is cleaned up with the video. The path is returned even when no
 * frame could be read; then no file is written.
 */
public class FileUploader {
	/**
	 * Tag for the warnings logged when a frame cannot be read.
	 */
	private static final String TAG = FileUploader.class.getSimpleName();

	/**
	 * One shared instance, created on the first getInstance call. The class keeps no other state,
	 * so every caller gets the same behaviour.
	 */
	private static FileUploader instance = null;

	private FileUploader() {
	}

	public static FileUploader getInstance() {
		if (null == instance) {
			instance = new FileUploader();
		}
		return instance;
	}

	public String storeVideoThumb(Context context, String videoFile) {
		return storeThumb(videoFile, firstFrame(videoFile));
	}

	/**
	 * Keeps the width x height area of the first frame whose top left corner is at (x, y).
	 */
	public String cropAndStoreVideoThumb(String videoFile, int x, int y, int width, int height) {
		Bitmap frame = firstFrame(videoFile);
		// The crop rectangle must lie inside the frame. Bitmap.createBitmap throws
		// IllegalArgumentException otherwise, and that is not caught here.
		return storeThumb(videoFile, frame == null ? null : Bitmap.createBitmap(frame, x, y, width, height));
	}

	private Bitmap firstFrame(String videoFile) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(videoFile);
			// Time 0 is in microseconds. The result is null when no frame can be decoded.
			return retriever.getFrameAtTime(0);
		} catch (Exception e) {
			Log.w(TAG, "cannot read a frame of " + videoFile + ", cause: " + e.getMessage());
			return null;
		} finally {
			try {
				// This runs on every path, including the return of the frame. A failing release is
				// ignored so that it cannot replace the result.
				retriever.release();
			} catch (Exception e) {
			}
		}
	}

	private String storeThumb(String videoFile, Bitmap thumb) {
		String thumbFile = videoFile + ".jpg";
		// With no frame, nothing is written, but the path is still returned. Callers must check
		// that the file exists.
		if (thumb != null) {
			ImageLoader.flateToDisk(thumb, thumbFile);
		}
		return thumbFile;
	}
}
