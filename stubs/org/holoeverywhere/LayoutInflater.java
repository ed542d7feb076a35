/*
 * Stand-in for HoloEverywhere's LayoutInflater (org.holoeverywhere), which is published nowhere:
 * a platform inflater bound to one context, kept once per context, that also resolves the short
 * names of the android.widget and android.webkit views.
 */
package org.holoeverywhere;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.WeakHashMap;

/**
 * from keeps one inflater per context in a map guarded by its own lock, removeInstance drops that
 * entry, and tags without a package are tried under android.widget, android.webkit and android.app
 * before the platform's own lookup.
 */
public class LayoutInflater extends android.view.LayoutInflater {
    private static final String[] PREFIXES = {"android.widget.", "android.webkit.", "android.app."};
    private static final WeakHashMap<Context, LayoutInflater> INSTANCES = new WeakHashMap<>();

    protected LayoutInflater(android.view.LayoutInflater original, Context context) {
        super(original, context);
    }

    public static LayoutInflater from(Context context) {
        synchronized (INSTANCES) {
            LayoutInflater inflater = INSTANCES.get(context);
            if (inflater == null) {
                inflater = new LayoutInflater(android.view.LayoutInflater.from(context), context);
                INSTANCES.put(context, inflater);
            }
            return inflater;
        }
    }

    public static void removeInstance(Context context) {
        synchronized (INSTANCES) {
            INSTANCES.remove(context);
        }
    }

    public static View inflate(Context context, int layout, ViewGroup root, boolean attachToRoot) {
        return from(context).inflate(layout, root, attachToRoot);
    }

    public View inflate(int layout) {
        return inflate(layout, null);
    }

    @Override
    public android.view.LayoutInflater cloneInContext(Context context) {
        return new LayoutInflater(this, context);
    }

    @Override
    protected View onCreateView(String name, AttributeSet attrs) throws ClassNotFoundException {
        for (String prefix : PREFIXES) {
            try {
                View view = createView(name, prefix, attrs);
                if (view != null) {
                    return view;
                }
            } catch (ClassNotFoundException e) {
                // try the next package
            }
        }
        return super.onCreateView(name, attrs);
    }
}
