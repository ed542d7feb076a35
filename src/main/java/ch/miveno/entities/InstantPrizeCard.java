/*
 * Maps a won instant prize card to its user, its prize and a page URL, with the user and the prize
 * loaded along with the card row. The nested RedemptionInfo adds no fields of its own to
 * BaseEntity.
 */
package ch.miveno.entities;

import com.j256.ormlite.field.DatabaseField;

import net.vplay.util.dao.entity.BaseEntity;
import net.vplay.util.dao.entity.ServerEntity;

/**
 * An instant prize won by a user; its page tells how to redeem it.
 */
public class InstantPrizeCard extends ServerEntity {
    /**
     * setUser only changes the reference in memory; the user_id column takes the new user's id
     * once the card is stored again.
     */
    @DatabaseField(foreign = true, foreignAutoRefresh = true, columnName = "user_id")
    private User user;
    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    private InstantPrize instantPrize;
    @DatabaseField
    private String webviewUrl;

    public InstantPrizeCard() {
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public InstantPrize getInstantPrize() {
        return instantPrize;
    }

    public String getWebviewUrl() {
        return webviewUrl;
    }

    public static class RedemptionInfo extends BaseEntity {
        public RedemptionInfo() {
        }
    }
}
