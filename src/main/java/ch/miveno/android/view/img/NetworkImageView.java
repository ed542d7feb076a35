/*
 * Shows a rounded image fetched by URL through the application object, which caches bitmaps and
 * broadcasts load results to registered listeners. Setting a URL, directly, through the density
 * choice in setImage or from the inflation attribute, either applies a cached bitmap at once or
 * asks the application to fetch it while the default image is shown. The anonymous listener then
 * applies the bitmap when a result for the same URL arrives. An optional transform changes each
 * bitmap before display, and an optional ImageLoadListener hears start, success and failure.
 */
package ch.miveno.android.view.img;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;

import ch.miveno.android.AttributeResources;
import ch.miveno.android.MivenoApplication;
import ch.miveno.android.util.ApplicationLocator;
import ch.miveno.entities.Image;

import com.makeramen.RoundedImageView;

import net.vplay.util.UiUpdateListener;

/**
 * Image view which is loading its content from the network. To get correctly
 * scaled media images the screen density is also measured. Images are cached
 * by the application. If a default image ID is assigned, the default image is
 * shown until a network image is downloaded.
 * 
 * @see MivenoApplication#cacheImage(String)
 * @see MivenoApplication#hasCachedImage(String)
 */
public class NetworkImageView extends RoundedImageView  {

    /**
     * Upper dpi bounds compared with densityDpi in setImage; three bounds pick one of four URL
     * variants.
     */
    private static final int[] densityThresholds = { 160, 240, 320 };
    /**
     * Used instead when adaptToScreenSize is set and the shorter screen side is at least 600 dp,
     * or at least 720 dp for the next row; lower bounds push a given dpi toward larger variants.
     */
    private static final int[] tabletDensityThresholds = { 120, 160, 240 };
    private static final int[] xlargeDensityThresholds = { 0, 120, 160 };
    private int defaultImageId;

    private String imageUrl;
    private boolean adaptToScreenSize = false;
    private ImageTransform imageTransform;

    @Nullable
    private ImageLoadListener imageListener;
    private MivenoApplication application;
    private final UiUpdateListener applicationListener = new UiUpdateListener() {

        @Override
        public void updateUi(int eventId, Object... args) {
            // Events carry the bitmap in args[0] and the URL in args[1]; results for any other URL
            // are ignored, so views sharing the application don't take each other's images.
            if (args.length >= 2 && imageUrl != null && imageUrl.equals(args[1])) {
                // image loaded
                if (eventId == 46858) {
                    if (applyBitmap((Bitmap) args[0])) {
                        // Asynchronous arrivals report true, while a cache hit in reloadImage
                        // reports false.
                        notifyImageLoaded(true);
                    }
                // image loading failed
                } else if (eventId == 46859) {
                    // On failure the default image replaces whatever was shown.
                    showDefaultImage();
                    if (imageListener != null) {
                        imageListener.onImageLoadingFailed();
                    }
                }
            }
        }
    };

    public interface ImageTransform {

        Bitmap run(Bitmap src);
    }

    public interface ImageLoadListener {

        void onImageLoaded(boolean stillVisible);

        void onImageLoadingStarted();

        void onImageLoadingFailed();
    }

    public NetworkImageView(Context context) {
        super(context);
        // This constructor reads no attributes, so defaultImageId stays 0 until setDefaultImageId
        // is called.
        initApplication(context);
    }

