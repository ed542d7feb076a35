/*
 * Sizes an image view from its drawable's aspect ratio: the measured size along one axis is kept
 * and the other axis is derived from the drawable's intrinsic proportions. A styled attribute read
 * at inflation picks the axis, where the value 1 selects height and anything else selects width.
 * Each visibility change requests a new layout so the size is recomputed.
 */
package ch.miveno.android.view.img;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import ch.miveno.android.AttributeResources;

/**
 * ImageView implementation that scales as much as possible to fill remaining space based on
 * scaleByHeight value.
 * <p/>
 * True scale by height, false scale by width (default).
 */
public class AdjustingImageView extends NetworkImageView {

    private boolean scaleByHeight;

    public AdjustingImageView(Context context) {
        super(context);
    }

    public AdjustingImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
    }

    public AdjustingImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs);
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, AttributeResources.NavigationStyleables.AdjustingImageView);
        if (a != null) {
            // A missing attribute returns the default 2, which leaves scaleByHeight false, so
            // scaling goes by width.
            scaleByHeight = a.getInt(0, 2) == 1;
            a.recycle();
        } else {
            scaleByHeight = false;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        Drawable drawable = getDrawable();

        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        // Without a drawable, or when the driving dimension is zero, the superclass measures
        // normally.
        if (drawable == null || (scaleByHeight ? height <= 0 : width <= 0)) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {

            if (scaleByHeight) {
                width = drawable.getIntrinsicWidth() * height / drawable.getIntrinsicHeight();
            } else {
                // Integer arithmetic with truncation, e.g. a 200x100 drawable and a width of 400
                // gives a height of 100 * 400 / 200 = 200.
                height = drawable.getIntrinsicHeight() * width / drawable.getIntrinsicWidth();
            }

            setMeasuredDimension(width, height);
        }
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);

        // trigger a relayout so the size is measured again
        requestLayout();
    }
}
