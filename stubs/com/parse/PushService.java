/*
 * Stand-in for Parse 1.x push (com.parse), a push service that cannot be had here. It keeps the
 * subscribed channels and the activity each push of a channel opens; a push is delivered by
 * starting that activity with the extras com.parse.Channel and com.parse.Data.
 */
package com.parse;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

public final class PushService {
    private static final String PREFERENCES = "com.parse.push";

    private PushService() {
    }

    public static void subscribe(Context context, String channel, Class<? extends Activity> activity, int icon) {
        preferences(context).edit().putString(channel, activity.getName()).apply();
    }

    public static void unsubscribe(Context context, String channel) {
        preferences(context).edit().remove(channel).apply();
    }

    public static Set<String> getSubscriptions(Context context) {
        return new HashSet<>(preferences(context).getAll().keySet());
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
