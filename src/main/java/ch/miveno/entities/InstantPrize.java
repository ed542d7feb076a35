/*
 * Maps an instant prize whose card image is loaded along with it; getImageCard returns Image.EMPTY
 * instead of null when no image is linked.
 */
package ch.miveno.entities;

import com.j256.ormlite.field.DatabaseField;

import net.vplay.util.dao.entity.ServerEntity;

public class InstantPrize extends ServerEntity {
    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    private Image imageCard;

    public InstantPrize() {
    }

    public Image getImageCard() {
        return imageCard == null ? Image.EMPTY : imageCard;
    }
}
