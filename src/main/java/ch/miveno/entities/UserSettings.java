/*
 * Maps one user's settings, keyed by that user's server id, with billing and shipping addresses
 * loaded with the row, a flag for using the billing address for shipping, and whether the contest
 * was answered. The annotation fixes the table name to UserSettings.
 */
package ch.miveno.entities;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import net.vplay.util.dao.entity.BaseEntity;

/**
 * The settings of one user, stored once per user.
 */
@DatabaseTable(tableName = "UserSettings")
public class UserSettings extends BaseEntity {
    /**
     * unique on user_server_id lets the table hold one settings row per user; inserting a second
     * row with the same id fails in the database.
     */
    @DatabaseField(columnName = "user_server_id", unique = true)
    private long userServerId;
    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    private Address billingAddress;
    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    private Address shippingAddress;
    /**
     * Stored on its own; setting it to true leaves shippingAddress as it is.
     */
    @DatabaseField
    private boolean useBillingAddressAsShippingAddress;
    @DatabaseField(columnName = "contest_answered")
    private boolean contestAnswered;

    public UserSettings() {
    }

    public long getUserServerId() {
        return userServerId;
    }

    public void setUserServerId(long userServerId) {
        this.userServerId = userServerId;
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

    public boolean isContestAnswered() {
        return contestAnswered;
    }

    public void setContestAnswered(boolean contestAnswered) {
        this.contestAnswered = contestAnswered;
    }
}
