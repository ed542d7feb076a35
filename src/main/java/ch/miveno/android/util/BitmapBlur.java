/*
 * Produces a Gaussian-blurred copy of a bitmap with the RenderScript support library and leaves
 * the source bitmap unchanged.
 */
package ch.miveno.android.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.Element;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.ScriptIntrinsicBlur;

public class BitmapBlur {
	/**
	 * Each call creates and destroys its own RenderScript context, script and allocations, and
	 * keeps nothing between calls. The output is always ARGB_8888 at the source size, and the blur
	 * kernel works on four 8-bit channels. The intrinsic accepts radii above 0 up to 25.
	 */
	public static Bitmap blur(Bitmap bitmap, Context context, float radius) {
		RenderScript renderScript = RenderScript.create(context);
		Bitmap blurredBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		ScriptIntrinsicBlur blur = ScriptIntrinsicBlur.create(renderScript, Element.U8_4(renderScript));
		Allocation input = Allocation.createFromBitmap(renderScript, bitmap);
		Allocation output = Allocation.createFromBitmap(renderScript, blurredBitmap);
		blur.setRadius(radius);
		blur.setInput(input);
		blur.forEach(output);
		output.copyTo(blurredBitmap);
		input.destroy();
		output.destroy();
		blur.destroy();
		renderScript.destroy();
		return blurredBitmap;
	}
}
