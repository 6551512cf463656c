package com.avos.minute.recorder;

/**
 * Holds the camera choice a RecordManager is told about in updateDeviceInfo.
 */
public class CameraManager {

	public enum CameraIndex {
		/**
		 * The only value, so no particular camera is named through this enum.
		 */
		CameraIndex_ANY
	}
}
