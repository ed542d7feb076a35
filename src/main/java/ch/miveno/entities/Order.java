/*
 * Maps an order of one product by one user, with its status, order time, payment and billing and
 * shipping addresses. The product, payment and both addresses are foreign rows loaded with the
 * order, while productId and userId are plain numbers filled in by setters. requiresBirthdate
 * reads the linked product's minimum age, so it gives false until a product is set. The nested
 * Payment links the order to the stored card through PaymentMean.
 */
package ch.miveno.entities;

import com.j256.ormlite.field.DatabaseField;

import java.util.Date;

import net.vplay.util.dao.entity.ServerEntity;

public class Order extends ServerEntity {

    public enum Status {
        RESERVED, PAID, COMPLETED, CANCELLED
    }

    /**
     * Plain ids, kept apart from the product reference: setting productId neither loads nor
     * changes product, and setProduct leaves productId as it was.
     */
    @DatabaseField
    private long productId;
    @DatabaseField
    private long userId;
    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    private Product product;
    @DatabaseField(columnName = "status")
    private Status status;
    /**
     * Text stored as received next to the status enum; setStatus does not update it, so the two
     * can differ until the order is read again.
     */
    @DatabaseField
    private String statusFormatted;
    @DatabaseField
    private Date timeOrdered;
    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    private Payment payment;
    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    private Address billingAddress;
    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    private Address shippingAddress;
    /**
     * Stored with the order; setting it to true leaves shippingAddress as it is.
     */
    @DatabaseField
    private boolean useBillingAddressAsShippingAddress;

    public Order() {
    }

    /** A product with a minimum age needs the buyer's birth date. */
    public boolean requiresBirthdate() {
        // A null product gives false without touching minAge; a product whose minAge is 18 gives
        // true, one with a null minAge gives false.
        return product != null && product.getMinAge() != null;
    }

    public void setProductId(long productId) {
        this.productId = productId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public Product getProduct() {
        return product;
    }

    public void setProduct(Product product) {
        this.product = product;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public CharSequence getStatusFormatted() {
        return statusFormatted;
    }

    public Date getTimeOrdered() {
        return timeOrdered;
    }

    public Payment getPayment() {
        return payment;
    }

    public void setPayment(Payment payment) {
        this.payment = payment;
    }

    public Address getBillingAddress() {
        return billingAddress;
    }

    public void setBillingAddress(Address billingAddress) {
        this.billingAddress = billingAddress;
    }

    public Address getShippingAddress() {
        return shippingAddress;
    }

    public void setShippingAddress(Address shippingAddress) {
        this.shippingAddress = shippingAddress;
    }

    public boolean isUseBillingAddressAsShippingAddress() {
        return useBillingAddressAsShippingAddress;
    }

    public void setUseBillingAddressAsShippingAddress(boolean useBillingAddressAsShippingAddress) {
        this.useBillingAddressAsShippingAddress = useBillingAddressAsShippingAddress;
    }

    /** The payment of an order: its server id is the payment provider's reference number. */
    public static class Payment extends ServerEntity {
        /**
         * Stored as received and returned by getSign; nothing in this class computes or checks it.
         */
        @DatabaseField
        private String sign;
        @DatabaseField(foreign = true, foreignAutoRefresh = true)
        private PaymentMean paymentMean;

        public Payment() {
        }

        public String getSign() {
            return sign;
        }

        public PaymentMean getPaymentMean() {
            return paymentMean;
        }

        public void setPaymentMean(PaymentMean paymentMean) {
            this.paymentMean = paymentMean;
        }
    }
}
