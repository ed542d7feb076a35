/*
 * Robolectric tests of the friends screens, driven through the app's own views: the friends list
 * and its search, the request header that leads to the find-friends screen, accepting, declining
 * and withdrawing requests, user search, the profile's friend button and picking a profile
 * picture. Each test logs in through the base class, opens a screen and checks results both in the
 * views and in the app's session. requestFriendship logs in as a second user to leave a pending
 * request and logs out again, so it has to run before the addressee logs in. List contents load
 * asynchronously, so helpers poll with waitFor before rows are read or indexed.
 */
package ch.miveno.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import ch.miveno.android.activity.MainActivity;
import ch.miveno.android.fragment.more.FindFriendsFragment;
import ch.miveno.android.fragment.more.FriendsListFragment;
import ch.miveno.android.fragment.more.ProfileFragment;
import ch.miveno.android.fragment.more.SearchUserFragment;
import ch.miveno.entities.Notification;
import ch.miveno.entities.User;

import org.junit.Test;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FriendsTest extends AppTestCase {

    /**
     * Turns each list item into a display name: a User gives its own name, and any other item is
     * cast to UserFriendRequest and gives its requester's name, so an item of a third type would
     * throw ClassCastException.
     */
    private List<String> userNames(Fragment fragment) {
        List<String> names = new ArrayList<>();
        for (Object item : items(fragment)) {
            names.add(item instanceof User ? ((User) item).getName()
                    : ((ch.miveno.entities.UserFriendRequest) item).getRequester().getName());
        }
        return names;
    }

    /**
     * Opens the friends entry from the drawer and polls until the list holds exactly count items,
     * so callers can index rows safely afterwards; while the count differs, the condition stays
     * false.
     */
    private FriendsListFragment openFriends(final MainActivity main, final int count) {
        openDrawerItem(main, R.string.nav_friends);
        final FriendsListFragment friends = (FriendsListFragment) shown(main, R.id.container);
        waitFor(count + " friends", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return items(friends).size() == count;
            }
        });
        return friends;
    }

    /** Sends a friend request as the other user, who then logs out again. */
    private void requestFriendship(String email, String password, final long addressee) {
        login(email, password);
        // The addressee is fetched from the server and polled for in the session, because
        // sendFriendRequest below takes the User object rather than just its server id.
        app().getApiClient().loadUser(addressee);
        waitFor("the addressee", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return app().getSession().getByServerId(User.class, addressee) != null;
            }
        });
        app().getApiClient().sendFriendRequest(app().getSession().getByServerId(User.class, addressee));
        // settle runs after the request and again after logout, before the caller logs in as the
        // addressee.
        settle();
        app().getApiClient().logout();
        settle();
    }

    /**
     * The name is looked up inside the profile_details container rather than the whole view, so
     * any other text_name elsewhere in the layout is not matched.
     */
    private String profileName(ProfileFragment profile) {
        View details = profile.getView().findViewById(R.id.profile_details);
        return ((TextView) details.findViewById(R.id.text_name)).getText().toString();
    }

    @Test
    public void theFriendsListIsSearchedByNameAndOpensAProfile() {
        MainActivity main = loginAs("ben@miveno.ch", "ben12345");
        // This user starts with two friends, and openFriends waits until both rows are loaded.
        FriendsListFragment friends = openFriends(main, 2);
        shadowOf(main).clickMenuItem(R.id.action_search);
        settle();
        // The search field is looked up from the window's decor view, which covers the action bar
        // as well as the fragment's own views.
        EditText search = find(main.getWindow().getDecorView(), EditText.class, null);
        // Typing "car" must narrow the list to one name, and clearing the text must bring back
        // both friends.
        search.setText("car");
        settle();
        assertEquals(java.util.Arrays.asList("Carla Keller"), userNames(friends));
        search.setText("");
        settle();
        assertEquals(2, userNames(friends).size());

        ListView list = (ListView) friends.getView().findViewById(android.R.id.list);
        // Clicking row 1 must replace the list in the container with a ProfileFragment; the name
        // check ties that row to one specific friend.
        list.performItemClick(null, 1, 1);
        ProfileFragment profile = (ProfileFragment) shown(main, R.id.container);
        assertEquals("Anna Muster", profileName(profile));
    }

    @Test
    public void anAcceptedRequestMakesFriendsAndDismissesItsNotification() {
        startApp();
        // A second user sends a request to server id 1 and logs out before the addressee logs in
        // below.
        requestFriendship("carla@miveno.ch", "carla123", 1);
        MainActivity main = loginAs("anna@miveno.ch", "anna1234");
        // The pending request appears as one unconsumed NEW_FRIEND_REQUEST notification right
        // after login, and the header badge shows the same count, "1".
        assertEquals(1, app().getSession().countUnconsumedNotifications(Notification.MessageCode.NEW_FRIEND_REQUEST));
        FriendsListFragment friends = openFriends(main, 1);
        View header = friends.getView().findViewById(R.id.friend_requests_header);
        assertEquals("1", ((TextView) header.findViewById(R.id.text)).getText().toString());

        // Opening the requests screen from the header consumes the notification, so the count
        // drops from 1 to 0.
        header.performClick();
        FindFriendsFragment find = (FindFriendsFragment) shown(main, R.id.container);
        assertEquals(0, app().getSession().countUnconsumedNotifications(Notification.MessageCode.NEW_FRIEND_REQUEST));
        ListView list = (ListView) find.getView().findViewById(android.R.id.list);
        // The row is built straight from the adapter so it exists even if the list has not laid it
        // out; position 4 holds the received request, as the name check confirms.
        View request = list.getAdapter().getView(4, null, list);
        assertEquals("Carla Keller", ((TextView) request.findViewById(android.R.id.text1)).getText().toString());
        request.findViewById(R.id.action_add).performClick();
        settle();
        // After accepting, the requester, server id 3, is a friend of the current user in the
        // session, and the adapter is down to 3 rows.
        assertTrue(app().getSession().areFriends(app().getSession().getCurrentUser(),
                app().getSession().getByServerId(User.class, 3)));
        assertEquals(3, list.getAdapter().getCount());
    }

    @Test
    public void aReceivedRequestIsDeclinedAndASentOneWithdrawn() {
        startApp();
        requestFriendship("carla@miveno.ch", "carla123", 1);
        MainActivity main = loginAs("anna@miveno.ch", "anna1234");
        openFriends(main, 1).getView().findViewById(R.id.friend_requests_header).performClick();
        FindFriendsFragment find = (FindFriendsFragment) shown(main, R.id.container);
        ListView list = (ListView) find.getView().findViewById(android.R.id.list);
        // Declining the request at row 4 empties the current user's received requests and leaves 3
        // rows.
        list.getAdapter().getView(4, null, list).findViewById(R.id.action_decline).performClick();
        settle();
        assertTrue(app().getSession().getCurrentUserFriendRequests().isEmpty());
        assertEquals(3, list.getAdapter().getCount());

        // The current user now sends a request to server id 3 in the other direction, and the
        // adapter reports 5 rows, two more than after the decline.
        app().getApiClient().sendFriendRequest(app().getSession().getByServerId(User.class, 3));
        settle();
        assertEquals(5, list.getAdapter().getCount());
        View sent = list.getAdapter().getView(4, null, list);
        // On a sent request the accept button is hidden, and its decline button withdraws the
        // request, which empties the sent list.
        assertEquals(View.GONE, sent.findViewById(R.id.action_add).getVisibility());
        sent.findViewById(R.id.action_decline).performClick();
        settle();
        assertTrue(app().getSession().getCurrentUser().getSentFriendRequests().isEmpty());
    }

    @Test
    public void usersFoundByNameGetARequestUnlessAlreadyFriends() {
        MainActivity main = loginAs("anna@miveno.ch", "anna1234");
        openFriends(main, 1).getView().findViewById(R.id.friend_requests_header).performClick();
        FindFriendsFragment find = (FindFriendsFragment) shown(main, R.id.container);
        ListView list = (ListView) find.getView().findViewById(android.R.id.list);
        // Row 2 of the find-friends screen leads to the user search.
        list.performItemClick(null, 2, 2);
        shown(main, R.id.container);
        // The container is read once, then the activity is paused and resumed, and afterwards it
        // must hold a SearchUserFragment.
        controller.pause().resume();
        final SearchUserFragment search = (SearchUserFragment) shown(main, R.id.container);
        EditText field = find(main.getWindow().getDecorView(), EditText.class, null);
        // Searching for "e" must return exactly two users before any row is used.
        field.setText("e");
        waitFor("the users", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return userNames(search).size() == 2;
            }
        });
        ListView users = (ListView) search.getView().findViewById(android.R.id.list);
        // Resets the recorded dialogs so the null check below only sees a dialog opened by the
        // next click.
        ShadowAlertDialog.reset();
        // Rows are found by name because the test does not fix the order of the search results.
        int ben = userNames(search).indexOf("Ben Beispiel");
        users.getAdapter().getView(ben, null, users).findViewById(R.id.action_add).performClick();
        settle();
        // Adding a user who is already a friend opens no alert dialog, while adding the other user
        // creates a request to server id 3.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        int carla = userNames(search).indexOf("Carla Keller");
        users.getAdapter().getView(carla, null, users).findViewById(R.id.action_add).performClick();
        settle();
        assertTrue(app().getSession().hasFriendRequest(app().getSession().getCurrentUser(),
                app().getSession().getByServerId(User.class, 3)));
    }

    @Test
    public void aProfileOffersToRemoveOrAddTheFriend() {
        MainActivity main = loginAs("anna@miveno.ch", "anna1234");
        FriendsListFragment friends = openFriends(main, 1);
        ((ListView) friends.getView().findViewById(android.R.id.list)).performItemClick(null, 1, 1);
        ProfileFragment profile = (ProfileFragment) shown(main, R.id.container);
        Button friend = (Button) profile.getView().findViewById(R.id.action_friend);
        assertEquals("Ben Beispiel", profileName(profile));
        // For a friend the button first offers removal; one click turns it into add, and a second
        // click sends a request, shows the sent message and disables the button.
        assertEquals(string(R.string.action_remove_friend), friend.getText().toString());

        friend.performClick();
        settle();
        assertEquals(string(R.string.action_add_friend), friend.getText().toString());
        friend.performClick();
        settle();
        assertEquals(string(R.string.msg_friend_request_sent), friend.getText().toString());
        assertFalse(friend.isEnabled());
    }

    @Test
    public void aPickedPictureBecomesTheProfilePicture() throws Exception {
        MainActivity main = loginAs("anna@miveno.ch", "anna1234");
        openDrawerItem(main, R.string.nav_profile);
        ProfileFragment profile = (ProfileFragment) shown(main, R.id.container);
        profile.getView().findViewById(R.id.profile_image).performClick();
        // Clicking the picture starts an activity for result, and its pick intent is captured so a
        // result can be delivered for it.
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());

        // An 8x8 PNG is written to a temporary file so that the upload has real image bytes to
        // read.
        File picture = File.createTempFile("picture", ".png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Uri uri = Uri.parse("content://gallery/pictures/7");
        final String[] row = {picture.getPath(), "image/png"};
        // The content resolver answers the picked URI with a one-row cursor: the DATA column maps
        // to index 0, the file path, and any other column to index 1, the MIME type.
        shadowOf(main.getContentResolver()).setCursor(uri, new BaseCursor() {
            @Override
            public boolean moveToFirst() {
                // Reports that a first row exists, so the reader goes on to getString.
                return true;
            }

            @Override
            public int getColumnIndex(String column) {
                return column.equals(MediaStore.Images.Media.DATA) ? 0 : 1;
            }

            @Override
            public String getString(int column) {
                return row[column];
            }

            // The fake cursor holds no resources, so closing it does nothing.
            @Override
            public void close() {
            }
        });
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        // The upload is asynchronous, so the test polls until the success toast appears, then
        // checks that the image URL contains /upload/profile/.
        waitFor("the upload", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return toastText().equals(string(R.string.msg_upload_profile_picture_success));
            }
        });
        assertTrue(app().getSession().getCurrentUser().getImage().getUrlMdpi().contains("/upload/profile/"));

        profile.getView().findViewById(R.id.profile_image).performClick();
        // A second pick, for a URI that has no cursor registered here, must leave the profile
        // screen in the container.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://gallery/pictures/8")));
        assertTrue(shown(main, R.id.container) instanceof ProfileFragment);
    }
}
