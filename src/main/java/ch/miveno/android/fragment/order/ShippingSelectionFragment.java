/*
 * Runs the address step of the order flow, reusing the address input screen with its data bound to
 * the order. Before the inherited view setup runs, onViewCreated copies the user's saved billing
 * and shipping addresses into the order and keeps the two from sharing one object, so the
 * superclass reads the prepared order through the getters. After setup, the shipping controls are
 * hidden when the product needs no shipping address. next reads the chosen addresses, checks the
 * product's minimum age when a birthdate is required, validates them and hands them to the
 * activity's saveAddresses.
 */
package ch.miveno.android.fragment.order;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.Menu;
import android.view.View;

import ch.miveno.android.R;
import ch.miveno.android.activity.OrderFlowActivity;
import ch.miveno.android.fragment.more.AddressInputFragment;
import ch.miveno.android.util.ApplicationLocator;
import ch.miveno.entities.Address;
import ch.miveno.entities.Order;
import ch.miveno.entities.UserSettings;

import java.util.Date;

public class ShippingSelectionFragment extends AddressInputFragment implements OrderFlowActivity.OrderStep {

    /**
     * Set only through instantiate; every address getter and flag reads from it.
     */
    private Order m_order;
    private boolean m_hasNextButton;

    public static ShippingSelectionFragment instantiate(Order order, boolean hasNextButton) {
        ShippingSelectionFragment fragment = new ShippingSelectionFragment();

        fragment.m_order = order;
        fragment.m_hasNextButton = hasNextButton;

        return fragment;
    }

    @Override
    protected Address getBillingAddress() {
        return m_order.getBillingAddress();
    }

    @Override
    @Nullable
    protected Date getBirthdate() {
        // The birthdate is taken from the order's billing address.
        return m_order.getBillingAddress().getBirthDate();
    }

    @Override
    protected Address getShippingAddress() {
        return m_order.getShippingAddress();
    }

    @Override
    public boolean hasNextButton() {
        return m_hasNextButton;
    }

    @Override
    public boolean onNavigateBack() {
        // In the forward flow with this step as the only back-stack entry, going back cancels the
        // order.
        if (m_hasNextButton && getFragmentManager().getBackStackEntryCount() == 1) {
            getActivityAs(OrderFlowActivity.class).cancelOrder();
            return false;
        }

        return true;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void onStart() {
        super.onStart();
        getActivity().setTitle(R.string.title_select_address);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        UserSettings settings = m_app.getSession().getCurrentUser().getSettings();

        // The billing-as-shipping flag is copied only together with a saved billing address.
        if (settings.getBillingAddress() != null) {
            m_order.setBillingAddress(settings.getBillingAddress());
            m_order.setUseBillingAddressAsShippingAddress(settings.isUseBillingAddressAsShippingAddress());
        }

        if (settings.getShippingAddress() != null) {
            m_order.setShippingAddress(settings.getShippingAddress());
        }

        // keep the shipping address a separate instance from the billing address
        if (m_order.getShippingAddress() == m_order.getBillingAddress()) {
            m_order.setShippingAddress(m_order.getShippingAddress().clone());
        }

        // Runs after the order is prepared so the inherited setup shows the user's saved
        // addresses.
        super.onViewCreated(view, savedInstanceState);

        int visibility = m_order.getProduct().isRequiresShippingAddress() ? View.VISIBLE : View.GONE;
        m_billingIsShippingSwitch.setVisibility(visibility);
        view.findViewById(R.id.header_shipping).setVisibility(visibility);

        // The shipping selector shows only when the product requires shipping and billing is not
        // reused as shipping.
        visibility = !m_order.getProduct().isRequiresShippingAddress() || isUseBillingAddressAsShippingAddress()
            ? View.GONE
            : View.VISIBLE;
        m_shippingAddressSelector.setVisibility(visibility);
    }

    @Override
    public void next() {
        // Reads the switch rather than the order's flag, so the user's latest toggle counts.
        boolean useBillingAsShipping = m_billingIsShippingSwitch.isChecked();

        // When billing serves as shipping, a null shipping address is passed on to validation and
        // saveAddresses.
        Address shippingAddress = useBillingAsShipping ? null : m_shippingAddressSelector.getAddress();
        Address billingAddress = m_billingAddressSelector.getAddress();

        if (m_order.requiresBirthdate()) {
            Date selectedDate = getSelectedDate();

            // If the age check fails, a dialog shows the minimum age and nothing is saved.
            if (!m_app.getApiClient().meetsAgeRequirementForBirthDate(selectedDate, m_order.getProduct())) {
                m_app.showDialog(getString(R.string.not_old_enough_product, m_order.getProduct().getMinAge()), null);
                return;
            }

            // The birthdate is stored on the billing address before validation, so
            // hasValidAddresses sees it.
            billingAddress.setBirthDate(selectedDate);
        }

        if (ApplicationLocator.hasValidAddresses(
            m_order.requiresBirthdate(), billingAddress, useBillingAsShipping, shippingAddress)) {
            getActivityAs(OrderFlowActivity.class).saveAddresses(
                billingAddress, useBillingAsShipping, shippingAddress, true);
        } else {
            m_app.showMessage(R.string.msg_shipping_incomplete, null);
        }
    }

    @Override
    protected boolean isUseBillingAddressAsShippingAddress() {
        return m_order.isUseBillingAddressAsShippingAddress();
    }

    @Override
    protected boolean shouldShowBirthdateSelection() {
        return m_order.requiresBirthdate();
    }
}
