/*
 * Stand-in for the Datatrans payment SDK (ch.datatrans.payment), a billing service that cannot be
 * had here (see PaymentProcessAndroid).
 */
package ch.datatrans.payment;

public abstract class PaymentMethod {
}
