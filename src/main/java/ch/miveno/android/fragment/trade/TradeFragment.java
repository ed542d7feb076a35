package ch.miveno.android.fragment.trade;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ch.miveno.android.MivenoApplication;
import ch.miveno.android.R;
import ch.miveno.android.fragment.generic.BaseListFragment;
import ch.miveno.android.fragment.generic.TabFragment;
import ch.miveno.android.fragment.more.ProfileFragment;
import ch.miveno.android.util.xml.TabEntry;
import ch.miveno.android.view.deal.DealCardsView;
import ch.miveno.android.view.img.NetworkImageView;
import ch.miveno.datamodel.DataModel;
import ch.miveno.entities.CardUnit;
import ch.miveno.entities.Notification;
import ch.miveno.entities.Trade;
import ch.miveno.entities.User;

import java.util.Collection;

public abstract class TradeFragment extends BaseListFragment.Simple<Trade> {

    private Collection<? extends Trade> m_trades;

    protected TradeFragment() {
        super(R.layout.fragment_trade, R.layout.listitem_trade, R.id.text_name, Trade.class);
    }

    protected abstract Collection<? extends Trade> obtainTrades();

    private void setSubViewVisibility(View root, int viewId, boolean visible) {
        root.findViewById(viewId).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void updateSeparator(View root, boolean visible, int color, int viewId) {
        View divider = root.findViewById(viewId);
        divider.setVisibility(visible ? View.VISIBLE : View.GONE);
        divider.setBackgroundColor(color);
    }

    protected void onSelected(MivenoApplication app) {

    }

    private void updateTradeCards(Collection<Trade.Card> cards, LinearLayout layout) {

        int i = 0;
        if(cards.isEmpty()) {
            layout.setVisibility(View.GONE);
        } else {
            layout.setVisibility(View.VISIBLE);

            // reuse existing card views, inflate missing ones
            for (Trade.Card card : cards) {
                View cardView;
                if (i < layout.getChildCount()) {
                    cardView = layout.getChildAt(i);
                } else {
                    cardView = getLayoutInflater().inflate(R.layout.view_card, layout, false);
                    if (cardView != null) {
                        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.6f);
                        int negativeMargin = getResources().getDimensionPixelSize(R.dimen.trade_card_negative_margin);
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                            lp.setMarginStart(i > 0? negativeMargin: 0);
                        } else {
                            lp.setMargins(i > 0? negativeMargin: 0, 0, 0, 0);
                        }
                        layout.addView(cardView, lp);
                    }
                }

                if (cardView != null) {
                    DealCardsView.bindCard(m_app, cardView, card, null);
                }
                i++;
            }
        }

