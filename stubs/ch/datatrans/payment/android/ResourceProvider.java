/*
 * Stand-in for the Datatrans payment SDK (ch.datatrans.payment), a billing service that cannot be
 * had here (see PaymentProcessAndroid). The SDK's resources for its payment screens.
 */
package ch.datatrans.payment.android;

public class ResourceProvider {
}
