package ch.miveno.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import ch.miveno.android.activity.MainActivity;
import ch.miveno.android.activity.WelcomeActivity;
import ch.miveno.server.ApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app under Robolectric against the API stand-in, which each test starts afresh.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    protected ApiServer server;

    @Before
    public void startServer() throws Exception {
        server = new ApiServer(ApiServer.PORT);
        server.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected MivenoApplication app() {
        return (MivenoApplication) RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    protected void waitFor(String what, Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 10000;
        try {
            while (System.currentTimeMillis() < end) {
                ShadowLooper looper = shadowOf(Looper.getMainLooper());
                looper.idle();
                if (Boolean.TRUE.equals(condition.call())) {
                    return;
                }
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError("waiting for " + what, e);
        }
        fail("timed out waiting for " + what);
    }

    /** Lets pending requests and posted work finish. */
    protected void settle() {
        waitFor("requests to finish", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !app().hasActiveRequests();
            }
        });
    }

    protected ActivityController<WelcomeActivity> startApp() {
        Intent launcher = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        return Robolectric.buildActivity(WelcomeActivity.class, launcher).setup();
    }

    /** The activity the given one started last, brought up. */
    protected <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null) {
            intent = shadowOf(app()).getNextStartedActivity();
        }
        assertNotNull("no activity started", intent);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Logs in through DataModel and waits until the current user is loaded. */
    protected void login(String email, String password) {
        app().getApiClient().login(email, password);
        waitFor("login of " + email, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return app().isLoggedIn() && app().getSession().getCurrentUser() != null;
            }
        });
        settle();
    }

    /** Logs in from the welcome screen, as a user who has an account, and opens the main screen. */
    protected MainActivity loginAs(String email, String password) {
        WelcomeActivity welcome = startApp().get();
        login(email, password);
        return next(welcome, MainActivity.class);
    }

    /** The message of the dialog shown last. */
    protected String dialogText() {
        android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("no dialog shown", dialog);
        return ((android.widget.TextView) shadowOf(dialog).getView()).getText().toString();
    }

    protected String toastText() {
        return String.valueOf(ShadowToast.getTextOfLatestToast());
    }

    protected String string(int id, Object... args) {
        return app().getString(id, args);
    }
}
