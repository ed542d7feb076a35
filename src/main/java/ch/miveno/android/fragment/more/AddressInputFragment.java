/*
 * Abstract screen that edits a billing address, a shipping address and a birthdate. Subclasses
 * supply the addresses, the birthdate, whether billing also serves as shipping, and whether the
 * birthdate row appears. onViewCreated binds the views and listeners, then calls reloadValues to
 * copy those values into the views. The chosen date lives in m_selectedDate; the nested
 * DatePickerFragment writes it and refreshes the date text, and getSelectedDate reads it. The view
 * fields are only set between onViewCreated and onDestroyView, so reloadValues and the update
 * methods only work while the view exists.
 */
package ch.miveno.android.fragment.more;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.TextView;

import ch.miveno.android.R;
import ch.miveno.android.fragment.BaseFragment;
import ch.miveno.android.util.ApplicationLocator;
import ch.miveno.android.util.ApplicationLocator.DateParts;
import ch.miveno.android.view.order.AddressView;
import ch.miveno.entities.Address;

import java.util.Date;

public abstract class AddressInputFragment
        extends BaseFragment {
    protected AddressView m_billingAddressSelector;
    protected CompoundButton m_billingIsShippingSwitch;
    protected TextView m_birthdayPicker;
    private Date m_selectedDate;
    protected AddressView m_shippingAddressSelector;

    public AddressInputFragment() {
        super(R.layout.fragment_address_input);
    }

    /**
     * Falls back to getDefaultDate when the subclass supplies no birthdate.
     */
    private Date getDisplayDate() {
        Date birthdate = getBirthdate();
        return (birthdate == null) ? getDefaultDate() : birthdate;
    }

    private void updateDateText() {
        if(shouldShowBirthdateSelection()) {
            // With no date chosen the field shows empty text instead of a formatted date.
            m_birthdayPicker.setText((m_selectedDate != null) ? ApplicationLocator.formatDate(m_selectedDate) : "");
            m_birthdayPicker.setVisibility(View.VISIBLE);
        } else {
            m_birthdayPicker.setVisibility(View.GONE);
        }
    }

    private void updateShippingVisibility() {
        // A checked switch means the billing address doubles as the shipping address, so the
        // shipping view is removed from the layout.
        m_shippingAddressSelector.setVisibility(m_billingIsShippingSwitch.isChecked() ? View.GONE : View.VISIBLE);
    }

    protected abstract Address getBillingAddress();

    protected abstract Date getBirthdate();

    /**
     * Rebuilds the current date from its year, month and day parts; the picker opens on this when
     * no date is chosen.
     */
    protected Date getDefaultDate() {
        DateParts dateParts = ApplicationLocator.splitDate(new Date());
        return ApplicationLocator.makeDate(dateParts.year, dateParts.month, dateParts.day);
    }

    public Date getSelectedDate() {
        return m_selectedDate;
    }

    protected abstract Address getShippingAddress();

    protected abstract boolean isUseBillingAddressAsShippingAddress();

    /**
     * Drops the view references bound in onViewCreated once the view is gone.
     */
    public void onDestroyView() {
        super.onDestroyView();
        m_billingAddressSelector = null;
        m_shippingAddressSelector = null;
        m_billingIsShippingSwitch = null;
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        m_billingIsShippingSwitch = (CompoundButton) view.findViewById(R.id.switch_billing_is_shipping);
        m_billingAddressSelector = (AddressView) view.findViewById(R.id.address_billing);
        m_birthdayPicker = (TextView) view.findViewById(R.id.text_birthdate);
        m_shippingAddressSelector = (AddressView) view.findViewById(R.id.address_shipping);
        // The picker receives this fragment through its m_input field so it can read and write
        // m_selectedDate directly.
        m_birthdayPicker.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                DatePickerFragment picker = new DatePickerFragment();
                picker.m_input = AddressInputFragment.this;
                picker.show(getFragmentManager(), "datePicker");
            }
        });
        m_billingIsShippingSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateShippingVisibility();
            }
        });
        // reloadValues sets the switch from the subclass first; the explicit visibility update
        // covers a setChecked that left the state unchanged and so fired no listener.
        reloadValues();
        updateShippingVisibility();
    }

    protected void reloadValues() {
        m_billingIsShippingSwitch.setChecked(isUseBillingAddressAsShippingAddress());
        // The starting date comes from the billing address, not from getBirthdate.
        m_selectedDate = getBillingAddress().getBirthDate();
        updateDateText();
        m_billingAddressSelector.setAddress(getBillingAddress());
        m_shippingAddressSelector.setAddress(getShippingAddress());
    }

    protected abstract boolean shouldShowBirthdateSelection();

    /**
     * A public static class, as the support library adds no fragment of a local class. It reads
     * and writes m_selectedDate and calls updateDateText on the fragment that opened it.
     */
    public static class DatePickerFragment extends DialogFragment {
        private AddressInputFragment m_input;

        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Opens on the chosen date, or on getDefaultDate when none is chosen yet.
            DateParts dateParts = ApplicationLocator.splitDate((m_input.m_selectedDate != null) ? m_input.m_selectedDate : m_input.getDefaultDate());
            DatePickerDialog datePickerDialog = new DatePickerDialog(m_input.getBaseActivity().getActivityContext(), new DatePickerDialog.OnDateSetListener() {
                public void onDateSet(DatePicker view, int year, int month, int day) {
                    // The picker's year, month and day go to makeDate in the same form splitDate
                    // produced for its starting value, and then the field text is refreshed.
                    m_input.m_selectedDate = ApplicationLocator.makeDate(year, month, day);
                    m_input.updateDateText();
                }
            }, dateParts.year, dateParts.month, dateParts.day);
            datePickerDialog.setTitle(R.string.address_selection_header_birthday);
            return datePickerDialog;
        }
    }
}
