/*
 * Checks the DAO queries against rows written through the session, with entities parsed from JSON
 * literals as the server would send them. Each test saves a small set of deals, cards, users,
 * trades or notifications. It then asserts what the queries return, in which order and for which
 * user. The current user id set on the DAO decides which side of cards and trades counts as
 * "mine". The last test shows how rows absent from a server answer are removed only inside a
 * column filter.
 */
package ch.miveno.dao;

import ch.miveno.android.AppTestCase;
import ch.miveno.entities.Card;
import ch.miveno.entities.CardUnit;
import ch.miveno.entities.Category;
import ch.miveno.entities.Deal;
import ch.miveno.entities.Notification;
import ch.miveno.entities.Trade;
import ch.miveno.entities.User;
import ch.miveno.entities.UserFriendRequest;
import ch.miveno.entities.UserFriendship;

import org.junit.Before;
import org.junit.Test;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The queries the screens rest on, on the database DataModel builds. Rows are stored as they come
 * from the server's JSON.
 */
public class MivenoDaoTest extends AppTestCase {
    private MivenoDao dao;

    @Before
    public void setUp() {
        // The session is the DAO the app uses, so these queries run on the app's own database.
        dao = app().getSession();
    }

    private <T> T json(Class<T> type, String json) throws IOException {
        // Every single quote becomes a double quote, so the test JSON can be written inside Java
        // strings without escapes.
        return app().getObjectMapper().readValue(json.replace('\'', '"'), type);
    }

    private List<String> names(Collection<? extends Deal> deals) {
        List<String> names = new ArrayList<>();
        for (Deal deal : deals) {
            names.add(deal.getName());
        }
        return names;
    }

    private User user(long id, String name) throws IOException {
        User user = json(User.class, "{'id':" + id + ",'name':'" + name + "'}");
        dao.save(user);
        // The user is read back by server id so the returned object is the stored row with its
        // database id, which later friendship and trade tests pass to queries.
        return dao.getByServerId(User.class, id);
    }

    private Card card(long dealId, int number, int quantity, long userId) throws IOException {
        return json(Card.class, "{'dealServerId':" + dealId + ",'number':" + number + ",'quantity':" + quantity
                + ",'userServerId':" + userId + "}");
    }

    @Test
    public void dealsByCategoryPutFeaturedFirstAndSearchMatchesNameOrNumber() throws IOException {
        dao.saveAll(Deal.class, Arrays.asList(
                json(Deal.class, "{'id':1,'number':3,'name':'Pizza','categoryId':7}"),
                json(Deal.class, "{'id':2,'number':1,'name':'Kino','categoryId':7}"),
                json(Deal.class, "{'id':3,'number':2,'name':'Pasta','categoryId':7,'featured':true}"),
                json(Deal.class, "{'id':4,'number':12,'name':'Wein','categoryId':8}")));
        Category category = json(Category.class, "{'id':7,'name':'Essen'}");

        // Category 7 holds three deals; the featured one comes first, then the rest by number (1
        // before 3), and the deal of category 8 is left out.
        assertEquals(Arrays.asList("Pasta", "Kino", "Pizza"), names(dao.getDealsByCategory(category)));
        // Pizza before Pasta shows that search does not put featured deals first as the category
        // list does.
        assertEquals(Arrays.asList("Pizza", "Pasta"), names(dao.searchDeals("P")));
        // A query of digits matches the deal number 12, though no name contains it.
        assertEquals(Arrays.asList("Wein"), names(dao.searchDeals("12")));
        assertEquals(4, dao.getAllDeals().size());
    }

    @Test
    public void savingTheSameServerEntityAgainUpdatesItsRow() throws IOException {
        dao.save(json(Deal.class, "{'id':5,'number':1,'name':'Alt'}"));
        dao.save(json(Deal.class, "{'id':5,'number':1,'name':'Neu'}"));

        // The second save with the same server id replaces the name, leaving one row.
        assertEquals(Arrays.asList("Neu"), names(dao.getAllDeals()));
    }

    @Test
    public void aDealIsCompleteWithExactlyFourHeldCards() throws IOException {
        dao.setCurrentUserId(9);
        Deal deal = json(Deal.class, "{'id':1,'number':1,'name':'Pizza'}");
        CardUnit unit = json(CardUnit.class, "{'dealServerId':1,'number':2}");
        dao.saveAll(Card.class, Arrays.asList(card(1, 1, 1, 9), card(1, 2, 3, 9), card(1, 3, 1, 9), card(1, 4, 0, 9),
                card(1, 4, 1, 8)));

        // Only the card with number 2 counts for the unit: 3 for user 9, and 0 for user 8, who
        // holds only number 4.
        assertEquals(3, dao.getCardQuantity(unit, 9));
        assertEquals(0, dao.getCardQuantity(unit, 8));
        // User 9 has numbers 1 to 3 but number 4 at quantity 0, and user 8's copy does not count,
        // so the deal is not complete.
        assertFalse(dao.isDealComplete(deal));

        dao.save(card(1, 4, 1, 9));
        // Adding number 4 completes the deal without changing the quantity of number 2.
        assertEquals(3, dao.getCardQuantity(unit, 9));
        assertTrue(dao.isDealComplete(deal));
    }

