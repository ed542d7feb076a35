/*
 * Stand-in for HoloEverywhere's ExpandableListView (org.holoeverywhere.widget), which is published
 * nowhere: the platform list, reporting clicks through the library's listener types.
 */
package org.holoeverywhere.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Each setter wraps its listener in a platform listener that passes this view as parent and
 * returns the listener's result, true meaning the click was handled.
 */
public class ExpandableListView extends android.widget.ExpandableListView {
    public ExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public interface OnGroupClickListener {
        boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id);
    }

    public interface OnChildClickListener {
        boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id);
    }

    public void setOnGroupClickListener(final OnGroupClickListener listener) {
        super.setOnGroupClickListener(new android.widget.ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(android.widget.ExpandableListView parent, View v, int groupPosition, long id) {
                return listener.onGroupClick(ExpandableListView.this, v, groupPosition, id);
            }
        });
    }

    public void setOnChildClickListener(final OnChildClickListener listener) {
        super.setOnChildClickListener(new android.widget.ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(android.widget.ExpandableListView parent, View v, int groupPosition,
                                        int childPosition, long id) {
                return listener.onChildClick(ExpandableListView.this, v, groupPosition, childPosition, id);
            }
        });
    }
}
