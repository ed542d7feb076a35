/*
 * Stand-in for the Datatrans payment SDK (ch.datatrans.payment), a billing service that cannot be
 * had here. Its acquirer answers every payment as unpaid: the process ends in ERROR. Only the
 * tests hand in an acquirer that pays.
 */
package ch.datatrans.payment.android;

import android.view.ViewGroup;

import ch.datatrans.payment.AliasPaymentMethodCreditCard;
import ch.datatrans.payment.Payment;
import ch.datatrans.payment.PaymentMethod;
import ch.datatrans.payment.PaymentProcessState;

import java.util.ArrayList;
import java.util.List;

public class PaymentProcessAndroid {
    /** A flag of the SDK that the app reads; it has no meaning here. */
    public static boolean d;

    /** Authorizes a payment and returns the alias of the card used, or throws when it is refused. */
    interface Acquirer {
        String authorize(Payment payment, PaymentMethod method) throws Exception;
    }

    static Acquirer acquirer = new Acquirer() {
        @Override
        public String authorize(Payment payment, PaymentMethod method) throws Exception {
            throw new Exception("payment " + payment.getRefno() + " declined: no payment provider");
        }
    };

    private final Payment payment;
    private final PaymentMethod method;
    private final List<IPaymentProcessStateListener> listeners = new ArrayList<>();
    private volatile PaymentProcessState state = PaymentProcessState.NOT_STARTED;
    private volatile AliasPaymentMethodCreditCard aliasPaymentMethod;
    private volatile Exception exception;

    public PaymentProcessAndroid(ResourceProvider resources, ViewGroup parent, Payment payment, PaymentMethod method) {
        this.payment = payment;
        this.method = method;
    }

    public void setTestingEnabled(boolean testingEnabled) {
        // a test account of the provider; the stand-in has only one
    }

    public void addStateListener(IPaymentProcessStateListener listener) {
        listeners.add(listener);
    }

    public PaymentProcessState getState() {
        return state;
    }

    public AliasPaymentMethodCreditCard getAliasPaymentMethod() {
        return aliasPaymentMethod;
    }

    public Exception getException() {
        return exception;
    }

    /** Runs the payment on a thread of its own and reports each state to the listeners. */
    public void start() {
        new Thread("payment " + payment.getRefno()) {
            @Override
            public void run() {
                setState(PaymentProcessState.STARTED);
                try {
                    String alias = acquirer.authorize(payment, method);
                    setState(PaymentProcessState.BEFORE_COMPLETION);
                    aliasPaymentMethod = new AliasPaymentMethodCreditCard(null, alias, null, 0, 0, null);
                    setState(PaymentProcessState.COMPLETED);
                } catch (Exception e) {
                    exception = e;
                    setState(PaymentProcessState.ERROR);
                }
            }
        }.start();
    }

    private void setState(PaymentProcessState newState) {
        state = newState;
        for (IPaymentProcessStateListener listener : listeners) {
            listener.paymentProcessStateChanged(this);
        }
    }
}
