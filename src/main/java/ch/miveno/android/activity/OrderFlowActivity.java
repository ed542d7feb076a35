package ch.miveno.android.activity;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import ch.miveno.android.R;
import ch.miveno.android.fragment.generic.WebViewFragment;
import ch.miveno.android.fragment.order.AddPaymentMeanFragment;
import ch.miveno.android.fragment.order.OrderOverviewFragment;
import ch.miveno.android.fragment.order.OrderSuccessfulFragment;
import ch.miveno.android.fragment.order.PaymentConfirmFragment;
import ch.miveno.android.fragment.order.PaymentSelectionFragment;
import ch.miveno.android.fragment.order.ProductSelectionFragment;
import ch.miveno.android.fragment.order.ShippingSelectionFragment;
import ch.miveno.android.util.ApplicationLocator;
import ch.miveno.android.util.NextClickListener;
import ch.miveno.datamodel.DataModel;
import ch.miveno.entities.Address;
import ch.miveno.entities.Deal;
import ch.miveno.entities.Order;
import ch.miveno.entities.PaymentMean;
import ch.miveno.entities.Product;
import ch.miveno.entities.UserSettings;

import net.vplay.util.Consumer;

/**
 * activity displaying a deal's order flow
 */
public class OrderFlowActivity extends BaseActivity {

    /**
     * Steps are fragments tagged "order_flow_fragment". The top one drives the next menu action
     * and back handling.
     */
    public interface OrderStep extends NextClickListener.NextAction {

        /**
         * true, if this step still has a next button
         */
        public boolean hasNextButton();

        /**
         * called, if the system back button was pressed
         *
         * @return false, when the step has handled this action by itself
         */
        public boolean onNavigateBack();

    }

    private Deal deal;
    private Order order;

    /**
     * Once true, the next action stays hidden for the rest of the flow.
     */
    private boolean orderSubmitted = false;

    // proceed when order is saved from order details
    private boolean proceedWhenSaved;

    /**
     * set saved addresses for this order (either from settings or closest address)
     *
     * @param settings the user settings to be utilized
     */
    private void applySavedAddresses(UserSettings settings) {
        // checkRequests is false, so saved addresses are applied even while other requests are in
        // flight.
        saveAddresses(settings.getBillingAddress(), settings.isUseBillingAddressAsShippingAddress(),
                settings.getShippingAddress(), false);
        // Reset so a later order update does not open shipping selection again.
        proceedWhenSaved = false;
    }

    private void showFragment(Fragment fragment, int titleRes, String tag) {
        // The back stack entry is named by tag, e.g. "product_select", which showOverview and
        // returnToShipping unwind to.
        pushWithTitleId(fragment, titleRes, "order_flow_fragment")
                .addToBackStack(tag).commit();
    }

    /**
     * check, if the age was verified for this order. All available information
     * is collected in a somewhat suboptimal way in order to decide this.
     */
    private boolean isAgeVerified() {
        UserSettings userSettings = app.getSession().getCurrentUser().getSettings();
        // Needs valid addresses, with a birth date when the order requires one, and a billing
        // birth date that meets the product's minimum age.
        return ApplicationLocator.hasValidAddresses(order.requiresBirthdate(),
                userSettings.getBillingAddress(), userSettings.isUseBillingAddressAsShippingAddress(),
                userSettings.getShippingAddress()) && app.getApiClient().meetsAgeRequirementForBirthDate(
                userSettings.getBillingAddress().getBirthDate(), order.getProduct());
    }

    /**
     * return true, if a non-navigating overlay such as an picture view or
     * document is visible
     */
    private boolean isOverlayVisible() {
        return isImageFragmentVisible() || WebViewFragment.isVisible(getSupportFragmentManager());
    }

    /**
     * @return false, if the back navigation was handled by the step itself
     */
    private boolean canNavigateBack() {
        OrderStep orderStep = currentStep();
        // Back is let through when an overlay is visible or no step is on top. Otherwise the
        // step's onNavigateBack result decides.
        return isOverlayVisible() || orderStep == null || orderStep.onNavigateBack();
    }

    private OrderStep currentStep() {
        Fragment currentFragment = getSupportFragmentManager().findFragmentByTag("order_flow_fragment");
        return currentFragment instanceof OrderStep ? (OrderStep) currentFragment : null;
    }

    private boolean hasNextStep() {
        OrderStep orderStep = currentStep();
        // No current step counts as having a next step.
        return orderStep == null || orderStep.hasNextButton();
    }

    private void exitNotOldEnough() {
        if (order != null && order.getProduct() != null) {
            // With no order or product the toast is skipped, but the activity still finishes.
            app.showFormattedToast(R.string.not_old_enough_order, order.getProduct().getMinAge());
        }
        finish();
    }

