/*
 * Edits the current user's billing and shipping addresses and birth date through the inherited
 * address form, and saves them as user settings. Settings are read lazily from the session into a
 * cached field. A settings load is requested on start. When an update event for UserSettings
 * arrives, the cache is cleared and the form is reloaded. Saving checks that the addresses are
 * complete, copies the form into the cached settings object and sends it to the API client.
 */
package ch.miveno.android.fragment.more;

import android.support.annotation.Nullable;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import ch.miveno.android.R;
import ch.miveno.datamodel.DataModel;
import ch.miveno.entities.Address;
import ch.miveno.entities.UserSettings;

import java.util.Date;

public class SettingsFragment extends AddressInputFragment {
    /**
     * Cached settings of the current user; null means the next getSettings call reads them again
     * from the session.
     */
    private UserSettings m_settings;

    private UserSettings getSettings() {
        // The current user is refreshed before reading, so a cleared cache picks up the newest
        // settings.
        if (m_settings == null) {
            m_app.getSession().refreshCurrentUser();
            m_settings = m_app.getSession().getCurrentUser().getSettings();
        }
        return m_settings;
    }

    private void saveSettings() {
        boolean billingIsShipping = m_billingIsShippingSwitch.isChecked();

        // The shipping address only has to be complete when it differs from billing, that is, when
        // the switch is off.
        if (m_billingAddressSelector.getAddress().isComplete() && (billingIsShipping || m_shippingAddressSelector.getAddress().isComplete())) {
            // The birth date is stored on the billing address.
            m_billingAddressSelector.getAddress().setBirthDate(getSelectedDate());
            m_shippingAddressSelector.updateAddress();

            UserSettings settings = getSettings();
            settings.setUseBillingAddressAsShippingAddress(billingIsShipping);
            settings.setBillingAddress(m_billingAddressSelector.getAddress());
            settings.setShippingAddress(m_shippingAddressSelector.getAddress());

            m_app.getApiClient().updateSettings(settings);
        } else {
            m_app.showFormattedToast(R.string.msg_shipping_incomplete);
        }
    }

    @Override
    protected boolean createOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.save_option, menu);
        return true;
    }

    @Override
    protected Address getBillingAddress() {
        return getSettings().getBillingAddress();
    }

    @Override
    @Nullable
    protected Date getBirthdate() {
        // Reads the field directly, so it relies on getSettings having filled the cache earlier.
        return m_settings.getBillingAddress().getBirthDate();
    }

    @Override
    protected Address getShippingAddress() {
        return getSettings().getShippingAddress();
    }

    @Override
    protected boolean isUseBillingAddressAsShippingAddress() {
        return getSettings().isUseBillingAddressAsShippingAddress();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == R.id.action_save) {
            saveSettings();
        }
        // Save does not consume the click; the item is still passed to the superclass.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();
        m_app.getApiClient().loadUserSettings();
        trackPageView("/user/settings/email");
    }

    @Override
    protected void reloadValues() {
        // Clearing the cache before the superclass reload makes the address getters fetch fresh
        // settings.
        m_settings = null;
        super.reloadValues();
    }

    @Override
    protected boolean shouldShowBirthdateSelection() {
        return true;
    }

    @Override
    public void updateUi(int event, Object... params) {
        super.updateUi(event, params);
        if (DataModel.isSingleUserEvent(event, params, UserSettings.class)) {
            reloadValues();
        } else if (event == 50689) {
            m_app.showFormattedToast(R.string.msg_user_settings_updated);
        }
    }

}
