/*
 * Covers the cards, credit, buy, instant-prize and scan screens against the running API server.
 * The helpers build a CardUnit from JSON through the app's object mapper and read the current
 * user's quantity of it from the session. Other helpers find a deal's row once its four card units
 * are loaded and tap one card image in that row. Tests redeem codes through the API client, the
 * typed-code field or the camera, then check quantities, counters, toasts, dialogs and which
 * fragment the container holds. For the camera, a QR picture is written to a temporary file whose
 * path is passed through the camera.picture system property, which the last test clears.
 */
package ch.miveno.android;

import android.graphics.Bitmap;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import ch.miveno.android.activity.MainActivity;
import ch.miveno.android.fragment.cards.BuyCardsFragment;
import ch.miveno.android.fragment.cards.CardsFragment;
import ch.miveno.android.fragment.cards.CreditFragment;
import ch.miveno.android.fragment.generic.WebViewFragment;
import ch.miveno.android.fragment.more.FriendsListFragment;
import ch.miveno.android.fragment.more.InstantPrizesFragment;
import ch.miveno.android.fragment.scan.ScanFragment;
import ch.miveno.android.view.deal.DealCardsView;
import ch.miveno.entities.CardUnit;
import ch.miveno.entities.Deal;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CardsTest extends AppTestCase {

    private CardUnit unit(long dealId, int number) throws Exception {
        // The unit is deserialized from a JSON literal that sets only the deal's server id and the
        // card number.
        return app().getObjectMapper().readValue("{\"dealServerId\":" + dealId + ",\"number\":" + number + "}",
                CardUnit.class);
    }

    private int quantity(long dealId, int number) throws Exception {
        // For example, quantity(1, 1) is how many of card 1 of deal 1 the logged-in user holds, as
        // stored in the session.
        return app().getSession().getCardQuantity(unit(dealId, number), app().getSession().getCurrentUserId());
    }

    /** The row of the cards list for the deal with the given number. */
    private View cardsRow(final CardsFragment cards, final int dealNumber) {
        final ListView list = (ListView) cards.getView().findViewById(android.R.id.list);
        // Waits until the list holds the deal and the session has all four card units for it, so
        // the row binds every card slot.
        waitFor("the cards of deal " + dealNumber, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (Object deal : items(cards)) {
                    if (((Deal) deal).getNumber() == dealNumber && app().getSession().getCardUnits((Deal) deal).size() == 4) {
                        return true;
                    }
                }
                return false;
            }
        });
        int position = 0;
        // A linear search over adapter positions with no bound, which relies on the wait having
        // shown the deal is present. A null or non-Deal entry before it would throw.
        while (((Deal) list.getAdapter().getItem(position)).getNumber() != dealNumber) {
            position++;
        }
        return list.getAdapter().getView(position, null, list);
    }

    /**
     * Card numbers are 1-based: card 1 is DealCardsView.cardIds[0]. The image inside that slot
     * takes the click.
     */
    private void clickCard(View row, int card) {
        ((DealCardsView) row.findViewById(R.id.deal_cards)).findViewById(DealCardsView.cardIds[card - 1])
                .findViewById(R.id.image).performClick();
        settle();
    }

    @Test
    public void aHeldCardIsSentToAFriendAndTheBadgeResetsOnOpening() throws Exception {
        MainActivity main = loginAs("anna@miveno.ch", "anna1234");
        // Redeeming this code raises the counter read with false to 1, and opening the cards
        // screen resets it to 0.
        app().getApiClient().redeemCode("MIV0005");
        settle();
        assertEquals(1, app().getCardCounter(false));
        openDrawerItem(main, R.string.nav_cards);
        CardsFragment cards = (CardsFragment) shown(main, R.id.container);
        assertEquals(0, app().getCardCounter(false));
        // The user starts with two of card 1 of deal 1, so a single send should leave one.
        assertEquals(2, quantity(1, 1));

        clickCard(cardsRow(cards, 1), 1);
        // Picks the second entry of the card's option dialog, which leads to the friends picker
        // asserted next.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        final FriendsListFragment picker = (FriendsListFragment) shown(main, R.id.container);
        waitFor("the friends", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return items(picker).size() == 1;
            }
        });
        ListView friends = (ListView) picker.getView().findViewById(android.R.id.list);
        // items() counts one friend, yet the click uses position 1, so the adapter has an entry
        // before it that items() skips.
        friends.performItemClick(null, 1, 1);
        settle();
        assertEquals(string(R.string.msg_send_card_success), toastText());
        // the cards screen reloads on its return, concurrently with the trade; a reload settles it
        app().getApiClient().loadCardsForUser(app().getSession().getCurrentUserId());
        settle();
        // The sent card brings the quantity from 2 down to 1, and the cards screen is back in the
        // container.
        assertEquals(1, quantity(1, 1));
        assertTrue(shown(main, R.id.container) instanceof CardsFragment);
    }

    @Test
    public void aCardTheUserLacksOffersNothing() throws Exception {
        MainActivity main = loginAs("ben@miveno.ch", "ben12345");
        openDrawerItem(main, R.string.nav_cards);
        CardsFragment cards = (CardsFragment) shown(main, R.id.container);
        View row = cardsRow(cards, 1);
        // Clearing the recorded dialog makes the null check below prove that tapping the missing
        // card 1 shows none, while the held card 3 offers two options.
        ShadowAlertDialog.reset();
        clickCard(row, 1);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        clickCard(row, 3);
        assertEquals(2, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems().length);
    }

    @Test
    public void aCreditPackGivesItsCardsOnce() throws Exception {
        // A freshly registered account has one credit, shown as "1" in the cards header once it
        // loads.
        MainActivity main = registerAndOpenMain();
        openDrawerItem(main, R.string.nav_cards);
        final CardsFragment cards = (CardsFragment) shown(main, R.id.container);
        final View header = cards.getView().findViewById(R.id.cards_credit_header);
        waitFor("the credit", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return header.getVisibility() == View.VISIBLE;
            }
        });
        assertEquals("1", ((TextView) header.findViewById(R.id.text)).getText().toString());
        header.performClick();
        CreditFragment credit = (CreditFragment) shown(main, R.id.container);
        credit.getView().findViewById(R.id.content).performClick();
        settle();
        // The first tap on the credit screen's content adds one of card 2 of deal 2 and one of
        // card 3 of deal 3, and the header then asks for a tap.
        assertEquals(1, quantity(2, 2));
        assertEquals(1, quantity(3, 3));
        assertEquals(string(R.string.msg_tap_card),
                ((TextView) credit.getView().findViewById(R.id.text_header)).getText().toString());
        credit.getView().findViewById(R.id.content).performClick();
        // Two taps without settling in between still leave the credit screen open.
        credit.getView().findViewById(R.id.content).performClick();
        settle();
        assertTrue(shown(main, R.id.container) instanceof CreditFragment);
        // Two more taps, each settled, close the credit screen and leave the cards screen in the
        // container.
        for (int tap = 0; tap < 2; tap++) {
            credit.getView().findViewById(R.id.content).performClick();
            settle();
        }
        assertTrue(shown(main, R.id.container) instanceof CardsFragment);
        // After the pack, the counter read with true stands at 1.
        assertEquals(1, app().getCardCounter(true));
    }

    @Test
    public void aPackOpenedElsewhereClosesTheCreditScreen() throws Exception {
        MainActivity main = registerAndOpenMain();
        openDrawerItem(main, R.string.nav_cards);
        final CardsFragment cards = (CardsFragment) shown(main, R.id.container);
        waitFor("the credit", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return cards.getView().findViewById(R.id.cards_credit_header).getVisibility() == View.VISIBLE;
            }
        });
        cards.getView().findViewById(R.id.cards_credit_header).performClick();
        CreditFragment credit = (CreditFragment) shown(main, R.id.container);

        // Redeems the user's credit with a direct POST to the API, outside the app. The app still
        // shows the credit screen, and a tap on it must lead back to the cards screen.
        long userId = app().getSession().getCurrentUserId();
        java.net.HttpURLConnection other = (java.net.HttpURLConnection) new java.net.URL(
                string(R.string.api_url) + "users/" + userId + "/credits/"
                        + app().getSession().getCredit(userId).getServerId() + "/redeem").openConnection();
        other.setRequestMethod("POST");
        // Status 200 confirms the server accepted the redemption.
        assertEquals(200, other.getResponseCode());

        credit.getView().findViewById(R.id.content).performClick();
        settle();
        assertTrue(shown(main, R.id.container) instanceof CardsFragment);
    }

    /**
     * Works like loginAs, but registers a new account through the API client and waits for it to
     * be logged in with its user loaded.
     */
    private MainActivity registerAndOpenMain() {
        ch.miveno.android.activity.WelcomeActivity welcome = startApp().get();
        app().getApiClient().register("Dora", "dora@miveno.ch", "dora1234");
        waitFor("registration", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return app().isLoggedIn() && app().getSession().getCurrentUser() != null;
            }
        });
        settle();
        MainActivity main = next(welcome, MainActivity.class);
        ((android.support.v4.widget.DrawerLayout) main.findViewById(R.id.drawer_layout))
                .closeDrawer(main.findViewById(R.id.navigation_drawer), false);
        settle();
        return main;
    }

    @Test
    public void buyingCardsListsThePacksWithTheirPrices() {
        MainActivity main = loginAs("anna@miveno.ch", "anna1234");
        openDrawerItem(main, R.string.nav_cards);
        find(main.getWindow().getDecorView(), TextView.class, string(R.string.title_buy_cards)).performClick();
        BuyCardsFragment buy = (BuyCardsFragment) shown(main, R.id.container);
        ListView list = (ListView) buy.getView().findViewById(android.R.id.list);
        View second = list.getAdapter().getView(2, null, list);
        // Adapter position 2 shows a pack's price line and its bonus line.
        assertEquals("5 Päckchen: CHF 5.00", ((TextView) second.findViewById(android.R.id.text1)).getText().toString());
        assertEquals("+3 Kärtchen GRATIS", ((TextView) second.findViewById(android.R.id.text2)).getText().toString());
    }

    @Test
    public void instantPrizesAreListedAndOpenTheirPage() {
        MainActivity main = loginAs("anna@miveno.ch", "anna1234");
        // This code raises the counter read with true to 1, and opening the instant prizes screen
        // sets it back to 0.
        app().getApiClient().redeemCode("WIN0001");
        settle();
        assertEquals(1, app().getCardCounter(true));
        openDrawerItem(main, R.string.nav_instant_prizes);
        final InstantPrizesFragment prizes = (InstantPrizesFragment) shown(main, R.id.container);
        assertEquals(0, app().getCardCounter(true));
        waitFor("the prize", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return items(prizes).size() == 1;
            }
        });
        android.widget.GridView grid = (android.widget.GridView) prizes.getView().findViewById(android.R.id.list);
        // Clicking the grid cell's own view opens a WebViewFragment, and its URL argument is
        // compared against the expected prize page.
        grid.getAdapter().getView(0, null, grid).performClick();
        WebViewFragment page = (WebViewFragment) shown(main, R.id.container);
        assertEquals("https://www.miveno.ch/sofortpreis/kaffee", page.getArguments().getString(WebViewFragment.ARG_URL));
    }

    private ScanFragment openScan(MainActivity main) {
        openDrawerItem(main, R.string.nav_scan);
        ScanFragment scan = (ScanFragment) shown(main, R.id.container);
        return scan;
    }

    @Test
    public void aTypedCodeIsRedeemedOnEnterAndRefusalsAreShown() throws Exception {
        MainActivity main = loginAs("anna@miveno.ch", "anna1234");
        ScanFragment scan = openScan(main);
        // The redeem action brings up the code field. An empty code confirmed with Done shows no
        // dialog.
        scan.getView().findViewById(R.id.action_redeem_code).performClick();
        EditText code = (EditText) scan.getView().findViewById(R.id.edit_text);
        ShadowAlertDialog.reset();
        code.onEditorAction(EditorInfo.IME_ACTION_DONE);
        settle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // A code typed with a space inside is accepted, and raises card 1 of deal 4 to 2.
        code.setText("MIV 0007");
        code.onEditorAction(EditorInfo.IME_ACTION_DONE);
        settle();
        assertEquals(string(R.string.code_redeem_success_card), toastText());
        assertEquals(2, quantity(4, 1));

        // The same code without the space is refused as already used by this user, so the space
        // does not change which code is meant.
        code.setText("MIV0007");
        code.onEditorAction(EditorInfo.IME_ACTION_DONE);
        settle();
        assertEquals(string(R.string.code_already_used_by_you), dialogText());
        // An unknown code is refused with a dialog.
        code.setText("NIX0001");
        code.onEditorAction(EditorInfo.IME_ACTION_DONE);
        settle();
        assertEquals(string(R.string.code_does_not_exist), dialogText());
    }

    /** Writes a QR code of the text as the picture the camera sees. */
    private void pointCameraAt(String text) throws Exception {
        // Renders a 200 by 200 QR matrix: set modules become opaque black pixels and the rest
        // opaque white.
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
        Bitmap bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 200; x++) {
            for (int y = 0; y < 200; y++) {
                bitmap.setPixel(x, y, matrix.get(x, y) ? 0xff000000 : 0xffffffff);
            }
        }
        // The temporary file is left on disk; only its path is handed over, through the
        // camera.picture system property.
        File file = File.createTempFile("code", ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.setProperty("camera.picture", file.getPath());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aScannedCodeIsRedeemedAndTheCardShown() throws Exception {
        // Registers one camera with Robolectric so the scan screen can open it.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        MainActivity main = loginAs("anna@miveno.ch", "anna1234");
        // Loads the card units in advance so the scanned card can be shown.
        app().getApiClient().loadCardUnits();
        final ScanFragment scan = openScan(main);
        SurfaceView surface = (SurfaceView) scan.getView().findViewById(R.id.camera_surface);
        // No real surface exists, so every registered holder callback is told by hand that the
        // surface was created and sized to 320 by 480.
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surface.getHolder());
            callback.surfaceChanged(surface.getHolder(), 0, 320, 480);
        }

        pointCameraAt("http://miveno.ch/c/MIV0006");
        // Waits until card 2 of deal 3 reaches quantity 2; the toast and the visible card image
        // then confirm the scan.
        waitFor("the card", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return quantity(3, 2) == 2;
            }
        });
        assertEquals(string(R.string.code_redeem_success_card), toastText());
        assertEquals(View.VISIBLE, scan.getView().findViewById(R.id.card_image).getVisibility());

        // A code inside a link to another host is refused as not existing.
        pointCameraAt("http://example.com/MIV0001");
        waitFor("the refusal", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return toastText().equals(string(R.string.code_does_not_exist));
            }
        });
        // Clears the picture path so later tests see no camera picture; this runs only if both
        // waits succeed.
        System.clearProperty("camera.picture");
    }
}
