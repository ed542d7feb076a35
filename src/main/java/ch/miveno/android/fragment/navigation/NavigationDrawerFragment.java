/*
 * Fragment that shows the navigation drawer list and turns list clicks into actions. onInflate
 * reads the items XML resource id and the icon. onCreate inflates the items once, numbers them by
 * group and child position, and builds the adapter. onViewCreated wires the click listeners. The
 * host activity must call setUp to attach the DrawerLayout and toggle. Every click goes through
 * selectItem, which either lets the item handle itself or reports it to the activity through
 * NavigationDrawerCallbacks. The selected id survives recreation through the saved instance state,
 * and a shared preference records whether the user has opened the drawer.
 */
package ch.miveno.android.fragment.navigation;

import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import ch.miveno.android.AttributeResources;
import ch.miveno.android.R;
import ch.miveno.android.activity.NavigationDrawerActivity;
import ch.miveno.android.fragment.BaseFragment;
import ch.miveno.android.util.xml.GenericXmlInflater;
import ch.miveno.android.util.xml.XmlArray;
import ch.miveno.datamodel.DataModel;
import ch.miveno.entities.Notification;
import ch.miveno.entities.User;

import com.nineoldandroids.view.ViewHelper;

import java.util.HashMap;
import java.util.Map;

import org.holoeverywhere.app.Activity;
import org.holoeverywhere.widget.ExpandableListView;

public class NavigationDrawerFragment extends BaseFragment {

    /**
     * Remember the position of the selected item.
     */
    private static final String STATE_SELECTED_POSITION = "selected_navigation_drawer_position";

    /**
     * Shared preference tracking whether the user has manually opened the drawer.
     */
    private static final String PREF_USER_LEARNED_DRAWER = "navigation_drawer_learned";

    /**
     * Id of the selected entry. onCreate restores it from saved state and onSaveInstanceState
     * stores it; onViewCreated selects it again. Without saved state the initial value 1 is used.
     */
    private long m_currentSelectedId = 1;
    /**
     * Items in XML order as inflated; this same list backs the adapter.
     */
    private XmlArray<NavigationItem> m_navigationItemsList;
    /**
     * Items XML resource read in onInflate; 0 means none was configured, and getNavigationItems
     * then returns null.
     */
    private int m_navigationItemsId;
    /**
     * Top-level items keyed by fragment class name: a later item with the same class name replaces
     * the earlier one, and items without a class name share the null key.
     */
    private Map<String, NavigationItem> m_navigationItems;

    private NavigationListAdapter m_adapter;

    /**
     * A pointer to the current callbacks instance (the Activity).
     */
    private NavigationDrawerCallbacks m_callbacks;

    private ActionBarDrawerToggle m_drawerToggle;

    private DrawerLayout m_drawerLayout;
    private ExpandableListView m_drawerListView;
    private View m_drawerContainerView;

    /**
     * Falls back to R.drawable.ic_drawer when the attribute is absent.
     */
    private int m_drawerIconId;

    private boolean m_userLearnedDrawer;
    /**
     * True after recreation, so setUp does not auto-open the drawer a second time.
     */
    private boolean m_fromSavedInstanceState;

    public NavigationDrawerFragment() {
        super(R.layout.fragment_navigation_drawer);
    }

    /**
     * Unknown or non-clickable ids return false. A valid entry closes the drawer, records and
     * highlights its id, then gets to handle the selection itself. Only when the item declines and
     * names a fragment class is the activity notified. The result is what the list click listeners
     * report as consumed.
     */
    private boolean selectItem(long id) {

        NavigationItem navItem = m_adapter.getById(id);

        if (navItem != null && navItem.isClickable()) {

            if (m_drawerLayout != null) {
                m_drawerLayout.closeDrawer(m_drawerContainerView);
            }

            // The id is recorded before onSelected runs, so an item that handles itself, such as
            // an external link, is still highlighted.
            m_currentSelectedId = id;

            if (m_drawerListView != null) {
                m_adapter.setSelectedId(id);
                m_drawerListView.invalidateViews();
            }

            if (navItem.onSelected(m_app, getActivityAs(NavigationDrawerActivity.class))) {

                return true;

            } else if (navItem.getFragmentClassName() != null) {

                if (m_callbacks != null) {
                    m_callbacks.onNavigationDrawerItemSelected(m_currentSelectedId, navItem);
                }

                return true;
            }
        }

        return false;
    }

