/*
 * Manages the process-wide Facebook SDK session and turns a successful Facebook login into the
 * app's own login or registration. login reuses an open session or opens one with read
 * permissions. Once the session is open, its access token is passed to the application's
 * requestLoginOrRegister.
 */
package ch.miveno.android.util;

import android.content.Context;
import android.util.Log;

import ch.miveno.android.MivenoApplication;
import ch.miveno.android.R;
import ch.miveno.android.activity.BaseActivity;

import com.facebook.Session;
import com.facebook.SessionState;

public class FacebookHelper {
	private static final String TAG = FacebookHelper.class.getSimpleName();

	/**
	 * Builds a session for the configured app id only when none is active, so later calls return
	 * that same session.
	 */
	public static Session ensureActiveSession(Context context) {
		if (Session.getActiveSession() == null) {
			Session.setActiveSession(new Session.Builder(context).setApplicationId(context.getString(R.string.fb_app_id)).build());
		}
		return Session.getActiveSession();
	}

	public static void closeSession() {
		if (Session.getActiveSession() != null) {
			Session.getActiveSession().closeAndClearTokenInformation();
			Session.setActiveSession(null);
		}
	}

	/**
	 * The lock covers only starting the request; the status callback runs later, outside the lock.
	 */
	public static synchronized void login(final BaseActivity activity) {
		final MivenoApplication app = activity.getApp();
		final Session session = ensureActiveSession(app);

		if (session.isOpened()) {
			onSessionOpened(app);
		} else {
			session.openForRead(new Session.OpenRequest(activity).setPermissions(
				activity.getResources().getStringArray(R.array.fb_read_permissions))
				.setRequestCode(3)
				.setCallback(new Session.StatusCallback() {
					@Override
					public void call(final Session session, final SessionState state, final Exception exception) {
						if (exception == null) {
							Log.d(TAG, "session status changed: " + session.getState().toString());
						} else {
							Log.w(TAG, "session status changed with exception: " + session.getState().toString(), exception);
						}

						if (session.isOpened()) {
							onSessionOpened(app);
						} else if (session.getState() == SessionState.CLOSED_LOGIN_FAILED) {
							closeSession();
						}
					}
				}));
		}
	}

	private static void onSessionOpened(final MivenoApplication app) {
		Session.setActiveSession(ensureActiveSession(app));
		app.requestLoginOrRegister(ensureActiveSession(app).getAccessToken());
	}
}
