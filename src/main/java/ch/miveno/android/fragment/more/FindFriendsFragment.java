/*
 * Builds a single list in this order: a header and the ways to find friends, then a header and the
 * received friend requests, then a header and the sent friend requests. The find entries are
 * search by name plus a Facebook entry unless the user is already Facebook-connected.
 * FindFriendsAdapter maps list positions to these sections through chained first/last index
 * helpers. It hands request rows, and their views and clicks, to two UserFriendRequestAdapter
 * instances using the position within that section. onViewCreated fills the find entries and both
 * sub-adapters before creating the list adapter, and updateUi refills one or the other and
 * notifies the list. onStart asks the API client for friends and requests and dismisses
 * new-request notifications.
 */
package ch.miveno.android.fragment.more;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import ch.miveno.android.R;
import ch.miveno.android.fragment.BaseFragment;
import ch.miveno.android.fragment.more.adapter.UserFriendRequestAdapter;
import ch.miveno.android.util.FacebookHelper;
import ch.miveno.datamodel.DataModel;
import ch.miveno.entities.Notification;
import ch.miveno.entities.User;
import ch.miveno.entities.UserFriendRequest;
import ch.miveno.entities.UserFriendship;

import net.vplay.util.UiUpdateListener;

public class FindFriendsFragment extends BaseFragment implements UiUpdateListener {
    private FindFriendsAdapter m_adapter;
    private String[] m_findItems;
    private UserFriendRequestAdapter<UserFriendRequest> m_friendRequestAdapter;
    private String[] m_headers;
    private UserFriendRequestAdapter<UserFriendRequest> m_sentFriendRequestAdapter;

    private class FindFriendsAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
        private static final int VIEW_TYPE_FRIEND_REQUEST = 2;
        private static final int VIEW_TYPE_HEADER = 0;
        private static final int VIEW_TYPE_ITEM = 1;
        private static final int VIEW_TYPE_SENT_FRIEND_REQUEST = 3;

        /**
         * One header row follows the last find item, so received requests start two rows after it;
         * two find items put the first request at row 4.
         */
        private int firstFriendRequest() {
            return lastItem() + 2;
        }

        /**
         * Suggestions would follow sent requests and their header, or take the sent section's
         * start when it is empty.
         */
        private int firstFriendSuggestion() {
            return hasSentFriendRequest() ? lastSentFriendRequest() + 2 : firstSentFriendRequest();
        }

        private int firstItem() {
            return 1;
        }

        /**
         * With no received requests their header is dropped and sent requests start where received
         * ones would. Example: two find items, one received and two sent requests give 0 header,
         * 1–2 items, 3 header, 4 request, 5 header, 6–7 sent.
         */
        private int firstSentFriendRequest() {
            return hasFriendRequests() ? lastFriendRequest() + 2 : firstFriendRequest();
        }

        /**
         * Request rows get their views from the sub-adapters, so only header and item types need a
         * layout here.
         */
        private int getLayoutId(int viewType) {
            switch (viewType) {
                case VIEW_TYPE_HEADER:
                    return R.layout.listitem_section_header;
                case VIEW_TYPE_ITEM:
                    return R.layout.listitem_find_friends;
                default:
                    return 0;
            }
        }

        private boolean hasFriendRequests() {
            return m_friendRequestAdapter.getCount() > 0;
        }

        /**
         * Suggestions never appear, so getCount always removes their header.
         */
        private boolean hasFriendSuggestions() {
            return false;
        }

        private boolean hasSentFriendRequest() {
            return m_sentFriendRequestAdapter.getCount() > 0;
        }

        private int lastFriendRequest() {
            return (firstFriendRequest() + m_friendRequestAdapter.getCount()) - 1;
        }

        private int lastFriendSuggestion() {
            return firstFriendSuggestion() - 1;
        }

        /**
         * Find items start at row 1 after the first header, so the last one sits at the array
         * length.
         */
        private int lastItem() {
            return m_findItems.length;
        }

        private int lastSentFriendRequest() {
            return (firstSentFriendRequest() + m_sentFriendRequestAdapter.getCount()) - 1;
        }

