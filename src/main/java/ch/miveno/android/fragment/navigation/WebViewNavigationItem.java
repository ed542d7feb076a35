/*
 * A navigation entry that opens a web page whose URL comes from its XML attributes. On selection,
 * it pushes a web-view fragment titled with the item's title.
 */
package ch.miveno.android.fragment.navigation;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import ch.miveno.android.AttributeResources;
import ch.miveno.android.MivenoApplication;
import ch.miveno.android.activity.NavigationDrawerActivity;
import ch.miveno.android.fragment.generic.WebViewFragment;

public class WebViewNavigationItem extends NavigationItem {
    private String m_url;

    @Override
    public void init(Context context, AttributeSet attrs) {
        // Reads index 0 of the web-item styleable and fails fast if it is absent. The typed array
        // is recycled before the base class reads its own attributes.
        TypedArray ta = context.obtainStyledAttributes(attrs,
                                                       AttributeResources.NavigationStyleables.WebNavigationItem);
        if (ta != null) {
            m_url = ta.getString(0);
            if (m_url == null) {
                throw new IllegalStateException("WebViewNavigationItem needs attribute webview_url");
            }
            ta.recycle();
        }

        super.init(context, attrs);
    }

    @Override
    public boolean onSelected(MivenoApplication app, NavigationDrawerActivity activity) {
        // Commits the push immediately. Returning true reports the selection as handled.
        activity.pushWithTitleId(WebViewFragment.instantiate(m_url), getTitleId(), null).commit();
        return true;
    }
}
