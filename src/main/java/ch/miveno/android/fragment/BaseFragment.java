/*
 * Base class for the app's screen fragments: it inflates the layout given to the constructor,
 * caches the application from onAttach, and keeps the action bar and navigation drawer in step
 * with the visible fragment. While resumed, each instance is registered with the application as a
 * UiUpdateListener, so updateUi only arrives between onResume and onPause. The options menu is
 * built through createOptionsMenu, at most once until onStop or a re-enabled menu clears
 * m_menuCreated. onStart records the action bar's custom-view flag and onStop restores it. List
 * helpers look up android.R.id.list in the current view lazily and cache it until onDestroyView.
 */
package ch.miveno.android.fragment;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import ch.miveno.android.MivenoApplication;
import ch.miveno.android.activity.BaseActivity;
import ch.miveno.android.activity.NavigationDrawerActivity;
import ch.miveno.android.fragment.album.DealDetailFragment;
import ch.miveno.android.fragment.navigation.NavigationDrawerFragment;
import ch.miveno.android.fragment.navigation.NavigationItem;
import ch.miveno.entities.Deal;

import net.vplay.util.StringUtils;
import net.vplay.util.UiUpdateListener;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.Activity;
import org.holoeverywhere.app.Fragment;

public abstract class BaseFragment extends Fragment implements UiUpdateListener
{
    /**
     * Simple class name of the concrete subclass, so each subclass logs under its own tag.
     */
    protected final String        LOG_TAG     = getClass().getSimpleName();
    /**
     * Layout resource inflated by onCreateView; 0 means the fragment has no view.
     */
    protected final int           m_layoutId;

    protected MivenoApplication  m_app;

    protected String              m_title;

    /**
     * Whether DISPLAY_SHOW_CUSTOM was on in onStart, written back to the action bar in onStop.
     */
    private boolean               m_customWasEnabled;
    private AbsListView           m_listView;
    private BaseAdapter           m_adapter;

    /**
     * True once createOptionsMenu has reported success; blocks rebuilding the menu on every
     * onCreateOptionsMenu call.
     */
    private boolean               m_menuCreated = false;

    protected BaseFragment(final int _layoutId)
    {
        super();
        m_layoutId = _layoutId;
    }

    /**
     * Creates an empty argument bundle on first use, so the setArgument overloads can always write
     * into getArguments().
     */
    private static <T extends android.support.v4.app.Fragment> Bundle initArgs(final T fragment)
    {
        if (fragment.getArguments() == null) {
            fragment.setArguments(new Bundle());
        }
        return fragment.getArguments();
    }

    /**
     * Returns the fragment itself so factories can build and configure it in one expression.
     */
    protected static <T extends android.support.v4.app.Fragment> T setArgument(final T fragment, final String key, final long value)
    {
        final Bundle result = initArgs(fragment);
        result.putLong(key, value);
        return fragment;
    }

    protected static <T extends android.support.v4.app.Fragment> T setArgument(final T fragment, final String key, final String value)
    {
        final Bundle result = initArgs(fragment);
        result.putString(key, value);
        return fragment;
    }

    /**
     * Hook for subclasses: returning true marks the menu as created so it is not built again until
     * onStop; the default false makes onCreateOptionsMenu try again next time.
     */
    protected boolean createOptionsMenu(final Menu menu, final MenuInflater inflater)
    {
        return false;
    }

    /**
     * Resolves the list lazily from the current view; stays null while no view exists or the id is
     * not an AbsListView, and is retried on the next call.
     */
    protected AbsListView getAbsListView()
    {
        if (m_listView == null && getView() != null) {
            final View v = getView().findViewById(android.R.id.list);
            if (v instanceof AbsListView) {
                m_listView = (AbsListView) v;
            }
        }
        return m_listView;
    }

    protected ActionBar getActionBar()
    {
        return getSupportActionBar();
    }

    /**
     * Returns null when the activity is not of the requested type or no activity is attached,
     * since isInstance(null) is false.
     */
    public <T extends Activity> T getActivityAs(final Class<T> cls)
    {
        return cls.isInstance(getActivity()) ? cls.cast(getActivity()) : null;
    }

    /**
     * Returns the application captured in onAttach, re-reading it from the attached activity when
     * both are already present.
     */
    public MivenoApplication getApplication()
    {
        if (m_app != null && getActivity() != null) {
            m_app = (MivenoApplication) super.getActivity().getApplication();
        }
        return m_app;
    }

    public BaseActivity getBaseActivity()
    {
        return getActivityAs(BaseActivity.class);
    }

    /**
     * Requires the host to be a BaseActivity; layouts are inflated with the context that activity
     * provides.
     */
    public Context getCustomContext()
    {
        return getBaseActivity().getActivityContext();
    }

    public BaseAdapter getListAdapter()
    {
        return m_adapter;
    }

    /**
     * Callers need the list view to be a ListView; other AbsListView types fail the cast.
     */
    protected ListView getListView()
    {
        return (ListView) getAbsListView();
    }

    public String getTitle()
    {
        return m_title;
    }

