/*
 * Deal album screen: a list of deals filtered either by a category chosen in an action-bar spinner
 * or by search text entered in a search action mode. Three sentinel Category objects (popular,
 * all, own) sit in front of the session's categories and are told apart by identity, not by
 * content. Every change of category or search text runs updateDeals to refill m_deals from the
 * session and then hands the list to the list adapter; setCategory also switches the adapter's
 * view type and logs a page view. Model events arriving through updateUi refresh the deals or
 * rebuild the spinner's category list.
 */
package ch.miveno.android.fragment.album;

import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.view.ActionMode;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import ch.miveno.android.R;
import ch.miveno.android.activity.MainActivity;
import ch.miveno.android.activity.NavigationDrawerActivity;
import ch.miveno.android.fragment.album.adapter.AlbumItemAdapter;
import ch.miveno.android.fragment.generic.DealListFragment;
import ch.miveno.android.util.ValueArrayAdapter;
import ch.miveno.android.util.SearchActionMode;
import ch.miveno.android.view.deal.DealView;
import ch.miveno.android.view.img.NetworkImageView;
import ch.miveno.datamodel.DataModel;
import ch.miveno.entities.Category;
import ch.miveno.entities.Deal;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.vplay.util.StringUtils;

import org.holoeverywhere.widget.AdapterView;
import org.holoeverywhere.widget.Spinner;

public class AlbumFragment extends DealListFragment<AlbumItemAdapter>
{

    private Spinner                    m_actionBarSpinner;
    private ActionMode                 m_actionMode;
    private CharSequence               m_searchText;

    /**
     * Currently selected entry; compared by reference against the three sentinels below to choose
     * the data source, icon, tint and view type.
     */
    private Category                   m_category;
    /**
     * Sentinel entries created here but named only in onCreate, because string resources need an
     * attached fragment.
     */
    private Category                   m_popularCat   = new Category();
    private Category                   m_allCat       = new Category();
    private Category                   m_ownCat       = new Category();
    /**
     * Deals currently shown; also what getValues returns.
     */
    private List<Deal>                 m_deals;
    private ValueArrayAdapter<Category> m_spinnerAdapter;

