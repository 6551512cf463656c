/*
 * Takes camera preview frames as a CameraBridgeViewBase and ignores every one.
 */
package com.avos.minute.recorder;

import android.hardware.Camera;

public class SelfRenderingCameraView extends CameraBridgeViewBase implements Camera.PreviewCallback {

    @Override
    public void onPreviewFrame(byte[] frame, android.hardware.Camera camera) {
    }
}
