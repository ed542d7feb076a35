/*
 * Binds an Address to an inflated form. onFinishInflate looks up the text fields and two spinners
 * and fills the spinners from resource arrays; setAddress pushes the address into the views, and
 * updateAddress or getAddress copy edited values back into that same Address object. Any child
 * view may be absent from the layout, so each is null-checked before use. Title spinner position 0
 * stands for Mr and positions above 0 for Ms; country positions follow the filtered country list.
 */
package ch.miveno.android.view.order;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import ch.miveno.android.R;
import ch.miveno.android.util.ValueArrayAdapter;
import ch.miveno.entities.Address;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.vplay.util.StringUtil;

import org.holoeverywhere.widget.ArrayAdapter;
import org.holoeverywhere.widget.LinearLayout;
import org.holoeverywhere.widget.Spinner;

public class AddressView extends LinearLayout {

    private ArrayAdapter<String> titleAdapter;
    private ValueArrayAdapter<Locale> countryAdapter;
    private Spinner countrySpinner, titleSpinner;
    private Address address;
    private TextView nameView, firstNameView, lastNameView, streetView, postalCodeView, cityView, cityFullView;
    /**
     * Maps an ISO country code to its spinner position; codes dropped for lacking a display name
     * have no entry.
     */
    private Map<String, Integer> countryIndexes;

    public AddressView(Context context) {
        super(context);
    }

    public AddressView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AddressView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private void refreshViews() {
        if (nameView != null) {
            // Any title other than Ms is rendered with the Mr string.
            nameView.setText(address == null ? "" : String.format("%s %s %s", getResources().getString(
                    (address.getTitle() == Address.Title.Ms ? R.string.title_ms : R.string.title_mr)),
                    address.getFirstName(), address.getLastName()));
        }
        if (firstNameView != null) {
            firstNameView.setText(address == null ? "" : address.getFirstName());
        }
        if (lastNameView != null) {
            lastNameView.setText(address == null ? "" : address.getLastName());
        }
        if (streetView != null) {
            streetView.setText(address == null ? "" : address.getStreet());
        }
        if (postalCodeView != null) {
            postalCodeView.setText(address == null ? "" : address.getPostalCode());
        }
        if (cityView != null) {
            cityView.setText(address == null ? "" : address.getCity());
        }
        if (cityFullView != null) {
            // The country name is derived from the ISO code in the default locale, giving "postal
            // code, city, country name".
            cityFullView.setText(address == null ? "" : String.format("%s %s, %s", address.getPostalCode(),
                    address.getCity(), new Locale("", address.getCountryIsoCode()).getDisplayCountry()));
        }
        // select item in spinners
        if (countrySpinner != null && address != null && countryIndexes != null) {
            // A code without a map entry leaves the current country selection unchanged.
            Integer index = countryIndexes.get(address.getCountryIsoCode());
            if (index != null && index >= 0) {
                countrySpinner.setSelection(index);
            }
        }
        if (titleSpinner != null) {
            // Position 1 is Ms and position 0 is any other title, as in the name line. A null
            // address resets the selection to 0.
            titleSpinner.setSelection((address != null && address.getTitle() == Address.Title.Ms) ? 1 : 0);
        }
    }

    public void updateAddress() {
        // Writes only fields whose views exist, into the object passed to setAddress; with no
        // address nothing happens.
        if (address != null) {
            if (firstNameView != null) {
                this.address.setFirstName(this.firstNameView.getText().toString());
            }
            if (this.lastNameView != null) {
                this.address.setLastName(this.lastNameView.getText().toString());
            }
            if (this.streetView != null) {
                this.address.setStreet(this.streetView.getText().toString());
            }
            if (this.postalCodeView != null) {
                this.address.setPostalCode(this.postalCodeView.getText().toString());
            }
            if (this.cityView != null) {
                this.address.setCity(this.cityView.getText().toString());
            }
            if (this.titleSpinner != null) {
                // Any position above 0 maps to Ms, matching refreshViews, which selects 1 for Ms.
                address.setTitle(titleSpinner.getSelectedItemPosition() > 0 ? Address.Title.Ms : Address.Title.Mr);
            }
            if (this.countrySpinner != null) {
                // Adapter positions match the countries list built in onFinishInflate, and
                // getCountry returns the ISO code that Locale was created from.
                Locale loc = countryAdapter.getItem(countrySpinner.getSelectedItemPosition());
                address.setCountryIsoCode(loc.getCountry());
            }
        }
    }

    public Address getAddress() {
        // Syncs first so the caller sees edits; returns null if no address was set.
        updateAddress();
        return address;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // In a layout preview nothing is looked up, so every view field stays null and the other
        // methods skip them.
        if (!isInEditMode()) {
            this.nameView = (TextView) findViewById(R.id.text_name);
            this.firstNameView = (TextView) findViewById(R.id.text_first_name);
            this.lastNameView = (TextView) findViewById(R.id.text_last_name);
            this.streetView = (TextView) findViewById(R.id.text_street);
            this.postalCodeView = (TextView) findViewById(R.id.text_area_code);
            this.cityView = (TextView) findViewById(R.id.text_city);
            this.cityFullView = (TextView) findViewById(R.id.text_city_full);

            this.countrySpinner = (Spinner) findViewById(R.id.spinner_country);
            this.countryAdapter = new ValueArrayAdapter<Locale>(getContext(), android.R.layout.simple_spinner_item,
                    android.R.id.text1) {

                @Override
                protected void updateView(View view, Locale item, boolean dropDown) {
                    TextView textView = (TextView) view.findViewById(android.R.id.text1);
                    // Label reads as display name followed by the ISO code in parentheses.
                    textView.setText(String.format("%s (%s)", item.getDisplayCountry(), item.getCountry()));
                }
            };
            this.countryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            this.titleSpinner = (Spinner) findViewById(R.id.spinner_title);
            // Position 0 must hold the Mr text and position 1 the Ms text for the title mapping to
            // be right.
            this.titleAdapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item,
                    android.R.id.text1, getResources().getStringArray(R.array.title_texts));
            this.titleAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            titleSpinner.setAdapter(titleAdapter);

            String[] iso = getResources().getStringArray(R.array.address_countries);
            List<Locale> countries = new ArrayList<Locale>(iso.length);
            this.countryIndexes = new HashMap<String, Integer>();
            // i counts only kept countries, so indexes match adapter positions even when codes are
            // skipped; e.g. codes A, B, C with B unnamed map A to 0 and C to 1.
            int i = 0;
            for (String item : iso) {
                Locale loc = new Locale("", item);
                // Codes the platform cannot name are left out of both the list and the index map.
                if (!StringUtil.isEmpty(loc.getDisplayCountry())) {
                    countries.add(loc);
                    countryIndexes.put(item, i++);
                }
            }
            this.countryAdapter.setValues(countries);
            this.countrySpinner.setAdapter(countryAdapter);
        }

    }

    public void setAddress(Address address) {
        // The reference is kept, so later updateAddress calls write into the caller's object.
        this.address = address;
        refreshViews();
    }
}
