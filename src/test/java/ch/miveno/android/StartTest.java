package ch.miveno.android;

import ch.miveno.android.activity.MainActivity;

import org.junit.Test;

import static org.junit.Assert.assertNotNull;

public class StartTest extends AppTestCase {

    @Test
    public void loggedInUserReachesMain() {
        MainActivity main = loginAs("anna@miveno.ch", "anna1234");
        settle();
        assertNotNull(main.findViewById(R.id.drawer_layout));
    }
}
