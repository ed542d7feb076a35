/*
 * Stand-in for the Datatrans payment SDK (ch.datatrans.payment), a billing service that cannot be
 * had here (see PaymentProcessAndroid).
 */
package ch.datatrans.payment;

public class PaymentMethodCreditCard extends PaymentMethod {
    private final String cardNumber;
    private final int expiryDateYear;
    private final int expiryDateMonth;
    private final int cvv;
    private final String cardHolder;

    public PaymentMethodCreditCard(PaymentMethodType type, String cardNumber, int expiryDateYear,
                                   int expiryDateMonth, int cvv, String cardHolder) {
        this.cardNumber = cardNumber;
        this.expiryDateYear = expiryDateYear;
        this.expiryDateMonth = expiryDateMonth;
        this.cvv = cvv;
        this.cardHolder = cardHolder;
    }

    public String getCardNumber() {
        return cardNumber;
    }

    public int getExpiryDateYear() {
        return expiryDateYear;
    }

    public int getExpiryDateMonth() {
        return expiryDateMonth;
    }

    public Integer getCVV() {
        return cvv;
    }

    public String getCardHolder() {
        return cardHolder;
    }
}
