/*
 * Robolectric tests of navigation: a logged-in user starts on the album and a restarted welcome
 * screen forwards to the main activity, the drawer shows a badge once a code is redeemed, and each
 * drawer entry listed puts the expected fragment class into the container. assertOpens ties one
 * drawer text to one fragment class, and the entries are opened one after another in the same
 * activity.
 */
package ch.miveno.android;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import ch.miveno.android.activity.MainActivity;
import ch.miveno.android.activity.WelcomeActivity;
import ch.miveno.android.fragment.album.AlbumFragment;
import ch.miveno.android.fragment.cards.CardsFragment;
import ch.miveno.android.fragment.generic.WebViewFragment;
import ch.miveno.android.fragment.more.FriendsListFragment;
import ch.miveno.android.fragment.more.InstantPrizesFragment;
import ch.miveno.android.fragment.more.OrdersFragment;
import ch.miveno.android.fragment.more.PaymentMeansFragment;
import ch.miveno.android.fragment.more.ProfileFragment;
import ch.miveno.android.fragment.more.SettingsFragment;
import ch.miveno.android.fragment.more.UserSettingsFragment;
import ch.miveno.android.fragment.notification.NotificationsFragment;
import ch.miveno.android.fragment.scan.ScanFragment;
import ch.miveno.android.fragment.trade.TradeFragment;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class NavigationTest extends AppTestCase {

    /**
     * Compares exact classes, so even a subclass of the expected fragment would fail.
     */
    private void assertOpens(MainActivity main, int textId, Class<? extends Fragment> screen) {
        openDrawerItem(main, textId);
        assertEquals(screen, shown(main, R.id.container).getClass());
    }

    @Test
    public void aUserWhoLoggedInBeforeStartsInTheAlbum() {
        MainActivity main = loginAs("anna@miveno.ch", "anna1234");
        assertTrue(shown(main, R.id.container) instanceof AlbumFragment);

        // Starting the app again after a login skips the welcome screen: its next started activity
        // must be MainActivity.
        WelcomeActivity again = startApp().get();
        assertEquals(MainActivity.class.getName(),
                org.robolectric.Shadows.shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theDrawerShowsBadgesOfNewCardsAndNotifications() {
        MainActivity main = loginAs("anna@miveno.ch", "anna1234");
        // Redeeming the code is expected to add one new card, which shows as a visible badge "1".
        app().getApiClient().redeemCode("MIV0001");
        settle();
        ExpandableListView list = (ExpandableListView) main.findViewById(R.id.navigation_drawer);
        // The row is taken by group position 2 and built straight from the adapter, so reordering
        // the drawer changes which badge is checked.
        View cardsRow = list.getExpandableListAdapter().getGroupView(2, false, null, list);
        TextView badge = (TextView) cardsRow.findViewById(R.id.text_badge);
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("1", badge.getText().toString());
    }

    @Test
    public void everyDrawerEntryOpensItsScreen() {
        // Every screen is opened from the one activity in turn, so each step also switches away
        // from the screen before it; the album comes last.
        MainActivity main = loginAs("anna@miveno.ch", "anna1234");
        assertOpens(main, R.string.nav_profile, ProfileFragment.class);
        assertOpens(main, R.string.nav_cards, CardsFragment.class);
        assertOpens(main, R.string.nav_instant_prizes, InstantPrizesFragment.class);
        assertOpens(main, R.string.nav_scan, ScanFragment.class);
        assertOpens(main, R.string.nav_trades, TradeFragment.Tabs.class);
        assertOpens(main, R.string.nav_friends, FriendsListFragment.class);
        assertOpens(main, R.string.nav_notifications, NotificationsFragment.class);
        assertOpens(main, R.string.nav_settings_address, SettingsFragment.class);
        assertOpens(main, R.string.nav_settings_name, UserSettingsFragment.ChangeNameFragment.class);
        assertOpens(main, R.string.title_change_password, UserSettingsFragment.ChangePasswordFragment.class);
        assertOpens(main, R.string.nav_orders, OrdersFragment.class);
        assertOpens(main, R.string.nav_payment_means, PaymentMeansFragment.class);
        assertOpens(main, R.string.nav_terms, WebViewFragment.class);
        assertOpens(main, R.string.nav_album, AlbumFragment.class);
    }
}
