/*
 * Adapts a list of navigation items into a two-level expandable list: top-level items are groups
 * and each item's sub-items are its children. On every call, the source list is picked by the
 * application's anonymous flag: either the full list or a subset filtered once in the constructor.
 * Item ids pack positions into a long, so `getById` can turn a selected id back into an item.
 * `getView` inflates or reuses a row per layout and styles it from item type, selection, expansion
 * state and position. `setListView` must be called for group icons to reflect expansion.
 */
package ch.miveno.android.fragment.navigation;

import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import ch.miveno.android.MivenoApplication;
import ch.miveno.android.R;
import ch.miveno.android.view.NavigationProfileView;

import java.util.ArrayList;
import java.util.List;

import org.holoeverywhere.widget.BaseExpandableListAdapter;
import org.holoeverywhere.widget.ExpandableListView;
import org.holoeverywhere.widget.TextView;

public class NavigationListAdapter extends BaseExpandableListAdapter {
    /**
     * Supplies the anonymous flag, layout inflater, resources and strings; every row binding goes
     * through it.
     */
    private MivenoApplication m_app;
    private final List<NavigationItem> m_navItems;
    /**
     * Built once from `m_navItems`, keeping only items whose anonymous availability is not
     * INVISIBLE. Items added to the full list later are not reflected here.
     */
    private final List<NavigationItem> m_navItemsAnonymous;
    /**
     * Id of the highlighted row, in the packed format of `groupId` and `childId`; compared in
     * `getView` to pick the active text style.
     */
    private long m_selectedId;
    /**
     * Optional; when null, groups with children always draw their icon in the collapsed state.
     */
    private ExpandableListView m_listView;

    public NavigationListAdapter(MivenoApplication app, List<NavigationItem> navItems) {
        m_app = app;
        m_navItems = navItems;
        m_navItemsAnonymous = new ArrayList<>();
        for (NavigationItem item : m_navItems) {
            if (item.getAnonymousAvailability() != NavigationItem.AnonymousAvailability.INVISIBLE) {
                m_navItemsAnonymous.add(item);
            }
        }
    }

    /**
     * Reverses the packing in `childId`. Values below 2^32 are group ids; otherwise the low 32
     * bits give the group and the high bits minus one give the child. For example, `childId(2, 0)`
     * = 2 + (1 << 32) = 4294967298, which decodes back to group 2, child 0. Positions refer to
     * whichever list `getNavigationItems` currently returns.
     */
    public NavigationItem getById(long id) {
        // Returns null only when the full list is empty.
        if (m_navItems.isEmpty()) {
            return null;
        }
        return id < 0x1_0000_0000L
               ? getGroup((int) id)
               : getChild((int) id, (int) (id >> Integer.SIZE) - 1);
    }

    @Override
    public NavigationItem getChild(int groupPosition, int childPosition) {
        return getGroup(groupPosition).getSubItems().get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childId(groupPosition, childPosition);
    }

    /**
     * Row type 0 is the default navigation layout, including items whose layout id is 0; any other
     * layout is type 1. This must stay within the two types declared by `getChildTypeCount`.
     */
    @Override
    public int getChildType(int groupPosition, int childPosition) {
        NavigationItem item = getChild(groupPosition, childPosition);
        return (item.getLayoutId() == R.layout.listitem_navigation ||
                item.getLayoutId() == 0)
               ? 0
               : 1;
    }

    @Override
    public int getChildTypeCount() {
        return 2;
    }

    @Override
    public View getChildView(final int groupPosition,
                             final int childPosition,
                             boolean isLastChild,
                             View convertView,
                             ViewGroup parent) {
        return getView(getGroup(groupPosition).getSubItems().get(childPosition),
                       convertView,
                       parent,
                       groupPosition,
                       childPosition,
                       false);
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return getGroup(groupPosition).getSubItems().size();
    }

    @Override
    public NavigationItem getGroup(int groupPosition) {
        return getNavigationItems().get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return getNavigationItems().size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupId(groupPosition);
    }

    /**
     * Uses the same two-way split as `getChildType`, so group rows are recycled only among rows
     * with a matching layout kind.
     */
    @Override
    public int getGroupType(int groupPosition) {
        NavigationItem item = getGroup(groupPosition);
        return (item.getLayoutId() == R.layout.listitem_navigation ||
                item.getLayoutId() == 0)
               ? 0
               : 1;
    }

    @Override
    public int getGroupTypeCount() {
        return 2;
    }

    @Override
    public View getGroupView(int groupPosition,
                             boolean isExpanded,
                             View convertView,
                             ViewGroup parent) {
        return getView(getGroup(groupPosition), convertView, parent, groupPosition, -1, true);
    }

    public ExpandableListView getListView() {
        return m_listView;
    }

    public long getSelectedId() {
        return m_selectedId;
    }

    /**
     * Ids are derived from positions, so they shift when the anonymous flag switches lists or
     * items move.
     */
    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    public void setListView(ExpandableListView listView) {
        m_listView = listView;
    }

    /**
     * The notify call makes the list rebind visible rows, so the old and new selection pick up
     * their active or inactive text styles.
     */
    public void setSelectedId(long selectedId) {
        m_selectedId = selectedId;
        notifyDataSetChanged();
    }

