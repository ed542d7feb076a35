package ch.miveno.android.activity;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import ch.miveno.android.MivenoApplication;
import ch.miveno.android.fragment.BaseFragment;
import ch.miveno.android.util.FacebookHelper;
import ch.miveno.android.util.ThemedContextWrapper;
import ch.miveno.android.view.img.NetworkImageView;
import ch.miveno.entities.Image;

import net.vplay.util.UiUpdateListener;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.Activity;

/**
 * a base activity coming along with sensible default styles
 */
public abstract class BaseActivity extends Activity implements UiUpdateListener {

    /**
     * Simple name of the concrete subclass, used as log tag.
     */
    protected final String tag = this.getClass().getSimpleName();

    // content container view id
    protected int containerId;

    // reference to the Miveno Application
    protected MivenoApplication app;

    // true if back button available
    private boolean backEnabled;
    // true, if the progress indicator is shown
    private boolean progressShowing;
    // true, if the progress indicator is possible
    private boolean progressEnabled;

    // reference to the cloned activity context for usage in the compat actionbar
    private ThemedContextWrapper activityContext;

    /**
     * return a fragment transaction that replaces the fragment
     *
     * @param fragment fragment
     * @param title    title resource id, ignored if not positive
     */
    public FragmentTransaction replaceWithTitleId(Fragment fragment, int title, String tag) {
        // A title of zero or less keeps the current title. Callers pass 0 to leave it unchanged.
        if (title > 0) {
            setTitle(title);
        }
        return replaceFragment(fragment, tag);
    }

    /**
     * @param fragment fragment
     * @param tag
     * @return builder for fragment transactions
     */
    public FragmentTransaction replaceFragment(Fragment fragment, String tag) {
        return getSupportFragmentManager().beginTransaction()
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .replace(containerId, fragment, tag);
    }

    /**
     * return a fragment transaction that replaces the fragment
     *
     * @param fragment fragment
     * @param title    string of the title or null
     */
    public FragmentTransaction replaceWithTitle(Fragment fragment, String title, String tag) {
        if (title != null) {
            // A BaseFragment keeps its own title. Other fragments set the activity title instead.
            if (fragment instanceof BaseFragment) {
                ((BaseFragment) fragment).setTitle(title);
            } else {
                setTitle(title);
            }
        }
        return replaceFragment(fragment, tag);
    }

    /**
     * @return the current Application
     */
    public MivenoApplication getApp() {
        return app;
    }

    /**
     * called, when a new fragment is attached to this activity's fragment
     * manager
     *
     * @param fragment the fragment to be added
     */
    public void onFragmentAttached(Fragment fragment) {
    }

    /**
     * show a full-screen image fragment
     *
     * @param image image to be shown fullscreen
     */
    public void showImage(final Image image) {
        // The "image_fragment" tag is what isImageFragmentVisible looks up. Pushing it lets back
        // close the image.
        ImageFragment fragment = new ImageFragment();
        fragment.image = image;
        pushWithTitle(fragment, null, "image_fragment").commit();
    }

    /**
     * A named class, as the support library adds no fragment of an anonymous class.
     */
    public static class ImageFragment extends BaseFragment {
        private Image image;

        public ImageFragment() {
            super(0);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            NetworkImageView v = new NetworkImageView(getCustomContext());
            v.setImage(image);
            return v;
        }
    }

    /**
     * enable or disable the back button
     */
    public void setBackEnabled(boolean backEnabled) {
        this.backEnabled = backEnabled;
    }

    /**
     * return a fragment transaction that adds this fragment to the backstack
     *
     * @param fragment fragment
     * @param title    title resource id, ignored if not positive
     */
    public FragmentTransaction pushWithTitleId(Fragment fragment, int title, String tag) {
        // The back stack entry is named by tag, so it can be popped to by name.
        return replaceWithTitleId(fragment, title, tag).addToBackStack(tag)
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
    }

