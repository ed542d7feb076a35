/*
 * Stand-in for HoloEverywhere's Spinner (org.holoeverywhere.widget), which is published nowhere:
 * the platform spinner, reporting selections through the library's listener type.
 */
package org.holoeverywhere.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SpinnerAdapter;

/**
 * A null listener clears the platform listener; otherwise selections are passed on with this
 * spinner as parent.
 */
public class Spinner extends android.widget.Spinner implements AdapterView<SpinnerAdapter> {
    public Spinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnItemSelectedListener(final AdapterView.OnItemSelectedListener listener) {
        setOnItemSelectedListener(listener == null ? null : new android.widget.AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(android.widget.AdapterView<?> parent, View view, int position, long id) {
                listener.onItemSelected(Spinner.this, view, position, id);
            }

            @Override
            public void onNothingSelected(android.widget.AdapterView<?> parent) {
                listener.onNothingSelected(Spinner.this);
            }
        });
    }
}
