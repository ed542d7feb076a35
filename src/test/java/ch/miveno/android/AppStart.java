/*
 * Starts the app from its launcher intent under native graphics and checks the welcome screen:
 * four action views shown and a three-page pager. It then draws the whole window into a bitmap and
 * writes it as a PNG to target/screenshot.png, asserting only that the file is not empty.
 */
package ch.miveno.android;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import ch.miveno.android.activity.WelcomeActivity;
import ch.miveno.android.view.deal.IndicatedViewPager;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The start of the app as on a device, for the README's start command: the launcher activity
 * opens and a picture of its screen is saved to target/screenshot.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends AppTestCase {

    @Test
    public void firstStartShowsTheWelcomeScreen() throws Exception {
        // setup() already drives the activity through create, start and resume; settle() waits for
        // any requests the start issued.
        WelcomeActivity welcome = startApp().get();
        settle();

        for (int id : new int[]{R.id.action_login, R.id.action_register, R.id.action_welcome_scan,
                R.id.action_welcome_album}) {
            assertTrue(welcome.findViewById(id).isShown());
        }
        IndicatedViewPager pages = (IndicatedViewPager) welcome.findViewById(R.id.indicated_view_pager);
        // The pager is nested inside IndicatedViewPager under its own id, and its adapter is
        // expected to hold three pages.
        assertEquals(3, ((android.support.v4.view.ViewPager) pages.findViewById(R.id.view_pager)).getAdapter()
                .getCount());

        View screen = welcome.getWindow().getDecorView();
        // The decor view already has a size from the layout pass that setup() ran; a zero width or
        // height would make createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File file = new File("target/screenshot.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        assertTrue(file.length() > 0);
    }
}
