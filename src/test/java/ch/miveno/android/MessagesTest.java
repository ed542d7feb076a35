/*
 * Robolectric tests of notifications, pushes and links: drawer badges, the notifications list and
 * what its rows open, pushes that reach MainActivity as intent extras, in-app web pages, external
 * links and the link activity. badge reads a drawer row's badge straight from the drawer adapter,
 * startWithPush builds a fresh MainActivity carrying push extras, and resolves registers a fake
 * browser so that a VIEW intent for a URL can be resolved. Each test logs in through the base
 * class before it uses these helpers.
 */
package ch.miveno.android;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import ch.miveno.android.activity.MainActivity;
import ch.miveno.android.fragment.album.AlbumFragment;
import ch.miveno.android.fragment.generic.WebViewFragment;
import ch.miveno.android.fragment.more.FindFriendsFragment;
import ch.miveno.android.fragment.navigation.NavigationItem;
import ch.miveno.android.fragment.notification.NotificationsFragment;
import ch.miveno.android.fragment.trade.TradeFragment;
import ch.miveno.android.receiver.LinkReceiver;
import ch.miveno.entities.Notification;

import com.parse.PushService;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MessagesTest extends AppTestCase {

    /** The badge of the drawer entry with the given text, or null when it is hidden. */
    private String badge(MainActivity main, int textId) {
        ExpandableListView list = (ExpandableListView) main.findViewById(R.id.navigation_drawer);
        // Groups are matched by their displayed text, so the lookup does not depend on drawer
        // order; an entry that is not found fails the test instead of returning null, since null
        // means a hidden badge.
        for (int group = 0; group < list.getExpandableListAdapter().getGroupCount(); group++) {
            if (string(textId).equals(((NavigationItem) list.getExpandableListAdapter().getGroup(group)).getText(app()))) {
                TextView badge = (TextView) list.getExpandableListAdapter().getGroupView(group, false, null, list)
                        .findViewById(R.id.text_badge);
                return badge.getVisibility() == View.VISIBLE ? badge.getText().toString() : null;
            }
        }
        throw new AssertionError("no drawer entry " + string(textId));
    }

    /**
     * Channel and payload are passed in the com.parse.Channel and com.parse.Data extras, and setup
     * takes the new activity through create, start and resume before the container is checked.
     */
    private MainActivity startWithPush(String channel, String data) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(app(), MainActivity.class)
                .putExtra("com.parse.Channel", channel).putExtra("com.parse.Data", data)).setup().get();
        settle();
        return main;
    }

    /**
     * Checks both the URL last loaded into the fragment's WebView and the activity's title, then
     * returns the fragment.
     */
    private WebViewFragment shownPage(MainActivity main, String url, String title) {
        WebViewFragment page = (WebViewFragment) shown(main, R.id.container);
        assertEquals(url, shadowOf((android.webkit.WebView) page.getView().findViewById(R.id.web)).getLastLoadedUrl());
        assertEquals(title, String.valueOf(main.getTitle()));
        return page;
    }

    /**
     * Registers a fake browser for a VIEW intent on this URL, so the package manager can find an
     * app that opens it.
     */
    private void resolves(String url) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "browser";
        info.activityInfo.name = "Browser";
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), info);
    }

    @Test
    public void notificationsAreListedAndOpenWhatTheyTellOf() {
        MainActivity main = loginAs("anna@miveno.ch", "anna1234");
        // After login the drawer shows 2 on notifications and 1 on trades, and the list is polled
        // until both notifications are loaded.
        assertEquals("2", badge(main, R.string.nav_notifications));
        assertEquals("1", badge(main, R.string.nav_trades));
        openDrawerItem(main, R.string.nav_notifications);
        final NotificationsFragment notifications = (NotificationsFragment) shown(main, R.id.container);
        waitFor("the notifications", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return items(notifications).size() == 2;
            }
        });
        ListView list = (ListView) notifications.getView().findViewById(android.R.id.list);
        // The order of the two notifications is not fixed, so the GENERAL one is found at row 0 or
        // 1, and 1 - general picks the other row.
        int general = ((Notification) list.getAdapter().getItem(0)).getCode() == Notification.MessageCode.GENERAL ? 0 : 1;
        list.getAdapter().getView(general, null, list).performClick();
        // The general notification opens a dialog with its text.
        assertEquals("Willkommen beim Sammeln!", dialogText());
        answerDialog(true);

        // The other notification opens the trade tabs on page 1, after which both drawer badges
        // are hidden.
        list.getAdapter().getView(1 - general, null, list).performClick();
        TradeFragment.Tabs tabs = (TradeFragment.Tabs) shown(main, R.id.container);
        assertEquals(1, ((android.support.v4.view.ViewPager) tabs.getView().findViewById(R.id.pager)).getCurrentItem());
        assertNull(badge(main, R.string.nav_trades));
        assertNull(badge(main, R.string.nav_notifications));
    }

    @Test
    public void pushesOfTheUsersChannelOpenTheirScreen() {
        loginAs("anna@miveno.ch", "anna1234");
        // Logging in subscribes push to the user-1 channel.
        assertTrue(PushService.getSubscriptions(app()).contains("user-1"));

        // Only a push on user-1 with a known code opens its screen; another channel, a payload
        // that is not JSON or an unknown code leave the album shown.
        MainActivity main = startWithPush("user-1", "{\"code\":\"NEW_FRIEND_REQUEST\"}");
        assertTrue(shown(main, R.id.container) instanceof FindFriendsFragment);
        main = startWithPush("user-2", "{\"code\":\"NEW_FRIEND_REQUEST\"}");
        assertTrue(shown(main, R.id.container) instanceof AlbumFragment);
        main = startWithPush("user-1", "no push data");
        assertTrue(shown(main, R.id.container) instanceof AlbumFragment);
        main = startWithPush("user-1", "{\"code\":\"NEW_CODE\"}");
        assertTrue(shown(main, R.id.container) instanceof AlbumFragment);

        // Logging out, once the dialog is confirmed, drops the user-1 subscription.
        openDrawerItem(main, R.string.nav_logout);
        answerDialog(true);
        assertFalse(PushService.getSubscriptions(app()).contains("user-1"));
    }

    @Test
    public void webPagesOpenInTheAppAndExternalLinksDirectFirst() {
        MainActivity main = loginAs("anna@miveno.ch", "anna1234");
        openDrawerItem(main, R.string.nav_support);
        shownPage(main, string(R.string.url_support), string(R.string.nav_support));

        // External drawer links start an activity with the URL as data once a handler resolves it.
        resolves(string(R.string.url_twitter));
        openDrawerItem(main, R.string.nav_twitter);
        assertEquals(string(R.string.url_twitter), shadowOf(app()).getNextStartedActivity().getDataString());
        // With both the page URL and the direct URL resolvable, the drawer entry starts the direct
        // one.
        resolves(string(R.string.url_facebook));
        resolves(string(R.string.url_facebook_direct));
        openDrawerItem(main, R.string.nav_facebook);
        assertEquals(string(R.string.url_facebook_direct), shadowOf(app()).getNextStartedActivity().getDataString());
    }

    @Test
    public void anAppLinkShowsItsPageInTheWebView() {
        MainActivity main = loginAs("anna@miveno.ch", "anna1234");
        Intent link = new Intent(Intent.ACTION_VIEW,
                Uri.parse("miveno://webview?url=https%3A%2F%2Fwww.miveno.ch%2Faktion&title=Aktion"));
        assertEquals(LinkReceiver.class.getName(),
                app().getPackageManager().resolveActivity(link, 0).activityInfo.name);
        // LinkReceiver is finishing right after create, and the percent-decoded url parameter and
        // the title parameter appear in the existing main activity's web view.
        LinkReceiver receiver = Robolectric.buildActivity(LinkReceiver.class, link).create().get();
        assertTrue(receiver.isFinishing());
        shownPage(main, "https://www.miveno.ch/aktion", "Aktion");
    }
}
