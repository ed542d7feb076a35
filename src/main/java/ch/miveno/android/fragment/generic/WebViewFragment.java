/*
 * Shows one web page, whose URL comes from the fragment arguments, in a WebView with JavaScript on
 * and the application's user agent. Page progress shows or hides the host BaseActivity's progress
 * indicator, page loads are logged, and each of four URLs from string resources records its own
 * page view path.
 */
package ch.miveno.android.fragment.generic;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import ch.miveno.android.R;
import ch.miveno.android.activity.BaseActivity;
import ch.miveno.android.fragment.BaseFragment;

public class WebViewFragment extends BaseFragment {

    /**
     * isVisible finds the fragment only if it was added under this tag.
     */
    public static final String TAG = "webview";
    public static final String ARG_URL = "url";
    private String m_url;
    protected WebView m_web;

    public WebViewFragment() {
        super(R.layout.fragment_webview);
    }

    /**
     * The URL is stored in the arguments under ARG_URL, which onCreate reads back.
     */
    public static WebViewFragment instantiate(String url) {
        return setArgument(new WebViewFragment(), ARG_URL, url);
    }

    public static boolean isVisible(FragmentManager fragmentManager) {
        Fragment webViewFragment = fragmentManager.findFragmentByTag(TAG);
        return webViewFragment != null && webViewFragment.isVisible();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reading the URL from the arguments means a recreated fragment gets it back.
        m_url = getArguments().getString(ARG_URL);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        m_web = (WebView) view.findViewById(R.id.web);
        m_web.getSettings().setJavaScriptEnabled(true);
        m_web.getSettings().setUserAgentString(getApplication().getUserAgent());
        m_web.setWebViewClient(new Client());
        m_web.setWebChromeClient(new ChromeClient());

        // With no URL nothing is loaded and no page view is tracked.
        if (m_url != null) {
            m_web.loadUrl(m_url);
        } else {
            return;
        }

        // Matching needs exact string equality, so any other URL records no page view.
        if (m_url.equals(getString(R.string.url_terms))) {
            trackPageView("/terms");
        } else if (m_url.equals(getString(R.string.url_support))) {
            trackPageView("/support");
        } else if (m_url.equals(getString(R.string.url_about))) {
            trackPageView("/aboutus");
        } else if (m_url.equals(getString(R.string.url_privacy))) {
            trackPageView("/privacy");
        }
    }

    private class ChromeClient extends WebChromeClient {

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // The activity is null when the fragment is detached, and then progress is ignored.
            BaseActivity activity = getBaseActivity();
            if (activity != null) {
                // Any value below 100 shows the indicator and 100 hides it, so 40 shows it and 100
                // hides it.
                if (newProgress < 100)
                    activity.showProgress();
                else
                    activity.hideProgress();
            }
            super.onProgressChanged(view, newProgress);
        }
    }

    private class Client extends WebViewClient {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            Log.d(LOG_TAG, "web view loading url: " + url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.d(LOG_TAG, "should override: " + url);
            // Keeps the default result, so links keep loading in this WebView.
            return super.shouldOverrideUrlLoading(view, url);
        }
    }
}
