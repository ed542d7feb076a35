/*
 * Last screen of the order flow, shown after a successful order. It disables the action-bar home
 * and up navigation. The back button, the close menu action and the in-layout close button all
 * finish the hosting activity. It records a page view for the ordered product's deal.
 */
package ch.miveno.android.fragment.order;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import ch.miveno.android.R;
import ch.miveno.android.activity.OrderFlowActivity;
import ch.miveno.android.fragment.BaseFragment;
import ch.miveno.entities.Order;

public class OrderSuccessfulFragment extends BaseFragment implements OrderFlowActivity.OrderStep {
    private Order m_order;

    public OrderSuccessfulFragment() {
        super(R.layout.fragment_order_successful);
    }

    @Override
    public boolean hasNextButton() {
        return false;
    }

    /**
     * Intentionally empty; this step has no next button and nothing follows it.
     */
    @Override
    public void next() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayUseLogoEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
    }

    @Override
    public boolean onNavigateBack() {
        // Returning false after finishing means the normal back handling does not also run.
        finish();
        return false;
    }

    @Override
    protected boolean createOptionsMenu(Menu menu, MenuInflater inflater) {
        super.createOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.action_close, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_close) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        view.findViewById(R.id.action_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Depends on `m_order` having been set through `instantiate`.
        trackPageView("/album/" + m_order.getProduct().getDeal().getServerId() + "/redeem/success");
    }

    private void finish() {
        getActivity().finish();
    }

    public static Fragment instantiate(Order order) {
        OrderSuccessfulFragment f = new OrderSuccessfulFragment();
        f.m_order = order;
        return f;
    }
}
