package ch.miveno.entities;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

import net.vplay.util.dao.entity.ServerEntity;

/**
 * Cards passing between two users. Each trade card names the user who gives it.
 */
public class Trade extends ServerEntity {

    public enum State {
        SENT, ACCEPTED, CANCELLED, DECLINED, SUGGESTED
    }

    @DatabaseField(foreign = true, foreignAutoRefresh = true, columnName = "from_user_id")
    private User fromUser;
    @DatabaseField(foreign = true, foreignAutoRefresh = true, columnName = "to_user_id")
    private User toUser;
    @DatabaseField(columnName = "state")
    private State state;
    @DatabaseField(columnName = "time_updated")
    private Date timeUpdated;
    @ForeignCollectionField(eager = true, foreignFieldName = "trade")
    private Collection<Card> tradeCards;

    public Trade() {
    }

    public User getFromUser() {
        return fromUser;
    }

    public void setFromUser(User fromUser) {
        this.fromUser = fromUser;
    }

    public User getToUser() {
        return toUser;
    }

    public void setToUser(User toUser) {
        this.toUser = toUser;
    }

    public State getState() {
        return state;
    }

    public void setState(State state) {
        this.state = state;
    }

    public void setTimeUpdated(Date timeUpdated) {
        this.timeUpdated = timeUpdated;
    }

    public void setTradeCards(Collection<Card> tradeCards) {
        this.tradeCards = tradeCards;
    }

    /** The cards the receiving user gets: those the sending user gives. */
    public Collection<Card> getToUserCards() {
        return cardsGivenBy(fromUser);
    }

    /** The cards the sending user gets: those the receiving user gives. */
    public Collection<Card> getFromUserCards() {
        return cardsGivenBy(toUser);
    }

    /** The party of this trade that is not the given user. */
    public User getOtherUser(long userServerId) {
        return toUser.getServerId() == userServerId ? fromUser : toUser;
    }

    private Collection<Card> cardsGivenBy(User user) {
        Collection<Card> result = new ArrayList<>();
        if (tradeCards != null) {
            for (Card card : tradeCards) {
                if (card.getUserServerId() == user.getServerId()) {
                    result.add(card);
                }
            }
        }
        return result;
    }

    /** A card in a trade, given by the user it names. */
    @DatabaseTable(tableName = "trade_card")
    public static class Card extends ch.miveno.entities.Card {
        @JsonIgnore
        @DatabaseField(foreign = true, uniqueCombo = true)
        private Trade trade;

        public Card() {
        }

        public void setTrade(Trade trade) {
            this.trade = trade;
        }
    }
}
