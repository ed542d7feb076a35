package ch.miveno.android.util;

import android.util.Log;

import ch.miveno.android.MivenoApplication;

import java.util.HashMap;
import java.util.Map;

/**
 * Tracks page views and events. The analytics service cannot be had, so each hit is logged with
 * the properties it would carry.
 */
public class AnalyticsTracker {
    private static final String TAG = "Analytics";
    private final Map<String, String> properties = new HashMap<>();

    public AnalyticsTracker(MivenoApplication app) {
    }

    /** A property sent with every later hit; null removes it. */
    public void setProperty(String key, String value) {
        if (value == null) {
            properties.remove(key);
        } else {
            properties.put(key, value);
        }
    }

    public void trackEvent(String category, String action, String label) {
        Log.i(TAG, "event " + category + "/" + action + "/" + label + " " + properties);
    }

    public void trackEvent(String category, String action, String label, long value) {
        Log.i(TAG, "event " + category + "/" + action + "/" + label + "=" + value + " " + properties);
    }

    public void trackPageView(String path) {
        Log.i(TAG, "page " + path + " " + properties);
    }
}
