/*
 * Stand-in for Parse 1.x push (com.parse), a push service that cannot be had here.
 */
package com.parse;

import android.content.Context;

public final class Parse {
    private Parse() {
    }

    public static void initialize(Context context, String applicationId, String clientKey) {
        // nothing to set up: the subscriptions are kept by PushService
    }
}
