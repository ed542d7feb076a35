/*
 * Final review step of the order flow. It shows the product, billing address, optional payment
 * mean, cost totals, a terms link and, if not yet answered, a quiz. Tapping the product, address
 * or payment views sends the activity back to the matching selection step. The start-order button
 * is wired through `NextClickListener` to this step. `next()` blocks confirmation until the quiz
 * has been answered with the positive option, then records the quiz as complete and confirms the
 * order. `m_order` is set only through `instantiate`.
 */
package ch.miveno.android.fragment.order;

import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Menu;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import ch.miveno.android.R;
import ch.miveno.android.activity.OrderFlowActivity;
import ch.miveno.android.fragment.BaseFragment;
import ch.miveno.android.util.ApplicationLocator;
import ch.miveno.android.util.NextClickListener;
import ch.miveno.android.view.order.AddressView;
import ch.miveno.android.view.order.PaymentMeanView;
import ch.miveno.android.view.order.ProductView;
import ch.miveno.entities.Order;

public class OrderOverviewFragment extends BaseFragment implements OrderFlowActivity.OrderStep {
    private Order m_order;
    private ProductView m_productView;
    private AddressView m_addressView;
    private PaymentMeanView m_paymentMeanView;
    /**
     * Set from the check listeners below. It becomes true only when the positive button is
     * checked; unchecking a button leaves it unchanged.
     */
    private boolean m_quizAnsweredCorrectly = false;

    public OrderOverviewFragment() {
        super(R.layout.fragment_order_overview);
    }

