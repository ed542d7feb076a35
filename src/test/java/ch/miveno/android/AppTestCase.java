/*
 * Base class for the app's Robolectric tests. Before each test it fixes the device id and starts
 * the API server on its fixed port, and after each test it stops that server. waitFor and settle
 * advance the main looper while background requests run; startApp, next and loginAs bring up
 * activities from intents; the remaining helpers read or drive views, lists, dialogs, toasts and
 * drawer entries. Most action helpers end with settle(), and shown() settles before reading the
 * container, so callers can assert right after. The usual order is startApp, then login, then
 * next, which loginAs bundles.
 */
package ch.miveno.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import ch.miveno.android.activity.MainActivity;
import ch.miveno.android.activity.WelcomeActivity;
import ch.miveno.android.fragment.navigation.NavigationItem;
import ch.miveno.server.ApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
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
    /** The controller of the activity that next brought up last. */
    protected ActivityController<? extends Activity> controller;

    @Before
    public void startServer() throws Exception {
        // Setting the system property showLog sends Robolectric's log output to standard out.
        if (Boolean.getBoolean("showLog")) {
            org.robolectric.shadows.ShadowLog.stream = System.out;
        }
        // A fixed ANDROID_ID gives app code that reads the device id the same value in every test.
        android.provider.Settings.Secure.putString(app().getContentResolver(), android.provider.Settings.Secure.ANDROID_ID,
                "robolectric-device");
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
        // The deadline is wall-clock time. Each round idles the main looper 20 ms and sleeps 20 ms
        // of real time so request threads can progress, which allows at most 500 rounds.
        long end = System.currentTimeMillis() + 10000;
        try {
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
                // Boolean.TRUE.equals treats a null result from the condition as not yet true.
                if (Boolean.TRUE.equals(condition.call())) {
                    return;
                }
                Thread.sleep(20);
            }
        } catch (Exception e) {
            // Any exception from the condition, interruption included, becomes an AssertionError
            // naming what was awaited. The timeout's fail() lies outside the try, so it is not
            // wrapped.
            throw new AssertionError("waiting for " + what, e);
        }
        fail("timed out waiting for " + what);
    }

    /** Lets pending requests and posted work finish. */
    protected void settle() {
        // At least one 20 ms idle step always runs before the check. A call made while no request
        // is active therefore still runs work already posted to the looper.
        waitFor("requests to finish", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !app().hasActiveRequests();
            }
        });
    }

    protected ActivityController<WelcomeActivity> startApp() {
        // Uses the manifest's launcher intent, so WelcomeActivity receives the same intent a
        // launcher tap would send.
        Intent launcher = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        return Robolectric.buildActivity(WelcomeActivity.class, launcher).setup();
    }

    /** The activity the given one started last, brought up. */
    protected <T extends Activity> T next(Activity from, Class<T> type) {
        // Activities started through the application context are recorded on the application's
        // shadow, not the activity's, so that one is checked second.
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null) {
            intent = shadowOf(app()).getNextStartedActivity();
        }
        assertNotNull("no activity started", intent);
        ActivityController<T> started = Robolectric.buildActivity(type, intent).setup();
        controller = started;
        return started.get();
    }

    /** Logs in through DataModel and waits until the current user is loaded. */
    protected void login(String email, String password) {
        // Logs in through the API client rather than the welcome form. The wait needs both the
        // logged-in flag and the loaded current user, because the user arrives after the login
        // itself.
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
        // The welcome activity must have started the main activity after the login, otherwise
        // next() fails with "no activity started".
        MainActivity main = next(welcome, MainActivity.class);
        ((android.support.v4.widget.DrawerLayout) main.findViewById(R.id.drawer_layout))
                .closeDrawer(main.findViewById(R.id.navigation_drawer), false);
        // The drawer is closed without animation just before this, and settle() lets its close and
        // any loads finish.
        settle();
        return main;
    }

    /** The message of the dialog shown last. */
    protected String dialogText() {
        // Returns the latest dialog Robolectric recorded, which can be one from earlier in the
        // test unless ShadowAlertDialog.reset() was called.
        android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("no dialog shown", dialog);
        // The cast requires the view the shadow reports for the dialog to be a TextView.
        return ((android.widget.TextView) shadowOf(dialog).getView()).getText().toString();
    }

    /** Clicks the drawer entry with the given text, opening its group first when it is a sub-entry. */
    protected void openDrawerItem(MainActivity main, int textId) {
        // Scans groups before their children. A matching group is clicked without expanding it,
        // while a matching child first has its group expanded so that it gets a flat list
        // position.
        ExpandableListView list = (ExpandableListView) main.findViewById(R.id.navigation_drawer);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        String text = string(textId);
        for (int group = 0; group < adapter.getGroupCount(); group++) {
            NavigationItem item = (NavigationItem) adapter.getGroup(group);
            if (text.equals(item.getText(app()))) {
                click(list, ExpandableListView.getPackedPositionForGroup(group));
                return;
            }
            for (int child = 0; child < adapter.getChildrenCount(group); child++) {
                if (text.equals(((NavigationItem) adapter.getChild(group, child)).getText(app()))) {
                    list.expandGroup(group);
                    click(list, ExpandableListView.getPackedPositionForChild(group, child));
                    return;
                }
            }
        }
        fail("no drawer entry " + text);
    }

    private void click(ExpandableListView list, long packedPosition) {
        // Converts the packed group or child position into the row index the list uses. That is
        // why openDrawerItem expands a child's group before calling this.
        int position = list.getFlatListPosition(packedPosition);
        // The click passes no view and takes the item id the list reports at that row.
        list.performItemClick(null, position, list.getItemIdAtPosition(position));
        settle();
    }

    /** The fragment shown in the main container of the activity. */
    protected Fragment shown(FragmentActivity activity, int containerId) {
        // Settling first lets pending requests and the work they post finish before the container
        // is read.
        settle();
        return activity.getSupportFragmentManager().findFragmentById(containerId);
    }

    /** Answers the dialog shown last with its positive or negative button. */
    protected void answerDialog(boolean positive) {
        // Throws a NullPointerException if no dialog has been shown yet.
        ShadowAlertDialog.getLatestAlertDialog().getButton(positive ? android.app.AlertDialog.BUTTON_POSITIVE
                : android.app.AlertDialog.BUTTON_NEGATIVE).performClick();
        settle();
    }

    /** The first view of the given type in the tree whose text or hint is the given text. */
    protected <V extends android.view.View> V find(android.view.View root, Class<V> type, String text) {
        // Depth-first search in child order where the first match wins. A null text accepts any
        // view of the type; otherwise the view must be a TextView whose text or hint equals the
        // text. That is how an EditText is found by its hint alone.
        if (type.isInstance(root) && (text == null || root instanceof android.widget.TextView
                && (text.equals(String.valueOf(((android.widget.TextView) root).getText()))
                || text.equals(String.valueOf(((android.widget.TextView) root).getHint()))))) {
            return type.cast(root);
        }
        if (root instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                V found = find(group.getChildAt(i), type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The items of the list of the fragment. */
    protected java.util.List<Object> items(Fragment fragment) {
        // Expects the fragment's list under android.R.id.list. Null adapter entries are left out,
        // so an adapter with five entries, one of them null, yields four items.
        android.widget.AbsListView list = (android.widget.AbsListView) fragment.getView().findViewById(android.R.id.list);
        android.widget.Adapter adapter = list.getAdapter();
        java.util.List<Object> items = new java.util.ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) != null) {
                items.add(adapter.getItem(i));
            }
        }
        return items;
    }

    protected String toastText() {
        // String.valueOf turns a missing toast text into the string "null", so a comparison fails
        // instead of throwing.
        return String.valueOf(ShadowToast.getTextOfLatestToast());
    }

    protected String text(android.view.View root, int id) {
        return ((android.widget.TextView) root.findViewById(id)).getText().toString();
    }

    protected void type(android.view.View root, int id, String text) {
        ((android.widget.EditText) root.findViewById(id)).setText(text);
    }

    protected String string(int id, Object... args) {
        // The arguments fill the string resource's format placeholders.
        return app().getString(id, args);
    }
}