    public NetworkImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
    }

    public NetworkImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs);
    }

    private void reloadImage() {
        // A cache hit notifies the listener at once; a miss starts a fetch whose result arrives
        // later through applicationListener.
        if (loadFromCache()) {
            notifyImageLoaded(false);
        }
    }

    private void initApplication(Context context) {
        setApp(ApplicationLocator.getApplication(context));
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        initApplication(context);
        TypedArray a = context.obtainStyledAttributes(attrs, AttributeResources.NavigationStyleables.NetworkImageView);
        if (a != null) {
            // No listener can be set yet at this point, so a loading-started callback from this
            // call is heard by nobody.
            setImageUrl(a.getString(0));
            defaultImageId = a.getResourceId(1, 0);
            adaptToScreenSize = a.getBoolean(2, adaptToScreenSize);
            a.recycle();
            // defaultImageId is known only now. The earlier setImageUrl call ran while it was
            // still 0, so the default is shown unless that call applied a cached bitmap.
            if (getDrawable() == null) {
                showDefaultImage();
            }
        }
    }

    private void notifyImageLoaded(boolean isStillVisible) {
        if (imageListener != null) {
            imageListener.onImageLoaded(isStillVisible);
        }
    }

    private boolean applyBitmap(@Nullable Bitmap bitmap) {
        boolean loaded = bitmap != null;
        if (loaded) {
            // The transform's output is displayed, not the bitmap given, on cache hits and network
            // results alike.
            setImageBitmap(imageTransform != null ? imageTransform.run(bitmap) : bitmap);
        } else {
            // A null bitmap falls back to the default and returns false, so no loaded callback
            // follows.
            showDefaultImage();
        }
        return loaded;
    }

    /**
     * @return true if image loaded from cache
     */
    private boolean loadFromCache() {
        // With no application or no URL nothing is fetched and only the default is shown.
        if (application != null && imageUrl != null) {
            if (application.hasCachedImage(imageUrl)) {
                return applyBitmap(application.getCachedImage(imageUrl));
            } else {
                // Asks the application to fetch and cache the image; success or failure comes back
                // as an event to applicationListener.
                application.cacheImage(imageUrl);
                if (imageListener != null) {
                    imageListener.onImageLoadingStarted();
                }
            }
        }
        // Also reached after a cache miss, so the default image is visible while the fetch runs.
        showDefaultImage();
        return false;
    }

    private void showDefaultImage() {
        // Ids of 0 or below mean no default, and the current drawable is left as it is.
        if (defaultImageId > 0) {
            setImageResource(defaultImageId);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (application != null) {
            application.addListener(applicationListener);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (application != null) {
            application.removeListener(applicationListener);
        }
        // setImage reloads using the empty image's URL; setImageBitmap(null) runs afterwards so
        // any default or cached image applied by that reload is cleared too.
        setImage(Image.EMPTY);
        setImageBitmap(null);
    }

    public void setApp(MivenoApplication app) {
        // Passing the application already held does nothing.
        if (app != application) {
            application = app;
            application.addListener(applicationListener);
        }
    }

    public void setDefaultImageId(int imageId) {
        // Takes effect at the next showDefaultImage call, not on the current drawable.
        this.defaultImageId = imageId;
    }

    public void setImage(Image image) {
        DisplayMetrics m = application.getResources().getDisplayMetrics();
        // Shorter screen side in dp, px * 160 / dpi; e.g. 1200x1920 px at 320 dpi gives 1200 * 160
        // / 320 = 600, which selects the tablet thresholds.
        float metricsDensity = 160.0f * Math.min(m.widthPixels, m.heightPixels) / (float) m.densityDpi;
        int[] thresholds = densityThresholds;

        if (adaptToScreenSize) {
            if (metricsDensity >= 720) {
                thresholds = xlargeDensityThresholds;
            } else if (metricsDensity >= 600) {
                thresholds = tabletDensityThresholds;
            }
        }
        int dpi = m.densityDpi;
        // With the default bounds, 240 dpi passes the second test and gets the hdpi URL, while 320
        // dpi fails the strict third test and gets the xxhdpi URL.
        if (dpi <= thresholds[0]) {
            setImageUrl(image.getUrlMdpi());
        } else if (dpi <= thresholds[1]) {
            setImageUrl(image.getUrlHdpi());
        } else if (dpi < thresholds[2]) {
            setImageUrl(image.getUrlXhdpi());
        } else {
            setImageUrl(image.getUrlXxhdpi());
        }
    }

    public void setImageLoadAction(ImageTransform imageTransform) {
        // Applies only to bitmaps shown after this call.
        this.imageTransform = imageTransform;
    }

    public void setImageUrl(String url) {
        this.imageUrl = url;
        // Every call reloads, even with an unchanged URL, either hitting the cache or requesting
        // another fetch.
        reloadImage();
    }

    public void setOnImageListener(@Nullable ImageLoadListener listener) {
        // Not retroactive: events that happened before this call are not replayed.
        imageListener = listener;
    }
}
