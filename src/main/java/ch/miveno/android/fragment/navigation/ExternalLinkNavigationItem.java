/*
 * Navigation drawer entries that open an external address instead of showing a fragment. init
 * reads the address from the item's XML attributes, then runs the base init. onSelected passes the
 * address to the application's openUrl and reports the selection as handled, so
 * NavigationDrawerFragment.selectItem never looks for a fragment.
 */
package ch.miveno.android.fragment.navigation;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import ch.miveno.android.AttributeResources;
import ch.miveno.android.MivenoApplication;
import ch.miveno.android.R;
import ch.miveno.android.activity.NavigationDrawerActivity;

public class ExternalLinkNavigationItem extends NavigationItem {

    private String m_url;

    @Override
    public void init(Context context, AttributeSet attributeSet) {

        TypedArray typedArray = context.obtainStyledAttributes(attributeSet, AttributeResources.NavigationStyleables.WebNavigationItem);

        if (typedArray != null) {

            // Index 0 of the styleable holds the address; if it is missing, inflation stops with
            // an IllegalStateException.
            m_url = typedArray.getString(0);
            if (m_url == null) {
                throw new IllegalStateException("WebViewNavigationItem needs attribute web_url");
            }

            typedArray.recycle();
        }

        super.init(context, attributeSet);
    }

    @Override
    public boolean onSelected(MivenoApplication app, NavigationDrawerActivity activity) {

        app.openUrl(m_url);

        return true;
    }

    public static class FacebookItem extends ExternalLinkNavigationItem {

        @Override
        public boolean onSelected(MivenoApplication app, NavigationDrawerActivity activity) {

            // The direct address from string resources is tried first; the configured address is
            // opened only when that attempt returns false.
            return app.openUrl(app.getString(R.string.url_facebook_direct)) ||
                    super.onSelected(app, activity);
        }
    }

    public static class TwitterItem extends ExternalLinkNavigationItem {

        @Override
        public boolean onSelected(MivenoApplication app, NavigationDrawerActivity activity) {

            return app.openUrl(app.getString(R.string.url_twitter_direct)) ||
                    super.onSelected(app, activity);
        }
    }
}
