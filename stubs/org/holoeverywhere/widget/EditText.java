/*
 * Stand-in for HoloEverywhere's EditText (org.holoeverywhere.widget), which is published nowhere:
 * the platform widget.
 */
package org.holoeverywhere.widget;

import android.content.Context;
import android.util.AttributeSet;

public class EditText extends android.widget.EditText {
    public EditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
