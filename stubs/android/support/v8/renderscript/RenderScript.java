/*
 * Stand-in for the RenderScript support library (android.support.v8.renderscript), a renderer that
 * cannot be had here: an allocation holds its bitmap, and the blur script hands the input on to the
 * output unblurred.
 */
package android.support.v8.renderscript;

import android.content.Context;

public class RenderScript {
    private RenderScript() {
    }

    public static RenderScript create(Context context) {
        return new RenderScript();
    }

    public void destroy() {
    }
}
