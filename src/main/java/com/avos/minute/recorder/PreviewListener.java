package com.avos.minute.recorder;

import android.hardware.Camera;

/**
 * Receives preview lifecycle events and raw preview frames.
 */
public interface PreviewListener {
    void onViewStarted();
    void onViewStopped();
    
    // Called for each preview frame.
    void onFrame(byte[] frame, Camera camera);
}
