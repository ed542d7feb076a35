/*
 * Stand-in for the RenderScript support library (android.support.v8.renderscript), a renderer that
 * cannot be had here: an allocation holds its bitmap, and the blur script hands the input on to the
 * output unblurred.
 */
package android.support.v8.renderscript;

public class Element {
    private Element() {
    }

    public static Element U8_4(RenderScript renderScript) {
        return new Element();
    }
}
