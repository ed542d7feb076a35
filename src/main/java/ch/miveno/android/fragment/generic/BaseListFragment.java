/*
 * Base for fragments that list values of one entity type and show a status panel when the list is
 * empty. On view creation it builds an adapter through createNewAdapter, fills it from getValues
 * and attaches it, then wires the panel's image, two status texts and retry button. updateUi
 * reloads the values when DataModel reports an event for m_entityClass, and redraws the panel on
 * refresh events or event 59441. The nested Adapter passes each row back to the fragment's
 * updateListItem hook, and Simple builds that adapter from a row layout and a text view id.
 */
package ch.miveno.android.fragment.generic;

import android.content.Context;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import ch.miveno.android.R;
import ch.miveno.android.fragment.BaseFragment;
import ch.miveno.android.util.ValueArrayAdapter;
import ch.miveno.android.view.EmptyStatusTextView;
import ch.miveno.datamodel.DataModel;

import java.util.Collection;

/**
 * T is the listed entity type and A the adapter type that createNewAdapter returns.
 */
public abstract class BaseListFragment<T, A extends BaseListFragment.Adapter<T>> extends BaseFragment {

    /**
     * Stays null until onViewCreated creates it, and updateValues does nothing while it is null.
     */
    protected A m_adapter;
    protected View m_emptyView, m_emptyButtonRetry;
    protected ImageView m_emptyImage;
    protected EmptyStatusTextView m_emptyText, m_emptyTextSub;
    /**
     * May be null, in which case updateUi never reloads the values.
     */
    protected final Class<T> m_entityClass;
    /**
     * When false, the empty image is hidden while requests are active instead of showing the
     * loading animation.
     */
    protected boolean m_showEmptyLoadingAnimation = true;

    protected BaseListFragment(int layout, Class<T> entityClass) {
        super(layout);
        m_entityClass = entityClass;
    }

    protected abstract A createNewAdapter();

    protected abstract Collection<? extends T> getValues();

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The adapter is created only when the list has none, so a list that already holds an
        // adapter keeps it and its values. The adapter is filled before setListAdapter, so the
        // list first shows it with data.
        if (getAbsListView().getAdapter() == null) {
            m_adapter = createNewAdapter();
            updateValues();
            setListAdapter(m_adapter);
        }

        m_emptyView = view.findViewById(android.R.id.empty);
        m_emptyImage = (ImageView) m_emptyView.findViewById(R.id.image);
        // Called before the retry button is looked up, so on first creation the button is still
        // null and only the image is set; the null checks in updateEmptyViews allow this.
        updateEmptyViews();

        m_emptyText = (EmptyStatusTextView) m_emptyView.findViewById(R.id.text_header);
        m_emptyText.setApp(m_app);

        m_emptyTextSub = (EmptyStatusTextView) m_emptyView.findViewById(R.id.text_sub);
        m_emptyTextSub.setApp(m_app);

        m_emptyButtonRetry = m_emptyView.findViewById(R.id.action_retry);
        m_emptyButtonRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Retry resubmits the application's pending orders.
                m_app.submitPendingOrders();
            }
        });

        // The list view shows this panel in place of the list while its adapter is empty.
        getAbsListView().setEmptyView(m_emptyView);
    }

    /**
     * Clearing the drawable drops the image view's reference to it.
     */
    public void releaseEmptyImage() {
        m_emptyImage.setImageDrawable(null);
    }

    /**
     * Retry shows only when no request is active and orders are pending. For example, with no
     * active request and pending orders, retry shows and the image is the no-connection picture.
     * With an active request and the animation on, the loading animation is set only while the
     * fragment and the panel are both shown; otherwise the image keeps whatever drawable it had.
     */
    public void updateEmptyViews() {
        if (m_emptyButtonRetry != null)
            m_emptyButtonRetry.setVisibility(!m_app.hasActiveRequests() && m_app.hasPendingOrders() ? View.VISIBLE : View.GONE);

        if (m_emptyImage != null) {
            m_emptyImage.setVisibility(View.VISIBLE);
            if (m_app.hasActiveRequests()) {
                if (!m_showEmptyLoadingAnimation)
                    m_emptyImage.setVisibility(View.GONE);
                else
                    if (isVisible() && m_emptyView.isShown()) {
                        m_emptyImage.setImageResource(R.drawable.loading_anim);
                        if (m_emptyImage.getDrawable() instanceof Animatable) {
                            // Posted so it runs after the current pass on the view. Setting the
                            // callback lets the drawable invalidate the image view as its frames
                            // change, and only an AnimationDrawable is started.
                            m_emptyImage.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (m_emptyImage.getDrawable() != null) {
                                        m_emptyImage.getDrawable().setCallback(m_emptyImage);
                                        if (m_emptyImage.getDrawable() instanceof AnimationDrawable)
                                            ((AnimationDrawable) m_emptyImage.getDrawable()).start();
                                    }
                                }
                            });
                        }
                    }
            }
            else {
                if (m_app.hasPendingOrders())
                    m_emptyImage.setImageResource(R.drawable.noconnectionmonster);
                else
                    m_emptyImage.setImageResource(R.drawable.emptyscreenmonster);
            }
        }
    }

    /**
     * Per-row hook that Adapter calls for every bound row; it does nothing by default.
     */
    protected void updateListItem(View view, T item, boolean isSelected) {}

    @Override
    public void updateUi(int event, Object... params) {
        super.updateUi(event, params);

        if (m_entityClass != null && DataModel.isSingleUserEvent(event, params, m_entityClass))
            updateValues();

        if (DataModel.isRefreshEvent(event) || event == 59441)
            updateEmptyViews();
    }

    /**
     * Replaces the adapter's values with a fresh getValues result.
     */
    protected void updateValues() {
        if (m_adapter != null) {
            m_adapter.setValues(getValues());
        }
    }

    /**
     * Ready-made subclass whose adapter only binds the given text view and calls back into
     * updateListItem.
     */
    public static abstract class Simple<T> extends BaseListFragment<T, BaseListFragment.Adapter<T>> {

        private int m_listItemLayoutId, m_textViewId;

        protected Simple(int layout, int listLayoutId, int textViewId, Class<T> entityClass) {
            super(layout, entityClass);
            m_listItemLayoutId = listLayoutId;
            m_textViewId = textViewId;
        }
        protected Simple(int layout, Class<T> entityClass) {
            // Defaults to the platform two-line list item, with the value shown in text1.
            this(layout, android.R.layout.simple_list_item_2, android.R.id.text1, entityClass);
        }
        @Override
        protected Adapter<T> createNewAdapter() {
            return new Adapter<T>(this, m_listItemLayoutId, m_textViewId);
        }
    }

    public static class Adapter<T> extends ValueArrayAdapter<T> {

        /**
         * Null when the adapter is built from a plain Context, and then updateView adds nothing to
         * the base binding.
         */
        protected final BaseListFragment<T, ?> m_fragment;

        public Adapter(Context context, int layoutId, int textViewRessourceId) {
            super(context, layoutId, textViewRessourceId);
            m_fragment = null;
        }

        public Adapter(BaseListFragment<T, ?> fragment, int layoutId, int textViewRessourceId) {
            super(fragment.getCustomContext(), layoutId, textViewRessourceId);
            m_fragment = fragment;
        }

        @Override
        protected void updateView(View view, T value, boolean isSelected) {
            if (m_fragment != null)
                m_fragment.updateListItem(view, value, isSelected);
        }
    }
}
