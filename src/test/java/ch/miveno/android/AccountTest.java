/*
 * Drives the login, registration, anonymous play, Facebook, logout and session renewal flows
 * through the welcome and main activities under Robolectric. Each test clicks real views, polls
 * with waitFor until the app's session reaches the expected state, then calls settle before
 * checking activities, fragments, toasts and saved preferences. The helpers openLogin, fill and
 * waitForLogin hold the steps most tests share.
 */
package ch.miveno.android;

import android.preference.PreferenceManager;
import android.widget.EditText;

import ch.miveno.android.activity.MainActivity;
import ch.miveno.android.activity.WelcomeActivity;
import ch.miveno.android.fragment.album.AlbumFragment;
import ch.miveno.android.fragment.scan.ScanFragment;
import ch.miveno.android.fragment.welcome.AnonymousUpgradeFragment;
import ch.miveno.android.fragment.welcome.LoginFragment;
import ch.miveno.entities.User;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AccountTest extends AppTestCase {

    /** Opens the login screen from the welcome screen by its register or login button. */
    private LoginFragment openLogin(WelcomeActivity welcome, int button) {
        welcome.findViewById(button).performClick();
        // The button swaps a fragment onto the activity's content view; the cast fails if that
        // fragment is not a LoginFragment.
        return (LoginFragment) shown(welcome, android.R.id.content);
    }

    private void fill(LoginFragment login, String name, String email, String password) {
        ((EditText) login.getView().findViewById(R.id.input_name)).setText(name);
        ((EditText) login.getView().findViewById(R.id.input_email)).setText(email);
        ((EditText) login.getView().findViewById(R.id.input_password)).setText(password);
        login.getView().findViewById(R.id.action_login).performClick();
        settle();
    }

    private void waitForLogin() {
        waitFor("login", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Needs both: an authenticated app and a session that already holds the current
                // user.
                return app().isAuthenticated() && app().getSession().getCurrentUser() != null;
            }
        });
        settle();
    }

    @Test
    public void registeringOpensTheMainScreenAndKeepsTheCredentials() {
        WelcomeActivity welcome = startApp().get();
        LoginFragment register = openLogin(welcome, R.id.action_register);
        // An empty name is refused with the invalid-data toast; the same address registers later
        // in this test, so no account was made here.
        fill(register, "", "dora@miveno.ch", "dora1234");
        assertEquals(string(R.string.login_data_invalid), toastText());

        fill(register, "Dora", "anna@miveno.ch", "dora1234");
        assertEquals(string(R.string.register_failed, "Diese E-Mail-Adresse ist schon registriert."), toastText());
        assertFalse(app().isAuthenticated());

        fill(register, "Dora", "dora@miveno.ch", "dora1234");
        waitForLogin();
        assertTrue(app().isLoggedIn());
        assertTrue(next(welcome, MainActivity.class) != null);
        // After success the email and password are kept in the default shared preferences under
        // last_username and last_password.
        assertEquals("dora@miveno.ch", PreferenceManager.getDefaultSharedPreferences(app()).getString("last_username", null));
        assertEquals("dora1234", PreferenceManager.getDefaultSharedPreferences(app()).getString("last_password", null));
    }

    @Test
    public void aWrongPasswordKeepsTheUserOnTheWelcomeScreens() {
        WelcomeActivity welcome = startApp().get();
        LoginFragment login = openLogin(welcome, R.id.action_login);
        // A wrong password gives the login_failed toast and no session; the same screen then
        // accepts the right one.
        fill(login, "", "anna@miveno.ch", "falsch");
        assertEquals(string(R.string.login_failed), toastText());
        assertFalse(app().isAuthenticated());

        fill(login, "", "anna@miveno.ch", "anna1234");
        waitForLogin();
        assertTrue(next(welcome, MainActivity.class) != null);
    }

    @Test
    public void playingAnonymouslyRegistersTheDeviceOnceAndLogsInAfterwards() {
        WelcomeActivity welcome = startApp().get();
        // The scan button plays without an account: the app logs in anonymously and opens the main
        // screen on the scan fragment.
        welcome.findViewById(R.id.action_welcome_scan).performClick();
        waitForLogin();
        assertTrue(app().isAnonymous());
        long userId = app().getSession().getCurrentUserId();
        MainActivity main = next(welcome, MainActivity.class);
        assertTrue(shown(main, R.id.container) instanceof ScanFragment);

        // a new install: the server knows the device, the app does not (code 23, then login)
        PreferenceManager.getDefaultSharedPreferences(app()).edit().clear().commit();
        // Although the preferences were cleared, the same user id must come back, and the album
        // button opens the main screen on the album fragment.
        WelcomeActivity again = startApp().get();
        again.findViewById(R.id.action_welcome_album).performClick();
        waitForLogin();
        assertEquals(userId, app().getSession().getCurrentUserId());
        assertTrue(shown(next(again, MainActivity.class), R.id.container) instanceof AlbumFragment);
    }

    @Test
    public void facebookLoginRegistersAnUnknownAccount() {
        WelcomeActivity welcome = startApp().get();
        LoginFragment login = openLogin(welcome, R.id.action_login);
        // A Facebook login with no matching account registers one that is marked fbConnected.
        login.getView().findViewById(R.id.action_fb_login).performClick();
        waitForLogin();
        assertTrue(app().isLoggedIn());
        assertTrue(app().getSession().getCurrentUser().isFbConnected());
        long userId = app().getSession().getCurrentUserId();

        // Logging out through the API client and logging in again with Facebook must reach the
        // user registered above, not a new one.
        app().getApiClient().logout();
        settle();
        assertFalse(app().isAuthenticated());
        WelcomeActivity again = startApp().get();
        openLogin(again, R.id.action_login).getView().findViewById(R.id.action_fb_login).performClick();
        waitForLogin();
        assertEquals(userId, app().getSession().getCurrentUserId());
    }

    @Test
    public void anAnonymousUserUpgradesTheSameAccount() {
        WelcomeActivity welcome = startApp().get();
        welcome.findViewById(R.id.action_welcome_album).performClick();
        waitForLogin();
        long userId = app().getSession().getCurrentUserId();
        MainActivity main = next(welcome, MainActivity.class);

        // For an anonymous user the friends item opens WelcomeActivity on the upgrade fragment.
        openDrawerItem(main, R.string.nav_friends);
        WelcomeActivity upgrade = next(main, WelcomeActivity.class);
        assertTrue(shown(upgrade, android.R.id.content) instanceof AnonymousUpgradeFragment);

        LoginFragment register = openLogin(upgrade, R.id.action_register);
        fill(register, "Emil", "emil@miveno.ch", "emil1234");
        // The upgrade is done once isLoggedIn turns true; the id stays the same and the session
        // user now carries the registered email.
        waitFor("upgrade", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return app().isLoggedIn();
            }
        });
        settle();
        assertEquals(userId, app().getSession().getCurrentUserId());
        assertEquals("emil@miveno.ch", app().getSession().getCurrentUser().getEmail());
    }

    @Test
    public void theFacebookButtonConnectsAnAnonymousAccount() {
        WelcomeActivity welcome = startApp().get();
        welcome.findViewById(R.id.action_welcome_album).performClick();
        waitForLogin();
        long userId = app().getSession().getCurrentUserId();
        WelcomeActivity upgrade = Robolectric.buildActivity(WelcomeActivity.class,
                new android.content.Intent(app(), WelcomeActivity.class).putExtra(WelcomeActivity.anonUpgradeExtra, true))
                .setup().get();
        upgrade.findViewById(R.id.action_fb_login).performClick();
        // Waits on the user's Facebook flag rather than on login, since the anonymous session
        // exists already; the id must stay unchanged.
        waitFor("Facebook", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                User user = app().getSession().getCurrentUser();
                return user != null && user.isFbConnected();
            }
        });
        assertEquals(userId, app().getSession().getCurrentUserId());
    }

    @Test
    public void loggingOutReturnsToTheWelcomeScreenForGood() {
        MainActivity main = loginAs("anna@miveno.ch", "anna1234");
        openDrawerItem(main, R.string.nav_logout);
        assertEquals(string(R.string.msg_confirm_logout), dialogText());
        answerDialog(true);
        waitFor("logout", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // A current user id of zero marks the session as ended.
                return app().getSession().getCurrentUserId() == 0;
            }
        });
        assertFalse(app().isAuthenticated());
        // The kept password is removed, the main activity starts WelcomeActivity, and a fresh
        // start shows the plain welcome fragment instead of logging back in.
        assertNull(PreferenceManager.getDefaultSharedPreferences(app()).getString("last_password", null));
        assertEquals(WelcomeActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(shown(startApp().get(), android.R.id.content) instanceof ch.miveno.android.fragment.welcome.WelcomeFragment);
    }

    @Test
    public void anEndedSessionIsRenewedWithTheKeptCredentials() {
        MainActivity main = loginAs("anna@miveno.ch", "anna1234");
        server.dropSessions();
        app().getApiClient().setSuggestedTradesLoading(true);
        // Two suggested trades arrive only if the app gets a new session with the kept credentials
        // and sends the request again; the user stays logged in and the main screen stays open.
        waitFor("the resent request", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return app().getSession().getSuggestedTrades().size() == 2;
            }
        });
        assertTrue(app().isLoggedIn());
        assertFalse(main.isFinishing());
    }
}
