/*
 * Stand-in for HoloEverywhere's Fragment (org.holoeverywhere.app), which is published nowhere: a
 * support fragment whose callbacks take the library's activity and inflater types.
 */
package org.holoeverywhere.app;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.view.ActionMode;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import org.holoeverywhere.LayoutInflater;

/**
 * Final platform callbacks cast the activity to this package's Activity and pass on to overridable
 * overloads; onCreateView passes the per-context inflater of the given inflater's context, and
 * action bar calls go through the activity.
 */
public class Fragment extends android.support.v4.app.Fragment {

    public ActionBar getSupportActionBar() {
        return ((Activity) getActivity()).getSupportActionBar();
    }

    public ActionMode startSupportActionMode(ActionMode.Callback callback) {
        return ((Activity) getActivity()).startSupportActionMode(callback);
    }

    public LayoutInflater getLayoutInflater() {
        return LayoutInflater.from(getActivity());
    }

    public Object getSystemService(String name) {
        return getActivity().getSystemService(name);
    }

    @Override
    public final void onAttach(android.app.Activity activity) {
        super.onAttach(activity);
        onAttach((Activity) activity);
    }

    public void onAttach(Activity activity) {
    }

    @Override
    public final void onInflate(android.app.Activity activity, AttributeSet attrs, Bundle savedInstanceState) {
        super.onInflate(activity, attrs, savedInstanceState);
        onInflate((Activity) activity, attrs, savedInstanceState);
    }

    public void onInflate(Activity activity, AttributeSet attrs, Bundle savedInstanceState) {
    }

    @Override
    public final View onCreateView(android.view.LayoutInflater inflater, ViewGroup container,
                                   Bundle savedInstanceState) {
        Context context = inflater.getContext();
        return onCreateView(LayoutInflater.from(context), container, savedInstanceState);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }
}