        // remove surplus card views
        while (i < layout.getChildCount()) {

            layout.removeViewAt(layout.getChildCount() - 1);
        }
    }

    @Override
    public Collection<? extends Trade> getValues() {
        if (m_trades == null) {
            m_trades = obtainTrades();
        }
        return m_trades;
    }

    private void updateTradesFromDao() {
        m_trades = null;
        updateValues();
    }

    private class OnTradeClickListener implements View.OnClickListener {

        private final Trade m_item;
        private Trade.State m_state;

        public OnTradeClickListener(Trade item, Trade.State state) {
            m_item = item;
            m_state = state;
        }

        @Override
        public void onClick(View v) {

            String label = null;

            if (m_item.getState() == Trade.State.SENT && m_state == Trade.State.ACCEPTED) {
                label = "received";
            } else if (m_item.getState() == Trade.State.SUGGESTED && m_state == Trade.State.SENT) {
                label = "suggested";
            }

            String action;
            if (m_item.getState() == Trade.State.SENT && m_state == Trade.State.ACCEPTED) {
                action = "AcceptTrade";
                label = "received";
            } else if (m_item.getState() == Trade.State.SUGGESTED && m_state == Trade.State.CANCELLED) {
                action = "RejectTrade";
                label = "suggested";
            } else {
                action = "CancelTrade";
            }

            trackEvent("trades",action, label);

            m_app.getApiClient().updateTrade(m_item, m_state);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        m_showEmptyLoadingAnimation = false;

        View viewTop = new View(getCustomContext());
        int minHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, getResources().getDisplayMetrics());
        viewTop.setMinimumHeight(minHeight);

        getListView().addHeaderView(viewTop);

        View viewBottom = new View(getCustomContext());

        getListView().addFooterView(viewBottom);

        super.onViewCreated(view, savedInstanceState);
        updateTradesFromDao();



        trackPageView("/trade");

    }

    @Override
    protected void updateListItem(View targetView, final Trade item, boolean isSelected) {



        long userId = m_app.getSession().getCurrentUserId();

        boolean isRecipient = item.getToUser().getServerId() == userId;

        Collection<Trade.Card> getCards = isRecipient? item.getToUserCards(): item.getFromUserCards();
        Collection<Trade.Card> giveCards = isRecipient? item.getFromUserCards(): item.getToUserCards();

        boolean hasNoGetCards = getCards.isEmpty();
        boolean hasNoGiveCards = giveCards.isEmpty();

        setSubViewVisibility(targetView, R.id.trade_header_get_cards, !hasNoGetCards);
        setSubViewVisibility(targetView, R.id.trade_header_give_cards, !hasNoGiveCards);
        setSubViewVisibility(targetView, R.id.trade_header_divider, !hasNoGetCards && !hasNoGiveCards);

        boolean isGift = isRecipient? hasNoGiveCards: hasNoGetCards;

        // a trade is inactive once it left the open states for its sender, or was cancelled / accepted for its recipient
        boolean isCancelled = (item.getState() != Trade.State.SENT && item.getState() != Trade.State.SUGGESTED) && item.getFromUser().getServerId() == (m_app.getSession().getCurrentUserId());
        boolean isDeclined = (item.getState() == Trade.State.CANCELLED || item.getState() == Trade.State.ACCEPTED) && item.getToUser().getServerId() == (m_app.getSession().getCurrentUserId());

        boolean inactive = isCancelled || isDeclined;
        setSubViewVisibility(targetView, R.id.button_container, !inactive);

        final TextView msgInfo = (TextView)targetView.findViewById(R.id.text_inactive);
        msgInfo.setVisibility(inactive? View.VISIBLE : View.GONE);

        boolean isTradePositive = item.getState() == Trade.State.ACCEPTED;

        if(inactive) {
            msgInfo.setTextAppearance(getCustomContext(), isTradePositive? R.style.AppText_Trade_Inactive_Positive: R.style.AppText_Trade_Inactive_Negative);

            if(isGift) {
                if (isRecipient) {
                    msgInfo.setText(R.string.msg_trade_gift_received);
                } else {
                    msgInfo.setText(R.string.msg_trade_gift_sent);
                }
            } else if(isTradePositive) {
                msgInfo.setText(R.string.msg_trade_accepted);
            } else if (item.getFromUser().getServerId() == m_app.getSession().getCurrentUserId()) {
                msgInfo.setText(R.string.msg_trade_declined);
            } else {
                msgInfo.setText(R.string.msg_trade_canceled);
            }

            msgInfo.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(!isGift && !isTradePositive? R.drawable.cross: R.drawable.checkmark), null, null, null);
        }

        int dividerColor = getResources().getColor(isGift || isTradePositive? R.color.miveno_green: R.color.negative);
        updateSeparator(targetView, inactive, dividerColor, R.id.header_separator);
        updateSeparator(targetView, inactive, dividerColor, R.id.footer_separator);

        LinearLayout getCardContainer = (LinearLayout) targetView.findViewById(R.id.get_cards);
        getCardContainer.setGravity(hasNoGiveCards ? Gravity.CENTER : Gravity.START | Gravity.CENTER_VERTICAL);
        updateTradeCards(getCards, getCardContainer);

        LinearLayout giveCardContainer = (LinearLayout) targetView.findViewById(R.id.give_cards);
        giveCardContainer.setGravity(hasNoGetCards ? Gravity.CENTER : Gravity.END | Gravity.CENTER_VERTICAL);
        updateTradeCards(giveCards, giveCardContainer);

        TextView nameField = (TextView) targetView.findViewById(R.id.text_name);

        final User otherUser = item.getOtherUser(userId);

        nameField.setText(otherUser.getName());
        nameField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getBaseActivity().pushWithTitleId(ProfileFragment.instantiate(otherUser.getDbId()), 0, null).commit();
            }
        });

        Trade.State firstState = null;
        Trade.State secondState = null;

        if(item.getState() ==  Trade.State.SUGGESTED) {
            firstState = Trade.State.SENT;
            secondState = Trade.State.CANCELLED;
        } else if(item.getState() ==  Trade.State.SENT) {
            if(isRecipient) {
                firstState = Trade.State.ACCEPTED;
                secondState = Trade.State.DECLINED;
            } else {
                secondState = Trade.State.CANCELLED;
            }
        }

        View acceptButton = targetView.findViewById(R.id.action_accept);
        acceptButton.setVisibility(inactive? View.GONE: View.VISIBLE);
        acceptButton.setOnClickListener(firstState == null? null: new OnTradeClickListener(item, firstState));
        acceptButton.setVisibility(firstState != null ? View.VISIBLE : View.GONE);

        TextView declineText = (TextView) targetView.findViewById(R.id.action_decline_text);
        declineText.setVisibility(inactive? View.GONE: View.VISIBLE);

        declineText.setVisibility(secondState != null ? View.VISIBLE : View.GONE);
        declineText.setOnClickListener(secondState == null ? null : new OnTradeClickListener(item, secondState));
        if(item.getState() ==  Trade.State.SENT && !isRecipient) {
            declineText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.tradepullbacktext, 0, 0, 0);
            int padding = getResources().getDimensionPixelSize(R.dimen.content_padding);
            declineText.setCompoundDrawablePadding(padding);
            declineText.setPadding(padding, 0, padding, 0);
            declineText.setText(R.string.action_draw_back);
            declineText.setBackgroundResource(R.drawable.button_bg_grey);
        } else {
            declineText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.button_decline, 0, 0, 0);
            declineText.setCompoundDrawablePadding(0);
            declineText.setPadding(0, 0, 0, 0);
            declineText.setText(null);
            declineText.setBackgroundResource(0);
        }

        NetworkImageView userImage = (NetworkImageView)targetView.findViewById(R.id.user_image);
        userImage.setApp(m_app);
        userImage.setImage(otherUser.getImage());

        boolean hasPendingRequests = m_app.hasPendingRequests();

        acceptButton.setEnabled(!hasPendingRequests);
        declineText.setEnabled(!hasPendingRequests);


    }

    @Override
    public void updateUi(int eventId, Object... additionalInfo) {
        super.updateUi(eventId, additionalInfo);
        if (DataModel.isRefreshEvent(eventId) || DataModel.isSingleUserEvent(eventId, additionalInfo, CardUnit.class)) {

            m_adapter.notifyDataSetChanged();
        }
        if (DataModel.isSingleUserEvent(eventId, additionalInfo, Trade.class)) {
            updateTradesFromDao();
        }
    }

    public static class SuggestionsFragment extends TradeFragment {

        @Override
        protected Collection<? extends Trade> obtainTrades() {
            return m_app.getSession().getSuggestedTrades();
        }

        @Override
        public void onSelected(MivenoApplication app) {
            app.getApiClient().setSuggestedTradesLoading(false);
            trackPageView("/trade/suggested");

        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            m_emptyText.setText(R.string.msg_empty_suggestions);
            m_emptyTextSub.setText(R.string.msg_empty_suggestions_sub);
        }
    }

    public static class InboxFragment extends TradeFragment {

        @Override
        protected Collection<? extends Trade> obtainTrades() {
            return m_app.getSession().getIncomingTrades();
        }

        @Override
        public void onSelected(MivenoApplication app) {
            app.getApiClient().dismissNotifications(Notification.MessageCode.NEW_TRADE_OFFER);
            app.getApiClient().setTradesReceivedLoading(false);
            trackPageView("/trade/inbox");
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            m_emptyText.setText(R.string.msg_empty_inbox);
            m_emptyTextSub.setText(R.string.msg_empty_inbox_sub);
        }
    }

    public static class OutboxFragment extends TradeFragment {

        @Override
        protected Collection<? extends Trade> obtainTrades() {
            return m_app.getSession().getOutgoingTrades();
        }

        @Override
        public void onSelected(MivenoApplication app) {

            app.getApiClient().dismissNotifications(Notification.MessageCode.TRADE_ACCEPTED);
            app.getApiClient().dismissNotifications(Notification.MessageCode.TRADE_DECLINED);
            app.getApiClient().dismissNotifications(Notification.MessageCode.STICKER_SENT);
            app.getApiClient().setTradesSentLoading(false);
            trackPageView("/trade/sent");
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            m_emptyText.setText(R.string.msg_empty_outbox);
            m_emptyTextSub.setText(R.string.msg_empty_outbox_sub);
        }
    }

    public static class Tabs extends TabFragment {

        private ImageView m_emptyImage;
        private Class<? extends TradeFragment> m_startTab;

        public Tabs() {
            super(R.layout.fragment_trade_tabs);
        }

        @Override
        public void onStart() {
            super.onStart();
            m_app.getApiClient().setSuggestedTradesLoading(true);
            m_app.getApiClient().setTradesReceivedLoading(true);
            m_app.getApiClient().setTradesSentLoading(true);
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);

            m_emptyImage = (ImageView) view.findViewById(android.R.id.progress);

            m_tabStrip.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    if(m_adapter instanceof TabsAdapter) {
                        ((TradeFragment) m_adapter.instantiateItem(m_pager, position)).onSelected(m_app);
                    }
                }

            });

            int index = 0;
            if(m_startTab != null) {
                int i = 0;
                for(TabEntry entry: m_entries) {
                    if(m_startTab.getName().equals(entry.getFragmentClassName())) {
                        index = i;
                        break;
                    }
                    i++;
                }
            }
            setStartPage(index);


        }

        private void setStartPage(int index) {
            m_pager.setCurrentItem(index, false);
            ((TradeFragment) m_adapter.instantiateItem(m_pager, index)).onSelected(m_app);
        }

        public void setStartTab(Class<? extends TradeFragment> startTab) {
            m_startTab = startTab;
        }

        @Override
        public void updateUi(int eventId, Object... additionalInfo) {
            super.updateUi(eventId, additionalInfo);
            if(DataModel.isRefreshEvent(eventId) && m_pager != null) {
                Object instance = m_adapter.instantiateItem(m_pager, m_pager.getCurrentItem());
                m_emptyImage.setVisibility(m_app.hasActiveRequests() && instance instanceof TradeFragment && ((TradeFragment) instance).getListAdapter() != null && ((TradeFragment) instance).getListAdapter().isEmpty()? View.VISIBLE: View.GONE);
            }
        }
    }


}
