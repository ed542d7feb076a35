/*
 * Stand-in for the Datatrans payment SDK (ch.datatrans.payment), a billing service that cannot be
 * had here (see PaymentProcessAndroid).
 */
package ch.datatrans.payment;

/** A payment of an amount; the merchant's reference number names it. */
public class Payment {
    private final String refno;

    public Payment(String merchantId, String refno, String currencyCode, int amountInSmallestCurrencyUnit,
                   String signature, Object options) {
        this.refno = refno;
    }

    public String getRefno() {
        return refno;
    }
}
