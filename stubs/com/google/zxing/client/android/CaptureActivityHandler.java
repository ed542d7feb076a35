/*
 * Stand-in for the capture classes of the ZXing Barcode Scanner app
 * (com.google.zxing.client.android), which are published nowhere. The camera is a device that
 * cannot be had: its frames come from the picture that the system property camera.picture names
 * (see CameraManager), and decoding hands on to zxing core.
 */
package com.google.zxing.client.android;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.client.android.camera.CameraManager;
import com.google.zxing.common.HybridBinarizer;

import java.util.Collection;
import java.util.EnumMap;
import java.util.Map;

/**
 * Decodes the camera's frames on a thread of its own and reports a found code on the main thread.
 * When the UI returns false from handleDecode, decoding pauses until resumeDecode.
 */
public class CaptureActivityHandler extends Handler {
    private static final long FRAME_INTERVAL_MS = 200;

    public interface CaptureUi {
        ViewfinderView getViewfinderView();

        boolean handleDecode(Result rawResult, Bitmap barcode, float scaleFactor);
    }

    private final CaptureUi ui;
    private final CameraManager cameraManager;
    private final MultiFormatReader reader = new MultiFormatReader();
    private final Thread decodeThread;
    private volatile boolean paused;
    private volatile boolean running = true;

    public CaptureActivityHandler(CaptureUi ui, Activity activity, Collection<BarcodeFormat> formats,
                                  Map<DecodeHintType, ?> baseHints, String characterSet, CameraManager cameraManager) {
        super(Looper.getMainLooper());
        this.ui = ui;
        this.cameraManager = cameraManager;
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        if (baseHints != null) {
            hints.putAll(baseHints);
        }
        hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
        if (characterSet != null) {
            hints.put(DecodeHintType.CHARACTER_SET, characterSet);
        }
        reader.setHints(hints);
        decodeThread = new Thread("decode") {
            @Override
            public void run() {
                decodeFrames();
            }
        };
        decodeThread.start();
    }

    private void decodeFrames() {
        while (running) {
            Bitmap frame = paused ? null : cameraManager.nextFrame();
            if (frame != null) {
                final Result result = decode(frame);
                if (result != null) {
                    paused = true;
                    final Bitmap barcode = frame;
                    post(new Runnable() {
                        @Override
                        public void run() {
                            // The scale factor is fixed at 1 in this stub because the whole frame
                            // is passed on, unlike the ZXing app, which passes a reduced thumbnail
                            // and its scale.
                            if (running && ui.handleDecode(result, barcode, 1f)) {
                                resumeDecode();
                            }
                        }
                    });
                }
            }
            try {
                Thread.sleep(FRAME_INTERVAL_MS);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private Result decode(Bitmap frame) {
        int width = frame.getWidth();
        int height = frame.getHeight();
        int[] pixels = new int[width * height];
        frame.getPixels(pixels, 0, width, 0, 0, width, height);
        try {
            return reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height,
                    pixels))));
        } catch (NotFoundException e) {
            return null;
        } finally {
            reader.reset();
        }
    }

    public void pauseDecode() {
        paused = true;
    }

    public void resumeDecode() {
        paused = false;
    }

    public void quitSynchronously() {
        running = false;
        decodeThread.interrupt();
        try {
            decodeThread.join(500);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        removeCallbacksAndMessages(null);
    }
}
