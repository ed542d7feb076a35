package ch.miveno.android.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;

import ch.miveno.android.R;
import ch.miveno.android.fragment.album.AlbumFragment;
import ch.miveno.android.fragment.navigation.NavigationDrawerFragment;
import ch.miveno.android.fragment.navigation.NavigationItem;

public abstract class NavigationDrawerActivity extends BaseActivity implements
        NavigationDrawerFragment.NavigationDrawerCallbacks {

    /**
     * Album fragments are tagged with this class name, the same value item.getFragmentClassName()
     * gives for the album item.
     */
    private static final String albumFragmentName = AlbumFragment.class.getName();

    //ideally the TITLE of the selected fragment
    protected CharSequence title;
    private NavigationDrawerFragment drawerFragment;

    // true if the current fragment is an album fragment coming from the root album
    private boolean fromAlbumRoot;

    /**
     * An existing back stack entry for the item is popped to, non-inclusive. Otherwise the
     * fragment is pushed. The returned fragment is the one built here.
     */
    private Fragment showNavigationItem(NavigationItem item, @Nullable Fragment fragment) {
        // instantiate fragment if not cached
        if (fragment == null) {
            // instantiate the corresponding fragment
            fragment = Fragment.instantiate(getApplicationContext(), item.getFragmentClassName());
        }

        // set fragment data
        if (fragment instanceof NavigationItem.NavigationFragment) {
            ((NavigationItem.NavigationFragment) fragment).initFrom(item);
        }

        // pass the data and show the content
        FragmentManager fragmentManager = getSupportFragmentManager();

        // either return to selected back stack entry or show / push item
        if (!fragmentManager.popBackStackImmediate(item.getFragmentClassName(), 0)) {
            // check if navigating from album root
            boolean alreadyShown = fragmentManager.getBackStackEntryCount() <= 1 &&
                    fragmentManager.findFragmentByTag(albumFragmentName) != null;
            fromAlbumRoot = !alreadyShown;

            // return to album root
            fragmentManager.popBackStack(albumFragmentName, 0);

            // move non-album navigation items to backstack
            boolean isAlbum = fragment instanceof AlbumFragment;
            String tag = item.getFragmentClassName();
            // The album is not pushed again when its root is already showing.
            if (!isAlbum || !alreadyShown) {
                pushWithTitle(fragment, item.getTitle(app), tag).commit();
            }
        }

        return fragment;
    }

    /**
     * show a fragment given by its class name
     *
     * @param fragmentClass class name
     */
    public <T extends Fragment> T showFragment(Class<T> fragmentClass) {

        // return cast fragment
        String fragmentClassName = fragmentClass.getName();
        // Items are keyed by class name. Classes not in the drawer are pushed untagged and keep
        // the current title.
        NavigationItem item = drawerFragment.getNavigationItems().get(fragmentClassName);

        // determine fragment
        Fragment fragment;
        if (item == null) {
            fragment = Fragment.instantiate(getApplicationContext(), fragmentClassName);

            // show & add to backstack
            pushWithTitleId(fragment, 0, null).commit();

        } else {
            fragment = showNavigationItem(item, null);
        }

        return fragmentClass.cast(fragment);
    }

    /**
     * @param drawerLockMode DrawerLayout.LOCK_*
     */
    public void setDrawerLockMode(int drawerLockMode) {
        if (drawerFragment != null) {
            drawerFragment.setDrawerLockMode(drawerLockMode);
        }
    }

    @Override
    public void onFragmentAttached(Fragment fragment) {
        super.onFragmentAttached(fragment);
        fromAlbumRoot = false;
    }

    protected void onActionBarReady(ActionBar actionBar) {
        // extension point for implementations
    }

    protected void configureMenu(Menu menu) {
        // extension point for implementations
    }

    public NavigationDrawerFragment getDrawerFragment() {
        if (drawerFragment == null) {
            drawerFragment = (NavigationDrawerFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.navigation_drawer);
        }
        return drawerFragment;
    }

    /**
     * Requires an action bar. The title is the one last passed to setTitle.
     */
    public final void updateActionBarTitle() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(title);
        actionBar.setDisplayShowTitleEnabled(true);

        onActionBarReady(actionBar);
    }

    public boolean isFromAlbumRoot() {
        return fromAlbumRoot;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // config fragment container
        containerId = R.id.container;

        // observe fragment changes
        final FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                // exit activity when all backstack items have been popped
                if (fragmentManager.getBackStackEntryCount() == 0) {
                    // An empty back stack finishes the activity, so every shown item must be
                    // pushed.
                    finish();
                }
            }
        });

    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        if (drawerFragment != null) {
            // update fragment options visible state. if a drawer button
            // is shown, hide all other items
            for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                // getFragments may contain null entries. While the drawer is open only the drawer
                // contributes menu items.
                if (fragment != null && fragment != drawerFragment) {
                    fragment.setHasOptionsMenu(!drawerFragment.isDrawerOpen());
                }
            }

            drawerFragment.setHasOptionsMenu(drawerFragment.isDrawerOpen());

            // configure and show action bar
            if (!drawerFragment.isDrawerOpen()) {
                configureMenu(menu);
                updateActionBarTitle();
            }

        }

        return true;
    }

    @Override
    public void onNavigationDrawerItemSelected(long id, NavigationItem item) {
        // show the selected navigation item
        showNavigationItem(item, null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // pass option selection to navigation drawer
        return drawerFragment.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // tolerate declarations without title
        title = getTitle();

        // initialize navigation drawer
        if (getDrawerFragment() != null) {
            // Set up after the subclass layout with the drawer views has been created in onCreate.
            drawerFragment.setUp(R.id.navigation_drawer, R.id.container,
                    (DrawerLayout) findViewById(R.id.drawer_layout));
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Unlocked on every menu preparation, so a lock set elsewhere lasts only until the next
        // refresh.
        setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        super.onPrepareOptionsMenu(menu);
        return true;
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);

        // keep track of the new title
        this.title = title;

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(title);
        }
    }

}
