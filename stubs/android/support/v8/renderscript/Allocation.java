/*
 * Stand-in for the RenderScript support library (android.support.v8.renderscript), a renderer that
 * cannot be had here: an allocation holds its bitmap, and the blur script hands the input on to the
 * output unblurred.
 */
package android.support.v8.renderscript;

import android.graphics.Bitmap;
import android.graphics.Canvas;

public class Allocation {
    final Bitmap bitmap;

    private Allocation(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public static Allocation createFromBitmap(RenderScript renderScript, Bitmap bitmap) {
        return new Allocation(bitmap);
    }

    public void destroy() {
    }

    public void copyTo(Bitmap target) {
        if (target != bitmap) {
            new Canvas(target).drawBitmap(bitmap, 0, 0, null);
        }
    }
}
