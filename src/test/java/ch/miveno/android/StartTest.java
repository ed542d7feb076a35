package ch.miveno.android;

import ch.miveno.android.activity.MainActivity;
import ch.miveno.android.activity.WelcomeActivity;

import org.junit.Test;

import static org.junit.Assert.assertNotNull;

public class StartTest extends AppTestCase {

    @Test
    public void firstStartShowsWelcome() {
        WelcomeActivity welcome = startApp().get();
        assertNotNull(welcome.findViewById(R.id.action_login));
    }

    @Test
    public void loggedInUserReachesMain() {
        MainActivity main = loginAs("anna@miveno.ch", "anna1234");
        settle();
        assertNotNull(main.findViewById(R.id.drawer_layout));
    }
}