    protected boolean hasListView()
    {
        return getAbsListView() != null;
    }

    @Override
    public void onAttach(final Activity activity)
    {
        super.onAttach(activity);
        m_app = (MivenoApplication) activity.getApplication();
    }

    @Override
    public final void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);
        if (!m_menuCreated) {
            // The flag is only set when the subclass returns true, so a subclass that returns
            // false is asked again on each call.
            m_menuCreated = createOptionsMenu(menu, inflater);
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        getApplication();
        // Inflates with attachToRoot false because the fragment manager adds the returned view to
        // the container itself.
        return m_layoutId == 0 ? null : LayoutInflater.from(getCustomContext()).inflate(m_layoutId, container, false);
    }

    @Override
    public void onDestroyView()
    {
        // Drops the cached list so getAbsListView looks it up again in the next view hierarchy.
        m_listView = null;
        super.onDestroyView();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Paired with addListener in onResume, so model updates stop reaching a paused fragment.
        m_app.removeListener(this);
    }

    @Override
    public void onPrepareOptionsMenu(final Menu menu)
    {
        super.onPrepareOptionsMenu(menu);
        if (getActionBar() != null) {
            getActionBar().show();
            getActionBar().setDisplayShowTitleEnabled(true);
            getActionBar().setDisplayHomeAsUpEnabled(true);
            getActionBar().setDisplayShowHomeEnabled(true);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        m_app.addListener(this);
        // Turning the menu on from off also clears m_menuCreated (see setHasOptionsMenu); the
        // invalidate then makes the activity rebuild and re-prepare the menu for this fragment.
        setHasOptionsMenu(true);
        getActivity().supportInvalidateOptionsMenu();
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Bitmask test on the display options: a non-zero DISPLAY_SHOW_CUSTOM bit means a custom
        // view was showing before this fragment started.
        m_customWasEnabled = getActionBar() != null ? (getActionBar().getDisplayOptions() & ActionBar.DISPLAY_SHOW_CUSTOM) > 0 : false;
        getBaseActivity().onFragmentAttached(this);
        final NavigationDrawerActivity activity = getActivityAs(NavigationDrawerActivity.class);
        if (activity != null) {
            final NavigationDrawerFragment fragment = activity.getDrawerFragment();
            // Navigation items are keyed by fully qualified fragment class name; only fragments
            // with an entry highlight a drawer item.
            final NavigationItem item = fragment.getNavigationItems().get(getClass().getName());
            if (item != null) {
                fragment.setSelectedItem(item);
            }
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();

        if (getActionBar() != null) {
            getActionBar().setDisplayShowCustomEnabled(m_customWasEnabled);
        }
        m_app.hideKeyboard(getView());
        // Lets the next onCreateOptionsMenu after a restart build the menu again.
        m_menuCreated = false;
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        updateTitle();
    }

    @Override
    public void setHasOptionsMenu(final boolean hasMenu)
    {
        // Only an off-to-on switch resets the flag; repeated setHasOptionsMenu(true) calls keep an
        // already built menu.
        if (!hasOptionsMenu() && hasMenu) {
            m_menuCreated = false;
        }
        super.setHasOptionsMenu(hasMenu);
    }

    protected void setListAdapter(final BaseAdapter adapter)
    {
        // The adapter is stored even when no list view exists yet, so getListAdapter still returns
        // it.
        m_adapter = adapter;
        if (hasListView()) {
            final AbsListView listView = getAbsListView();
            // AbsListView.setAdapter exists from Honeycomb on; older platforms can only set it
            // through the AdapterView type.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                listView.setAdapter(adapter);
            } else if (listView instanceof AdapterView) {
                ((AdapterView) listView).setAdapter(adapter);
            }
        }
    }

    public void setTitle(final String title)
    {
        m_title = title;
        // Before the fragment is added the title is only stored; onViewCreated applies it later
        // through updateTitle.
        if (isAdded()) {
            updateTitle();
        }
    }

    public void showDealDetails(final Deal deal)
    {
        final DealDetailFragment fragment = DealDetailFragment.instantiate(deal);
        // The detail fragment receives only the deal's database id and is pushed and committed at
        // once.
        getBaseActivity().pushWithTitleId(fragment, 0, null).commit();
    }

    protected void trackEvent(final String category, final String action, final String label)
    {
        getApplication().getTracker().trackEvent(category, action, label);
    }

    protected void trackEvent(final String category, final String action, final String label, final long step)
    {
        getApplication().getTracker().trackEvent(category, action, label, step);
    }

    protected void trackPageView(final int resId)
    {
        trackPageView(getString(resId));
    }

    protected void trackPageView(final String pageId)
    {
        // Page views are dropped when no application is available.
        if (getApplication() != null) {
            getApplication().getTracker().trackPageView(pageId);
        }
    }

    @Override
    public void updateUi(final int updateFlags, final Object... params)
    {
        // TO OVERRIDE
    }

    protected void updateTitle()
    {
        // An empty title leaves the activity's current title unchanged.
        if (!StringUtils.isEmpty(m_title)) {
            getActivity().setTitle(m_title);
        }
    }

}
