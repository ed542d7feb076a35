/*
 * Runs the payment confirmation step of the order flow. When its view is created, it hands the
 * order and a container view to the application's startPayment, then reacts to state updates that
 * arrive through updateUi. The step has no next button, refuses back navigation and hides both the
 * next item and the up affordance, so the user cannot leave while payment runs. An ERROR state
 * pops the fragment off the back stack; any other state switches the progress indicator on or off.
 */
package ch.miveno.android.fragment.order;

import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import ch.datatrans.payment.PaymentProcessState;
import ch.miveno.android.R;
import ch.miveno.android.activity.OrderFlowActivity;
import ch.miveno.android.fragment.BaseFragment;
import ch.miveno.entities.Order;

public class PaymentConfirmFragment extends BaseFragment implements OrderFlowActivity.OrderStep {

    /**
     * Set only through instantiate and passed straight to startPayment, so it must be present
     * before the view is created.
     */
    private Order m_order;

    private ViewGroup m_container;
    private View m_progress;

    public PaymentConfirmFragment() {
        super(R.layout.fragment_datatrans_confirm);
    }

    public static PaymentConfirmFragment instantiate(Order order) {
        PaymentConfirmFragment fragment = new PaymentConfirmFragment();
        fragment.m_order = order;
        return fragment;
    }

    @Override
    public boolean hasNextButton() {
        return false;
    }

    @Override
    public boolean onNavigateBack() {
        return false;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        menu.findItem(R.id.action_next).setVisible(false);

        getSupportActionBar().setHomeButtonEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
    }

    @Override
    public void onStart() {
        super.onStart();

        getActivity().setTitle(R.string.title_confirm_payment);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        m_container = (ViewGroup) view.findViewById(R.id.datatrans_container);
        m_progress = view.findViewById(R.id.progress);

        // Runs after the container lookup because the payment UI is placed inside m_container.
        m_app.startPayment(m_order, m_container);
    }

    @Override
    public void next() {
    }

    @Override
    public void updateUi(int resultCode, Object... args) {
        super.updateUi(resultCode, args);

        // payment process state update
        if (resultCode == 59393) {
            // Expects args[0] to hold a PaymentProcessState, compared by identity against the enum
            // constants.
            if (args[0] == PaymentProcessState.ERROR) {
                getFragmentManager().popBackStack();
            } else {
                // Progress is visible only for BEFORE_COMPLETION and hidden for every other
                // non-error state.
                m_progress.setVisibility(
                    args[0] == PaymentProcessState.BEFORE_COMPLETION ? View.VISIBLE : View.GONE);
            }
        }
    }
}