    /**
     * return a fragment transaction that adds this fragment to the backstack
     *
     * @param fragment fragment
     * @param title title of the optional or null
     */
    public FragmentTransaction pushWithTitle(Fragment fragment, String title, String tag) {
        return replaceWithTitle(fragment, title, tag).addToBackStack(tag)
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
    }

    /**
     * return a click listener that shows the specified picture
     *
     * @param image image to show
     * @return a onclicklistener
     */
    public View.OnClickListener imageClickListener(final Image image) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empty images are not opened.
                if (!image.isEmpty()) {
                    showImage(image);
                }
            }
        };
    }

    /**
     * show the progress spinner
     */
    public void showProgress() {
        // Progress calls do nothing when the window feature was refused or there is no action bar.
        if (progressEnabled && getSupportActionBar() != null) {
            setSupportProgressBarIndeterminate(true);
            setSupportProgressBarIndeterminateVisibility(true);
            progressShowing = true;
        }
    }

    /**
     * hide the progress spinner
     */
    public void hideProgress() {
        if (progressEnabled && getSupportActionBar() != null) {
            setSupportProgressBarIndeterminateVisibility(false);
            progressShowing = false;
        }
    }

    /**
     * @return true, if the image fragment is shown on top of the current fragment
     */
    protected boolean isImageFragmentVisible() {
        Fragment imageFragment = getSupportFragmentManager().findFragmentByTag("image_fragment");
        return imageFragment != null && imageFragment.isVisible();
    }

    /**
     * create a context wrapping the base context, whose layout inflater
     * is cloned into the new context
     */
    public Context createThemedContext() {
        // Only the layout inflater is cloned, so views inflated through it get this wrapper as
        // context. Other services pass through unchanged.
        return new ContextWrapper(getBaseContext()) {

            @Override
            public Object getSystemService(String name) {
                Object service = superGetSystemService(name);
                if (service instanceof android.view.LayoutInflater) {
                    return ((android.view.LayoutInflater) service).cloneInContext(this);
                }
                return service;
            }

        };
    }

    /**
     * returned a themed cloned activity context for usage in the compat action bar
     */
    public Context getActivityContext() {
        // Created lazily. It is released in onStop and rebuilt on the next call.
        if (activityContext == null) {
            activityContext = new ThemedContextWrapper(this);
        }
        return activityContext;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is also forwarded to the Facebook session, after the normal handling.
        FacebookHelper.ensureActiveSession(this).onActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // only call super if a user or programmatic back action is allowed
        if (backEnabled) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before any content is set, hence before subclasses
        // call setContentView. Before Honeycomb the determinate progress feature must also be
        // granted.
        progressEnabled = supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            progressEnabled &= supportRequestWindowFeature(Window.FEATURE_PROGRESS);
        }

        // set defaults
        progressShowing = false;
        backEnabled = true;

        app = (MivenoApplication) getApplication();

        // handle app lifecycle
        app.onActivityStarted(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unregistered while paused, so updateUi only runs for a resumed activity.
        app.removeListener(this);
        app.onBackground();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // handle application lifecycle
        if (app.onActivityCreated(this)) {
            app.addListener(this);

            // show progress
            if (app.hasActiveRequests()) {
                showProgress();
            } else {
                hideProgress();
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        app.onForeground();
    }

    @Override
    protected void onStop() {
        super.onStop();
        app.onBackground();

        // release inflater
        if (activityContext != null) {
            // Dropped on stop so the cloned inflater is not kept while the activity is in the
            // background.
            activityContext.releaseInflater();
            activityContext = null;
        }
    }

    /**
     * The base handling only syncs the spinner. Subclasses call super first.
     */
    @Override
    public void updateUi(int event, Object... data) {
        // set progress indicator state
        if (app.hasActiveRequests()) {
            showProgress();
        } else {
            hideProgress();
        }
    }

}
