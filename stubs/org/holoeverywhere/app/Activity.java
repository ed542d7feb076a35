/*
 * Stand-in for HoloEverywhere's Activity (org.holoeverywhere.app), which is published nowhere: an
 * AppCompat activity of the support library.
 */
package org.holoeverywhere.app;

import android.support.v7.app.AppCompatActivity;

public abstract class Activity extends AppCompatActivity {

    /** The platform's service, past any inflater this activity hands out. */
    public Object superGetSystemService(String name) {
        return super.getSystemService(name);
    }
}
