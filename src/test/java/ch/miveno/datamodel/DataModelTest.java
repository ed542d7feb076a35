/*
 * Runs the DataModel calls the app makes against a local server. Each test calls the model and
 * waits until the result has reached the session database or the screen. It then asserts on stored
 * rows, toasts or dialogs. Several tests switch users with logout and login to act on both sides
 * of a request, gift or redeemed code. Orders need their server id before they can be marked paid.
 */
package ch.miveno.datamodel;

import ch.miveno.android.AppTestCase;
import ch.miveno.android.R;
import ch.miveno.dao.MivenoDao;
import ch.miveno.entities.CardUnit;
import ch.miveno.entities.Deal;
import ch.miveno.entities.Order;
import ch.miveno.entities.User;
import ch.miveno.entities.UserFriendRequest;

import org.junit.Before;
import org.junit.Test;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * DataModel, as the application builds it, against the API stand-in.
 */
public class DataModelTest extends AppTestCase {
    private DataModel model;
    private MivenoDao dao;

    @Before
    public void setUp() {
        // The app is started here, because later calls to the model need it running.
        startApp();
        model = app().getApiClient();
        dao = app().getSession();
    }

    private CardUnit unit(long dealId, int number) throws Exception {
        return app().getObjectMapper().readValue("{\"dealServerId\":" + dealId + ",\"number\":" + number + "}",
                CardUnit.class);
    }

    private void until(String what, Callable<Boolean> condition) {
        waitFor(what, condition);
        // settle runs after the condition holds, so toasts, dialogs and other follow-up work
        // queued by the answer have run before the asserts.
        settle();
    }

    @Test
    public void loginChecksThePassword() {
        model.login("anna@miveno.ch", "falsch");
        until("refusal", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return toastText().equals(string(R.string.login_failed));
            }
        });
        assertFalse(app().isAuthenticated());

        login("anna@miveno.ch", "anna1234");
        assertEquals("Anna Muster", dao.getCurrentUser().getName());
    }

    @Test
    public void aRegisteredUserIsLoggedInUntilLogout() {
        model.register("Dora", "dora@miveno.ch", "dora1234");
        until("registration", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return app().isLoggedIn() && dao.getCurrentUser() != null;
            }
        });
        assertEquals("dora@miveno.ch", dao.getCurrentUser().getEmail());

        model.logout();
        until("logout", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // A logout clears both the authentication and the session's current user id, which
                // is 0 afterwards.
                return !app().isAuthenticated() && dao.getCurrentUserId() == 0;
            }
        });
    }

    @Test
    public void dealsAndCategoriesAreStored() {
        model.loadDeals();
        model.loadCategories();
        until("deals", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return dao.getAllDeals().size() == 4 && dao.getCategories().size() == 2;
            }
        });
        Deal shirt = dao.getDealById(3);
        // The third deal's first option carries two values.
        assertEquals(2, shirt.getOptions().iterator().next().getValues().size());
        assertEquals("Essen & Trinken", dao.getCategory(1).getName());
    }

    @Test
    public void aCodeGivesACardOnceAndIsRefusedAfter() throws Exception {
        login("anna@miveno.ch", "anna1234");
        final CardUnit unit = unit(4, 1);
        model.redeemCode("MIV0007");
        until("card", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return dao.getCardQuantity(unit, 1) == 1;
            }
        });

        model.redeemCode("MIV0007");
        settle();
        // The code is refused for the user who redeemed it, with its own message.
        assertEquals(string(R.string.code_already_used_by_you), dialogText());
        model.redeemCode("NIX0000");
        settle();
        assertEquals(string(R.string.code_does_not_exist), dialogText());

        model.logout();
        settle();
        login("ben@miveno.ch", "ben12345");
        model.redeemCode("MIV0007");
        settle();
        // A different user gets the general already-used message for the same code.
        assertEquals(string(R.string.code_already_used), dialogText());
    }

    @Test
    public void aGiftMovesTheCardToTheFriend() throws Exception {
        login("anna@miveno.ch", "anna1234");
        // The receiver is loaded first so a stored user row exists to pass to tradeCard.
        model.loadUser(2);
        until("Ben", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return dao.getByServerId(User.class, 2) != null;
            }
        });
        model.loadCardsForUser(1);
        settle();
        final CardUnit unit = unit(1, 1);
        assertEquals(2, dao.getCardQuantity(unit, 1));

        // true only says the gift was started; the move itself is awaited below, as the sender's
        // quantity drops from 2 to 1.
        assertTrue(model.tradeCard(unit, dao.getByServerId(User.class, 2)));
        until("gift", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return dao.getCardQuantity(unit, 1) == 1;
            }
        });
        assertEquals(string(R.string.msg_send_card_success), toastText());
        // The receiver's cards are loaded separately, and the gifted card then shows for user 2.
        model.loadCardsForUser(2);
        until("Ben's cards", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return dao.getCardQuantity(unit, 2) == 1;
            }
        });
    }

    @Test
    public void anAcceptedFriendRequestMakesFriends() {
        login("carla@miveno.ch", "carla123");
        model.loadUser(1);
        until("Anna", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return dao.getByServerId(User.class, 1) != null;
            }
        });
        model.sendFriendRequest(dao.getByServerId(User.class, 1));
        settle();
        model.logout();
        settle();

        login("anna@miveno.ch", "anna1234");
        model.loadFriendRequests(1);
        until("request", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !dao.getCurrentUser().getFriendRequests().isEmpty();
            }
        });
        UserFriendRequest request = dao.getCurrentUser().getFriendRequests().iterator().next();
        model.acceptFriendRequest(request);
        until("friendship", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return dao.areFriends(dao.getCurrentUser(), dao.getByServerId(User.class, 3));
            }
        });
        // Accepting the request removes it from the current user's list.
        assertTrue(dao.getCurrentUser().getFriendRequests().isEmpty());
    }

    @Test
    public void anOrderIsCreatedAndPaid() {
        login("anna@miveno.ch", "anna1234");
        model.loadDeals();
        until("deals", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return dao.getDealById(1) != null;
            }
        });
        final Deal pizza = dao.getDealById(1);
        model.loadDealProducts(pizza);
        until("products", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return dao.findProduct(pizza.getDbId(), null) != null;
            }
        });
        // The order is returned at once; it only gets a server id once the server has answered.
        final Order order = model.createOrder(pizza);
        until("order on the server", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return dao.findById(Order.class, order.getDbId()).getServerId() > 0;
            }
        });
        // The order object is refreshed so it carries the server id written to its row before it
        // is marked paid.
        dao.refresh(order);
        model.markOrderPaid(order);
        until("payment", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return dao.findById(Order.class, order.getDbId()).getStatus() == Order.Status.PAID;
            }
        });
        assertEquals("Bezahlt", dao.findById(Order.class, order.getDbId()).getStatusFormatted().toString());
    }

    @Test
    public void anImageIsFetchedIntoTheCache() {
        final String url = "http://127.0.0.1:18089/img/deal1-card1-mdpi.png";
        // The image is fetched from the local server; the wait ends once the cache returns it.
        app().cacheImage(url);
        until("image", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return app().getCachedImage(url) != null;
            }
        });
    }
}