    /**
     * Opening a deal also ends a running search action mode, which resets the list to the popular
     * deals through the mode's finished callback.
     */
    private final View.OnClickListener       m_onDealClickListener = new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(final View v) {
                                                        if (v instanceof DealView) {
                                                            showDealDetails(((DealView) v).getDeal());
                                                            if (m_actionMode != null) {
                                                                m_actionMode.finish();
                                                            }
                                                        }
                                                    }
                                                };

    /**
     * Built once and reused; the spinner's dropdown rows and its closed view are both styled by
     * updateView.
     */
    private ValueArrayAdapter<Category> getSpinnerAdapter()
    {
        if (m_spinnerAdapter == null) {
            // Evaluated once when the adapter is created and captured by the anonymous class
            // below.
            final boolean isGingerbread = Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB;
            m_spinnerAdapter = new ValueArrayAdapter<Category>(getCustomContext(),
                    R.layout.action_bar_spinner_content, android.R.id.text1) {

                @Override
                protected void updateView(final View view, final Category category, final boolean dropDown)
                {

                    final TextView text1 = (TextView) view.findViewById(android.R.id.text1);
                    // The closed spinner uses the action bar text style; pre-Honeycomb it is
                    // stretched to the action bar height.
                    if (!dropDown) {
                        if (isGingerbread) {
                            view.setMinimumHeight(getActionBar().getHeight());
                        }
                        text1.setTextAppearance(getContext(), R.style.AppText_ActionBar_Content);
                    } else {
                        // Reference comparison, so only the selected entry gets the active style.
                        final boolean active = category == m_category;
                        text1.setTextAppearance(getContext(),
                                active ? R.style.AppText_SpinnerItem_Active : R.style.AppText_SpinnerItem_Category);
                    }
                    text1.setText(category == null ? getString(R.string.all_categories) : category.getName());

                    final NetworkImageView image = (NetworkImageView) view.findViewById(R.id.image);
                    if (image != null) {
                        image.setApp(m_app);
                        image.setVisibility(View.VISIBLE);
                        // Sentinels get fixed drawables; real categories load their icon over the
                        // network, and entries without an icon hide the image view.
                        if (category == m_popularCat) {
                            image.setImageResource(R.drawable.kategoriebeliebt);
                        } else if (category == m_allCat) {
                            image.setImageResource(R.drawable.kategoriealle);
                        } else if (category == m_ownCat) {
                            image.setImageResource(R.drawable.mydeals);
                        } else if (category == null || category.getIcon() == null) {
                            image.setVisibility(View.GONE);
                            image.setImageDrawable(null);
                        } else {
                            image.setVisibility(View.VISIBLE);
                            image.setImage(category.getIcon());
                        }
                        // The selected entry's icon is tinted green with SRC_ATOP; others clear
                        // the filter so recycled views lose an old tint.
                        if (category == m_category) {
                            image.setColorFilter(getResources().getColor(R.color.miveno_green), PorterDuff.Mode.SRC_ATOP);
                        } else {
                            image.setColorFilter(null);
                        }
                    }
                }
            };
            m_spinnerAdapter.setDropDownViewResource(R.layout.listitem_spinner_category);
            m_spinnerAdapter.setValues(getSpinnerCategories());
        }
        return m_spinnerAdapter;
    }

    /**
     * Puts the sentinels at positions 0, 1 and 2 in front of the session's categories, inserted
     * into the list the session returns or into a new list when it returns null; for session
     * categories [A, B] the result is [popular, all, own, A, B].
     */
    private List<Category> getSpinnerCategories()
    {
        final List<Category> categories = m_app.getSession().getCategories();
        final List<Category> result = categories != null ? categories : new ArrayList<Category>();
        result.add(0, m_popularCat);
        result.add(1, m_allCat);
        result.add(2, m_ownCat);
        return result;
    }

    /**
     * Replaces the action bar title area with a spinner layout; nothing is wired up when the
     * custom view is not a Spinner.
     */
    private void prepareActionBarSpinner()
    {
        getActionBar().setDisplayShowCustomEnabled(true);
        getActionBar().setCustomView(R.layout.action_bar_spinner);
        final View spinnerView = getActionBar().getCustomView();
        if (spinnerView instanceof Spinner) {
            m_actionBarSpinner = (Spinner) spinnerView;
            setSpinnerAdapter();

            // The selection listener is attached in a later message on the spinner's queue, after
            // the adapter and any selection set just above.
            m_actionBarSpinner.post(new Runnable() {
                @Override
                public void run()
                {
                    m_actionBarSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(final AdapterView<?> parent, final View view, final int position,
                                final long id)
                        {
                            Log.d(LOG_TAG, "selected item #" + position);
                            // The category change itself is posted to the fragment's view rather
                            // than run inside the selection callback.
                            getView().post(new Runnable() {
                                @Override
                                public void run()
                                {
                                    setCategory(m_spinnerAdapter.getItem(position));
                                }
                            });

                        }

                        @Override
                        public void onNothingSelected(final AdapterView<?> parent)
                        {
                            // With nothing selected, the list falls back to the popular deals.
                            setCategory(m_popularCat);
                        }
                    });
                }
            });
            updateUi(0);
        }
    }

    /**
     * Order matters: the search text is cleared first so updateDeals uses the category, the
     * spinner is redrawn for the new tint and style, and the view type is set before the new deals
     * reach the adapter; the list then scrolls back to the first item after the header.
     */
    private void setCategory(final Category category)
    {
        m_category = category;
        m_searchText = null;
        m_spinnerAdapter.notifyDataSetChanged();
        updateDeals();
        updateAdapterView();
        m_adapter.setValues(m_deals);

        getListView().setSelectionAfterHeaderView();

    }

    /**
     * Search always runs against the all-categories view; the spinner is not redrawn here.
     */
    private void setSearchText(final CharSequence text)
    {
        m_searchText = text;
        m_category = m_allCat;
        updateDeals();
        m_adapter.setValues(m_deals);
    }

    /**
     * Runs only while the spinner has no adapter, so later calls after category updates do not
     * replace it.
     */
    private void setSpinnerAdapter()
    {
        if (m_actionBarSpinner != null && m_actionBarSpinner.getAdapter() == null) {
            m_actionBarSpinner.setAdapter(getSpinnerAdapter());
            // The index comes from a freshly built list, where the sentinels keep positions 0 to
            // 2; for m_category = m_allCat, pos is 1 and the spinner moves there. Position 0
            // (popular) is skipped because a newly set adapter already starts at its first item.
            final int pos = getSpinnerCategories().indexOf(m_category);
            if (pos > 0) {
                m_actionBarSpinner.setSelection(pos);
            }
        }
    }

    private void startSearchActionMode()
    {
        final SearchActionMode callback = new SearchActionMode(getActivity()) {
            @Override
            protected void finished()
            {
                // Closing the search mode clears the text, returns to popular and unlocks the
                // drawer that startSearchActionMode locked.
                setSearchText(null);
                setCategory(m_popularCat);
                getActivityAs(MainActivity.class).setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            }

            @Override
            protected void textEntered(final ActionMode mode, final CharSequence text, final boolean fromTextbox)
            {
                // An empty entry typed in the text box closes the mode; empty text from other
                // sources is passed on, and updateDeals then lists all deals because the category
                // is m_allCat.
                if (StringUtils.isEmpty(text) && fromTextbox) {
                    mode.finish();
                } else {
                    setSearchText(text);
                }

            }
        };
        m_actionMode = getBaseActivity().startSupportActionMode(callback);
        getActivityAs(MainActivity.class).setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        callback.getEditText().setHint(R.string.deal_search_hint);
        // Search starts from the all-categories list; position 1 is where getSpinnerCategories
        // puts m_allCat.
        setCategory(m_allCat);
        if (m_actionBarSpinner != null) {
            m_actionBarSpinner.setSelection(1);
        }
    }

    private void updateAdapterView()
    {
        // Page path is built from the category's display name, for example "/album/" plus the
        // localized all-categories string.
        trackPageView("/album/" + m_category.getName());
        // All maps to TYPE_NORMAL, popular to TYPE_FEATURED, and both own deals and real
        // categories to TYPE_CATEGORY.
        m_adapter.setViewType(m_category == m_allCat ? AlbumItemAdapter.TYPE_NORMAL : (m_category == m_popularCat ? AlbumItemAdapter.TYPE_FEATURED : AlbumItemAdapter.TYPE_CATEGORY));
    }

    private void updateDeals()
    {
        // Non-empty search text wins over any category; otherwise each sentinel picks its own
        // session query, and real categories are filtered by category.
        if (!StringUtils.isEmpty(m_searchText))
            m_deals = m_app.getSession().searchDeals(m_searchText);
        else if (m_category == m_allCat)
            m_deals = m_app.getSession().getAllDeals();
        else if (m_category == m_popularCat)
            m_deals = m_app.getSession().getTopDeals();
        else if (m_category == m_ownCat)
            m_deals = m_app.getSession().getUserDeals(true, m_app.getSession().getCurrentUserId());
        else
            m_deals = m_app.getSession().getDealsByCategory(m_category);
    }

    @Override
    protected AlbumItemAdapter createNewAdapter()
    {
        return new AlbumItemAdapter(this);
    }

    @Override
    protected boolean createOptionsMenu(final Menu menu, final MenuInflater inflater)
    {
        boolean result = false;
        // Returning true only when added keeps BaseFragment from calling this again until onStop,
        // so the spinner is set up once per start.
        if (isAdded()) {
            inflater.inflate(R.menu.search_item, menu);
            prepareActionBarSpinner();
            getActionBar().setDisplayShowTitleEnabled(false);
            result = true;
        } else {
            result = super.createOptionsMenu(menu, inflater);
        }
        return result;
    }

    @Override
    public Collection<? extends Deal> getValues()
    {
        return m_deals;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        m_popularCat.setName(getString(R.string.popular_deals));
        m_allCat.setName(getString(R.string.all_categories));
        m_ownCat.setName(getString(R.string.my_category));
        m_category = m_popularCat;

    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        switch (item.getItemId()) {
        case R.id.action_search:
            startSearchActionMode();
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onStart()
    {
        // When the activity's isFromAlbumRoot check is false, categories and deals are reloaded
        // first, and the user's cards only when the current user id is positive.
        if (!getActivityAs(NavigationDrawerActivity.class).isFromAlbumRoot()) {
            m_app.getApiClient().loadCategories();
            m_app.getApiClient().loadDeals();
            long userId = m_app.getSession().getCurrentUserId();
            if(userId > 0){
                m_app.getApiClient().loadCardsForUser(userId);
            }
        }
        super.onStart();
        // After the base onStart, the list redraws from the current m_deals and the menu is
        // invalidated so the spinner is set up again.
        getListAdapter().notifyDataSetChanged();
        getListView().invalidateViews();
        getActivity().supportInvalidateOptionsMenu();
    }

    @Override
    public void onStop()
    {
        // Runs after BaseFragment.onStop has restored the saved custom-view flag, so here the
        // spinner is always hidden and the title shown again.
        super.onStop();
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayShowCustomEnabled(false);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState)
    {
        getListView().setDividerHeight(0);
        // m_deals is filled before the superclass view setup runs; updateAdapterView then sets the
        // view type for the initial popular category.
        updateDeals();
        super.onViewCreated(view, savedInstanceState);
        updateAdapterView();

        m_emptyText.setLoadingText(R.string.msg_empty_album);
        m_emptyTextSub.setVisibility(View.GONE);
    }

    @Override
    protected void updateListItem(final View listItem, final Deal item, final boolean selected)
    {
        // Every row gets the same listener, which opens the tapped deal's details.
        listItem.setOnClickListener(m_onDealClickListener);
    }

    @Override
    public void updateUi(final int updateFlags, final Object... params)
    {
        // Deal events refill m_deals before the event is passed on to the superclass.
        if (DataModel.isSingleUserEvent(updateFlags, params, Deal.class)) {
            updateDeals();
        }
        super.updateUi(updateFlags, params);
        // Category events rebuild the spinner values; setSpinnerAdapter only attaches the adapter
        // if the spinner has none yet.
        if (DataModel.isSingleUserEvent(updateFlags, params, Category.class)) {
            getSpinnerAdapter().setValues(getSpinnerCategories());
            setSpinnerAdapter();
        }
    }

}
