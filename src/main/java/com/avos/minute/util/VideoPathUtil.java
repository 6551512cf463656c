package com.avos.minute.util;

import android.content.Context;
import android.os.Environment;

import com.avos.minute.data.VideoFilter;
import com.avos.minute.data.VideoSendTask;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.List;

/**
 * Where videos live: merged (shot) videos and their work files, and download temp files, both
 * under "wanpai" on external storage; filter covers and sounds under the given filter directory.
 */
public class VideoPathUtil {

	private static String getDir(String name) {
		// Every getter creates its directory, so callers can write into it at once.
		File dir = new File(Environment.getExternalStorageDirectory().getPath() + File.separator + "wanpai", name);
		dir.mkdirs();
		return dir.getAbsolutePath();
	}

	/**
	 * Ends with a separator, so a file name can be appended directly.
	 */
	public static String getMergeVideoDir() {
		return getDir("video") + File.separator;
	}

	public static String getVideoDownloadTmpDir() {
		return getDir("tmp");
	}

	public static String getVFLocalImagePath(String vfDir, VideoFilter vf) {
		return vfDir + File.separator + vf.getName() + "-image";
	}

	public static String getVFLocalSoundPath(String vfDir, VideoFilter vf) {
		return vfDir + File.separator + vf.getName() + "-sound";
	}

	/**
	 * Deletes what is left in the merge directory except what holds the video or thumbnail of a
	 * task still waiting to be uploaded.
	 */
	public static void cleanupDirtyFiles(List<VideoSendTask> tasks) {
		for (File f : new File(getMergeVideoDir()).listFiles()) {
			// Both paths get a trailing separator, so entry "a" does not claim task file "ab.mp4",
			// while a task file equal to the entry still matches.
			if (!holdsTaskFile(f.getAbsolutePath() + File.separator, tasks)) {
				delete(f);
			}
		}
	}

	private static boolean holdsTaskFile(String prefix, List<VideoSendTask> tasks) {
		for (VideoSendTask task : tasks) {
			// A null path becomes "null/" and matches no entry.
			if ((task.getVideoPath() + File.separator).startsWith(prefix)
					|| (task.getThumbPath() + File.separator).startsWith(prefix)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Deletes the temp files of downloads that did not finish.
	 */
	public static void cleanupPrevLocalVideos() {
		for (File f : new File(getVideoDownloadTmpDir()).listFiles()) {
			delete(f);
		}
	}

	/**
	 * Empties the image caches and the cache of downloaded videos.
	 */
	public static void cleanCache(Context context) {
		// These are the memory and disc caches of Universal Image Loader.
		ImageLoader.getInstance().clearMemoryCache();
		ImageLoader.getInstance().clearDiscCache();
		// Context.getDir creates the private directory when it is missing.
		for (File f : context.getDir("video", Context.MODE_PRIVATE).listFiles()) {
			delete(f);
		}
		cleanupPrevLocalVideos();
	}

	private static void delete(File f) {
		// Children are deleted first because File.delete fails on a non-empty directory.
		if (f.isDirectory()) {
			for (File child : f.listFiles()) {
				delete(child);
			}
		}
		f.delete();
	}
}
