/*
 * Stand-in for the capture classes of the ZXing Barcode Scanner app
 * (com.google.zxing.client.android), which are published nowhere. The camera is a device that
 * cannot be had: its frames come from the picture that the system property camera.picture names
 * (see CameraManager), and decoding hands on to zxing core.
 */
package com.google.zxing.client.android.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.view.SurfaceHolder;

import com.google.zxing.client.android.camera.open.OpenCameraInterface;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

public class CameraManager {
    /** The system property that names the picture the camera sees. */
    public static final String PICTURE_PROPERTY = "camera.picture";

    private Camera camera;
    private boolean previewing;
    private String lastFramePicture;

    public CameraManager(Context context) {
    }

    public synchronized void openDriver(SurfaceHolder holder) throws IOException {
        if (camera == null) {
            camera = Camera.open(OpenCameraInterface.getCameraId());
            if (camera == null) {
                throw new IOException("no camera");
            }
        }
        camera.setPreviewDisplay(holder);
    }

    public synchronized Camera getCamera() {
        return camera;
    }

    public synchronized void startPreview() {
        if (camera != null && !previewing) {
            camera.startPreview();
            previewing = true;
        }
    }

    public synchronized void stopPreview() {
        if (camera != null && previewing) {
            camera.stopPreview();
            previewing = false;
        }
    }

    public synchronized void closeDriver() {
        if (camera != null) {
            camera.release();
            camera = null;
            previewing = false;
        }
    }

    /**
     * The next frame of the preview: the picture named by the system property. A picture is seen
     * once; the same picture gives no frame until another one is named, as when the camera is moved.
     */
    public synchronized Bitmap nextFrame() {
        String picture = System.getProperty(PICTURE_PROPERTY);
        if (!previewing || picture == null || picture.equals(lastFramePicture) || !new File(picture).isFile()) {
            return null;
        }
        lastFramePicture = picture;
        try {
            byte[] bytes = Files.readAllBytes(Paths.get(picture));
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (IOException e) {
            return null;
        }
    }
}