    /**
     * save required addresses for the order
     */
    public void saveAddresses(Address billingAddress, boolean useBillingForShipping, Address shippingAddress,
        boolean checkRequests) {
        // A server id of zero or less means the order does not exist on the server yet, so nothing
        // is saved.
        if (order.getServerId() <= 0) {
            app.showFormattedToast(R.string.msg_order_not_ready);
        } else if (app.hasActiveRequests() && checkRequests) {
            app.showFormattedToast(R.string.msg_order_updating);
        } else {
            // save order
            order = app.getApiClient().setOrderAddresses(
                    order, billingAddress, useBillingForShipping, shippingAddress);
            app.getSession().save(order);

            // update user settings
            UserSettings settings = app.getSession().getCurrentUser().getSettings();
            settings.setUseBillingAddressAsShippingAddress(useBillingForShipping);
            settings.setBillingAddress(billingAddress);
            // Stored settings keep a shipping address equal to billing when the flag is set.
            settings.setShippingAddress(useBillingForShipping ? billingAddress : shippingAddress);
            app.getApiClient().updateSettings(settings);

            // A step showing a save button instead of next is an edit. Return to the previous
            // screen rather than advance.
            if (hasNextStep()) {
                showPaymentSelection(true);
            } else {
                getSupportFragmentManager().popBackStack();
            }
        }
    }

    /**
     * set preloaded order
     */
    public void setOrder(Order order) {
        this.order = order;
        // A null order ends the flow.
        if (this.order == null) {
            exitNotOldEnough();
        }
    }

    /**
     * save selected payment mean for the order
     */
    public void savePayment(PaymentMean paymentMean, boolean nextStep) {
        if (order.getServerId() <= 0) {
            app.showFormattedToast(R.string.msg_order_not_ready);
        } else if (app.hasActiveRequests()) {
            app.showFormattedToast(R.string.msg_order_updating);
        } else {
            // A null payment mean stores nothing and only navigates.
            if (paymentMean != null) {
                order = app.getApiClient().setOrderPayment(order, paymentMean);
            }
            if (nextStep) {
                showOverview();
            } else {
                getSupportFragmentManager().popBackStack();
            }
        }
    }

    /**
     * handle order product selection
     *
     * @param product the selected product
     */
    public void selectProduct(Product product) {
        // Age is checked before cards. The order changes only when both checks pass.
        if (!app.getApiClient().meetsAgeRequirement(app.getSession().getCurrentUser(), product)) {
            app.showFormattedToast(R.string.not_old_enough_product, product.getMinAge());
        } else if (!app.getSession().isDealComplete(product.getDeal())) {
            app.showFormattedToast(R.string.not_enough_cards);
        } else {
            order = app.getApiClient().setOrderProduct(order, product);
            if (hasNextStep()) {
                // No navigation yet: shipping selection opens from updateUi once the server
                // returns the order with an id and a product.
                proceedWhenSaved = true;
            } else {
                getSupportFragmentManager().popBackStack();
            }
        }
    }

    /**
     * show product options for the deal
     */
    public void showProductSelection(boolean clearTop) {
        showFragment(ProductSelectionFragment.instantiate(deal, order, clearTop),
                R.string.title_select_product, "product_select");
    }

    /**
     * show shipping options for the deal
     */
    public void showShippingSelection(boolean clearTop) {
        // Show the form when the user navigates back (clearTop false) or age is not verified.
        // Otherwise skip it: apply saved addresses if the order exists on the server, else wait
        // for it to be saved.
        if (!clearTop || !isAgeVerified()) {
            // show full form leading here
            showFragment(ShippingSelectionFragment.instantiate(order, clearTop),
                    R.string.title_select_address, "shipping_select");
        } else if (order.getServerId() > 0) {
            // apply saved addresses
            applySavedAddresses(app.getSession().getCurrentUser().getSettings());
        } else {
            // proceed when saved
            proceedWhenSaved = true;
        }
    }

    /**
     * show payment selection fragment
     */
    public void showPaymentSelection(boolean clearTop) {
        // In the forward flow, products without payment skip straight to the overview.
        if (clearTop && !order.getProduct().isRequiresPayment()) {
            showOverview();
        } else if (app.getSession().getPaymentMeans().size() > 0) {
            showFragment(PaymentSelectionFragment.instantiate(order, clearTop),
                    R.string.title_select_payment, "payment_select");
        } else {
            // With no stored payment means, go directly to the add form.
            showAddPayment(clearTop);
        }
    }

    /**
     * show payment mean configuration
     */
    public void showAddPayment(boolean clearTop) {
        showFragment(AddPaymentMeanFragment.instantiate(order, clearTop),
                R.string.title_add_payment_mean, "add_payment_mean");
    }

    /**
     * show the order overview fragment
     */
    public void showOverview() {
        // Removes every step from "product_select" on, so back from the overview does not walk
        // through the steps. The pop is queued before the commit and runs first.
        getSupportFragmentManager().popBackStack("product_select",
                FragmentManager.POP_BACK_STACK_INCLUSIVE);
        showFragment(OrderOverviewFragment.instantiate(order),
                R.string.title_order_overview, "overview");
    }

