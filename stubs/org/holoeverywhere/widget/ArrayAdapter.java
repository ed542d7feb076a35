/*
 * Stand-in for HoloEverywhere's ArrayAdapter (org.holoeverywhere.widget), which is published
 * nowhere: the platform adapter, whose notify-on-change flag may stay off after a notification.
 */
package org.holoeverywhere.widget;

import android.content.Context;

public class ArrayAdapter<T> extends android.widget.ArrayAdapter<T> {
    private boolean notifyOnChange = true;
    private boolean autoSetNotifyFlag = true;

    public ArrayAdapter(Context context, int resource, int textViewResourceId) {
        super(context, resource, textViewResourceId);
    }

    public ArrayAdapter(Context context, int resource, int textViewResourceId, T[] objects) {
        super(context, resource, textViewResourceId, objects);
    }

    @Override
    public void setNotifyOnChange(boolean notifyOnChange) {
        this.notifyOnChange = notifyOnChange;
        super.setNotifyOnChange(notifyOnChange);
    }

    /** With false, notifyDataSetChanged leaves the notify-on-change flag as it was set. */
    public void setAutoSetNotifyFlag(boolean autoSetNotifyFlag) {
        this.autoSetNotifyFlag = autoSetNotifyFlag;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        if (!autoSetNotifyFlag) {
            super.setNotifyOnChange(notifyOnChange);
        }
    }
}
