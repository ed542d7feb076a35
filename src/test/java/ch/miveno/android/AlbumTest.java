/*
 * Checks the deal album on the main screen. Each test logs in through the inherited helpers and
 * waits in album() until the container's list holds four deals. It then works the category
 * spinner, the search field, the like button and the deal rows. The private helpers read rows and
 * items through the list's adapter rather than through laid-out views, so they see adapter
 * contents whether or not a row is on screen. Detail tests click a row and must call
 * loadedDetail() before inspecting the cards, because the details load asynchronously behind a
 * full-screen loading view.
 */
package ch.miveno.android;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import ch.miveno.android.activity.MainActivity;
import ch.miveno.android.activity.OrderFlowActivity;
import ch.miveno.android.fragment.album.AlbumFragment;
import ch.miveno.android.fragment.album.DealDetailFragment;
import ch.miveno.android.view.deal.DealCardsView;
import ch.miveno.android.view.deal.DealLikeButton;
import ch.miveno.android.view.deal.DealView;
import ch.miveno.android.view.img.NetworkImageView;
import ch.miveno.entities.Category;
import ch.miveno.entities.Deal;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AlbumTest extends AppTestCase {

    /**
     * Polls until the fragment in the container lists exactly four non-null items, then returns it
     * cast to AlbumFragment. shown() settles requests on every poll, so each check sees the latest
     * list. If a category or search filter leaves a different count, this fails with waitFor's
     * timeout.
     */
    private AlbumFragment album(final MainActivity main) {
        waitFor("the deals", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return items(shown(main, R.id.container)).size() == 4;
            }
        });
        return (AlbumFragment) shown(main, R.id.container);
    }

    /**
     * Names come out in adapter order, but items() has already dropped null adapter entries, so an
     * index here need not equal the adapter position that row() takes.
     */
    private List<String> names(Fragment fragment) {
        List<String> names = new ArrayList<>();
        for (Object deal : items(fragment)) {
            names.add(((Deal) deal).getName());
        }
        return names;
    }

    /**
     * Compares against every spinner entry and does not stop at the first match, so with duplicate
     * names the last one wins. An unknown name selects nothing and leaves the current category in
     * place. settle() afterwards lets the reload for the new category finish.
     */
    private void chooseCategory(MainActivity main, String name) {
        Spinner spinner = (Spinner) main.getSupportActionBar().getCustomView();
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            if (name.equals(((Category) spinner.getAdapter().getItem(i)).getName())) {
                spinner.setSelection(i);
            }
        }
        settle();
    }

    /**
     * Asks the adapter for a fresh row with no recycled view, so the row is bound from the current
     * data but is not attached to the list. The position counts every adapter entry, including
     * null ones that names() skips.
     */
    private View row(Fragment fragment, int position) {
        android.widget.ListView list = (android.widget.ListView) fragment.getView().findViewById(android.R.id.list);
        return list.getAdapter().getView(position, null, list);
    }

    /** The deal detail shown, once its details are loaded. */
    private DealDetailFragment loadedDetail(MainActivity main) {
        // The fragment is captured once, so the wait below keeps watching this detail even if the
        // container changes meanwhile.
        final DealDetailFragment detail = (DealDetailFragment) shown(main, R.id.container);
        waitFor("the deal's details", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Loading is over when the full-screen loading view is GONE. If the layout lacked
                // that view, the NullPointerException would surface as waitFor's AssertionError.
                return detail.getView().findViewById(R.id.loading_fullscreen).getVisibility() == View.GONE;
            }
        });
        return detail;
    }

    @Test
    public void theAlbumShowsTheDealsOfTheChosenCategoryWithTheirImages() {
        MainActivity main = loginAs("anna@miveno.ch", "anna1234");
        final AlbumFragment album = album(main);
        // Before any category is chosen, the default list starts with Kinoabend.
        assertEquals("Kinoabend", names(album).get(0));

        chooseCategory(main, "Freizeit");
        // The Freizeit category narrows the list from four deals to two.
        assertEquals(2, names(album).size());
        assertTrue(names(album).contains("Miveno T-Shirt"));
        // The row's name view shows the formatted text "2 Kinoabend", not the bare name that
        // names() returns.
        DealView row = (DealView) row(album, 0);
        assertEquals("2 Kinoabend", ((TextView) row.findViewById(R.id.text_name)).getText().toString());
        final NetworkImageView image = (NetworkImageView) row.findViewById(R.id.image);
        // The picture loads asynchronously, so the test waits until the app's image cache holds
        // the overview image from the local server before requiring a drawable on the view.
        waitFor("the deal's image", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return app().getCachedImage("http://127.0.0.1:18089/img/deal2-overview-mdpi.png") != null;
            }
        });
        assertNotNull(image.getDrawable());
    }

    @Test
    public void searchingNarrowsTheListAndClearingRestoresIt() {
        MainActivity main = loginAs("anna@miveno.ch", "anna1234");
        AlbumFragment album = album(main);
        // The search field appears only after the menu action is clicked. It is found by its hint
        // anywhere in the window because it does not live inside the fragment's view.
        shadowOf(main).clickMenuItem(R.id.action_search);
        settle();
        EditText search = find(main.getWindow().getDecorView(), EditText.class, string(R.string.deal_search_hint));
        // The lowercase query still matches Kinoabend, so the filtering ignores case; settle()
        // lets it apply before the count is read.
        search.setText("kino");
        settle();
        assertEquals(1, names(album).size());
        assertEquals("Kinoabend", names(album).get(0));
        // A digit-only query also filters, and puts Wein-Degustation first.
        search.setText("4");
        settle();
        assertEquals("Wein-Degustation", names(album).get(0));
        // Clearing the text brings back all four deals.
        search.setText("");
        settle();
        assertEquals(4, names(album).size());
    }

    @Test
    public void aLikeCountsAndPutsTheDealAmongTheUsersDeals() {
        MainActivity main = loginAs("anna@miveno.ch", "anna1234");
        AlbumFragment album = album(main);
        // Choosing all categories makes adapter position 1 the Kinoabend row that the like
        // assertions expect.
        chooseCategory(main, string(R.string.all_categories));
        DealView kino = (DealView) row(album, 1);
        DealLikeButton like = (DealLikeButton) kino.findViewById(R.id.action_like);
        TextView count = (TextView) like.findViewById(R.id.text_num_likes);
        // The count starts at 5. One click makes it 6, records the like in the session and lists
        // the deal under the user's own category.
        assertEquals("5", count.getText().toString());

        like.performClick();
        settle();
        assertEquals("6", count.getText().toString());
        assertTrue(app().getSession().isLikedByCurrentUser(kino.getDeal()));
        chooseCategory(main, string(R.string.my_category));
        assertEquals("Kinoabend", names(album).get(0));

        // A second click on the same button takes the count back from 6 to 5.
        like.performClick();
        settle();
        assertEquals("5", count.getText().toString());
        // Selecting the entry a Spinner already shows fires no selection event, so the test
        // switches to all categories first to force the user's category to reload, which then
        // lists nothing.
        chooseCategory(main, string(R.string.all_categories));
        chooseCategory(main, string(R.string.my_category));
        assertTrue(names(album).isEmpty());
    }

    @Test
    public void theDealDetailShowsTheCardsAndStartsTheOrderOfACompleteDeal() {
        MainActivity main = loginAs("anna@miveno.ch", "anna1234");
        AlbumFragment album = album(main);
        // With no category chosen, position 1 is the deal whose detail is opened.
        row(album, 1).performClick();
        DealDetailFragment detail = loadedDetail(main);
        DealCardsView cards = (DealCardsView) detail.getView().findViewById(R.id.deal_cards);
        // For this user's deal, every card slot in DealCardsView.cardIds has its number label
        // hidden. The test treats this as the complete case.
        for (int id : DealCardsView.cardIds) {
            assertEquals(View.GONE, cards.findViewById(id).findViewById(R.id.text_number).getVisibility());
        }

        // Only the started intent is checked; the order activity is never brought up.
        detail.getView().findViewById(R.id.action_redeem_deal).performClick();
        assertEquals(OrderFlowActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void anIncompleteDealShowsItsMissingCardsAndCannotBeRedeemed() {
        // The second account holds only some cards of deal 1, which is at position 0 under all
        // categories.
        MainActivity main = loginAs("ben@miveno.ch", "ben12345");
        AlbumFragment album = album(main);
        chooseCategory(main, string(R.string.all_categories));
        row(album, 0).performClick();
        DealDetailFragment detail = loadedDetail(main);
        DealCardsView cards = (DealCardsView) detail.getView().findViewById(R.id.deal_cards);
        // card1 shows its number text, while card3 hides the number and shows the count "3x"
        // instead.
        assertEquals("01.1", ((TextView) cards.findViewById(R.id.card1).findViewById(R.id.text_number)).getText().toString());
        assertEquals(View.GONE, cards.findViewById(R.id.card3).findViewById(R.id.text_number).getVisibility());
        assertEquals("3x", ((TextView) cards.findViewById(R.id.card3).findViewById(R.id.text_count)).getText().toString());

        detail.getView().findViewById(R.id.action_redeem_deal).performClick();
        // Redeeming with cards missing only shows a toast; the container keeps the detail.
        assertEquals(string(R.string.not_enough_cards), toastText());

        // The stored deal's redemption end is set to the epoch through reflection and saved. A
        // detail fragment built fresh from it then renders the ended state.
        Deal deal = app().getSession().getByServerId(Deal.class, 1L);
        ReflectionHelpers.setField(deal, "timeRedeemEnd", new Date(0));
        app().getSession().save(deal);
        DealDetailFragment ended = DealDetailFragment.instantiate(deal);
        main.pushWithTitle(ended, null, null).commit();
        // Runs the pushed transaction at once, so the new fragment's view exists before it is
        // searched.
        main.getSupportFragmentManager().executePendingTransactions();
        TextView redeem = (TextView) ended.getView().findViewById(R.id.action_redeem_deal);
        // After the end date the redeem action is disabled and its text becomes the ended message.
        assertFalse(redeem.isEnabled());
        assertEquals(string(R.string.msg_redeem_ended), redeem.getText().toString());
    }
}
