package ch.miveno.android.activity;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import ch.miveno.android.R;
import ch.miveno.android.fragment.welcome.AnonymousUpgradeFragment;
import ch.miveno.android.fragment.welcome.LoginFragment;
import ch.miveno.android.fragment.welcome.WelcomeFragment;

/**
 * activity handling the login / welcome dialogs
 */
public class WelcomeActivity extends BaseActivity {

    /**
     * intent extra, that signals that an anonymous user is trying to upgrade his account
     */
    public static String anonUpgradeExtra = "is_anon_upgrade";

    /**
     * One login fragment is reused, so switching between login and register keeps a single
     * instance.
     */
    private LoginFragment loginFragment;
    private Fragment rootFragment;

    /**
     * show login / register dialog
     *
     * @param registration true to show the registration screen
     */
    public void showLoginOrRegister(boolean registration) {
        if (loginFragment == null) {
            loginFragment = new LoginFragment();
        }
        loginFragment.setRegistration(registration);
        // The unnamed back stack entry lets back return to the root fragment.
        replaceWithTitleId(loginFragment, registration ?
                R.string.title_register : R.string.title_login, null)
                .addToBackStack(null).commit();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The extra picks the anonymous upgrade screen instead of the welcome screen as root.
        boolean anonUpgrade = getIntent().getBooleanExtra(anonUpgradeExtra, false);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // activity has new API, allow action bar
            containerId = android.R.id.content;
        } else {
            containerId = R.id.container;
            setContentView(R.layout.activity_empty);
        }

        // initially show welcome fragment
        rootFragment = anonUpgrade ? new AnonymousUpgradeFragment() : new WelcomeFragment();
        // The root is not put on the back stack, so back from it leaves the activity.
        replaceWithTitleId(rootFragment, R.string.app_name, null).commit();

    }

}