        public int getCount() {
            // every empty section drops its header
            int sentRequestOffset = -1;
            // Starts from every header plus every row, then subtracts one header for each empty
            // request section and one for the suggestions section.
            int headerAndItemCount = (m_headers.length + m_findItems.length) + m_friendRequestAdapter.getCount();
            int countWithoutSentHeader = (hasFriendRequests() ? 0 : -1) + (m_sentFriendRequestAdapter.getCount() + headerAndItemCount);
            if (hasSentFriendRequest()) {
                sentRequestOffset = 0;
            }
            return sentRequestOffset + countWithoutSentHeader + (hasFriendSuggestions() ? 0 : -1);
        }

        public Object getItem(int position) {
            switch (getItemViewType(position)) {
                case VIEW_TYPE_HEADER:
                    // The header index follows the last section boundary the row has reached: in
                    // the example, row 3 is at or past lastItem (2) and takes index 1, and row 5
                    // is at or past lastFriendRequest (4) and takes index 2.
                    return m_headers[position >= lastSentFriendRequest() ? 3 : position >= lastFriendRequest() ? 2 : position >= lastItem() ? 1 : 0];
                case VIEW_TYPE_ITEM:
                    // Find items are shifted by one for the leading header.
                    return m_findItems[position - 1];
                case VIEW_TYPE_FRIEND_REQUEST:
                    return m_friendRequestAdapter.getItem(position - firstFriendRequest());
                case VIEW_TYPE_SENT_FRIEND_REQUEST:
                    return m_sentFriendRequestAdapter.getItem(position - firstSentFriendRequest());
                default:
                    return null;
            }
        }

        public long getItemId(int position) {
            return position;
        }

        public int getItemViewType(int position) {
            // The item range is checked first, then the received range; any row outside both
            // request ranges is a header.
            if (position >= firstItem() && position <= lastItem()) {
                return VIEW_TYPE_ITEM;
            }
            if (position < firstFriendRequest() || position > lastFriendRequest()) {
                return (position < firstSentFriendRequest() || position > lastSentFriendRequest()) ? VIEW_TYPE_HEADER : VIEW_TYPE_SENT_FRIEND_REQUEST;
            } else {
                return VIEW_TYPE_FRIEND_REQUEST;
            }
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            int type = getItemViewType(position);
            View view;
            if (type == VIEW_TYPE_FRIEND_REQUEST) {
                view = m_friendRequestAdapter.getView(position - firstFriendRequest(), convertView, parent);
            } else if (type == VIEW_TYPE_SENT_FRIEND_REQUEST) {
                view = m_sentFriendRequestAdapter.getView(position - firstSentFriendRequest(), convertView, parent);
            } else {
                // Only header and item rows are inflated here; a recycled convertView is reused as
                // is, relying on getViewTypeCount to keep the types apart.
                view = (convertView == null) ? getLayoutInflater().inflate(getLayoutId(type)) : convertView;
                if (view != null) {
                    Object obj = getItem(position);
                    ((TextView) view.findViewById(R.id.text)).setText(obj.toString());
                    if (type == VIEW_TYPE_ITEM) {
                        // With two find items the Facebook entry is row 1 and search by name is
                        // row 2; with one item only row 1 exists and gets the search icon.
                        if (position == m_findItems.length - 1) {
                            ((ImageView) view.findViewById(R.id.image)).setImageResource(R.drawable.facebook);
                        } else if (position == m_findItems.length) {
                            ((ImageView) view.findViewById(R.id.image)).setImageResource(R.drawable.searchbyname);
                        }
                    }
                }
            }
            return view;
        }

        public int getViewTypeCount() {
            return 4;
        }

