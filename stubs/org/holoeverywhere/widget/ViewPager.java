/*
 * Stand-in for HoloEverywhere's ViewPager (org.holoeverywhere.widget), which is published nowhere:
 * the support library's pager.
 */
package org.holoeverywhere.widget;

import android.content.Context;
import android.util.AttributeSet;

public class ViewPager extends android.support.v4.view.ViewPager {
    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
