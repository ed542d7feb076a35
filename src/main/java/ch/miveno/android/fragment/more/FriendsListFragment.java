/*
 * Lists the current user's friends in a sectioned UserAdapter, above which a header counts
 * incoming friend requests and opens FindFriendsFragment when tapped. m_friends holds either all
 * session friends or a search result. updateValues chooses between them from m_searchText and then
 * hands over to the base class. The search action mode sets m_searchText while the user types and
 * clears it when it finishes. updateUi refreshes the list on friendship events and the header on
 * friend request events.
 */
package ch.miveno.android.fragment.more;

import android.os.Bundle;
import android.support.v7.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import ch.miveno.android.R;
import ch.miveno.android.fragment.generic.BaseListFragment;
import ch.miveno.android.fragment.more.adapter.UserAdapter;
import ch.miveno.android.util.SearchActionMode;
import ch.miveno.datamodel.DataModel;
import ch.miveno.entities.Notification;
import ch.miveno.entities.User;
import ch.miveno.entities.UserFriendRequest;
import ch.miveno.entities.UserFriendship;

import java.util.Collection;

import net.vplay.util.StringUtils;

public class FriendsListFragment extends BaseListFragment<User, UserAdapter> {
    private Collection<? extends User> m_friends;
    private boolean m_hasOptions = true;
    private View m_requestHeader;
    private CharSequence m_searchText;

    public FriendsListFragment() {
        super(R.layout.fragment_friendlist, User.class);
    }

    private void setAllFriends() {
        setFriends(m_app.getSession().getCurrentUserFriends());
    }

    private void setFriends(Collection<? extends User> friends) {
        m_friends = friends;
    }

    private ActionMode startSearchActionMode() {
        return startSupportActionMode(new SearchActionMode(getBaseActivity()) {
            protected void textEntered(ActionMode mode, CharSequence text, boolean hasFocus) {
                // Empty text while the field has focus closes the action mode; finished then
                // clears the search, which brings back the full list.
                if (StringUtils.isEmpty(text) && hasFocus) {
                    mode.finish();
                } else {
                    updateSearchText(text);
                }
            }

            protected void finished() {
                updateSearchText(null);
            }
        });
    }

    private void updateHeader() {
        // The header shows the request count and is removed from the layout when there are none.
        long requestCount = m_app.getSession().getCurrentUserFriendRequests().size();
        m_requestHeader.setVisibility(requestCount > 0 ? View.VISIBLE : View.GONE);
        ((TextView) m_requestHeader.findViewById(R.id.text)).setText("" + requestCount);
    }

    private void updateSearchText(CharSequence searchText) {
        m_searchText = searchText;
        updateValues();
    }

    protected UserAdapter createNewAdapter() {
        return new UserAdapter(this) {
            {
                setSectioned(true);
            }

            protected void onUserClicked(User user) {
                // The fragment's hook sees the click first; it returns false by default, so the
                // adapter's own handling runs.
                if (!FriendsListFragment.this.onUserClicked(user)) {
                    super.onUserClicked(user);
                }
            }
        };
    }

    protected boolean createOptionsMenu(Menu menu, MenuInflater inflater) {
        // With options turned off, neither the search item nor the add item is inflated.
        if (!m_hasOptions) {
            return super.createOptionsMenu(menu, inflater);
        }
        inflater.inflate(R.menu.search_item, menu);
        inflater.inflate(R.menu.fragment_friendslist, menu);
        return true;
    }

    protected Collection<? extends User> getValues() {
        return m_friends;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_add) {
            getBaseActivity().pushWithTitleId(new FindFriendsFragment(), R.string.title_find_friends, null).commit();
            return true;
        }
        if (item.getItemId() == R.id.action_search) {
            // Starting the search does not consume the event; it still goes on to the base class.
            startSearchActionMode();
        }
        return super.onOptionsItemSelected(item);
    }

    public void onStart() {
        super.onStart();
        long userId = m_app.getSession().getCurrentUserId();
        m_app.getApiClient().loadFriends(userId);
        m_app.getApiClient().loadFriendRequests(userId);
        m_app.getApiClient().dismissNotifications(Notification.MessageCode.FRIEND_REQUEST_ACCEPTED);
        updateHeader();
    }

    protected boolean onUserClicked(User user) {
        return false;
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        m_requestHeader = view.findViewById(R.id.friend_requests_header);
        m_requestHeader.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                getBaseActivity().pushWithTitleId(new FindFriendsFragment(), R.string.title_find_friends, null).commit();
            }
        });
        setAllFriends();
        // Rows dispatch clicks through the adapter's own listener.
        getListView().setOnItemClickListener(m_adapter.clickListener);
        getListView().setFastScrollEnabled(true);
        updateHeader();
        trackPageView("/friends");
    }

    /**
     * Returns this so the call can be chained when building the fragment.
     */
    public FriendsListFragment setHasOptions(boolean hasOptions) {
        m_hasOptions = hasOptions;
        return this;
    }

    public void updateUi(int messageCode, Object... args) {
        super.updateUi(messageCode, args);
        if (DataModel.isSingleUserEvent(messageCode, args, UserFriendship.class)) {
            updateValues();
        } else if (DataModel.isSingleUserEvent(messageCode, args, UserFriendRequest.class)) {
            updateHeader();
        }
    }

    protected void updateValues() {
        if (StringUtils.isEmpty(m_searchText)) {
            setAllFriends();
        } else {
            // Searches only within the current user's friends, identified by database id.
            setFriends(m_app.getSession().searchFriends(m_app.getSession().getCurrentUser().getDbId(), m_searchText));
        }
        // m_friends is set first because getValues returns it.
        super.updateValues();
    }
}
