/*
 * Stores, as one ORMLite row, how many copies of a numbered card from a deal a user owns; quantity
 * carries the count while the three other columns identify the row.
 */
package ch.miveno.entities;

import com.j256.ormlite.field.DatabaseField;

import net.vplay.util.dao.entity.BaseEntity;

/**
 * How many cards of one card unit a user holds. Deal and user are given by server id.
 */
public class Card extends BaseEntity {
    @DatabaseField
    private int quantity;
    /**
     * number, deal_id and user_id share one composite unique constraint, so each user has at most
     * one row per card number and deal, and a second insert with the same triple fails.
     */
    @DatabaseField(uniqueCombo = true)
    private int number;
    @DatabaseField(columnName = "deal_id", uniqueCombo = true)
    private long dealServerId;
    @DatabaseField(columnName = "user_id", uniqueCombo = true)
    private long userServerId;

    public Card() {
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public int getNumber() {
        return number;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    public long getDealServerId() {
        return dealServerId;
    }

    public void setDealServerId(long dealServerId) {
        this.dealServerId = dealServerId;
    }

    public long getUserServerId() {
        return userServerId;
    }

    public void setUserServerId(long userServerId) {
        this.userServerId = userServerId;
    }
}
