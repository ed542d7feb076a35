/*
 * Stand-in for the RenderScript support library (android.support.v8.renderscript), a renderer that
 * cannot be had here: an allocation holds its bitmap, and the blur script hands the input on to the
 * output unblurred.
 */
package android.support.v8.renderscript;

import android.graphics.Canvas;

public class ScriptIntrinsicBlur {
    private Allocation input;

    private ScriptIntrinsicBlur() {
    }

    public static ScriptIntrinsicBlur create(RenderScript renderScript, Element element) {
        return new ScriptIntrinsicBlur();
    }

    public void destroy() {
    }

    public void setRadius(float radius) {
    }

    public void setInput(Allocation input) {
        this.input = input;
    }

    public void forEach(Allocation output) {
        new Canvas(output.bitmap).drawBitmap(input.bitmap, 0, 0, null);
    }
}
