package ch.miveno.android.util.prefs;

import android.content.SharedPreferences;

/**
 * Values of this device kept in the app's preferences under their key; a null value removes the key.
 */
public final class PreferenceStore {
    private PreferenceStore() {
    }

    public static String getValue(SharedPreferences preferences, String androidId, String key) {
        return preferences.getString(key, null);
    }

    public static void putValue(SharedPreferences.Editor editor, String androidId, String key, String value) {
        if (value == null) {
            editor.remove(key);
        } else {
            editor.putString(key, value);
        }
    }
}
