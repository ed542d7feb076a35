package ch.miveno.android.util;

import android.content.Context;
import android.hardware.Camera;
import android.net.http.HttpResponseCache;
import android.util.Log;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import ch.datatrans.payment.PaymentMethodType;
import ch.miveno.android.MivenoApplication;
import ch.miveno.entities.Address;
import ch.miveno.entities.PaymentMean;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Helpers the app's screens share.
 */
public final class ApplicationLocator {
    private static final String TAG = ApplicationLocator.class.getSimpleName();

    private ApplicationLocator() {
    }

    /** Year, 0-based month and day of a date, as Calendar and DatePickerDialog count them. */
    public static class DateParts {
        public int year;
        public int month;
        public int day;
    }

    public static MivenoApplication getApplication(Context context) {
        return (MivenoApplication) context.getApplicationContext();
    }

    public static void setupHttpCache(File directory, String name, long maxBytes) {
        try {
            HttpResponseCache.install(new File(directory, name), maxBytes);
        } catch (IOException e) {
            Log.w(TAG, "no HTTP cache", e);
        }
    }

    /** Card types by the leading digits of the number; unknown numbers are OTHER. */
    public static PaymentMean.Type toCardType(String cardNumber) {
        if (cardNumber.startsWith("4")) {
            return PaymentMean.Type.VISA;
        } else if (cardNumber.matches("(5[1-5]|2[2-7]).*")) {
            return PaymentMean.Type.MASTERCARD;
        } else if (cardNumber.matches("3[47].*")) {
            return PaymentMean.Type.AMEX;
        }
        return PaymentMean.Type.OTHER;
    }

    /** The payment provider's type of a card type; null for a type the provider does not take. */
    public static PaymentMethodType toPaymentMethodType(PaymentMean.Type type) {
        switch (type) {
            case VISA:
                return PaymentMethodType.VISA;
            case MASTERCARD:
                return PaymentMethodType.MASTERCARD;
            case AMEX:
                return PaymentMethodType.AMEX;
            default:
                return null;
        }
    }

    /**
     * True when the billing address is complete, with a birth date where one is required, and the
     * shipping address is complete unless billing is used for shipping.
     */
    public static boolean hasValidAddresses(boolean requiresBirthdate, Address billing, boolean useBillingForShipping,
                                            Address shipping) {
        return billing != null && billing.isComplete() && (!requiresBirthdate || billing.getBirthDate() != null)
                && (useBillingForShipping || shipping != null && shipping.isComplete());
    }

    /** A price in cents as Swiss francs, such as "CHF 19.90". */
    public static String formatPrice(int cents) {
        return String.format(Locale.US, "CHF %.2f", cents / 100f);
    }

    public static String formatDate(Date date) {
        return new SimpleDateFormat("dd.MM.yyyy", Locale.GERMAN).format(date);
    }

    public static DateParts splitDate(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        DateParts parts = new DateParts();
        parts.year = calendar.get(Calendar.YEAR);
        parts.month = calendar.get(Calendar.MONTH);
        parts.day = calendar.get(Calendar.DAY_OF_MONTH);
        return parts;
    }

    /** The start of the given day; month is 0-based. */
    public static Date makeDate(int year, int month, int day) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month, day);
        return calendar.getTime();
    }

    /** Turns the camera's picture with the display, as the platform's documentation shows. */
    public static void setCameraDisplayOrientation(WindowManager windowManager, int cameraId, Camera camera) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        int degrees = 90 * rotationQuarters(windowManager.getDefaultDisplay().getRotation());
        int result = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT
                ? (360 - (info.orientation + degrees) % 360) % 360
                : (info.orientation - degrees + 360) % 360;
        camera.setDisplayOrientation(result);
    }

    private static int rotationQuarters(int rotation) {
        switch (rotation) {
            case Surface.ROTATION_90:
                return 1;
            case Surface.ROTATION_180:
                return 2;
            case Surface.ROTATION_270:
                return 3;
            default:
                return 0;
        }
    }

    /** Sets the view's height, asking for a layout only when it changes. */
    public static void setHeight(View view, int height) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params != null && params.height != height) {
            params.height = height;
            view.requestLayout();
        }
    }
}
