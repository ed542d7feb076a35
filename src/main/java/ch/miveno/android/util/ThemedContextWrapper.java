/*
 * Wraps an activity context so resource lookups go through ThemedResources, which swaps in
 * app-specific drawables. The loading animation comes from the application, and the overscroll
 * glow and edge, both the app's and the platform's, are tinted with the app green. The tinted
 * overscroll drawables are held in static weak references shared by every wrapper and are rebuilt
 * after being collected.
 */
package ch.miveno.android.util;

import android.content.ContextWrapper;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;

import ch.miveno.android.MivenoApplication;
import ch.miveno.android.R;
import ch.miveno.android.activity.BaseActivity;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

import org.holoeverywhere.LayoutInflater;

public class ThemedContextWrapper extends ContextWrapper {
	private static Reference<Drawable> sOverscrollEdgeCache;
	private static Reference<Drawable> sOverscrollGlowCache;

	private final MivenoApplication app;
	private ThemedResources resources;

	public ThemedContextWrapper(BaseActivity base) {
		super(base);
		this.app = base.getApp();
	}

	private static boolean isReferenceEmpty(final Reference<?> reference) {
		return reference == null || reference.get() == null;
	}

	/**
	 * Drops the HoloEverywhere inflater instance kept for this context.
	 */
	public void releaseInflater() {
		LayoutInflater.removeInstance(this);
	}

	@Override
	public Resources getResources() {
		// Created lazily, once per wrapper, from the base resources' assets, display metrics and
		// configuration.
		if (resources == null) {
			resources = new ThemedResources(super.getResources());
		}
		return resources;
	}

	private class ThemedResources extends Resources {
		public ThemedResources(final Resources resources) {
			super(resources.getAssets(), resources.getDisplayMetrics(), resources.getConfiguration());
		}

		/**
		 * Reuses the cached drawable while it is still reachable. Otherwise it loads the drawable,
		 * applies the green with SRC_ATOP so the shape keeps its alpha but takes the color, and
		 * wraps it in a new weak reference.
		 */
		private Reference<Drawable> loadCachedDrawable(final Reference<Drawable> reference, final int id) {
			final Reference<Drawable> drawableRef;
			if (isReferenceEmpty(reference)) {
				final Drawable drawable = super.getDrawable(id);
				final int color = getColor(R.color.miveno_green);
				drawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
				drawableRef = new WeakReference<Drawable>(drawable);
			} else {
				drawableRef = reference;
			}
			return drawableRef;
		}

		@Override
		public Drawable getDrawable(int id) throws NotFoundException {
			final Drawable result;
			if (id == R.drawable.loading_anim) {
				result = app.getLoadingAnimation();
			} else if (id == R.drawable.overscroll_glow || id == getIdentifier("overscroll_glow", "drawable", "android")) {
				sOverscrollGlowCache = loadCachedDrawable(sOverscrollGlowCache, id);
				result = sOverscrollGlowCache.get();
			} else if (id == R.drawable.overscroll_edge || id == getIdentifier("overscroll_edge", "drawable", "android")) {
				sOverscrollEdgeCache = loadCachedDrawable(sOverscrollEdgeCache, id);
				result = sOverscrollEdgeCache.get();
			} else {
				result = super.getDrawable(id);
			}
			return result;
		}
	}
}
