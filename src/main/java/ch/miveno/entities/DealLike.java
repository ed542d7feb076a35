package ch.miveno.entities;

import com.j256.ormlite.field.DatabaseField;

import net.vplay.util.dao.entity.BaseEntity;

/**
 * A user's like of a deal, both given by server id.
 */
public class DealLike extends BaseEntity {
    @DatabaseField(columnName = "deal_server_id", uniqueCombo = true)
    private long dealServerId;
    @DatabaseField(columnName = "user_server_id", uniqueCombo = true)
    private long userServerId;

    public DealLike() {
    }

    public DealLike(long dealServerId, long userServerId) {
        this.dealServerId = dealServerId;
        this.userServerId = userServerId;
    }
}
