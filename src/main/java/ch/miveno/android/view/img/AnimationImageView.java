/*
 * Keeps an animated drawable running: the drawable comes from a resource attribute at inflation,
 * and each attach, visibility change and window focus change tries to start it. A drawable that
 * does not implement Animatable is shown but never started.
 */
package ch.miveno.android.view.img;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Animatable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import ch.miveno.android.AttributeResources;

/**
 * AnimationImageView starts its animated drawable resource whenever it is attached,
 * its visibility changes or its window focus changes.
 */
public class AnimationImageView extends ImageView {

    public AnimationImageView(Context context) {
        super(context);
    }

    public AnimationImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(attrs);
    }

    public AnimationImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(attrs);
    }

    /**
     * Starts the drawable's animation if it is not running yet.
     */
    private void startAnimation() {
        // Only Animatable drawables are started, and isRunning is checked first so an animation
        // already playing is not restarted.
        if (getDrawable() instanceof Animatable) {
            Animatable animatable = (Animatable) getDrawable();
            if (!animatable.isRunning()) {
                animatable.start();
            }
        }
    }

    private void readAttributes(AttributeSet attrs) {
        TypedArray a = getContext().obtainStyledAttributes(attrs,
                AttributeResources.NavigationStyleables.AnimationImageView);
        if (a != null) {
            // A missing attribute yields resource id 0, which is passed on as it is.
            setImageResource(a.getResourceId(0, 0));
            a.recycle();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        startAnimation();
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Called for every visibility value, including hiding, since startAnimation does not check
        // visibility.
        startAnimation();
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        // Runs on focus loss as well as focus gain.
        startAnimation();
    }
}
