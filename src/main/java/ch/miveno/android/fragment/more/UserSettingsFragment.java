/*
 * Provides a two-field form with a save action for editing the current user, plus two nested
 * variants built on it: one changes name and email, the other the password. The base class looks
 * up both inputs once the view exists and leaves save empty. Each variant fills or relabels the
 * inputs in onViewCreated and overrides save to validate them and send the updated User through
 * the API client. Result events arriving in updateUi become a toast or a message before being
 * passed on.
 */
package ch.miveno.android.fragment.more;

import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import ch.miveno.android.R;
import ch.miveno.android.fragment.BaseFragment;
import ch.miveno.entities.User;

import net.vplay.util.Consumer;

public class UserSettingsFragment extends BaseFragment {
    /**
     * Both inputs are set in onViewCreated and are null before it runs.
     */
    protected EditText m_input1;
    protected EditText m_input2;

    public UserSettingsFragment() {
        super(R.layout.fragment_user_settings);
    }

    @Override
    protected boolean createOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.save_option, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == R.id.action_save) {
            save();
            // Returning true marks the save click as handled, so the superclass never sees it.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        m_input1 = (EditText)view.findViewById(R.id.input1);
        m_input2 = (EditText)view.findViewById(R.id.input2);
        trackPageView("/user/settings/email");
    }

    /**
     * Hook for subclasses; the base form saves nothing.
     */
    protected void save() {
        // do nothing
    }

    @Override
    public void updateUi(int event, Object... params) {
        // Two specific event codes get user feedback here; every event, handled or not, still goes
        // to the superclass afterwards.
        if (event == 50690) {
            m_app.showFormattedToast(R.string.msg_user_updated);
        } else if (event == 50691) {
            m_app.showMessageWithOptions(R.string.msg_invalid_email, false, null);
        }

        super.updateUi(event, params);
    }

    public static class ChangeNameFragment extends UserSettingsFragment {
        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);

            // Prefills the form from the session's current user.
            User user = m_app.getSession().getCurrentUser();

            m_input1.setText(user.getName());
            m_input2.setText(user.getEmail());
        }

        @Override
        protected void save() {
            trackEvent("users", "ChangePersonalData", null);
            final Editable name = m_input1.getText();
            final Editable email = m_input2.getText();

            // Both fields must be non-empty; otherwise a fill-all-fields toast is shown.
            if (name.length() != 0 && email.length() != 0) {
                final User user = m_app.getSession().getCurrentUser();

                // An email change needs confirmation in a dialog. The Editables are live, so name
                // and email are read when the user confirms, not when save was pressed.
                if (!email.toString().equals(user.getEmail())) {
                    m_app.showDialogWithOptions(getString(R.string.msg_confirm_change_email), true, new Consumer<Boolean>() {
                        @Override
                        public void consume(Boolean ok) {
                            if (ok) {
                                user.setName(name.toString());
                                user.setEmail(email.toString());
                                m_app.getApiClient().updateUser(user);
                            }
                        }
                    });
                } else {
                    // When the email is unchanged, only the name is updated, without asking.
                    user.setName(name.toString());
                    m_app.getApiClient().updateUser(user);
                }
            } else {
                m_app.showFormattedToast(R.string.msg_fill_all_fields);
            }
        }

    }

    public static class ChangePasswordFragment extends UserSettingsFragment {
        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            // The superclass has already found the inputs and tracked its own page view; this
            // variant relabels the form and tracks a second page view.
            super.onViewCreated(view, savedInstanceState);
            ((TextView)view.findViewById(R.id.header)).setText(R.string.title_change_password);
            ((TextView)view.findViewById(R.id.label1)).setText(R.string.hint_password);
            ((TextView)view.findViewById(R.id.label2)).setText(R.string.hint_password_repeat);

            // Masks both inputs as password fields.
            m_input1.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            m_input2.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            trackPageView("/user/changePassword");
        }

        @Override
        protected void save() {
            trackEvent("users", "ChangePassword", null);
            String password = m_input1.getText().toString();
            String repeat = m_input2.getText().toString();

            // Emptiness is checked before equality, so two empty fields give the fill-all-fields
            // toast rather than the mismatch toast.
            if (password.length() == 0 || repeat.length() == 0) {
                m_app.showFormattedToast(R.string.msg_fill_all_fields);
            } else if (!password.equals(repeat)) {
                m_app.showFormattedToast(R.string.msg_passwords_not_equal);
            } else {
                User user = m_app.getSession().getCurrentUser();
                user.setPassword(password);
                m_app.getApiClient().updateUser(user);
            }
        }
    }
}
