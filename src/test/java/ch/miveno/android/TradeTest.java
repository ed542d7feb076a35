/*
 * Exercises the trade tabs: suggestions at index 0, inbox at 1 and outbox at 2, as the tests
 * select them. Helpers pick a tab through the ViewPager, find its fragment by the pager's tag and
 * wait until its list holds a given number of trades. Actions are clicks on row buttons, followed
 * by asserts on the remaining trades, their state and row texts. Other tests log in as a second
 * user to answer offers, restore the tabs from a parcelled state and follow a push into the inbox.
 */
package ch.miveno.android;

import android.os.Bundle;
import android.os.Parcel;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;

import ch.miveno.android.activity.MainActivity;
import ch.miveno.android.fragment.more.ProfileFragment;
import ch.miveno.android.fragment.trade.TradeFragment;
import ch.miveno.entities.Card;
import ch.miveno.entities.Notification;
import ch.miveno.entities.Trade;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;

public class TradeTest extends AppTestCase {

    private TradeFragment.Tabs openTrades(MainActivity main) {
        openDrawerItem(main, R.string.nav_trades);
        return (TradeFragment.Tabs) shown(main, R.id.container);
    }

    private ViewPager pager(TradeFragment.Tabs tabs) {
        return (ViewPager) tabs.getView().findViewById(R.id.pager);
    }

