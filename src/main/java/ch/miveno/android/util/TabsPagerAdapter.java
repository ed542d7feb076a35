/*
 * Each page is a prebuilt view held in its TabItem. instantiateItem adds that same view instance
 * to the pager container and returns it as the page key, destroyItem takes it out again, and
 * isViewFromObject compares by identity. A page that comes back therefore shows the view object it
 * had before.
 */
package ch.miveno.android.util;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * Pages that are plain views, each with its tab title.
 */
public class TabsPagerAdapter extends PagerAdapter {
    /**
     * Kept as given, not copied. getCount reads its size on each call, so a change to the list
     * must be followed by notifyDataSetChanged.
     */
    private final List<TabItem> tabs;

    public TabsPagerAdapter(List<TabItem> tabs) {
        this.tabs = tabs;
    }

    @Override
    public int getCount() {
        return tabs.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return tabs.get(position).title;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = tabs.get(position).view;
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The key handed out by instantiateItem is the view itself, so identity is the match.
        return view == object;
    }

    public static class TabItem {
        private final String title;
        private final View view;

        public TabItem(String title, View view) {
            this.title = title;
            this.view = view;
        }
    }
}
