/*
 * Stand-in for HoloEverywhere's Application (org.holoeverywhere.app), which is published nowhere:
 * it adds the default preferences and the layout inflater of the library.
 */
package org.holoeverywhere.app;

import android.preference.PreferenceManager;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.preference.SharedPreferences;

public class Application extends android.app.Application {

    public SharedPreferences getDefaultSharedPreferences() {
        return SharedPreferences.Wrapper.wrap(PreferenceManager.getDefaultSharedPreferences(this));
    }

    public LayoutInflater getLayoutInflater() {
        return LayoutInflater.from(this);
    }
}
