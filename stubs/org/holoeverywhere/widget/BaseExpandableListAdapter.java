/*
 * Stand-in for HoloEverywhere's BaseExpandableListAdapter (org.holoeverywhere.widget), which is
 * published nowhere: the platform adapter.
 */
package org.holoeverywhere.widget;

public abstract class BaseExpandableListAdapter extends android.widget.BaseExpandableListAdapter {
}
