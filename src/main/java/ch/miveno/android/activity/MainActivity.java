/*
 * Sets the main layout only for an authenticated user, and hands push extras to the application
 * both for the launching intent in onPostCreate and for each later intent in onNewIntent. After
 * the launching intent is handled, any fragment class the application holds is shown once and then
 * cleared.
 */
package ch.miveno.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Menu;

import ch.miveno.android.R;

public class MainActivity extends NavigationDrawerActivity {

    private void handlePushIntent(Intent intent) {
        String channel = intent.getStringExtra("com.parse.Channel");
        String data = intent.getStringExtra("com.parse.Data");
        // Both extras must be present; an intent missing either one is ignored.
        if (channel != null && data != null) {
            app.handlePushMessage(this, channel, data);
        }
    }

    @Override
    protected void configureMenu(Menu menu) {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setLogo(R.drawable.action_bar_title_divider);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without authentication no content view is set, and onPostCreate skips push handling too.
        if (app.isAuthenticated()) {
            setContentView(R.layout.activity_main);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handlePushIntent(intent);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // show parse fragments
        if (app.isAuthenticated()) {
            handlePushIntent(getIntent());

            // show fragment for forwarded parse push intent
            Class fragmentClass = app.getFragmentClass();
            if (fragmentClass != null) {
                showFragment(fragmentClass);
                // Clearing the class keeps a later onPostCreate from showing the same fragment
                // again.
                app.setFragmentClass(null);
            }
        }
    }

}
