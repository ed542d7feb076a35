/*
 * Robolectric tests of the order flow: choosing product options, the shipping checks on age and
 * address, paying with a new card that a fake acquirer declines or pays, cancelling, and the
 * orders and payment-means lists. startOrder waits for a deal, pushes its detail screen and
 * presses redeem to reach OrderFlowActivity; step reads the current flow fragment by its tag, next
 * presses the flow's next item, and order answers the quiz and submits. serverOrder reloads orders
 * to read the server's view. PayingAcquirer is installed by one test and uninstalled after each
 * test, so in the other tests payments are declined.
 */
package ch.miveno.android;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import ch.datatrans.payment.android.PayingAcquirer;
import ch.miveno.android.activity.MainActivity;
import ch.miveno.android.activity.OrderFlowActivity;
import ch.miveno.android.fragment.album.DealDetailFragment;
import ch.miveno.android.fragment.more.OrdersFragment;
import ch.miveno.android.fragment.more.PaymentMeansFragment;
import ch.miveno.android.fragment.order.AddPaymentMeanFragment;
import ch.miveno.android.fragment.order.OrderOverviewFragment;
import ch.miveno.android.fragment.order.OrderSuccessfulFragment;
import ch.miveno.android.fragment.order.ProductSelectionFragment;
import ch.miveno.android.fragment.order.ShippingSelectionFragment;
import ch.miveno.android.util.ApplicationLocator;
import ch.miveno.entities.Deal;
import ch.miveno.entities.Order;
import ch.miveno.entities.UserSettings;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.Date;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class OrderTest extends AppTestCase {

    /**
     * Runs after each test, so an acquirer installed by one test does not carry over into the
     * next.
     */
    @After
    public void declinePayments() {
        PayingAcquirer.uninstall();
    }

    /** Opens the deal's detail and its order flow with the redeem button. */
    private OrderFlowActivity startOrder(MainActivity main, final long dealId) {
        // The deal loads asynchronously, so the session is polled until it holds it.
        waitFor("the deal", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return app().getSession().getByServerId(Deal.class, dealId) != null;
            }
        });
        final Deal deal = app().getSession().getByServerId(Deal.class, dealId);
        final DealDetailFragment detail = DealDetailFragment.instantiate(deal);
        main.pushWithTitle(detail, null, null).commit();
        // Redeem is only pressed once the view exists, the full-screen loader is hidden and the
        // deal's product is in the session.
        waitFor("the deal's details", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return detail.getView() != null
                        && detail.getView().findViewById(R.id.loading_fullscreen).getVisibility() == View.GONE
                        && app().getSession().findProduct(deal.getDbId(), null) != null;
            }
        });
        detail.getView().findViewById(R.id.action_redeem_deal).performClick();
        OrderFlowActivity flow = next(main, OrderFlowActivity.class);
        settle();
        return flow;
    }

    private Fragment step(OrderFlowActivity flow) {
        // Settles first so the lookup sees the fragment after any pending transaction;
        // findFragmentByTag returns null when no fragment has that tag.
        settle();
        return flow.getSupportFragmentManager().findFragmentByTag("order_flow_fragment");
    }

    private void next(OrderFlowActivity flow) {
        shadowOf(flow).clickMenuItem(R.id.action_next);
        settle();
    }

    /** Answers the quiz and presses the order button of the overview. */
    private void order(OrderFlowActivity flow) {
        View overview = step(flow).getView();
        ((CompoundButton) overview.findViewById(R.id.action_quiz_positive)).setChecked(true);
        overview.findViewById(R.id.action_start_order).findViewById(R.id.button).performClick();
        settle();
    }

    /**
     * Turns on order loading, settles and returns the first order in the session; get(0) throws if
     * the reload leaves the list empty.
     */
    private Order serverOrder() {
        app().getApiClient().setOrdersLoading(true);
        settle();
        return app().getSession().getOrders().get(0);
    }

    @Test
    public void aFreeProductIsChosenByItsOptionsAndOrdered() {
        MainActivity main = loginAs("anna@miveno.ch", "anna1234");
        OrderFlowActivity flow = startOrder(main, 3);
        ProductSelectionFragment products = (ProductSelectionFragment) step(flow);
        ListView options = (ListView) products.getView().findViewById(android.R.id.list);
        // Row 0 is the option header "Grösse", and clicking row 2 picks a variant before moving
        // on.
        assertEquals("Grösse", text(options.getAdapter().getView(0, null, options), R.id.text));
        options.getAdapter().getView(2, null, options).performClick();
        settle();
        next(flow);

        View overview = step(flow).getView();
        // The overview names the chosen variant and a total of formatPrice(0).
        assertEquals("T-Shirt L", text(overview, R.id.text_total_name));
        assertEquals(ApplicationLocator.formatPrice(0), text(overview, R.id.text_total_full_price));
        // Pressing order with the quiz unanswered shows the quiz alert instead of ordering.
        overview.findViewById(R.id.action_start_order).findViewById(R.id.button).performClick();
        assertEquals(string(R.string.quiz_alert_message), dialogText());
        answerDialog(true);
        order(flow);
        assertTrue(step(flow) instanceof OrderSuccessfulFragment);
        Order order = serverOrder();
        // On success the title is formatted with the order's server id, and the order is PAID on
        // the server.
        assertEquals(string(R.string.title_order_successful, order.getServerId()), String.valueOf(flow.getTitle()));
        assertEquals(Order.Status.PAID, order.getStatus());
        assertEquals("T-Shirt L", order.getProduct().getName());
    }

    @Test
    public void theShippingStepRefusesTheTooYoungAndIncompleteAddresses() {
        MainActivity main = loginAs("anna@miveno.ch", "anna1234");
        UserSettings settings = app().getSession().getCurrentUser().getSettings();
        // Setting the birth date to today makes the user too young, so next shows the age message
        // formatted with 18.
        settings.getBillingAddress().setBirthDate(new Date());
        app().getApiClient().updateSettings(settings);
        settle();
        OrderFlowActivity flow = startOrder(main, 4);
        View shipping = ((ShippingSelectionFragment) step(flow)).getView();
        next(flow);
        assertEquals(string(R.string.not_old_enough_product, 18), dialogText());
        answerDialog(true);

        shipping.findViewById(R.id.text_birthdate).performClick();
        settle();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Month 0 is January, so 1 January 1990 is entered, which passes the age check.
        picker.updateDate(1990, 0, 1);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        // With an empty billing street, next shows the incomplete-shipping message; filling in the
        // street reaches the overview.
        type(shipping.findViewById(R.id.address_billing), R.id.text_street, "");
        next(flow);
        assertEquals(string(R.string.msg_shipping_incomplete), dialogText());
        answerDialog(true);

        type(shipping.findViewById(R.id.address_billing), R.id.text_street, "Seeweg 4");
        next(flow);
        assertTrue(step(flow) instanceof OrderOverviewFragment);
    }

    @Test
    public void aProductChosenWithoutValidAddressesAsksForThemOnce() {
        MainActivity main = loginAs("anna@miveno.ch", "anna1234");
        UserSettings settings = app().getSession().getCurrentUser().getSettings();
        // The billing street is emptied before the order starts, so the flow has to ask for
        // addresses after the product step.
        settings.getBillingAddress().setStreet("");
        app().getApiClient().updateSettings(settings);
        settle();
        OrderFlowActivity flow = startOrder(main, 3);
        ListView options = (ListView) step(flow).getView().findViewById(android.R.id.list);
        options.getAdapter().getView(2, null, options).performClick();
        settle();
        next(flow);
        View shipping = ((ShippingSelectionFragment) step(flow)).getView();
        type(shipping.findViewById(R.id.address_billing), R.id.text_street, "Seeweg 4");
        next(flow);
        assertTrue(step(flow) instanceof OrderOverviewFragment);
        // After reaching the overview the flow's back stack holds exactly one entry.
        assertEquals(1, flow.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void aPaidProductIsPaidByANewCardOnlyWhenTheProviderPays() {
        MainActivity main = loginAs("anna@miveno.ch", "anna1234");
        OrderFlowActivity flow = startOrder(main, 2);
        View card = ((AddPaymentMeanFragment) step(flow)).getView();
        type(card, R.id.input_card_number, "4111111111111111");
        type(card, R.id.input_cvv, "123");
        // An expiry written with a dash is rejected with a toast; "12/30" passes, after which an
        // empty CVV is rejected.
        type(card, R.id.input_expiry_date, "12-30");
        next(flow);
        assertEquals(string(R.string.msg_expiry_date_invalid), toastText());

        type(card, R.id.input_expiry_date, "12/30");
        type(card, R.id.input_cvv, "");
        next(flow);
        assertEquals(string(R.string.msg_cvv_invalid), toastText());

        type(card, R.id.input_cvv, "123");
        next(flow);
        View overview = step(flow).getView();
        // The total for this deal is formatPrice(2000).
        assertEquals(ApplicationLocator.formatPrice(2000), text(overview, R.id.text_total_full_price));
        order(flow);
        // No acquirer is installed yet, so the payment is declined: a failure toast appears, the
        // overview stays and the order remains RESERVED.
        waitFor("the declined payment", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return toastText().equals(string(R.string.order_payment_failed));
            }
        });
        assertTrue(step(flow) instanceof OrderOverviewFragment);
        assertEquals(Order.Status.RESERVED, serverOrder().getStatus());

        // The acquirer gets the notify URL made from api_url by replacing "/api/" with
        // "/datatrans/notify", and the flow is polled until the success step shows.
        PayingAcquirer.install(string(R.string.api_url).replace("/api/", "/datatrans/notify"));
        order(flow);
        final OrderFlowActivity paying = flow;
        waitFor("the paid order", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return step(paying) instanceof OrderSuccessfulFragment;
            }
        });
        assertEquals(Order.Status.PAID, serverOrder().getStatus());
        // Reloading payment means must then show one entry, the card used for the paid order.
        app().getApiClient().setPaymentMeansLoading(true);
        settle();
        assertEquals(1, app().getSession().getPaymentMeans().size());
    }

    @Test
    public void cancellingAsksAndLeavesTheOrderFlow() {
        MainActivity main = loginAs("anna@miveno.ch", "anna1234");
        OrderFlowActivity flow = startOrder(main, 1);
        assertTrue(step(flow) instanceof OrderOverviewFragment);
        // Back asks for confirmation, and confirming finishes the flow.
        flow.onBackPressed();
        assertEquals(string(R.string.msg_order_cancel), dialogText());
        answerDialog(true);
        assertTrue(flow.isFinishing());
        // An order flow built with no extras finishes at once.
        assertTrue(Robolectric.buildActivity(OrderFlowActivity.class).setup().get().isFinishing());
    }

    @Test
    public void theOrdersListShowsEachOrderOrItsEmptyText() {
        MainActivity main = loginAs("anna@miveno.ch", "anna1234");
        openDrawerItem(main, R.string.nav_orders);
        OrdersFragment orders = (OrdersFragment) shown(main, R.id.container);
        // With no orders yet, the header shows the empty text.
        assertEquals(string(R.string.msg_empty_orders), text(orders.getView(), R.id.text_header));

        // Starting an order for deal 1 and finishing the flow leaves one order; switching to the
        // album and back reloads the list.
        startOrder(main, 1).finish();
        openDrawerItem(main, R.string.nav_album);
        openDrawerItem(main, R.string.nav_orders);
        orders = (OrdersFragment) shown(main, R.id.container);
        ListView list = (ListView) orders.getView().findViewById(android.R.id.list);
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Pizza-Gutschein", text(row, R.id.text_name));
        // The new order's status shows as "Reserviert".
        assertEquals("Reserviert", text(row.findViewById(R.id.detail_status), R.id.text_content));

        ((Order) list.getAdapter().getItem(0)).setStatus(Order.Status.CANCELLED);
        row = list.getAdapter().getView(0, row, list);
        assertEquals(((TextView) row.findViewById(R.id.detail_number).findViewById(R.id.text_content)).getCurrentTextColor(),
                ((TextView) row.findViewById(R.id.detail_status).findViewById(R.id.text_content)).getCurrentTextColor());
    }

    @Test
    public void aPaymentMeanIsDeletedAfterConfirmation() {
        MainActivity main = loginAs("anna@miveno.ch", "anna1234");
        // A card is added through the API first, so the list starts with one entry.
        app().getApiClient().addPaymentMean(app().createPaymentMean("5555555555554444", 123, new Date(), "Anna Muster"));
        settle();
        openDrawerItem(main, R.string.nav_payment_means);
        PaymentMeansFragment means = (PaymentMeansFragment) shown(main, R.id.container);
        ListView list = (ListView) means.getView().findViewById(android.R.id.list);
        assertEquals(1, list.getAdapter().getCount());
        // Clicking the entry asks for confirmation with the holder's name, and confirming empties
        // the list.
        list.getAdapter().getView(0, null, list).performClick();
        assertEquals(string(R.string.msg_confirm_delete_payment_mean, "Anna Muster"), dialogText());
        answerDialog(true);
        assertEquals(0, list.getAdapter().getCount());
    }
}
