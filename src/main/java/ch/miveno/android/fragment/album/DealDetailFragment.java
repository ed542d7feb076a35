/*
 * Detail screen for one deal, identified by the database id stored in its arguments by
 * instantiate. onViewCreated resolves the deal from the session and wires the redeem and back
 * buttons inside the DealView; onStart then asks the API client for the deal, its products and the
 * related cards. Refresh events from the model re-evaluate the progress overlay and the redeem
 * button, and deal events refresh the title.
 */
package ch.miveno.android.fragment.album;

import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import ch.miveno.android.R;
import ch.miveno.android.activity.NavigationDrawerActivity;
import ch.miveno.android.fragment.BaseFragment;
import ch.miveno.android.view.deal.DealView;
import ch.miveno.datamodel.DataModel;
import ch.miveno.entities.Deal;

import java.util.Date;

public class DealDetailFragment extends BaseFragment
{

    /**
     * Argument key under which instantiate stores the deal's database id.
     */
    public static final String          ARG_DEAL_ID = "deal_id";

    /**
     * Local database id, not the server id used for API requests and page tracking.
     */
    private long                        m_dealDbId;
    private Deal                        m_deal;

    private DealView                    m_dealView;
    private TextView                    m_redeemButton;
    private View                        m_progress;

    /**
     * A single listener serves both buttons and dispatches on the clicked view's id; back pops the
     * fragment back stack.
     */
    private View.OnClickListener        m_onClickListener = new View.OnClickListener() {
                                                              @Override
                                                              public void onClick(final View v)
                                                              {
                                                                  switch (v.getId()) {
                                                                  case R.id.action_redeem_deal:
                                                                      startOrder();
                                                                      break;
                                                                  case R.id.back_button:
                                                                      getFragmentManager().popBackStack();
                                                                      break;
                                                                  }
                                                              }
                                                          };

    public DealDetailFragment() {
        super(R.layout.fragment_deal_details);
    }

    public static DealDetailFragment instantiate(final Deal deal)
    {
        final DealDetailFragment fragment = new DealDetailFragment();
        // Only the id is stored, so the deal is looked up again from the session when the view is
        // created.
        setArgument(fragment, ARG_DEAL_ID, deal.getDbId());
        return fragment;
    }

    private void startOrder()
    {
        // Ordering needs full deal details; after that, a false result from startOrderFlow is
        // reported as not having enough cards.
        if (!m_deal.detailsLoaded()) {
            m_app.showFormattedToast(R.string.msg_deal_loading);
        } else if (!m_app.startOrderFlow(m_deal)) {
            m_app.showFormattedToast(R.string.not_enough_cards);
        }
    }

    private void updateDeal()
    {
        // Reads the deal from the session again on each call, so the title follows updated data.
        setTitle(m_app.getSession().getDeal(m_dealDbId).getName());
    }

    private void updateProgressView()
    {
        // The fullscreen loading view stays visible until the deal reports its details as loaded.
        m_progress.setVisibility(m_deal.detailsLoaded() ? View.GONE : View.VISIBLE);
    }

    private void updateRedeemButton()
    {
        // A null redeem end means the deal never ends; for an end time one hour before now, ended
        // is true and the button shows the ended text, disabled.
        final boolean ended = m_deal.getTimeRedeemEnd() != null && m_deal.getTimeRedeemEnd().before(new Date());
        m_redeemButton.setEnabled(m_deal.detailsLoaded() && !ended);
        m_redeemButton.setText(ended ? R.string.msg_redeem_ended : R.string.action_redeem_deal);
    }

    @Override
    public void onPrepareOptionsMenu(final Menu menu)
    {
        super.onPrepareOptionsMenu(menu);
        // Hides the action bar that BaseFragment.onPrepareOptionsMenu just showed, and keeps the
        // drawer closed while the details are visible.
        getActionBar().hide();
        getActivityAs(NavigationDrawerActivity.class).setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // m_deal is already set here because onViewCreated runs before onStart.
        m_app.getApiClient().loadDeal(m_deal);
        m_app.getApiClient().loadDealProducts(m_deal);
        m_app.getApiClient().loadCardUnitsForDeal(m_deal.getServerId());
        m_app.getApiClient().loadCardsForDeal(m_app.getSession().getCurrentUserId(), m_deal.getServerId());
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // The deal is resolved from the arguments here, so onStart, updateUi and the click
        // handlers all depend on the view having been created.
        m_dealDbId = getArguments().getLong(ARG_DEAL_ID);
        m_deal = m_app.getSession().findById(Deal.class, m_dealDbId);
        m_dealView = (DealView) view.findViewById(R.id.deal_view);
        m_dealView.setApp(m_app);

        trackPageView("/album/" + m_deal.getServerId());

        if (m_dealView != null) {
            m_dealView.setDealDbId(m_dealDbId);
            m_redeemButton = (TextView) m_dealView.findViewById(R.id.action_redeem_deal);
            m_progress = m_dealView.findViewById(R.id.loading_fullscreen);
            m_redeemButton.setOnClickListener(m_onClickListener);
            m_dealView.findViewById(R.id.back_button).setOnClickListener(m_onClickListener);
        }
        // Initial state is drawn once here; updateUi keeps it current when loads finish.
        updateDeal();
        updateProgressView();
        updateRedeemButton();

    }

    @Override
    public void updateUi(final int updateFlags, final Object... params)
    {
        super.updateUi(updateFlags, params);
        // Any refresh event can change the loaded state or the redeem window, so both views are
        // recomputed.
        if (DataModel.isRefreshEvent(updateFlags)) {
            updateRedeemButton();
            updateProgressView();
        }
        if (DataModel.isSingleUserEvent(updateFlags, params, Deal.class)) {
            updateDeal();
        }
    }

}
