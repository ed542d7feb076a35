/*
 * Stand-in for the capture classes of the ZXing Barcode Scanner app
 * (com.google.zxing.client.android), which are published nowhere. The camera is a device that
 * cannot be had: its frames come from the picture that the system property camera.picture names
 * (see CameraManager), and decoding hands on to zxing core.
 */
package com.google.zxing.client.android;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.google.zxing.client.android.camera.CameraManager;

/** The frame drawn over the camera preview. */
public class ViewfinderView extends View {
    private CameraManager cameraManager;

    public ViewfinderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCameraManager(CameraManager cameraManager) {
        this.cameraManager = cameraManager;
    }
}
