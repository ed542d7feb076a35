/*
 * Hosts a ViewPager of child fragments, one per TabEntry, with a sliding tab strip bound to it.
 * Entries come from instantiate, from a navigation item's TabEntry children, or from saved state,
 * which also brings back the selected tab index. TabsAdapter creates each tab's fragment from its
 * class name in the child fragment manager and keeps the instances, so onPause can forward the
 * pause to them and onDestroyView can detach them. The adapter outlives view recreation and is
 * dropped only in onDestroy.
 */
package ch.miveno.android.fragment.generic;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import ch.miveno.android.R;
import ch.miveno.android.fragment.BaseFragment;
import ch.miveno.android.fragment.navigation.NavigationItem;
import ch.miveno.android.util.xml.TabEntry;

import com.astuetz.PagerSlidingTabStrip;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class TabFragment extends BaseFragment implements NavigationItem.NavigationFragment {

    /**
     * Survives view recreation and is reused by onViewCreated until onDestroy clears it.
     */
    protected PagerAdapter m_adapter;
    protected List<TabEntry> m_entries;
    protected ViewPager m_pager;
    protected PagerSlidingTabStrip m_tabStrip;
    private final static String STATE = "state";

    public TabFragment() {
        this(R.layout.fragment_tabs);
    }

    @SuppressLint("ValidFragment")
    protected TabFragment(int layout) {
        super(layout);
    }

    protected PagerAdapter createTabsAdapter() {
        return new TabsAdapter(this, m_entries);
    }

    /**
     * Copies the given tabs into a new list, so later changes to the caller's collection do not
     * reach the fragment.
     */
    public static TabFragment instantiate(Collection<TabEntry> tabs) {
        TabFragment f = new TabFragment();
        f.m_entries = new ArrayList<TabEntry>(tabs);
        return f;
    }

    @Override
    public void initFrom(NavigationItem item) {
        // Must run before the view is created, because TabsAdapter reads the list's size when it
        // is constructed.
        m_entries = item.getAllChildren(TabEntry.class);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        m_adapter = null;
    }

    @Override
    public void onDestroyView() {
        // Detaching before super tears the view down removes the tab fragments while this fragment
        // is still added.
        if (m_adapter instanceof TabsAdapter)
            ((TabsAdapter)m_adapter).detachAll();
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (m_adapter instanceof TabsAdapter) {
            // Slots for tabs never instantiated stay null and are skipped.
            for (Object fragment : ((TabsAdapter)m_adapter).m_fragments)
                if (fragment instanceof Fragment)
                    ((Fragment)fragment).onPause();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Needs the pager, so the view must have been created.
        outState.putParcelable(STATE, new State(m_entries, m_pager.getCurrentItem()));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // -1 means no saved selection, and the pager keeps its default page.
        int selectedTabIndex = -1;

        // recover state
        if (savedInstanceState != null && savedInstanceState.containsKey(STATE)) {
            State state = (State) savedInstanceState.getParcelable(STATE);
            // Saved entries replace any set earlier, but an adapter kept from before still holds
            // its own list.
            m_entries = state.m_entries;
            selectedTabIndex = state.m_selectedTabIndex;
        }

        m_pager = (ViewPager) view.findViewById(R.id.pager);
        m_pager.setPageMargin(getResources().getDimensionPixelSize(R.dimen.tab_pager_margin));
        m_pager.setPageMarginDrawable(R.color.black_90);
        m_tabStrip = (PagerSlidingTabStrip) view.findViewById(R.id.tab_strip);

        // Reusing the adapter keeps the fragment instances it already tracks.
        if (m_adapter == null)
            m_adapter = createTabsAdapter();

        m_pager.setAdapter(m_adapter);
        // TabsAdapter is also a page listener, so the strip forwards page changes to it.
        if (m_adapter instanceof ViewPager.OnPageChangeListener)
            m_tabStrip.setOnPageChangeListener((ViewPager.OnPageChangeListener) m_adapter);

        m_tabStrip.setViewPager(m_pager);

        m_adapter.notifyDataSetChanged();

        if (selectedTabIndex >= 0) {
            m_pager.setCurrentItem(selectedTabIndex);
        }
    }

    /**
     * Parcel layout: each tab's text then its fragment class name, a null string, then the selected
     * index.
     */
    public static class State implements Parcelable {

        public static final Creator<State> CREATOR = new Creator<State>() {
            @Override
            public State createFromParcel(Parcel parcel) {
                return new State(parcel);
            }
            @Override
            public State[] newArray(int size) {
                return new State[size];
            }
        };
        private final List<TabEntry> m_entries;
        private final int m_selectedTabIndex;
        public State(Parcel parcel) {
            m_entries = new ArrayList<TabEntry>();
            String name;
            // The parcel holds no count. Pairs are read until data runs out or the null string
            // that ends them appears.
            while (parcel.dataAvail() > 0 && (name = parcel.readString()) != null) {
                m_entries.add(new TabEntry(name, parcel.readString()));
            }
            // Read after the null terminator, which the loop has already consumed.
            m_selectedTabIndex = parcel.readInt();
        }
        public State(List<TabEntry> entries, int selectedTabIndex) {
            m_entries = entries == null ? new ArrayList<TabEntry>() : entries;
            m_selectedTabIndex = selectedTabIndex;
        }
        @Override
        public int describeContents() {
            return 0;
        }
        @Override
        public void writeToParcel(Parcel parcel, int i) {
            for (TabEntry tab : m_entries) {
                // A null entry is written as two empty strings, so it comes back as an entry with
                // empty text and class name instead of being dropped. For example, [A, null]
                // writes A's text, A's class, "", "", null, then the index.
                parcel.writeString(tab == null ? "" : tab.getText());
                parcel.writeString(tab == null ? "" : tab.getFragmentClassName());
            }
            // The null string marks the end of the pairs for the reading constructor.
            parcel.writeString(null);
            parcel.writeInt(m_selectedTabIndex);
        }
    }

    public static class TabsAdapter extends FragmentPagerAdapter implements ViewPager.OnPageChangeListener {

        private Object[] m_fragments;
        private final List<TabEntry> m_tabs;
        private final TabFragment m_frag;
        public TabsAdapter(TabFragment tabBasedFragmentParent, List<TabEntry> tabs) {
            super(tabBasedFragmentParent.getChildFragmentManager());
            m_frag = tabBasedFragmentParent;
            m_tabs = tabs;
            // One slot per tab, filled by instantiateItem.
            m_fragments = new Object[tabs.size()];
        }

        public void detachAll() {
            // Runs only while the fragment is added and its activity is neither finishing nor
            // destroyed; isDestroyed exists only from API 17, so older versions skip that check.
            if (m_frag.isAdded() && !m_frag.getActivity().isFinishing() && (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 || !m_frag.getActivity().isDestroyed())) {
                FragmentTransaction ft = m_frag.getChildFragmentManager().beginTransaction();
                for (int i = 0; i < getCount(); i++)
                    if (m_fragments[i] instanceof Fragment) {
                        ft.detach((Fragment) m_fragments[i]);
                        m_fragments[i] = null;
                    }
                // Allows the commit even after the state has been saved.
                ft.commitAllowingStateLoss();
            }
        }

        @Override
        public int getCount() {
            return m_tabs.size();
        }

        public Object getCreatedItem(int position) {
            return m_fragments[position];
        }

        @Override
        public Fragment getItem(int position) {
            TabEntry entry = m_tabs.get(position);
            // FragmentPagerAdapter calls this only when its fragment manager has no fragment for
            // the position, and each call makes a new instance.
            return Fragment.instantiate(m_frag.getActivity(), entry.getFragmentClassName());
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return m_tabs.get(position).getText();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Records the instance, either reattached or new, so that detachAll and onPause can
            // reach it.
            return m_fragments[position] = super.instantiateItem(container, position);
        }

        @Override
        public void onPageScrollStateChanged(int state) {}

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

        @Override
        public void onPageSelected(int position) {}
    }
}
