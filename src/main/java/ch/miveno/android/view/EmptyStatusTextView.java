package ch.miveno.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import ch.miveno.android.MivenoApplication;
import ch.miveno.datamodel.DataModel;

import net.vplay.util.UiUpdateListener;

/**
 * The text of an empty list. With a loading text set, it shows that text while the app has
 * requests or database work going on, and its own text otherwise.
 */
public class EmptyStatusTextView extends TextView implements UiUpdateListener {
    private MivenoApplication app;
    private CharSequence loadingText;
    private CharSequence emptyText;

    public EmptyStatusTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setApp(MivenoApplication app) {
        this.app = app;
    }

    public void setLoadingText(int resId) {
        loadingText = getResources().getText(resId);
        emptyText = getText();
        showStatus();
    }

    private void showStatus() {
        if (loadingText != null) {
            setText(app != null && app.hasActiveRequests() ? loadingText : emptyText);
        }
    }

    @Override
    public void updateUi(int what, Object... params) {
        if (DataModel.isRefreshEvent(what)) {
            showStatus();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (app != null) {
            app.addListener(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (app != null) {
            app.removeListener(this);
        }
    }
}
