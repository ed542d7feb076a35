package ch.miveno.entities;

import com.j256.ormlite.field.DatabaseField;

import java.util.List;

import net.vplay.util.dao.entity.ServerEntity;

/**
 * A pack a user may open. Once redeemed it holds the cards and instant prize cards it gave.
 */
public class Credit extends ServerEntity {
    @DatabaseField(columnName = "user_server_id")
    private long userServerId;
    public List<CardUnit> cards;
    public List<InstantPrizeCard> instantPrizeCards;

    public Credit() {
    }

    public boolean hasCards() {
        return cardCount() > 0;
    }

    public boolean hasInstantPrizeCards() {
        return instantPrizeCount() > 0;
    }

    public int cardCount() {
        return cards == null ? 0 : cards.size();
    }

    public int instantPrizeCount() {
        return instantPrizeCards == null ? 0 : instantPrizeCards.size();
    }
}
