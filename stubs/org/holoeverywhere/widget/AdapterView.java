/*
 * Stand-in for HoloEverywhere's AdapterView (org.holoeverywhere.widget), which is published
 * nowhere: the type its spinners report selections with.
 */
package org.holoeverywhere.widget;

import android.view.View;
import android.widget.Adapter;

public interface AdapterView<T extends Adapter> {

    interface OnItemSelectedListener {
        void onItemSelected(AdapterView<?> parent, View view, int position, long id);

        void onNothingSelected(AdapterView<?> parent);
    }
}
