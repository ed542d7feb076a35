/*
 * Stand-in for the capture classes of the ZXing Barcode Scanner app
 * (com.google.zxing.client.android), which are published nowhere. The camera is a device that
 * cannot be had: its frames come from the picture that the system property camera.picture names
 * (see CameraManager), and decoding hands on to zxing core.
 */
package com.google.zxing.client.android;

import com.google.zxing.BarcodeFormat;

import java.util.Collection;
import java.util.EnumSet;

public final class DecodeFormatManager {
    public static final Collection<BarcodeFormat> QR_CODE_FORMATS = EnumSet.of(BarcodeFormat.QR_CODE);

    private DecodeFormatManager() {
    }
}
