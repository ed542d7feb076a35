/*
 * Invisible activity that receives a clicked app link, passes the intent's data URI to the
 * application's handleLink, and closes itself.
 */
package ch.miveno.android.receiver;

import android.os.Bundle;
import android.util.Log;

import ch.miveno.android.MivenoApplication;

import org.holoeverywhere.app.Activity;

public class LinkReceiver extends Activity {
    private static final String TAG = LinkReceiver.class.getSimpleName();

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// finish only schedules the close, so the lines below still run.
		finish();

        Log.d(TAG, "link to app clicked: " + getIntent().getData());
        ((MivenoApplication) getApplication()).handleLink(getIntent().getData());
	}
}
