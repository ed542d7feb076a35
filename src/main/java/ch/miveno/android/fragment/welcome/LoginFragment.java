/*
 * Serves both login and registration from one form, chosen by the registration flag that
 * setRegistration stores; the name field is shown and required only when registering.
 * onViewCreated binds the views and listeners, then calls updateUi(0) to apply the mode. doLogin
 * validates the input and hands it to the app's API client, whose progress events come back
 * through updateUi to show or hide the spinner.
 */
package ch.miveno.android.fragment.welcome;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import ch.miveno.android.R;
import ch.miveno.android.fragment.BaseFragment;
import ch.miveno.android.util.EnterKeyListener;
import ch.miveno.android.util.FacebookHelper;

import org.holoeverywhere.widget.EditText;

public class LoginFragment extends BaseFragment {
	/**
	 * Colors the label of whichever of the three inputs has focus green, and sets it back to
	 * half-black when focus leaves; any other view id is ignored.
	 */
	private final View.OnFocusChangeListener m_focusListener = new View.OnFocusChangeListener() {
		@Override
		public void onFocusChange(final View view, final boolean hasFocus) {
			final int color;

			if (hasFocus) {
				color = getResources().getColor(R.color.miveno_green);
			} else {
				color = getResources().getColor(R.color.black_50);
			}

			if (view.getId() == R.id.input_name) {
				m_nameLabel.setTextColor(color);
			} else if (view.getId() == R.id.input_email) {
				m_emailLabel.setTextColor(color);
			} else if (view.getId() == R.id.input_password) {
				m_passwordLabel.setTextColor(color);
			}
		}
	};

	private TextView m_emailLabel;
	private EditText m_name;
	private EditText m_password;

	private TextView m_fbButton;
	private View m_forgotPasswordButton;
	private TextView m_loginButton;
	private TextView m_nameLabel;
	private EditText m_email;

	private TextView m_passwordLabel;
    /**
     * Also read in onViewCreated for the tracked page path, so setting it after the view exists
     * changes the form but not the page that was recorded.
     */
    private boolean registration;
	private View m_progress;
    private View m_nameView;

    public LoginFragment() {
		super(R.layout.fragment_login);
	}

	/**
	 * A blank required field only shows a toast and nothing is sent; otherwise the text is passed
	 * on as typed, without trimming.
	 */
	private void doLogin() {
		final CharSequence email = m_email.getText();
		final CharSequence password = m_password.getText();
		final CharSequence name = m_name.getText();

		if (isBlank(email) || isBlank(password) || (registration && isBlank(name))) {
			Toast.makeText(getBaseActivity(), R.string.login_data_invalid, Toast.LENGTH_SHORT).show();
		} else {
            if (registration) {
                m_app.getApiClient().register(name.toString(), email.toString(), password.toString());
            } else {
                m_app.getApiClient().login(email.toString(), password.toString());
            }
		}
	}

    /**
     * The activity is null once the fragment is detached; then only the button and the spinner are
     * restored, not back navigation.
     */
    private void hideProgress() {
        if (getBaseActivity() != null) {
            getBaseActivity().setBackEnabled(true);
        }
        m_loginButton.setEnabled(true);
        m_progress.setVisibility(View.GONE);
    }

	/**
	 * Only null or zero length counts as blank, so a value made of spaces, such as "  ", passes
	 * validation.
	 */
	private static boolean isBlank(final CharSequence charSequence) {
		return charSequence == null || charSequence.length() == 0;
	}

    /**
     * Back navigation and the login button stay disabled until hideProgress enables them again.
     */
    private void showProgress() {
        if (getBaseActivity() != null) {
            getBaseActivity().setBackEnabled(false);
        }
        m_loginButton.setEnabled(false);
        m_progress.setVisibility(View.VISIBLE);
    }

    @Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		final boolean result;

		// The home (up) item returns to the previous fragment on the back stack instead of using
		// the default handling.
		if (item.getItemId() == android.R.id.home) {
			getFragmentManager().popBackStack();
			result = true;
		} else {
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}

	@Override
	public void onViewCreated(final View view, final Bundle savedInstanceState) {
		if (view != null) {
			m_fbButton = (TextView) view.findViewById(R.id.action_fb_login);
			m_fbButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View view) {
                    FacebookHelper.login(getBaseActivity());
				}
			});
			m_loginButton = (TextView) view.findViewById(R.id.action_login);
			m_loginButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View view) {
					doLogin();
				}
			});
            m_forgotPasswordButton = view.findViewById(R.id.action_forgot_password);
            m_forgotPasswordButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    m_app.openUrl(getString(R.string.forgot_password_url));
                }
            });
			m_nameLabel = (TextView) view.findViewById(R.id.name_label);
			m_emailLabel = (TextView) view.findViewById(R.id.email_label);
			m_passwordLabel = (TextView) view.findViewById(R.id.password_label);
			
			m_name = (EditText) view.findViewById(R.id.input_name);
			m_name.setOnFocusChangeListener(m_focusListener);
			m_email = (EditText) view.findViewById(R.id.input_email);
			m_email.setOnFocusChangeListener(m_focusListener);
			m_password = (EditText) view.findViewById(R.id.input_password);
			m_password.setOnFocusChangeListener(m_focusListener);

			// Pressing Enter in the password field submits the form the same way as the login
			// button.
			m_password.setOnEditorActionListener(new EnterKeyListener() {
				@Override
				protected void onEnterPressed(final TextView textView, final CharSequence charSequence) {
					doLogin();
				}
			});
            m_nameView = view.findViewById(R.id.name_group);

			m_progress = view.findViewById(android.R.id.progress);
            // Type 0 matches neither progress code, so this call only applies the login or
            // registration layout.
            updateUi(0);

			trackPageView(registration ? "/register" : "/login");
		}
	}

    public void setRegistration(final boolean registration) {
        this.registration = registration;
        updateUi(0);
    }

	/**
	 * The two progress codes toggle the spinner, and any other type re-applies the mode. For
	 * example, with registration true the name group is shown, the forgot-password link is hidden
	 * and both buttons use the register labels. Every type is also passed on to the base class.
	 */
	@Override
	public void updateUi(int type, Object... data) {
		// 46848 / 46849: progress start and end events
        if (type == 46848) {
            showProgress();
		} else if (type == 46849) {
			hideProgress();
		} else if (isAdded()) {
            m_nameView.setVisibility(registration ? View.VISIBLE : View.GONE);
			m_forgotPasswordButton.setVisibility(registration ? View.GONE : View.VISIBLE);
			m_loginButton.setText(registration ? R.string.action_register : R.string.action_login);
			m_fbButton.setText(registration ? R.string.action_fb_register : R.string.action_fb_login);
        }
		super.updateUi(type, data);
	}
}
