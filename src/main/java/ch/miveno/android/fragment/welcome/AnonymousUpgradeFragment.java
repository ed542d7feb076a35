/*
 * Offers an anonymous user ways to upgrade to a full account: Facebook sign-in, opening the
 * welcome screen's registration or login form, or closing the activity. The fragment is its own
 * click listener and is wired to four buttons in onViewCreated. It records a page view each time
 * its view is created.
 */
package ch.miveno.android.fragment.welcome;

import android.os.Bundle;
import android.view.View;

import ch.miveno.android.R;
import ch.miveno.android.activity.WelcomeActivity;
import ch.miveno.android.fragment.BaseFragment;
import ch.miveno.android.util.FacebookHelper;

public class AnonymousUpgradeFragment extends BaseFragment implements View.OnClickListener {
	public AnonymousUpgradeFragment() {
		super(R.layout.fragment_anon_upgrade);
	}

	@Override
	public void onClick(View view) {
		// Registration and login share one screen in WelcomeActivity, and the boolean picks the
		// registration form.
		switch (view.getId()) {
			case R.id.action_close:
				getActivity().finish();
				break;
			case R.id.action_fb_login:
				FacebookHelper.login(getBaseActivity());
				break;
			case R.id.action_register:
				getActivityAs(WelcomeActivity.class).showLoginOrRegister(true);
				break;
			case R.id.action_login:
				getActivityAs(WelcomeActivity.class).showLoginOrRegister(false);
				break;
		}
	}

	@Override
	public void onViewCreated(final View view, final Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		view.findViewById(R.id.action_close).setOnClickListener(this);
		view.findViewById(R.id.action_fb_login).setOnClickListener(this);
		view.findViewById(R.id.action_register).setOnClickListener(this);
		view.findViewById(R.id.action_login).setOnClickListener(this);

		trackPageView("/userupgrade");
	}
}
