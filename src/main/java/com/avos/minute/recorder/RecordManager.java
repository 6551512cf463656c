/*
 * Declares what a recorder offers: starting at a path and size, pausing and resuming with video
 * and audio paths, rolling back a clip, and stopping with progress sent to a ProgressListener.
 */
package com.avos.minute.recorder;

import android.graphics.Bitmap;

public interface RecordManager {
    
    public interface ProgressListener {
        void onProgress(int current, int max);
        void onFinished(boolean success);
    }
    
    void start(String path, int width, int height);
    void stop(boolean cancel, long tapDelta, ProgressListener listener);
    boolean resumeRecording(String videoPath, String audioPath);
    void pauseRecording();
    void rollbackCurrentClip();
    void updateDeviceInfo(CameraManager.CameraIndex cameraIndex, int currentOrientation);
    Bitmap getLastFrame();
    int totalEncodedFrames();
    boolean isRecording();
    void dumpProfiling();
}
