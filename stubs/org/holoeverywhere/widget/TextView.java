/*
 * Stand-in for HoloEverywhere's TextView (org.holoeverywhere.widget), which is published nowhere:
 * the platform widget, whose font family is looked up in the FontLoader's fonts.
 */
package org.holoeverywhere.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

public class TextView extends android.widget.TextView {
    public TextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setFontStyle(String fontFamily, int fontStyle) {
        Typeface typeface = org.holoeverywhere.FontLoader.getTypeface(getContext(), fontFamily);
        setTypeface(typeface, fontStyle);
    }
}
