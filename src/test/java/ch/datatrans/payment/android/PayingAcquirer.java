/*
 * Replaces the static acquirer of PaymentProcessAndroid with one that reports each payment as
 * successful to a given URL, and puts back the acquirer found when this class was loaded. install
 * has to come before a payment runs and uninstall after it, since the field is shared by every
 * payment in the process.
 */
package ch.datatrans.payment.android;

import ch.datatrans.payment.Payment;
import ch.datatrans.payment.PaymentMethod;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Test code only: sets the Datatrans stand-in to paid. Its acquirer pays each payment by telling
 * the API stand-in, as the provider's notification would.
 */
public final class PayingAcquirer {
    /**
     * Read once when the class loads, before install can run, so it holds whatever acquirer was
     * set at that moment.
     */
    private static final PaymentProcessAndroid.Acquirer DECLINING = PaymentProcessAndroid.acquirer;

    private PayingAcquirer() {
    }

    public static void install(final String notifyUrl) {
        PaymentProcessAndroid.acquirer = new PaymentProcessAndroid.Acquirer() {
            @Override
            public String authorize(Payment payment, PaymentMethod method) throws Exception {
                HttpURLConnection connection = (HttpURLConnection) new URL(notifyUrl).openConnection();
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = connection.getOutputStream()) {
                    // A refno of 42 sends the body {"refno":"42","status":"success"}.
                    out.write(("{\"refno\":\"" + payment.getRefno() + "\",\"status\":\"success\"}")
                            .getBytes(StandardCharsets.UTF_8));
                }
                // Any status of 300 or above, redirects included, makes the authorization fail.
                if (connection.getResponseCode() >= 300) {
                    throw new Exception("payment " + payment.getRefno() + " not known");
                }
                // The alias is built from refno: refno 42 gives alias-42.
                return "alias-" + payment.getRefno();
            }
        };
    }

    public static void uninstall() {
        PaymentProcessAndroid.acquirer = DECLINING;
    }
}
