package com.avos.minute.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.MediaMetadataRetriever;
import android.util.Log;

import com.avos.minute.Constants;
import com.avos.minute.data.Media;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Bitmap helpers for local files: decoding, writing to disk and drawing generated images.
 */
public class ImageLoader {
	private static final String TAG = ImageLoader.class.getSimpleName();

	/** Side of the square social share image, made of 2 x 2 video frames. */
	private static final int SHARE_IMAGE_SIZE = 480;

	public static Bitmap decodeBitmapFromFile(String path) {
		return BitmapFactory.decodeFile(path);
	}

	/**
	 * Decodes at the largest power-of-two reduction that still covers reqWidth x reqHeight.
	 */
	public static Bitmap decodeSampledBitmapFromFile(String path, int reqWidth, int reqHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// This first pass reads only the size and allocates no pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int inSampleSize = 1;
		// Example: for a 1920x1080 file and a request of 480x270, halving once gives 960x540 and
		// halving twice gives 480x270, both still covering the request. Halving again would give
		// 240x135, which is too small, so inSampleSize ends at 4.
		while (options.outWidth / (inSampleSize * 2) >= reqWidth
				&& options.outHeight / (inSampleSize * 2) >= reqHeight) {
			inSampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = inSampleSize;
		return BitmapFactory.decodeFile(path, options);
	}

	public static Bitmap loadLocalImage(String path, int width, int height) {
		return decodeSampledBitmapFromFile(path, width, height);
	}

	public static boolean flateToDisk(Bitmap bitmap, String path) {
		return flateToDisk(bitmap, path, Constants.DEFAULT_COMPRESS_FORMAT, 100);
	}

	/**
	 * Writes the bitmap to path, creating its directory; false, logged, when that fails.
	 */
	public static boolean flateToDisk(Bitmap bitmap, String path, Bitmap.CompressFormat format, int quality) {
		File file = new File(path);
		// The result is ignored: mkdirs also returns false when the directory already exists.
		file.getParentFile().mkdirs();
		try {
			FileOutputStream out = new FileOutputStream(file);
			try {
				return bitmap.compress(format, quality, out);
			} finally {
				// The stream is closed even when compress throws. A failing close is logged and
				// reported as a failed write.
				out.close();
			}
		} catch (Exception e) {
			Log.w(TAG, "failed to write image " + path + ", cause=" + e.getMessage());
			return false;
		}
	}

	/**
	 * The text in one line on a transparent bitmap just big enough for it.
	 */
	public static Bitmap textAsBitmap(String text, int textSize, int textColor) {
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setTextSize(textSize);
		paint.setColor(textColor);
		// ascent is negative, above the baseline. Its negation puts the tops of the tallest glyphs
		// at y 0.
		float baseline = -paint.ascent();
		// Adding 0.5 before the cast rounds to the nearest pixel. An empty text measures 0 wide,
		// and createBitmap rejects a width of 0.
		int width = (int) (paint.measureText(text) + 0.5f);
		int height = (int) (baseline + paint.descent() + 0.5f);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		new Canvas(bitmap).drawText(text, 0, baseline, paint);
		return bitmap;
	}

	/**
	 * A square of four frames taken at 0, 1/4, 2/4 and 3/4 of the local video; a frame that
	 * cannot be read is replaced by the thumbnail at imagePath. Null when neither is readable.
	 */
	public static Bitmap generateSocialShareImage(Context context, Media media, String videoPath, String imagePath) {
		Bitmap thumb = BitmapFactory.decodeFile(imagePath);
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(videoPath);
			String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
			// The duration metadata is in milliseconds, but getFrameAtTime takes microseconds.
			// With no duration, all four frames are taken at 0.
			long durationUs = duration == null ? 0 : Long.parseLong(duration) * 1000;
			// Each cell is 240 pixels. Frame i goes to column i % 2 and row i / 2, so frame 0 is
			// top left, 1 top right, 2 bottom left and 3 bottom right.
			int cell = SHARE_IMAGE_SIZE / 2;
			Bitmap result = Bitmap.createBitmap(SHARE_IMAGE_SIZE, SHARE_IMAGE_SIZE, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(result);
			for (int i = 0; i < 4; i++) {
				// Example: an 8 s video gives frames at 0, 2, 4 and 6 s.
				Bitmap frame = retriever.getFrameAtTime(durationUs * i / 4);
				if (frame == null) {
					frame = thumb;
				}
				if (frame == null) {
					// Any cells already drawn are dropped with the result.
					return null;
				}
				int left = (i % 2) * cell, top = (i / 2) * cell;
				// A null source rectangle scales the whole frame into the cell, without keeping
				// its aspect ratio.
				canvas.drawBitmap(frame, null, new Rect(left, top, left + cell, top + cell), null);
			}
			return result;
		} catch (Exception e) {
			Log.w(TAG, "failed to build share image for " + media.getObject_id() + ", cause=" + e.getMessage());
			return null;
		} finally {
			try {
				retriever.release();
			} catch (Exception e) {
			}
		}
	}
}
