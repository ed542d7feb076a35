/*
 * Drives the settings screens of a logged-in user through the real activity, the way a user would.
 * Each test opens a drawer entry, types into the fields the fragment shows and saves through the
 * toolbar action. It then checks the toast or dialog that answers. Where a change must reach the
 * server, the test reloads the user from there and reads it back from the session. The password
 * test does this by logging in again.
 */
package ch.miveno.android;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CompoundButton;

import ch.miveno.android.activity.MainActivity;
import ch.miveno.android.fragment.more.UserSettingsFragment;
import ch.miveno.android.util.ApplicationLocator;
import ch.miveno.entities.Address;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class SettingsTest extends AppTestCase {

    /**
     * Saving always goes through the activity's save menu item, so the fragment shown in the
     * container decides what is validated and sent.
     */
    private void save(MainActivity main) {
        shadowOf(main).clickMenuItem(R.id.action_save);
        settle();
    }

    @Test
    public void addressesAreShownAndSavedWithTheBirthDate() {
        MainActivity main = loginAs("anna@miveno.ch", "anna1234");
        openDrawerItem(main, R.string.nav_settings_address);
        View view = shown(main, R.id.container).getView();
        assertEquals("Anna", text(view.findViewById(R.id.address_billing), R.id.text_first_name));
        View shipping = view.findViewById(R.id.address_shipping);
        // The shipping block starts hidden because the billing-is-shipping switch is on by
        // default.
        assertEquals(View.GONE, shipping.getVisibility());

        ((CompoundButton) view.findViewById(R.id.switch_billing_is_shipping)).setChecked(false);
        assertEquals(View.VISIBLE, shipping.getVisibility());
        // An empty shipping block must now be refused, since the switch no longer lets billing
        // stand in for it.
        save(main);
        assertEquals(string(R.string.msg_shipping_incomplete), toastText());

        type(shipping, R.id.text_first_name, "Anna");
        type(shipping, R.id.text_last_name, "Muster");
        type(shipping, R.id.text_street, "Seeweg 4");
        type(shipping, R.id.text_area_code, "3000");
        type(shipping, R.id.text_city, "Bern");
        view.findViewById(R.id.text_birthdate).performClick();
        settle();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog months are zero-based, so month 2 appears as 03 in the formatted field.
        picker.updateDate(1985, 2, 14);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals("14.03.1985", text(view, R.id.text_birthdate));
        save(main);
        assertEquals(string(R.string.msg_user_settings_updated), toastText());

        // The answer is reloaded from the server and the session user refreshed, so the asserts
        // read what was stored and not what the form still holds.
        app().getApiClient().loadUserSettings();
        settle();
        app().getSession().refreshCurrentUser();
        Address saved = app().getSession().getCurrentUser().getSettings().getShippingAddress();
        assertEquals("Seeweg 4, 3000 Bern",
                saved.getStreet() + ", " + saved.getPostalCode() + " " + saved.getCity());
        // The birth date entered once on the screen is stored on the billing address, not the
        // shipping one.
        assertEquals("14.03.1985", ApplicationLocator.formatDate(
                app().getSession().getCurrentUser().getSettings().getBillingAddress().getBirthDate()));
    }

    @Test
    public void theNameAndEmailChangeOnlyWhenValid() {
        MainActivity main = loginAs("anna@miveno.ch", "anna1234");
        openDrawerItem(main, R.string.nav_settings_name);
        View view = shown(main, R.id.container).getView();
        // The second input holds the email and the first the name.
        assertEquals("anna@miveno.ch", text(view, R.id.input2));
        type(view, R.id.input1, "");
        save(main);
        assertEquals(string(R.string.msg_fill_all_fields), toastText());

        type(view, R.id.input1, "Anna Neu");
        save(main);
        assertEquals(string(R.string.msg_user_updated), toastText());
        assertEquals("Anna Neu", app().getSession().getCurrentUser().getName());

        type(view, R.id.input2, "anna(at)miveno");
        save(main);
        // An email change is confirmed first; the format is only judged after the user says yes,
        // as the next dialog shows.
        assertEquals(string(R.string.msg_confirm_change_email), dialogText());
        answerDialog(true);
        assertEquals(string(R.string.msg_invalid_email), dialogText());
    }

    @Test
    public void aNewPasswordMustBeRepeated() {
        MainActivity main = loginAs("anna@miveno.ch", "anna1234");
        openDrawerItem(main, R.string.title_change_password);
        UserSettingsFragment.ChangePasswordFragment password =
                (UserSettingsFragment.ChangePasswordFragment) shown(main, R.id.container);
        type(password.getView(), R.id.input1, "neu12345");
        type(password.getView(), R.id.input2, "neu1234");
        save(main);
        assertEquals(string(R.string.msg_passwords_not_equal), toastText());

        type(password.getView(), R.id.input2, "neu12345");
        save(main);
        assertEquals(string(R.string.msg_user_updated), toastText());
        app().getApiClient().logout();
        settle();
        // Logging in with the new password is the check that the server stored it.
        login("anna@miveno.ch", "neu12345");
    }
}