    /**
     * Shared by all three views, which are told apart by identity. Views that never received this
     * listener cannot trigger their branch.
     */
    private View.OnClickListener m_onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view == m_productView) {
                getActivityAs(OrderFlowActivity.class).showProductSelection(false);
            } else if (view == m_paymentMeanView) {
                getActivityAs(OrderFlowActivity.class).showPaymentSelection(false);
            } else if (view == m_addressView) {
                getActivityAs(OrderFlowActivity.class).showShippingSelection(false);
            }
        }
    };

    /**
     * Checked buttons use the filled background with white text; unchecked ones use the grey
     * background with green text.
     */
    private void updateQuizbutton(CompoundButton b, boolean checked) {
        b.setBackgroundResource(checked ? R.drawable.button_bg : R.drawable.button_bg_grey);
        b.setTextColor(getResources().getColor(checked ? R.color.white : R.color.miveno_green));
    }

    @Override
    public boolean hasNextButton() {
        return false;
    }

    @Override
    public void next() {
        // The quiz is checked only until the application records it as answered. After that,
        // orders go straight to confirmation.
        if (!m_app.isQuizAnswered()) {
            if (!m_quizAnsweredCorrectly) {
                m_app.showMessageWithOptions(R.string.quiz_alert_message,
                                             false,
                                             null);
                return;
            }

            m_app.completeQuiz();
        }

        getActivityAs(OrderFlowActivity.class).confirmOrder();
    }

    @Override
    public boolean onNavigateBack() {
        // Back always cancels the order and reports the navigation as not allowed.
        getActivityAs(OrderFlowActivity.class).cancelOrder();
        return false;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // The generic next action is hidden because this step confirms through its own in-layout
        // order button.
        menu.findItem(R.id.action_next).setVisible(false);

        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void onStart() {
        super.onStart();
        getActivity().setTitle(R.string.title_order_overview);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        m_productView = (ProductView) view.findViewById(R.id.product_info);
        m_productView.setBackgroundResource(R.drawable.list_selector);

        // The product is tappable only when the activity offers alternatives to choose from.
        if (getActivityAs(OrderFlowActivity.class).hasOptions()) {
            m_productView.setOnClickListener(m_onClickListener);
        }

        m_productView.setProduct(m_order.getProduct());
        m_productView.getImageView()
                .setOnClickListener(getBaseActivity().imageClickListener(m_order.getProduct()
                                                                                 .getImage()));

        m_addressView = (AddressView) view.findViewById(R.id.address);
        m_addressView.setBackgroundResource(R.drawable.list_selector);
        m_addressView.setOnClickListener(m_onClickListener);

        if (m_order.getBillingAddress() != null) {
            m_addressView.setAddress(m_order.getBillingAddress());
        }

        m_paymentMeanView = (PaymentMeanView) view.findViewById(R.id.payment_mean);
        // Products that need no payment hide both the payment view and its header.
        boolean requiresPayment = m_order.getProduct().isRequiresPayment();
        int visibility = requiresPayment ? View.VISIBLE : View.GONE;
        m_paymentMeanView.setVisibility(visibility);
        view.findViewById(R.id.payment_mean_header).setVisibility(visibility);

        m_paymentMeanView.setBackgroundResource(R.drawable.list_selector_holo_dark);
        m_paymentMeanView.setOnClickListener(m_onClickListener);

        // All three checks are needed before reading the payment mean; otherwise the payment view
        // stays unpopulated.
        if (requiresPayment &&
                m_order.getPayment() != null &&
                m_order.getPayment().getPaymentMean() != null) {
            m_paymentMeanView.setPaymentMean(m_order.getPayment().getPaymentMean());
        }

        TextView textTerms = (TextView) view.findViewById(R.id.text_terms);
        textTerms.setMovementMethod(LinkMovementMethod.getInstance());
        textTerms.setText(Html.fromHtml(getString(R.string.msg_accept_terms,
                                                  getString(R.string.url_terms_app_link,
                                                            getString(R.string.title_terms)))));

        TextView actionStartOrder = (TextView) view.findViewById(R.id.action_start_order)
                .findViewById(R.id.button);
        actionStartOrder.setText(R.string.action_order);
        NextClickListener.attach(this, actionStartOrder);

        ((TextView) view.findViewById(R.id.text_total_name)).setText(m_order.getProduct()
                                                                             .getName());
        ((TextView) view.findViewById(R.id.text_total_product_price)).setText(ApplicationLocator.formatPrice(
                m_order.getProduct().getPriceInCents()));
        ((TextView) view.findViewById(R.id.text_total_shipping_costs)).setText(ApplicationLocator.formatPrice(
                m_order.getProduct().getShippingCostsInCents()));
        ((TextView) view.findViewById(R.id.text_total_full_price)).setText(ApplicationLocator.formatPrice(
                m_order.getProduct().getPriceInCents() +
                        m_order.getProduct().getShippingCostsInCents()));

        // With zero shipping, only the shipping row is hidden; the full price then equals the
        // product price.
        if (m_order.getProduct().getShippingCostsInCents() == 0) {
            view.findViewById(R.id.layout_shipping_costs).setVisibility(View.GONE);
        }

        if (m_app.isQuizAnswered()) {
            view.findViewById(R.id.quiz_question_header).setVisibility(View.GONE);
            view.findViewById(R.id.quiz_question_content).setVisibility(View.GONE);
        }

        // Both quiz buttons get the same listener. The styling call after it applies the initial
        // look, since the listener only fires on later changes.
        for (int id : new int[]{R.id.action_quiz_positive, R.id.action_quiz_negative}) {
            final CompoundButton b = ((CompoundButton) view.findViewById(id));
            b.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    updateQuizbutton(buttonView, isChecked);
                    if (isChecked) {
                        m_quizAnsweredCorrectly = buttonView.getId() ==
                                R.id.action_quiz_positive;
                    }
                }
            });
            updateQuizbutton(b, b.isChecked());
        }

        trackPageView("/album/" + m_order.getProduct().getDeal().getServerId() + "/redeem/overview");
    }

    public static OrderOverviewFragment instantiate(Order order) {
        OrderOverviewFragment f = new OrderOverviewFragment();
        f.m_order = order;
        return f;
    }
}
