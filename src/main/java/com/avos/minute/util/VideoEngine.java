/*
 * Binds Java calls to native code: YUV420SP-to-RGB frame conversion, allocation, copying and
 * freeing of native buffers and byte arrays, and three transcode overloads, all implemented in the
 * native library.
 */
package com.avos.minute.util;

import java.nio.ByteBuffer;

public class VideoEngine {

	private static String TAG = VideoEngine.class.getSimpleName();
	static {

		// Runs once at class initialisation; if loading fails the class cannot initialise and no
		// native method here can be called.
		System.loadLibrary("wanpainative");
	}

	public static native void decodeYUV420SP(byte[] yuv420sp, int width,
			int height, int[] rgb);

	public static native void freeNativeBuffer(ByteBuffer buffer);

	public static native void freeNativeBytes(byte[] buffer);

	public static native ByteBuffer allocateNativeBuffer(long size);

	public static native byte[] allocateNativeBytes(long size);

	public static native void copyBufferToBytes(ByteBuffer buffer,
			byte[] bytes, int size);

	public static native void copyBytesToBuffer(byte[] bytes,
			ByteBuffer buffer, int size);

	public native int transcode(String input, String format, String output, int quality);

	public native int transcode(String input, String output, int width, int height, int maskHeight,
			int outWidth, int outHeight, int cropMode);

	public native int transcode(String video, String audio, String output);

}