    /** Selects the tab as a swipe does and waits until it lists the given number of trades. */
    private TradeFragment tab(TradeFragment.Tabs tabs, int index, final int count) {
        // false skips the smooth scroll, so the page changes at once, as a swipe ends.
        pager(tabs).setCurrentItem(index, false);
        settle();
        // FragmentPagerAdapter tags its pages as android:switcher:<pager id>:<position>, which is
        // how the child fragment for the index is found.
        final TradeFragment tab = (TradeFragment) tabs.getChildFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager + ":" + index);
        waitFor(count + " trades", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The count is compared exactly, so the wait also covers a list that must shrink
                // to zero.
                return trades(tab).size() == count;
            }
        });
        return tab;
    }

    private List<Trade> trades(TradeFragment tab) {
        List<Trade> trades = new ArrayList<>();
        // The list items are cast to Trade, so this only fits tabs whose items are all trades.
        for (Object item : items(tab)) {
            trades.add((Trade) item);
        }
        return trades;
    }

    /** The row of the trade at the index, after the list's top spacer. */
    private View row(TradeFragment tab, int index) {
        ListView list = (ListView) tab.getView().findViewById(android.R.id.list);
        // Passing null as convertView makes the adapter build a fresh row, which is enough to read
        // its texts and click its buttons.
        return list.getAdapter().getView(index + 1, null, list);
    }

    private void press(TradeFragment tab, int index, int buttonId) {
        row(tab, index).findViewById(buttonId).performClick();
        settle();
    }

    private void logout() {
        app().getApiClient().logout();
        settle();
    }

    @Test
    public void theTabsListTheirTradesWithTheOtherUserOrTheirEmptyText() {
        MainActivity main = loginAs("anna@miveno.ch", "anna1234");
        TradeFragment.Tabs tabs = openTrades(main);
        assertEquals(3, pager(tabs).getAdapter().getCount());
        TradeFragment suggestions = tab(tabs, 0, 2);
        assertEquals(Trade.State.SUGGESTED, trades(suggestions).get(0).getState());
        assertEquals("Ben Beispiel", text(row(suggestions, 0), R.id.text_name));
        // The second suggestion offers exactly one card to the other user.
        assertEquals(1, trades(suggestions).get(1).getToUserCards().size());

        TradeFragment inbox = tab(tabs, 1, 0);
        assertEquals(string(R.string.msg_empty_inbox), text(inbox.getView(), R.id.text_header));
    }

    @Test
    public void sentSuggestionsAreAcceptedOrDeclinedByTheFriend() {
        MainActivity main = loginAs("anna@miveno.ch", "anna1234");
        TradeFragment suggestions = tab(openTrades(main), 0, 2);
        // The card offered in the first suggestion is remembered to find the matching offer in the
        // other user's inbox later.
        Card given = trades(suggestions).get(0).getToUserCards().iterator().next();
        press(suggestions, 0, R.id.action_accept);
        // After the first accept, the remaining suggestion moves up to row 0, so the same row is
        // pressed twice to send both.
        press(suggestions, 0, R.id.action_accept);
        assertEquals(0, trades(suggestions).size());
        logout();

        main = loginAs("ben@miveno.ch", "ben12345");
        assertEquals(2, app().getSession().countUnconsumedNotifications(Notification.MessageCode.NEW_TRADE_OFFER));
        TradeFragment inbox = tab(openTrades(main), 1, 2);
        // Opening the inbox consumes the trade-offer notifications, dropping the count from 2 to
        // 0.
        assertEquals(0, app().getSession().countUnconsumedNotifications(Notification.MessageCode.NEW_TRADE_OFFER));
        // Inbox order is not relied on: index 0 is chosen if its first card has the given card's
        // number, else 1, and 1 - accepted is then the other trade.
        int accepted = trades(inbox).get(0).getToUserCards().iterator().next().getNumber() == given.getNumber() ? 0 : 1;
        press(inbox, accepted, R.id.action_accept);
        press(inbox, 1 - accepted, R.id.action_decline_text);
        assertEquals(1, trades(inbox).size());
        assertEquals(Trade.State.ACCEPTED, trades(inbox).get(0).getState());
        assertEquals(string(R.string.msg_trade_gift_received), text(row(inbox, 0), R.id.text_inactive));

        app().getApiClient().loadCardUnitsForDeal(given.getDealServerId());
        app().getApiClient().loadCardsForUser(app().getSession().getCurrentUserId());
        settle();
        // Card units and cards are reloaded first, so the quantity counts the card received
        // through the accepted trade.
        assertEquals(1, app().getSession().getCardQuantity(app().getSession().findCardUnit(given),
                app().getSession().getCurrentUserId()));
    }

    @Test
    public void aSuggestionIsRejectedAndASentTradeWithdrawn() {
        MainActivity main = loginAs("anna@miveno.ch", "anna1234");
        TradeFragment.Tabs tabs = openTrades(main);
        TradeFragment suggestions = tab(tabs, 0, 2);
        press(suggestions, 0, R.id.action_decline_text);
        assertEquals(1, trades(suggestions).size());
        // Accepting the one suggestion left sends it, which is why it then appears in the outbox
        // as SENT.
        press(suggestions, 0, R.id.action_accept);

        TradeFragment outbox = tab(tabs, 2, 1);
        assertEquals(Trade.State.SENT, trades(outbox).get(0).getState());
        // In the outbox the decline button is labelled to withdraw the trade.
        assertEquals(string(R.string.action_draw_back), text(row(outbox, 0), R.id.action_decline_text));
        press(outbox, 0, R.id.action_decline_text);
        assertEquals(0, trades(outbox).size());
        assertEquals(string(R.string.msg_empty_outbox), text(outbox.getView(), R.id.text_header));
    }

    @Test
    public void theTabsComeBackFromTheSavedState() {
        MainActivity main = loginAs("anna@miveno.ch", "anna1234");
        CharSequence outbox = pager(openTrades(main)).getAdapter().getPageTitle(2);
        Bundle state = new Bundle();
        // The state goes through a Parcel as well, so everything saved must survive marshalling as
        // it would when the system recreates the activity.
        controller.saveInstanceState(state);
        Parcel parcel = Parcel.obtain();
        parcel.writeBundle(state);
        // The position is reset to 0, otherwise readBundle would read past the written data.
        parcel.setDataPosition(0);
        MainActivity restored = Robolectric.buildActivity(MainActivity.class, main.getIntent())
                .setup(parcel.readBundle(getClass().getClassLoader())).get();
        TradeFragment.Tabs tabs = (TradeFragment.Tabs) shown(restored, R.id.container);
        assertEquals(3, pager(tabs).getAdapter().getCount());
        assertEquals(outbox, pager(tabs).getAdapter().getPageTitle(2));
    }

    @Test
    public void aTradePushOpensTheInboxAndATradeTheOtherUsersProfile() {
        MainActivity main = loginAs("anna@miveno.ch", "anna1234");
        app().navigateFromPush(main, Notification.MessageCode.NEW_TRADE_OFFER, null);
        TradeFragment.Tabs tabs = (TradeFragment.Tabs) shown(main, R.id.container);
        // A trade-offer push opens the tabs on the inbox, index 1.
        assertEquals(1, pager(tabs).getCurrentItem());

        TradeFragment suggestions = tab(tabs, 0, 2);
        // Clicking the name in a trade row opens the other user's profile in the same container.
        row(suggestions, 0).findViewById(R.id.text_name).performClick();
        ProfileFragment profile = (ProfileFragment) shown(main, R.id.container);
        assertEquals("Ben Beispiel", text(profile.getView().findViewById(R.id.profile_details), R.id.text_name));
    }
}
