/*
 * Stand-in for the Facebook SDK 3 (com.facebook), a sign-in service that cannot be had here.
 * Opening a session for reading succeeds at once with an access token of this device and calls
 * back on the main thread, as the SDK does after its login screen.
 */
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

public class Session {
    private static Session activeSession;

    private final Context context;
    private final String applicationId;
    private SessionState state = SessionState.CREATED;
    private String accessToken;

    private Session(Context context, String applicationId) {
        this.context = context.getApplicationContext();
        this.applicationId = applicationId;
    }

    public static Session getActiveSession() {
        return activeSession;
    }

    public static void setActiveSession(Session session) {
        activeSession = session;
    }

    public boolean isOpened() {
        return state == SessionState.OPENED;
    }

    public SessionState getState() {
        return state;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void closeAndClearTokenInformation() {
        // Closing calls no callback here, unlike the SDK, which reports the new state to the
        // session's callbacks.
        state = SessionState.CLOSED;
        accessToken = null;
    }

    public void openForRead(final OpenRequest request) {
        state = SessionState.OPENING;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                accessToken = "fb-" + applicationId + "-" + Settings.Secure.getString(context.getContentResolver(),
                        Settings.Secure.ANDROID_ID);
                state = SessionState.OPENED;
                if (request.callback != null) {
                    request.callback.call(Session.this, state, null);
                }
            }
        });
    }

    /** No login screen is shown, so no result belongs to this session. */
    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        return false;
    }

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    public static class Builder {
        private final Context context;
        private String applicationId;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setApplicationId(String applicationId) {
            this.applicationId = applicationId;
            return this;
        }

        public Session build() {
            return new Session(context, applicationId);
        }
    }

    public static class OpenRequest {
        private StatusCallback callback;

        public OpenRequest(Activity activity) {
        }

        /**
         * The permissions are ignored here, unlike the Facebook SDK, which asks for them at login.
         */
        public OpenRequest setPermissions(String... permissions) {
            return this;
        }

        /**
         * The request code is ignored here, unlike the SDK, which starts its login activity with
         * it.
         */
        public OpenRequest setRequestCode(int requestCode) {
            return this;
        }

        public OpenRequest setCallback(StatusCallback callback) {
            this.callback = callback;
            return this;
        }
    }
}
