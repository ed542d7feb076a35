/*
 * Binds users into a list, showing name, quoted status message and image on each row, and can
 * group the rows under alphabetical section headers for fast scrolling. Subclasses supply getUser
 * to get the User out of their item type. In sectioned mode, setValues copies the incoming items
 * and rebuildSections inserts a null placeholder before the first user of each new initial letter,
 * recording header positions in two maps. getItemViewType, getView, the SectionIndexer methods and
 * the click listener all read those maps. setSectioned has to be called before setValues, since
 * only setValues builds the sections.
 */
package ch.miveno.android.fragment.more.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import ch.miveno.android.MivenoApplication;
import ch.miveno.android.R;
import ch.miveno.android.activity.BaseActivity;
import ch.miveno.android.fragment.generic.BaseListFragment;
import ch.miveno.android.fragment.more.ProfileFragment;
import ch.miveno.android.view.img.NetworkImageView;
import ch.miveno.entities.User;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.vplay.util.StringUtils;

import org.holoeverywhere.LayoutInflater;

public abstract class AbstractUserAdapter<T> extends BaseListFragment.Adapter<T> implements SectionIndexer {
    private static int TYPE_HEADER = 0;
    private static int TYPE_ITEM = 1;

    protected BaseActivity m_act;
    protected MivenoApplication m_app;
    /**
     * Section labels in first-appearance order; stays null until a sectioned setValues has run.
     */
    private String[] m_sections;
    private boolean m_sectioned = false;
    /**
     * Maps a section number to the list position of its header, with the reverse map below; both
     * are rebuilt on each sectioned setValues.
     */
    private HashMap<Integer, Integer> m_sectionToIndex = new HashMap<Integer, Integer>();
    private HashMap<Integer, Integer> m_indexToSection = new HashMap<Integer, Integer>();

    public final AdapterView.OnItemClickListener clickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            // Header placeholders are null items and are ignored. A user with dbId 0 is resolved
            // through the session by server id, and a null result drops the click.
            if (!m_sectioned || getItemViewType(position) != TYPE_HEADER) {
                User user = getUser(getItem(position));

                if (user.getDbId() == 0) {
                    user = m_app.getSession().getByServerId(User.class, user.getServerId());
                }

                if (user != null) {
                    onUserClicked(user);
                }
            }
        }
    };

    protected AbstractUserAdapter(BaseListFragment<T, ?> frag, int itemId, int tvId) {
        super(frag, itemId, tvId);
        m_act = frag.getBaseActivity();
        m_app = m_act.getApp();
    }

    protected AbstractUserAdapter(BaseListFragment<T, ?> frag) {
        this(frag, R.layout.listitem_user, android.R.id.text1);
    }

    protected AbstractUserAdapter(BaseActivity act, int itemId, int tvId) {
        super(act, itemId, tvId);
        m_act = act;
        m_app = act.getApp();
    }

    protected AbstractUserAdapter(BaseActivity act) {
        this(act, R.layout.listitem_user, android.R.id.text1);
    }

    private List<? extends T> rebuildSections(List<? extends T> values) {
        m_sectionToIndex.clear();
        m_indexToSection.clear();
        int lastEntry = 0;

        Set<String> sections = new LinkedHashSet<String>();
        // Example: Anna, Alex, Ben become [null, Anna, Alex, null, Ben], with headers at positions
        // 0 and 3 and sections A and B. After an insert, index i+1 holds the same user again,
        // whose letter is now known, so the loop moves past it.
        for (int i = 0; i < values.size(); i++) {
            String section;
            User user = getUser(values.get(i));

            if (user.getName() != null) {
                // Only the first letter, upper-cased, names the section; a user without a name
                // goes under # and a load of that user is requested.
                section = user.getName().substring(0, 1).toUpperCase();
            } else {
                section = "#";
                m_app.getApiClient().loadUser(user.getServerId());
            }

            // A letter gets one header, at its first appearance; later users with that letter fall
            // under whichever header precedes them.
            if (!sections.contains(section)) {
                // insert a header placeholder before the first entry of a section
                values.add(i, null);
                lastEntry = m_sectionToIndex.size();
                m_indexToSection.put(i, lastEntry);
                m_sectionToIndex.put(lastEntry, i);
                sections.add(section);
            }
        }

        m_sections = sections.toArray(new String[sections.size()]);

        return values;
    }

    @Override
    public int getItemViewType(int position) {
        if (!m_sectioned) {
            return TYPE_ITEM;
        } else if (m_indexToSection.containsKey(position)) {
            return TYPE_HEADER;
        } else {
            return TYPE_ITEM;
        }
    }

    @Override
    public int getPositionForSection(int section) {
        return m_sectioned ? m_sectionToIndex.get(section) : 0;
    }

    @Override
    public int getSectionForPosition(int position) {
        if (m_sectioned) {
            // Walks back to the nearest header. For example, position 4 in the list above finds
            // the header at 3 and returns section 1. Position 0 returns 0 directly.
            while (position > 0) {
                if (m_indexToSection.containsKey(position)) {
                    return m_indexToSection.get(position);
                }

                position--;
            }
        }

        return 0;
    }

    @Override
    public Object[] getSections() {
        return m_sections;
    }

    protected abstract User getUser(T value);

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (getItemViewType(position) == TYPE_ITEM) {
            convertView = super.getView(position, convertView, parent);
        } else {
            // Header rows reuse a recycled view when one is given; the separate view type keeps
            // item views out of this branch.
            if (convertView == null) {
                convertView = LayoutInflater.inflate(getContext(), R.layout.listitem_alphabetical_section_header, parent, false);
            }

            ((TextView)convertView.findViewById(R.id.text)).setText(getSections()[getSectionForPosition(position)].toString());
        }
        return convertView;
    }

    @Override
    public int getViewTypeCount() {
        // Two types when sectioned: header 0 and item 1.
        return m_sectioned ? TYPE_ITEM + 1 : 1;
    }

    protected void onUserClicked(User user) {
        m_act.pushWithTitleId(ProfileFragment.instantiate(user.getDbId()), 0, null).commit();
    }

    public void setSectioned(boolean sectioned) {
        m_sectioned = sectioned;
    }

    @Override
    public void setValues(Collection<? extends T> values) {
        if (m_sectioned) {
            if (values == null) {
                values = new ArrayList<T>();
            } else {
                // Copied into a new list, so header placeholders are never inserted into the
                // caller's collection; null becomes an empty list.
                values = new ArrayList<T>(values);
            }
            super.setValues(rebuildSections((List<? extends T>)values));
        } else {
            super.setValues(values);
        }
    }

    @Override
    protected void updateView(View v, final T value, final boolean isSelected) {
        User user = getUser(value);

        ((TextView)v.findViewById(android.R.id.text1)).setText(user.getName() != null ? user.getName() : "#" + user.getServerId());

        TextView status = (TextView) v.findViewById(android.R.id.text2);
        status.setText("\u201c" + user.getStatusMessage() + "\u201c");
        // The status line is hidden when the message is empty.
        status.setVisibility(!StringUtils.isEmpty(user.getStatusMessage()) ? View.VISIBLE : View.GONE);

        NetworkImageView imageView = (NetworkImageView)v.findViewById(R.id.image);
        // The image is optional; layouts without it are skipped.
        if (imageView != null) {
            imageView.setApp(m_app);
            imageView.setImage(user.getImage());
        }
    }
}
