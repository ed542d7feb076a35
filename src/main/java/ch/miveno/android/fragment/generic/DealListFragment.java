/*
 * Lists every deal in the application's session. DealCollectionAdapter gives each DealView row the
 * app and the deal's database id, then runs the fragment's updateListItem hook if the adapter was
 * built from a fragment.
 */
package ch.miveno.android.fragment.generic;

import android.view.View;

import ch.miveno.android.MivenoApplication;
import ch.miveno.android.R;
import ch.miveno.android.activity.BaseActivity;
import ch.miveno.android.view.deal.DealView;
import ch.miveno.entities.Deal;

import java.util.Collection;

public abstract class DealListFragment<A extends DealListFragment.DealCollectionAdapter<A>> extends BaseListFragment<Deal, A> {

    public DealListFragment() {
        this(R.layout.fragment_list);
    }

    public DealListFragment(int layout) {
        super(layout, Deal.class);
    }

    @Override
    public Collection<? extends Deal> getValues() {
        return m_app.getSession().getAllDeals();
    }

    public static class DealCollectionAdapter<A extends DealCollectionAdapter<A>>
            extends Adapter<Deal> {

        protected MivenoApplication m_app;
        /**
         * Built from an activity, the adapter has no fragment, so no row hook runs.
         */
        public DealCollectionAdapter(BaseActivity activity, int layoutId, int textViewId) {
            super(activity, layoutId, textViewId);
            m_app = activity.getApp();
        }
        public DealCollectionAdapter(DealListFragment<A> fragment) {
            this(fragment, R.layout.listitem_deal, R.id.text_name);
        }
        public DealCollectionAdapter(DealListFragment<A> fragment, int layoutId, int textViewId) {
            super(fragment, layoutId, textViewId);
            m_app = fragment.m_app;
        }
        @Override
        protected void updateView(View view, Deal deal, boolean isSelected) {
            // The cast needs every row layout to have a DealView as its root; listitem_deal is the
            // default.
            DealView v = (DealView) view;
            v.setApp(m_app);
            v.setDealDbId(deal.getDbId());
            super.updateView(view, deal, isSelected);
        }
    }
}