    /**
     * Resets the action bar to the app title and standard navigation with no custom view while the
     * drawer is open.
     */
    private void showGlobalContextActionBar() {
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setTitle(R.string.app_name);
        actionBar.setDisplayShowCustomEnabled(false);
        actionBar.setCustomView(null);
        actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.action_bar_bg)));
    }

    @Override
    protected boolean createOptionsMenu(Menu menu, MenuInflater menuInflater) {

        // While the drawer is open, only the drawer's own menu is inflated and the base handling
        // is skipped.
        if (m_drawerLayout != null && isDrawerOpen()) {
            showGlobalContextActionBar();
            getActivity().getMenuInflater().inflate(R.menu.navigation_drawer, menu);
            return true;
        }

        return super.createOptionsMenu(menu, menuInflater);
    }

    /**
     * Inflates the XML on the first call and caches it, so later calls return the same map.
     */
    public Map<String, NavigationItem> getNavigationItems() {

        if (m_navigationItemsId == 0) {

            Log.w(LOG_TAG, "no navigation_items specified for NavigationDrawerFragment");

            return null;

        } else if (m_navigationItems == null) {

            m_navigationItemsList = GenericXmlInflater.inflate(
                    getActivity(),
                    getResources().getXml(m_navigationItemsId),
                    new XmlArray<>(NavigationItem.class));

            m_navigationItems = new HashMap<>(m_navigationItemsList.size());

            // Ids encode list positions so the adapter can resolve a clicked id back to its item.
            // For example, the second sub-item of the first group gets childId(0, 1) and that
            // group gets groupId(0).
            int groupPos = 0;
            for (NavigationItem item : m_navigationItemsList) {

                int childPos = 0;
                for (NavigationItem subItem : item.getSubItems()) {

                    subItem.id = NavigationListAdapter.childId(groupPos, childPos++);
                }

                item.id = NavigationListAdapter.groupId(groupPos++);

                m_navigationItems.put(item.getFragmentClassName(), item);
            }

        }

        return m_navigationItems;
    }

    public boolean isDrawerOpen() {
        return m_drawerLayout != null && m_drawerLayout.isDrawerOpen(m_drawerContainerView);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Indicate that this fragment would like to influence the set of actions in the action bar.
        setHasOptionsMenu(true);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host activity that does not implement the callbacks fails here at attach time with
            // a descriptive message.
            m_callbacks = (NavigationDrawerCallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read in the flag indicating whether or not the user has demonstrated awareness of the
        // drawer. See PREF_USER_LEARNED_DRAWER for details.
        m_userLearnedDrawer = PreferenceManager.getDefaultSharedPreferences(getActivity())
                .getBoolean(PREF_USER_LEARNED_DRAWER, false);

        if (savedInstanceState != null) {
            m_currentSelectedId = savedInstanceState.getLong(STATE_SELECTED_POSITION);
            m_fromSavedInstanceState = true;
        }

        // This must precede the adapter, because it fills m_navigationItemsList and assigns the
        // ids the adapter looks up.
        getNavigationItems();

        m_adapter = new NavigationListAdapter(m_app, m_navigationItemsList);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        m_callbacks = null;
    }

    @Override
    public void onInflate(Activity activity, AttributeSet attributeSet, Bundle savedInstanceState) {
        super.onInflate(activity, attributeSet, savedInstanceState);

        TypedArray typedArray = activity.obtainStyledAttributes(attributeSet, AttributeResources.NavigationStyleables.NavigationDrawerFragment);

        if (typedArray != null) {

            // Attribute 0 is the items XML and attribute 1 the icon. onInflate runs before
            // onCreate, so the id is known when the items are inflated.
            m_navigationItemsId = typedArray.getResourceId(0, 0);
            m_drawerIconId = typedArray.getResourceId(1, R.drawable.ic_drawer);
            typedArray.recycle();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // m_drawerToggle exists only after setUp, so the host must call setUp before options items
        // reach this fragment.
        if (m_drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong(STATE_SELECTED_POSITION, m_currentSelectedId);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The layout's list must be an ExpandableListView; otherwise this cast throws.
        m_drawerListView = (ExpandableListView) getListView();

        m_adapter.setListView(m_drawerListView);

        m_drawerListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                // Group and child clicks both go to selectItem with the id the adapter supplied,
                // which getById maps back to an item.
                return selectItem(id);
            }
        });

        m_drawerListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                return selectItem(id);
            }
        });
        m_drawerListView.setAdapter(m_adapter);

        // Reapplies the restored or initial selection, which can notify the activity again. If
        // setUp has not run yet, m_drawerLayout is null and the drawer-closing step is skipped.
        selectItem(m_currentSelectedId);

        m_adapter.notifyDataSetChanged();
    }

    public void setDrawerLockMode(int drawerLockMode) {

        if (m_drawerLayout != null) {

            m_drawerLayout.setDrawerLockMode(drawerLockMode);
        }
    }

    /**
     * Only moves the highlight; unlike selectItem, it does not close the drawer, invalidate the
     * views or call back.
     */
    public void setSelectedItem(NavigationItem item) {

        m_adapter.setSelectedId(item.id);
    }

    /**
     * Users of this fragment must call this method to set up the navigation drawer interactions.
     *
     * @param fragmentId      The android:id of this fragment in its activity's layout.
     * @param mainContainerId The id of the main content view that is moved along with the drawer.
     * @param drawerLayout    The DrawerLayout containing this fragment's UI.
     */
    public void setUp(int fragmentId, int mainContainerId, DrawerLayout drawerLayout) {

        // Must run after the activity's views exist, because both containers are looked up by id.
        m_drawerContainerView = getActivity().findViewById(fragmentId);
        final View mainContainerView = getActivity().findViewById(mainContainerId);

        m_drawerLayout = drawerLayout;

        // set a custom shadow that overlays the main content when the drawer opens
        m_drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

        // ActionBarDrawerToggle ties together the the proper interactions
        // between the navigation drawer and the action bar app icon.
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        m_drawerToggle = new ActionBarDrawerToggle(
                getActivity(),                    /* host Activity */
                m_drawerLayout,                    /* DrawerLayout object */
                m_drawerIconId,             /* nav drawer image to replace 'Up' caret */
                R.string.navigation_drawer_open,  /* "open drawer" description for accessibility */
                R.string.navigation_drawer_close  /* "close drawer" description for accessibility */
        ) {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                // Drawer callbacks can arrive after the fragment has left its activity, when
                // getActivity would be null.
                if (!isAdded()) {
                    return;
                }

                getActivity().supportInvalidateOptionsMenu(); // calls onPrepareOptionsMenu()
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                if (!isAdded()) {
                    return;
                }

                // Hides the soft keyboard when the drawer opens.
                m_app.hideKeyboard(getView());

                if (!m_userLearnedDrawer) {
                    // The user manually opened the drawer; store this flag to prevent auto-showing
                    // the navigation drawer automatically in the future.
                    m_userLearnedDrawer = true;
                    SharedPreferences sp = PreferenceManager
                            .getDefaultSharedPreferences(getActivity());
                    sp.edit().putBoolean(PREF_USER_LEARNED_DRAWER, true).apply();
                }

                getActivity().supportInvalidateOptionsMenu(); // calls onPrepareOptionsMenu()
            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                super.onDrawerSlide(drawerView, slideOffset);

                // The content moves by the drawer width times the slide fraction: with a 280px
                // drawer at offset 0.5 it shifts 140px, keeping it beside the drawer's edge.
                float moveFactor = (getResources().getDimensionPixelSize(R.dimen.navigation_drawer_width) * slideOffset);
                ViewHelper.setTranslationX(mainContainerView, moveFactor);
            }
        };

        // If the user hasn't 'learned' about the drawer, open it to introduce them to the drawer.
        if (!m_userLearnedDrawer && !m_fromSavedInstanceState) {
            m_drawerLayout.openDrawer(m_drawerContainerView);
            // The listener is attached only at the end of setUp, so onDrawerSlide does not fire
            // for this opening; the content is shifted by the full drawer width here instead.
            ViewHelper.setTranslationX(mainContainerView, getResources().getDimensionPixelSize(R.dimen.navigation_drawer_width));
        }

        // Defer code dependent on restoration of previous instance state.
        m_drawerLayout.post(new Runnable() {
            @Override
            public void run() {
                m_drawerToggle.syncState();
            }
        });

        m_drawerLayout.setDrawerListener(m_drawerToggle);
    }

    @Override
    public void updateUi(int flags, Object... payload) {

        super.updateUi(flags, payload);

        // refresh the badge counters on user and notification related updates
        if (DataModel.isSingleUserEvent(flags, payload, User.class)
                || flags == 46880
                || DataModel.isSingleUserEvent(flags, payload, Notification.class)
                || flags == 59425) {

            m_adapter.notifyDataSetChanged();
        }
    }

    /**
     * Callbacks interface that all activities using this fragment must implement.
     */
    public static interface NavigationDrawerCallbacks {

        /**
         * Called when an item in the navigation drawer is selected.
         */
        void onNavigationDrawerItemSelected(long id, NavigationItem item);
    }
}
