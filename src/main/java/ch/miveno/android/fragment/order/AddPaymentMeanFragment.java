/*
 * One step of the order flow, where the user enters card holder, number, expiry date and CVV.
 * Fields are prefilled from the billing name and then from a stored credit card if the application
 * has one. `next()` parses the expiry date and CVV, attaches a new payment mean to the order,
 * saves the order in the session and moves the activity to the overview. The order and the
 * next-button flag are set only through `instantiate`, and `next()` and `onViewCreated` both rely
 * on the order being there.
 */
package ch.miveno.android.fragment.order;

import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;

import ch.datatrans.payment.PaymentMethodCreditCard;
import ch.miveno.android.R;
import ch.miveno.android.activity.OrderFlowActivity;
import ch.miveno.android.fragment.BaseFragment;
import ch.miveno.entities.Order;
import ch.miveno.entities.PaymentMean;

import java.text.ParseException;
import java.util.Date;

public class AddPaymentMeanFragment extends BaseFragment implements OrderFlowActivity.OrderStep {
    private Order m_order;
    private EditText m_holder;
    private EditText m_number;
    private EditText m_expiryDate;
    private EditText m_cvv;
    /**
     * Set by `instantiate`. It controls both the next button and whether going back from the first
     * back-stack entry cancels the order.
     */
    private boolean m_hasNextButton;

    public AddPaymentMeanFragment() {
        super(R.layout.fragment_order_add_payment_mean);
    }

    @Override
    public boolean hasNextButton() {
        return m_hasNextButton;
    }

    /**
     * A parse failure in either field shows a toast and returns before anything is saved. The
     * number and holder are passed on unchecked.
     */
    @Override
    public void next() {
        Date expiryDate;

        try {
            expiryDate = PaymentMean.EXPIRY_DATE_FORMAT.parse(m_expiryDate.getText()
                                                                      .toString());
        } catch (ParseException e) {
            m_app.showFormattedToast(R.string.msg_expiry_date_invalid);
            return;
        }

        int cvv;
        try {
            // An empty or non-numeric CVV field raises NumberFormatException and stops the step.
            cvv = Integer.parseInt(m_cvv.getText().toString());
        } catch (NumberFormatException e) {
            m_app.showFormattedToast(R.string.msg_cvv_invalid);
            return;
        }
        String number = m_number.getText().toString();
        String holder = m_holder.getText().toString();

        m_order.getPayment().setPaymentMean(m_app.createPaymentMean(number,
                                                                    cvv,
                                                                    expiryDate,
                                                                    holder));

        m_app.getSession().save(m_order);

        getActivityAs(OrderFlowActivity.class).showOverview();
    }

    @Override
    public boolean onNavigateBack() {
        // When this step is the only back-stack entry in the next-button flow, going back cancels
        // the whole order and reports the navigation as not allowed. Otherwise back proceeds
        // normally.
        if (m_hasNextButton && getFragmentManager().getBackStackEntryCount() == 1) {
            getActivityAs(OrderFlowActivity.class).cancelOrder();
            return false;
        }
        return true;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setHomeButtonEnabled(true);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        m_holder = (EditText) view.findViewById(R.id.input_name);
        m_number = (EditText) view.findViewById(R.id.input_card_number);
        m_expiryDate = (EditText) view.findViewById(R.id.input_expiry_date);
        m_cvv = (EditText) view.findViewById(R.id.input_cvv);

        // The billing name is only a default; a stored credit card below overwrites it.
        if (m_order.getBillingAddress() != null) {
            m_holder.setText(m_order.getBillingAddress().getFirstName() + " " +
                             m_order.getBillingAddress().getLastName());
        }

        final PaymentMethodCreditCard creditCard = m_app.getCreditCard();

        if (creditCard != null) {
            m_holder.setText(creditCard.getCardHolder());
            m_number.setText(creditCard.getCardNumber());
            // Writes the month and year as two digits each, for example 3 and 17 become "03/17",
            // in the field that `next()` later parses.
            m_expiryDate.setText(String.format("%02d/%02d",
                                               creditCard.getExpiryDateMonth(),
                                               creditCard.getExpiryDateYear()));
            m_cvv.setText(creditCard.getCVV().toString());
        }

        trackPageView("/more/paymentmean/add");
    }

    public static AddPaymentMeanFragment instantiate(Order order, boolean hasNextButton) {
        AddPaymentMeanFragment f = new AddPaymentMeanFragment();
        f.m_order = order;
        f.m_hasNextButton = hasNextButton;
        return f;
    }
}
