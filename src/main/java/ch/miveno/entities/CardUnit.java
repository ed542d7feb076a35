/*
 * Maps a deal's card to a database row whose card number and deal server id are unique together,
 * with its image loaded from its own table whenever the card unit is read.
 */
package ch.miveno.entities;

import com.j256.ormlite.field.DatabaseField;

import net.vplay.util.dao.entity.BaseEntity;

/**
 * One card of a deal's set, such as card 3 of deal 12.
 */
public class CardUnit extends BaseEntity {
    @DatabaseField(uniqueCombo = true)
    private int number;
    @DatabaseField(columnName = "deal_server_id", uniqueCombo = true)
    private long dealServerId;
    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    private Image image;

    public CardUnit() {
    }

    public int getNumber() {
        return number;
    }

    public long getDealServerId() {
        return dealServerId;
    }

    public Image getImage() {
        // Falls back to Image.EMPTY so callers never receive null.
        return image == null ? Image.EMPTY : image;
    }
}