        public void onItemClick(AdapterView<?> adapterView, View view, int position, long rowId) {
            switch (getItemViewType(position)) {
                case VIEW_TYPE_ITEM:
                    // once connected to Facebook, the Facebook entry is not listed
                    switch ((m_app.getSession().getCurrentUser().isFbConnected() ? position + 1 : position) - 1) {
                        // Adding one when Facebook-connected maps row 1 to case 1 (search);
                        // otherwise row 1 is case 0 (Facebook) and row 2 is case 1.
                        case 0:
                            FacebookHelper.ensureActiveSession(getBaseActivity());
                            return;
                        case 1:
                            getBaseActivity().pushWithTitleId(new SearchUserFragment(), R.string.title_search_friend_by_name, null).commit();
                            return;
                        default:
                            return;
                    }
                case VIEW_TYPE_FRIEND_REQUEST:
                    // The sub-adapter's listener receives the position within its own section.
                    m_friendRequestAdapter.clickListener.onItemClick(adapterView, view, position - firstFriendRequest(), rowId);
                    break;
                case VIEW_TYPE_SENT_FRIEND_REQUEST:
                    m_sentFriendRequestAdapter.clickListener.onItemClick(adapterView, view, position - firstSentFriendRequest(), rowId);
                    break;
                default:
                    break;
            }
        }
    }

    public FindFriendsFragment() {
        super(R.layout.fragment_list);
    }

    private void updateFindItems() {
        String findStringByEmail = getString(R.string.title_find_friends);
        // A Facebook-connected user only gets the find-by-name entry; other users get the Facebook
        // entry first.
        m_findItems = m_app.getSession().getCurrentUser().isFbConnected() ? new String[]{findStringByEmail} : new String[]{getString(R.string.title_find_via_facebook), findStringByEmail};
    }

    private void updateRequests() {
        m_friendRequestAdapter.setValues(m_app.getSession().getCurrentUser().getFriendRequests());
        m_sentFriendRequestAdapter.setValues(m_app.getSession().getCurrentUser().getSentFriendRequests());
    }

    public void onStart() {
        super.onStart();
        long userId = m_app.getSession().getCurrentUserId();
        m_app.getApiClient().loadFriendRequests(userId);
        m_app.getApiClient().loadFriends(userId);
        m_app.getApiClient().dismissNotifications(Notification.MessageCode.NEW_FRIEND_REQUEST);
        setTitle(getString(R.string.title_find_friends));
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        m_headers = getResources().getStringArray(R.array.find_friends_headers);
        updateFindItems();
        m_friendRequestAdapter = new UserFriendRequestAdapter.AcceptAdapter(getBaseActivity());
        // Sent requests reuse the accept adapter without its accept button. Decline deletes the
        // request, and an addressee with no name is requested from the server while the current
        // object is shown.
        m_sentFriendRequestAdapter = new UserFriendRequestAdapter.AcceptAdapter(getBaseActivity()) {
            protected void onDeclineClick(UserFriendRequest userFriendRequest) {
                m_app.getApiClient().deleteFriendRequest(userFriendRequest);
            }

            protected User getUser(UserFriendRequest userFriendRequest) {
                if (userFriendRequest.getAddressee().getName() == null) {
                    m_app.getApiClient().loadUser(userFriendRequest.getAddresseeServerId());
                }
                return userFriendRequest.getAddressee();
            }
        };
        m_sentFriendRequestAdapter.setHasAcceptButton(false);
        updateRequests();
        // Created last because its counts read m_headers, m_findItems and both sub-adapters.
        m_adapter = new FindFriendsAdapter();
        getListView().setOnItemClickListener(m_adapter);
        setListAdapter(m_adapter);
        trackPageView("/friends/add");
    }

    public void updateUi(int messageCode, Object... args) {
        super.updateUi(messageCode, args);
        // Friend request or friendship events for the user refill both request lists; user events
        // or the numeric code checked here rebuild the find entries, which depend on the Facebook
        // connection.
        if (DataModel.isSingleUserEvent(messageCode, args, UserFriendRequest.class) || DataModel.isSingleUserEvent(messageCode, args, UserFriendship.class)) {
            updateRequests();
            m_adapter.notifyDataSetChanged();
        } else if (DataModel.isSingleUserEvent(messageCode, args, User.class) || messageCode == 46880) {
            updateFindItems();
            m_adapter.notifyDataSetChanged();
        }
    }
}