    @Test
    public void friendsAndRequestsAreFoundFromTheUsersSide() throws IOException {
        User anna = user(1, "Anna");
        User ben = user(2, "Ben");
        User carla = user(3, "Carla");
        UserFriendship friendship = json(UserFriendship.class, "{'userServerId':1,'friendServerId':2}");
        friendship.setUser(anna);
        friendship.setFriend(ben);
        dao.save(friendship);
        UserFriendRequest request = new UserFriendRequest();
        request.setRequester(carla);
        request.setRequesterServerId(3);
        request.setAddressee(anna);
        request.setAddresseeServerId(1);
        dao.save(request);

        // The friendship is stored in one direction only, from user 1 to user 2, so user 2 has no
        // friends and areFriends is false the other way round.
        assertEquals(1, dao.getFriendsOf(anna.getDbId()).size());
        assertTrue(dao.getFriendsOf(ben.getDbId()).isEmpty());
        assertTrue(dao.areFriends(anna, ben));
        assertFalse(dao.areFriends(ben, anna));
        assertEquals(1, dao.searchFriends(anna.getDbId(), "be").size());
        // Search only looks among friends, so user 3, who merely sent a request, is not found.
        assertTrue(dao.searchFriends(anna.getDbId(), "ca").isEmpty());
        assertEquals(carla.getServerId(), dao.getFriendRequesters(anna).iterator().next().getServerId());
        assertTrue(dao.hasPendingRequest(anna, carla));
        // With the addressee first and the requester second, hasPendingRequest is true but
        // hasFriendRequest is false.
        assertFalse(dao.hasFriendRequest(anna, carla));
    }

    @Test
    public void tradesAreListedByStateAndDirection() throws IOException {
        user(1, "Anna");
        user(2, "Ben");
        dao.setCurrentUserId(1);
        dao.saveAll(Trade.class, Arrays.asList(
                json(Trade.class, "{'id':1,'fromUser':{'id':2},'toUser':{'id':1},'state':'ACCEPTED','timeUpdated':3}"),
                json(Trade.class, "{'id':2,'fromUser':{'id':2},'toUser':{'id':1},'state':'SENT','timeUpdated':1}"),
                json(Trade.class, "{'id':3,'fromUser':{'id':1},'toUser':{'id':2},'state':'DECLINED','timeUpdated':2}"),
                json(Trade.class, "{'id':4,'fromUser':{'id':2},'toUser':{'id':1},'state':'SUGGESTED','timeUpdated':2}"),
                json(Trade.class, "{'id':5,'fromUser':{'id':2},'toUser':{'id':1},'state':'DECLINED','timeUpdated':5}")));

        List<Long> incoming = new ArrayList<>();
        for (Trade trade : dao.getIncomingTrades()) {
            incoming.add(trade.getServerId());
        }
        // Incoming means sent to user 1 in state SENT or ACCEPTED: suggestions and declined trades
        // are left out, and trade 2 comes before trade 1.
        assertEquals(Arrays.asList(2L, 1L), incoming);
        // The outgoing list includes user 1's declined trade, the only one user 1 sent.
        assertEquals(3L, dao.getOutgoingTrades().iterator().next().getServerId());
        assertEquals(4L, dao.getSuggestedTrades().iterator().next().getServerId());
        // The trade JSON carries only the other user's id, yet the name resolves, so the trade is
        // linked to the user row saved earlier.
        assertEquals("Ben", dao.getIncomingTrades().iterator().next().getOtherUser(1).getName());
    }

    @Test
    public void notificationsAreCountedByCodeAndState() throws IOException {
        dao.saveAll(Notification.class, Arrays.asList(
                json(Notification.class, "{'id':1,'code':'NEW_TRADE_OFFER'}"),
                json(Notification.class, "{'id':2,'code':'NEW_TRADE_OFFER','consumed':true,'seen':true}"),
                json(Notification.class, "{'id':3,'code':'TRADE_ACCEPTED'}"),
                json(Notification.class, "{'id':4,'code':'NEW_FRIEND_REQUEST','seen':true}")));

        assertEquals(2, dao.countUnconsumedNotifications(Notification.MessageCode.NEW_TRADE_OFFER,
                Notification.MessageCode.TRADE_ACCEPTED));
        // Notifications 2 and 4 are marked seen, leaving 1 and 3.
        assertEquals(2, dao.countUnseenNotifications());
        assertEquals(1, dao.getNotifications(Notification.MessageCode.NEW_TRADE_OFFER, null, false).size());
        // Null filters return every notification.
        assertEquals(4, dao.getNotifications(null, null, null).size());
    }

    @Test
    public void rowsMissingFromAnAnswerAreDeletedWithinTheFilter() throws IOException {
        user(1, "Anna");
        user(2, "Ben");
        Trade kept = json(Trade.class, "{'id':1,'fromUser':{'id':1},'toUser':{'id':2},'state':'SENT'}");
        dao.saveAll(Trade.class, Arrays.asList(kept,
                json(Trade.class, "{'id':2,'fromUser':{'id':1},'toUser':{'id':2},'state':'SENT'}"),
                json(Trade.class, "{'id':3,'fromUser':{'id':1},'toUser':{'id':2},'state':'SUGGESTED'}"),
                json(Trade.class, "{'id':4,'fromUser':{'id':2},'toUser':{'id':1},'state':'SENT'}")));

        // The filter uses the database id of user 1, not the server id, and the array value lets
        // the state match any listed state.
        dao.deleteMissing(Trade.class, Arrays.asList(kept), new String[]{"from_user_id", "state"},
                new Object[]{dao.getByServerId(User.class, 1).getDbId(), new Trade.State[]{Trade.State.SENT}});

        List<Long> left = new ArrayList<>();
        for (Trade trade : dao.queryAllOrderedBy(Trade.class, "server_id")) {
            left.add(trade.getServerId());
        }
        // Only trade 2 matched the filter and was absent from the answer, so it alone is deleted;
        // the suggestion and the trade from user 2 lie outside the filter and stay.
        assertEquals(Arrays.asList(1L, 3L, 4L), left);
    }
}
