/*
 * Extends the user list rows with action buttons for friend requests. The abstract base shows or
 * hides an accept button according to a flag and routes its clicks to onAcceptClick with the row's
 * item. AcceptAdapter lists incoming requests, showing each requester with accept and decline
 * buttons that call the API client and record a tracking event. CreateAdapter lists users and uses
 * the same button to send a request, enabling it only while no request is active and the two users
 * are neither friends nor have a pending request.
 */
package ch.miveno.android.fragment.more.adapter;

import android.view.View;
import android.widget.ImageView;

import ch.miveno.android.R;
import ch.miveno.android.activity.BaseActivity;
import ch.miveno.android.fragment.generic.BaseListFragment;
import ch.miveno.entities.User;
import ch.miveno.entities.UserFriendRequest;

public abstract class UserFriendRequestAdapter<T> extends AbstractUserAdapter<T> {
    /**
     * Defaults to false, so the button is hidden unless a subclass or caller turns it on.
     */
    private boolean m_hasAcceptButton;

    public UserFriendRequestAdapter(BaseActivity act) {
        this(act, R.layout.listitem_user_friend_request, android.R.id.text1);
    }

    protected UserFriendRequestAdapter(BaseActivity act, int itemId, int tvId) {
        super(act, itemId, tvId);
    }

    public UserFriendRequestAdapter(BaseListFragment<T, ?> frag) {
        this(frag, R.layout.listitem_user_friend_request, android.R.id.text1);
    }

    protected UserFriendRequestAdapter(BaseListFragment<T, ?> frag, int itemId, int tvId) {
        super(frag, itemId, tvId);
    }

    protected abstract void onAcceptClick(T obj);

    public void setHasAcceptButton(boolean hasAcceptButton) {
        m_hasAcceptButton = hasAcceptButton;
    }

    @Override
    protected void updateView(View v, final T item, boolean isSelected) {
        super.updateView(v, item, isSelected);
        View actionView = v.findViewById(R.id.action_add);
        actionView.setVisibility(m_hasAcceptButton ? View.VISIBLE : View.GONE);
        // Not focusable, so the button does not take the row's item clicks. The listener is set on
        // every bind because recycled views change item.
        actionView.setFocusable(false);
        actionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAcceptClick(item);
            }
        });
    }

    public static class AcceptAdapter extends UserFriendRequestAdapter<UserFriendRequest> {
        public AcceptAdapter(BaseActivity act) {
            super(act, R.layout.listitem_user_friend_request_accept, android.R.id.text1);
            // Incoming requests always show the accept button, in the dedicated accept layout.
            setHasAcceptButton(true);
        }

        public AcceptAdapter(BaseListFragment<UserFriendRequest, ?> frag) {
            super(frag, R.layout.listitem_user_friend_request_accept, android.R.id.text1);
            setHasAcceptButton(true);
        }

        @Override
        protected User getUser(UserFriendRequest userFriendRequest) {
            // Each row shows the user who sent the request.
            return userFriendRequest.getRequester();
        }

        @Override
        protected void onAcceptClick(UserFriendRequest obj) {
            m_app.getApiClient().acceptFriendRequest(obj);
            m_app.getTracker().trackEvent("friends", "AcceptFriendRequest", null);
        }

        protected void onDeclineClick(UserFriendRequest obj) {
            m_app.getApiClient().deleteFriendRequest(obj);
            m_app.getTracker().trackEvent("friends", "RejectFriendRequest", null);
        }

        @Override
        protected void updateView(View v, final UserFriendRequest item, boolean isSelected) {
            super.updateView(v, item, isSelected);

            // The decline button is bound on every row; its visibility comes from the layout.
            View declineView = v.findViewById(R.id.action_decline);
            declineView.setFocusable(false);
            declineView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onDeclineClick(item);
                }
            });
        }
    }

    public static class CreateAdapter extends UserFriendRequestAdapter<User> {
        public CreateAdapter(BaseListFragment<User, ?> frag) {
            super(frag);
        }

        @Override
        protected User getUser(User user) {
            return user;
        }

        @Override
        protected void onAcceptClick(User obj) {
            m_app.getTracker().trackEvent("friends", "SendFriendRequest", null);
            // getUser returns its argument here, so the clicked user itself receives the request.
            m_app.getApiClient().sendFriendRequest(getUser(obj));
        }

        @Override
        protected void updateView(View v, final User user, boolean isSelected) {
            super.updateView(v, user, isSelected);
            ImageView actionView = (ImageView)v.findViewById(R.id.action_add);
            boolean isFriend = m_app.getSession().areFriends(m_app.getSession().getCurrentUser(), user);
            boolean hasRequested = m_app.getSession().hasPendingRequest(m_app.getSession().getCurrentUser(), user);
            // Disabled while any request is active, and for a friend or a pending request.
            actionView.setEnabled(!m_app.hasActiveRequests() && !isFriend && !hasRequested);

            // Shown regardless of the flag, which stays false for this adapter.
            actionView.setVisibility(View.VISIBLE);
            // The icon switches to the accepted image when the users are already friends or a
            // request is pending.
            actionView.setImageResource(isFriend || hasRequested ? R.drawable.tradeaccept : R.drawable.addfriend);
        }
    }
}
