package com.avos.minute.recorder;

/**
 * Recording options shared by the recorder classes.
 */
public class Utils {
	/** MediaRecorderManager records in 1080p only when this is set; otherwise 720p is the best it picks. */
	public static boolean needs1080p = false;
}
