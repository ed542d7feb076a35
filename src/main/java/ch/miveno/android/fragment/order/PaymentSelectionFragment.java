/*
 * Lets the user pick a payment mean during the order flow, building on the generic payment-mean
 * list. getValues merges the superclass's list with the mean already stored on the order, keyed by
 * database id, so the order's choice stays listed even when it is not registered. The current
 * choice lives in m_selected: onStart seeds it from the order or the session default, row clicks
 * replace it, and next passes it to the activity's savePayment. Header and footer rows are
 * attached before delegating to super.onViewCreated, and the footer button opens the add-payment
 * screen.
 */
package ch.miveno.android.fragment.order;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import ch.miveno.android.R;
import ch.miveno.android.activity.OrderFlowActivity;
import ch.miveno.android.fragment.more.PaymentMeansFragment;
import ch.miveno.android.view.order.PaymentMeanView;
import ch.miveno.entities.Order;
import ch.miveno.entities.PaymentMean;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class PaymentSelectionFragment extends PaymentMeansFragment implements OrderFlowActivity.OrderStep {

    private Order m_order;
    /**
     * Besides the next button, this flag controls back navigation and is forwarded to
     * showAddPayment and savePayment.
     */
    private boolean m_hasNextButton;
    private PaymentMean m_selected;
    private Collection<? extends PaymentMean> m_registeredMeans;
    /**
     * Insertion-ordered, so registered means keep their order and the order's own mean, when
     * added, comes last.
     */
    private Map<Long, PaymentMean> m_displayMeans;

    public PaymentSelectionFragment() {
        super(R.layout.view_payment_mean, R.id.text);
    }

    public static Fragment instantiate(Order order, boolean hasNextButton) {
        PaymentSelectionFragment fragment = new PaymentSelectionFragment();
        fragment.m_hasNextButton = hasNextButton;
        fragment.m_order = order;
        return fragment;
    }

    /**
     * Re-evaluated on every onStart, so coming back to this step reflects the order's current
     * payment mean.
     */
    private void updateSelected() {
        // prefer the payment mean already set on the order, otherwise fall back to the default one
        if (m_order.getPayment() != null && m_order.getPayment().getPaymentMean() != null) {
            m_selected = m_order.getPayment().getPaymentMean();
        } else {
            // If the session has no first payment mean either, m_selected stays null and next
            // shows a message instead of saving.
            m_selected = m_app.getSession().getFirstPaymentMean();
        }
    }

    @Override
    protected Collection<? extends PaymentMean> getValues() {
        Collection<? extends PaymentMean> values = super.getValues();

        // Reference comparison: the map is rebuilt only when the superclass returns a different
        // collection instance, otherwise the cached map is reused and only the order's mean may be
        // added.
        if (values != m_registeredMeans) {
            m_registeredMeans = values;
            m_displayMeans = new LinkedHashMap<>();

            for (PaymentMean mean : m_registeredMeans) {
                // Two means with the same database id collapse into one entry; the later one wins
                // but keeps the first one's position.
                m_displayMeans.put(mean.getDbId(), mean);
            }
        }

        // also display the order's payment mean if it is not among the registered ones
        if (m_order.getPayment() != null && m_order.getPayment().getPaymentMean() != null) {
            if (!m_displayMeans.containsKey(m_order.getPayment().getPaymentMean().getDbId())) {
                m_displayMeans.put(m_order.getPayment().getPaymentMean().getDbId(),
                                   m_order.getPayment().getPaymentMean());
            }
        }

        return m_displayMeans.values();
    }

    @Override
    public boolean hasNextButton() {
        return m_hasNextButton;
    }

    @Override
    public boolean onNavigateBack() {
        // In the forward flow with this step as the only back-stack entry, going back cancels the
        // whole order instead of returning to an earlier step.
        if (m_hasNextButton && getFragmentManager().getBackStackEntryCount() == 1) {
            getActivityAs(OrderFlowActivity.class).cancelOrder();
            return false;
        }

        return true;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void onStart() {
        super.onStart();

        getActivity().setTitle(R.string.title_select_payment);

        updateSelected();
        // Redraws rows so the check marks follow the freshly computed m_selected.
        getListAdapter().notifyDataSetChanged();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        view.setBackgroundColor(getResources().getColor(R.color.black_90));

        View headerView = getLayoutInflater().inflate(R.layout.listitem_section_header, getListView(), false);
        ((TextView) headerView.findViewById(R.id.text)).setText(R.string.payment_selection_header);
        getListView().addHeaderView(headerView);

        View footerView = getLayoutInflater().inflate(R.layout.app_button, getListView(), false);
        TextView btn = (TextView) footerView.findViewById(R.id.button);
        btn.setText(R.string.action_add_payment_mean);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivityAs(OrderFlowActivity.class).showAddPayment(m_hasNextButton);
            }
        });
        getListView().addFooterView(footerView);

        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void next() {
        // Nothing is saved without a selection; the user gets a prompt instead.
        if (m_selected != null) {
            getActivityAs(OrderFlowActivity.class).savePayment(m_selected, m_hasNextButton);
        } else {
            m_app.showMessage(R.string.msg_select_payment_mean, null);
        }
    }

    @Override
    protected void updateListItem(View v, final PaymentMean item, boolean isSelected) {
        super.updateListItem(v, item, isSelected);

        ((PaymentMeanView) v).setSelectedVisibility(
            m_selected != null && item.getDbId() == m_selected.getDbId() ? View.VISIBLE : View.INVISIBLE);

        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the local choice changes here; it is saved when next is called.
                m_selected = item;
                getListAdapter().notifyDataSetChanged();
            }
        });
    }
}
