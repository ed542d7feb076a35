/*
 * Stand-in for the Datatrans payment SDK (ch.datatrans.payment), a billing service that cannot be
 * had here (see PaymentProcessAndroid).
 */
package ch.datatrans.payment;

/** A card the provider knows by an alias, shown by its masked number. */
public class AliasPaymentMethodCreditCard extends PaymentMethod {
    private final String alias;

    public AliasPaymentMethodCreditCard(PaymentMethodType type, String alias, String maskedCardNumber,
                                        int expiryDateYear, int expiryDateMonth, String cardHolder) {
        this.alias = alias;
    }

    public String getAlias() {
        return alias;
    }
}