    /**
     * return true, if this deal has product options
     */
    public boolean hasOptions() {
        // Null or empty options count as none.
        return deal.getOptions() != null && deal.getOptions().size() > 0;
    }

    /**
     * show a dialog asking the user to confirm the cancellation of this
     * order. In case, the user cancels, the activity will be closed
     */
    public void cancelOrder() {
        app.showMessageWithOptions(R.string.msg_order_cancel, true, new Consumer<Boolean>() {
            @Override
            public void consume(Boolean confirmed) {
                // Only a positive answer closes the activity.
                if (confirmed) {
                    finish();
                }
            }
        });
    }

    /**
     * show the payment options / shipment address selection
     */
    public void returnToShipping() {
        // Same unwinding as the overview. clearTop true lets saved addresses be applied without
        // the form.
        getSupportFragmentManager().popBackStack("product_select",
                FragmentManager.POP_BACK_STACK_INCLUSIVE);
        showShippingSelection(true);
    }

    /**
     * show the confirm order fragment for this order
     */
    public void confirmOrder() {
        if (order.getProduct().isRequiresPayment()) {
            // A payment mean must already be stored on the order. Otherwise only a toast is shown
            // and the flow stays put.
            if (order.getPayment() != null &&
                    order.getPayment().getPaymentMean() != null) {

                // show confirm fragment
                pushWithTitleId(PaymentConfirmFragment.instantiate(order),
                        R.string.title_confirm_payment, "order_flow_fragment").commit();

            } else {
                // order payment not saved: return to previous step
                Toast.makeText(getApplicationContext(), R.string.msg_payment_required,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            // mark order paid
            app.getApiClient().markOrderPaid(order);
        }
    }

    @Override
    public void onBackPressed() {
        if (canNavigateBack()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Honeycomb and later put fragments directly into the content view. Older versions need a
        // layout that provides the container.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // activity has new API, allow action bar
            containerId = android.R.id.content;
        } else {
            containerId = R.id.container;
            setContentView(R.layout.activity_empty);
        }

        // set deal
        long dealId = getIntent().getLongExtra("deal_id", 0L);
        deal = app.getSession().findById(Deal.class, dealId);
        if (dealId <= 0) {
            Log.w(tag, "activity started without deal id");
            finish();
            return;
        }

        // enable home button
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(true);

        // notify
        getApp().getTracker()
                .trackPageView("/album/" + deal.getServerId() + "/redeem");

        // initially show order fragment
        showProductSelection(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.activity_order_flow, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        switch (item.getItemId()) {
            case android.R.id.home:
                // Home is always consumed, even when the step blocks navigation.
                handled = true;
                if (canNavigateBack()) {
                    getSupportFragmentManager().popBackStack();
                }
                break;
            case R.id.action_next:
                OrderStep orderStep = currentStep();
                if (orderStep != null) {
                    orderStep.next();
                }
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean handled = super.onPrepareOptionsMenu(menu);
        MenuItem item = menu.findItem(R.id.action_next);
        OrderStep orderStep = currentStep();

        if (item != null) {
            handled = true;
            // Next is hidden while an overlay is shown or after submission. Its title switches
            // between next and save per step.
            boolean actionEnabled = !isOverlayVisible() && !orderSubmitted;
            item.setVisible(actionEnabled);
            if (orderStep != null) {
                item.setTitle(orderStep.hasNextButton() ? R.string.action_next : R.string.action_save);
            }
        }

        return handled;
    }

    @Override
    public void updateUi(int event, Object... data) {
        super.updateUi(event, data);

        if (DataModel.isSingleUserEvent(event, data, Order.class)) {
            // Re-reads the order from the session before checking whether to proceed.
            app.getSession().refresh(order);

            // after saving
            if (proceedWhenSaved && order.getServerId() > 0 && order.getProduct() != null) {
                proceedWhenSaved = false;
                showShippingSelection(true);
            }
        } else if (event == 49410) {
            // order is not old enough
            exitNotOldEnough();
        } else if (event == 49409) {
            // order failed
            Toast.makeText(getApplicationContext(), R.string.order_create_failure, Toast.LENGTH_LONG).show();
            finish();
        } else if (event == 46860) {
            // order was placed successfully, show order finished screen
            getSupportFragmentManager().popBackStack("order_flow_fragment",
                    FragmentManager.POP_BACK_STACK_INCLUSIVE);
            replaceWithTitle(OrderSuccessfulFragment.instantiate(order),
                    getString(R.string.title_order_successful, order.getServerId()),
                    "order_flow_fragment").commit();
            orderSubmitted = true;

            // refresh menu to hide the next action
            supportInvalidateOptionsMenu();

        } else if (event == 46861) {
            Toast.makeText(getApplicationContext(), R.string.order_failure, Toast.LENGTH_LONG).show();
            finish();
        }

    }

}
