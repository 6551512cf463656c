package com.avos.minute.tools;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * Disk cache for images: one directory, shared by the whole app. Files are written straight into
 * it (e.g. FileUploadService's video thumbs), so nothing is held back in memory.
 */
public class ImageCache {
	private static ImageCache instance = null;

	private final File diskCacheDir;

	private ImageCache(ImageCacheParams cacheParams) {
		diskCacheDir = cacheParams.diskCacheDir;
	}

	/**
	 * The first call creates the cache with its params; later calls return the same cache.
	 */
	public static synchronized ImageCache getInstance(ImageCacheParams cacheParams) {
		// The method is synchronized, so two first calls cannot build two caches. The params of
		// later calls are ignored, even when they name another directory.
		if (null == instance) {
			instance = new ImageCache(cacheParams);
		}
		return instance;
	}

	/**
	 * Files are written to the directory directly, so nothing is pending here (like
	 * OutputStream.flush on an unbuffered stream).
	 */
	public void flush() {
	}

	/**
	 * Deletes every file in the cache directory.
	 */
	public void clearCache() {
		// listFiles is null when the directory is missing or unreadable, and then there is nothing
		// to clear. Only direct children are deleted: File.delete fails on a non-empty
		// subdirectory, which is left in place.
		File[] files = diskCacheDir.listFiles();
		if (files != null) {
			for (File f : files) {
				f.delete();
			}
		}
	}

	/**
	 * The external cache directory when external storage is mounted, the internal one otherwise,
	 * plus uniqueName (e.g. "WanPai/images"). The directory is created, since callers write files
	 * into it.
	 */
	public static File getDiskCacheDir(Context context, String uniqueName) {
		File cacheDir = null;
		// getExternalCacheDir can still return null while storage is mounted, hence the fallback
		// below.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			cacheDir = context.getExternalCacheDir();
		}
		if (null == cacheDir) {
			cacheDir = context.getCacheDir();
		}
		File dir = new File(cacheDir, uniqueName);
		// The result is ignored: mkdirs also returns false when the directory already exists.
		dir.mkdirs();
		return dir;
	}

	public static class ImageCacheParams {
		public File diskCacheDir;

		public ImageCacheParams(Context context, String uniqueName) {
			diskCacheDir = getDiskCacheDir(context, uniqueName);
		}
	}
}
