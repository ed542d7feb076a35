package ch.miveno.entities;

/**
 * What redeeming a code gave: a card of a card unit or an instant prize card.
 */
public class CodeRedemption {

    public enum Type {
        CARD, INSTANT_PRIZE
    }

    private Type type;
    private CardUnit cardUnit;
    private InstantPrizeCard instantPrizeCard;

    public Type getType() {
        return type;
    }

    public CardUnit getCardUnit() {
        return cardUnit;
    }

    public InstantPrizeCard getInstantPrizeCard() {
        return instantPrizeCard;
    }
}
