/*
 * Maps a stored card with its type, the alias it is known by, its number suffix, expiry date and
 * holder name, all read and written through plain getters and setters. EXPIRY_DATE_FORMAT formats
 * and parses expiry dates as a two-digit month and a two-digit year in the US locale.
 */
package ch.miveno.entities;

import com.j256.ormlite.field.DatabaseField;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import net.vplay.util.dao.entity.ServerEntity;

/**
 * A stored credit card; the payment provider knows it by its alias.
 */
public class PaymentMean extends ServerEntity {
    /** Month and year of the expiry date, such as 03/27. */
    public static final DateFormat EXPIRY_DATE_FORMAT = new SimpleDateFormat("MM/yy", Locale.US);

    public enum Type {
        VISA, MASTERCARD, AMEX, OTHER
    }

    @DatabaseField
    private Type type;
    /**
     * Stored in the alias column as set through setAlias; no check is made on its form.
     */
    @DatabaseField(columnName = "alias")
    private String alias;
    @DatabaseField
    private String cardNumberSuffix;
    /**
     * A full Date is kept, but formatting it with EXPIRY_DATE_FORMAT drops the day and time, and
     * parsing a month and year back gives the first day of that month.
     */
    @DatabaseField
    private Date expiryDate;
    @DatabaseField
    private String holder;

    public PaymentMean() {
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getCardNumberSuffix() {
        return cardNumberSuffix;
    }

    public void setCardNumberSuffix(String cardNumberSuffix) {
        this.cardNumberSuffix = cardNumberSuffix;
    }

    public Date getExpiryDate() {
        return expiryDate;
    }

    public void setExpiryDate(Date expiryDate) {
        this.expiryDate = expiryDate;
    }

    public String getHolder() {
        return holder;
    }

    public void setHolder(String holder) {
        this.holder = holder;
    }
}