    // group position in the lower 32 bits, child position + 1 in the upper 32 bits
    public static long childId(int groupPosition, int childPosition) {
        // The +1 keeps child ids distinct from group ids. Without it, child 0 of group 3 would get
        // id 3, the same as group 3 itself, and `getById` would treat it as a group.
        return groupId(groupPosition) + ((long) (childPosition + 1) << Integer.SIZE);
    }

    public static int groupId(int groupPosition) {
        return groupPosition;
    }

    private List<NavigationItem> getNavigationItems() {
        // Evaluated on every call, so the group count and positions follow the current anonymous
        // state rather than the state at construction.
        return m_app.isAnonymous() ? m_navItemsAnonymous : m_navItems;
    }

    private View getView(NavigationItem item,
                         View convertView,
                         ViewGroup parent,
                         int groupPosition,
                         int childPosition,
                         boolean isGroup) {
        // A layout id of zero or below falls back to the default navigation row.
        int layoutId = item.getLayoutId() > 0 ? item.getLayoutId() : R.layout.listitem_navigation;
        View v = convertView;
        // The tag records which layout a recycled view was inflated from. A view from another
        // layout is not reused, since its child views may not match the lookups below.
        if (v == null || v.getTag(R.id.view_tag_type) != Integer.valueOf(layoutId)) {
            v = m_app.getLayoutInflater().inflate(layoutId, parent, false);
            v.setTag(R.id.view_tag_type, Integer.valueOf(layoutId));
        }
        // Rebuilds the same packed id the list uses, so the comparison with `m_selectedId` works
        // for groups and children alike.
        long itemId = isGroup ? getGroupId(groupPosition) : getChildId(groupPosition, childPosition);
        final boolean selected = m_selectedId == itemId;

        // Profile rows draw themselves from the application state and skip all text, icon and
        // margin styling.
        if (v instanceof NavigationProfileView) {
            NavigationProfileView profileView = (NavigationProfileView) v;
            profileView.setApp(m_app);
            profileView.refresh();
        } else {
            TextView text = (TextView) v.findViewById(android.R.id.text1);
            text.setText(item.getText(m_app));

            // Only children get the extra left indent. Group rows keep whatever padding their
            // layout or recycled view already has.
            if (!isGroup) {
                int left = m_app.getResources().getDimensionPixelSize(R.dimen.navigation_child_padding);
                v.setPadding(left, 0, 0, 0);
            }

            if (item.getType() != NavigationItem.Type.SECTION) {
                final ImageView image = (ImageView) v.findViewById(R.id.image);
                image.setImageResource(item.getIconId());
                // Picks the icon state: a group with children shows `state_expanded` while
                // expanded and no state while collapsed, a group without children shows
                // `state_empty`, and children never show a state.
                int[] emptyList = {android.R.attr.state_empty};
                int[] activatedList = {android.R.attr.state_expanded};

                if (isGroup) {
                    if (getChildrenCount(groupPosition) > 0) {
                        activatedList = (m_listView != null && m_listView.isGroupExpanded(
                                groupPosition))
                                        ? activatedList
                                        : new int[]{};
                    } else {
                        activatedList = emptyList;
                    }
                } else {
                    activatedList = new int[]{};
                }
                image.setImageState(activatedList, true);

                boolean main = item.getType() == NavigationItem.Type.MAIN;
                // Four styles are possible: main or secondary item, each in an active or inactive
                // version.
                int textStyleId = selected
                                  ? (main
                                     ? R.style.AppText_NavigationItem_Main_Active
                                     : R.style.AppText_NavigationItem_More_Active)
                                  : (main
                                     ? R.style.AppText_NavigationItem_Main
                                     : R.style.AppText_NavigationItem_More);
                text.setTextAppearance(m_app, textStyleId);

                text.setFontStyle(m_app.getString(main
                                                  ? R.string.font_medium
                                                  : R.string.font_light), 0);

                text.setAllCaps(item.getType() == NavigationItem.Type.SECTION);
                // Main items hide the divider; other items show it.
                v.findViewById(R.id.divider).setVisibility(main ? View.GONE : View.VISIBLE);

                // Group 1 gets a double top margin. Group 4 gets a double bottom margin minus 2dp,
                // converted to pixels through `px`. Other main items use half padding on top and
                // half padding minus 1dp at the bottom. Non-main items get zero top margin and
                // zero bottom margin.
                float doublePadding = m_app.getResources().getDimension(R.dimen.content_padding_double);
                float padding = main ? m_app.getResources().getDimension(R.dimen.content_padding_half) : 0;
                float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, m_app.getResources().getDisplayMetrics());
                ((ViewGroup.MarginLayoutParams) v.findViewById(R.id.inner).getLayoutParams()).topMargin = (int) ((groupPosition ==
                                                                                                        1 &&
                                                                                                        isGroup)
                                                                                                       ? doublePadding
                                                                                                       : padding);
                ((ViewGroup.MarginLayoutParams) v.findViewById(R.id.inner).getLayoutParams()).bottomMargin = (int) ((groupPosition ==
                                                                                                           4 &&
                                                                                                           isGroup)
                                                                                                          ? (doublePadding -
                        2 * px)
                                                                                                          : (main
                                                                                                             ? padding - px
                                                                                                             : padding));

                // Gives the item this row's badge view, so the item can update the badge itself.
                item.setBadge(((android.widget.TextView) v.findViewById(R.id.text_badge)));
            }
        }

        return v;
    }
}
