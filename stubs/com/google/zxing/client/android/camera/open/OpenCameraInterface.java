/*
 * Stand-in for the capture classes of the ZXing Barcode Scanner app
 * (com.google.zxing.client.android), which are published nowhere. The camera is a device that
 * cannot be had: its frames come from the picture that the system property camera.picture names
 * (see CameraManager), and decoding hands on to zxing core.
 */
package com.google.zxing.client.android.camera.open;

public final class OpenCameraInterface {
    private OpenCameraInterface() {
    }

    /** The back camera, which is the first one. */
    public static int getCameraId() {
        return 0;
    }
}
