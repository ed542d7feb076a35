/*
 * Each call builds an ApiRequest, and send runs it in three stages. perform does the blocking
 * HttpURLConnection exchange on the request pool, deliver turns the outcome into data or an
 * ApiError on the response executor, and the listener and onRequestFinished then run on the main
 * executor. The raw image calls skip JSON and error mapping and fill a RawResponseCallback
 * instead. Request paths are appended to a base URL that always ends in a slash.
 */
package ch.miveno.api.client;

import ch.miveno.api.ApiRequest;
import ch.miveno.api.callback.RawResponseCallback;
import ch.miveno.api.callback.ResponseListener;
import ch.miveno.entities.ApiError;
import ch.miveno.entities.CardUnit;
import ch.miveno.entities.Card;
import ch.miveno.entities.Category;
import ch.miveno.entities.CodeRedemption;
import ch.miveno.entities.Credit;
import ch.miveno.entities.Deal;
import ch.miveno.entities.DealLike;
import ch.miveno.entities.DealOption;
import ch.miveno.entities.ImageUploadData;
import ch.miveno.entities.InstantPrizeCard;
import ch.miveno.entities.Notification;
import ch.miveno.entities.Order;
import ch.miveno.entities.PaymentMean;
import ch.miveno.entities.Product;
import ch.miveno.entities.Trade;
import ch.miveno.entities.User;
import ch.miveno.entities.UserFriendRequest;
import ch.miveno.entities.UserFriendship;
import ch.miveno.entities.UserSettings;

import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * HTTP client of the Miveno API. Requests run on the request pool, answers are read on the
 * response thread one at a time, and listeners and hooks are called through the main executor.
 * Failures reach listeners as ApiError: the server's own code when its answer names one, else 1
 * bad request, 2 unauthorized, 3 not found, 4 forbidden, 0 server error, -1 unreadable JSON, -2 no
 * connection, -3 cancelled.
 */
public class ApiClient {
    private final Logger logger = Logger.getLogger("ApiClient");

    private final String baseUrl;
    private final Executor executor;
    private final ExecutorService requestExecutor;
    /**
     * Every JSON answer is parsed here, not on the request pool or the main executor.
     */
    private final ExecutorService responseExecutor;
    private final ObjectMapper objectMapper;
    private final String userAgent;
    /**
     * Used as both the connect and read timeout of every connection, raw ones included. It is read
     * when perform runs, so a change affects connections opened later.
     */
    private int timeoutMs = 30000;

    public ApiClient(String baseUrl, Executor executor, ExecutorService requestExecutor,
                     ExecutorService responseExecutor, ObjectMapper objectMapper, String userAgent) {
        // Normalised so relative paths append directly: a base ending in api gives api/deals for
        // the path deals.
        this.baseUrl = baseUrl.endsWith("/") ? baseUrl : baseUrl + "/";
        this.executor = executor;
        this.requestExecutor = requestExecutor;
        this.responseExecutor = responseExecutor;
        this.objectMapper = objectMapper;
        this.userAgent = userAgent;
    }

    /** Connect and read timeout of each request. */
    public void setTimeout(int timeoutMs) {
        this.timeoutMs = timeoutMs;
    }

    /** Called on the main thread each time a request is sent. */
    protected void onRequestStarted(ApiRequest request) {
    }

    /** Called on the main thread after the listener of a request has had its answer. */
    protected void onRequestFinished(ApiRequest request) {
    }

    //region requests

    public void send(final ApiRequest request) {
        // Counted on the calling thread before any work is queued, so the listener and toString
        // see the count including this send.
        request.attempts++;
        // A resend clears a cancel made during an earlier attempt.
        request.cancelled = false;
        // Posted to the main executor, so the hook runs after send returns, not necessarily before
        // the HTTP exchange starts.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                onRequestStarted(request);
            }
        });
        requestExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // The body is serialised on the request thread. A body the mapper cannot write
                // throws IllegalArgumentException here, which ends this task before any response
                // is queued.
                final Response response = perform(request.method, baseUrl + request.path, jsonBody(request.body),
                        "application/json");
                responseExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        deliver(request, response);
                    }
                });
            }
        });
    }

    /** The listener of a cancelled request gets error -3 instead of the answer. */
    public void cancel(ApiRequest request) {
        // Only sets a flag: the HTTP exchange still completes. deliver checks the flag on the main
        // thread just before calling the listener, so a cancel up to that moment takes effect.
        request.cancelled = true;
    }

    private byte[] jsonBody(Object body) {
        try {
            // A null body gives null bytes, and perform then opens no output stream and sets no
            // Content-Type.
            return body == null ? null : objectMapper.writeValueAsBytes(body);
        } catch (IOException e) {
            throw new IllegalArgumentException("request body cannot be written as JSON", e);
        }
    }

    /** Reads the answer on the response thread and hands it to the listener on the main thread. */
    @SuppressWarnings("unchecked")
    private void deliver(final ApiRequest request, Response response) {
        Object data = null;
        ApiError error = null;
        // Checked in order: transport failure, then a non-2xx status, then parsing. A 2xx answer
        // with no responseType or an empty body succeeds with null data; for example 204 with no
        // body gives onSuccess(204, null).
        if (response.exception != null) {
            error = new ApiError(-2, 0, "no connection to " + baseUrl, response.exception);
        } else if (response.status / 100 != 2) {
            error = readError(response);
        } else if (request.responseType != null && response.body.length > 0) {
            try {
                data = objectMapper.readValue(response.body, request.responseType);
            } catch (IOException e) {
                error = new ApiError(-1, response.status, "unreadable answer: " + e.getMessage(), e);
            }
        }
        final Object result = data;
        final ApiError failure = error;
        final int status = response.status;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                ResponseListener<Object> listener = (ResponseListener<Object>) request.listener;
                // Cancellation wins over both success and error. It reports the status that came
                // back, or 0 after a connection failure.
                if (request.cancelled) {
                    listener.onError(new ApiError(-3, status, "cancelled", null), request);
                } else if (failure != null) {
                    listener.onError(failure, request);
                } else {
                    listener.onSuccess(status, result, request);
                }
                // Runs after each of the three outcomes.
                onRequestFinished(request);
            }
        });
    }

    private ApiError readError(Response response) {
        String message = "HTTP " + response.status;
        int code;
        switch (response.status) {
            case 400:
                code = 1;
                break;
            case 401:
                code = 2;
                break;
            case 403:
                code = 4;
                break;
            case 404:
                code = 3;
                break;
            default:
                code = 0;
                break;
        }
        try {
            // An answer that is not JSON throws here and is only logged, so the code from the
            // status and the message "HTTP " plus the status are kept.
            JsonNode node = objectMapper.readTree(response.body);
            if (node != null && node.hasNonNull("message")) {
                message = node.get("message").asText();
            }
            // The status alone yields codes 0 to 4, so only a server code above 4 replaces them.
            // path gives a missing node whose asInt is 0 when there is no code. Example: 400 with
            // {"code":17} gives 17, while 400 with {"code":2} stays 1.
            if (node != null && node.path("code").asInt() > 4) {
                code = node.get("code").asInt();
            }
        } catch (IOException e) {
            logger.log(Level.FINE, "error answer without JSON", e);
        }
        return new ApiError(code, response.status, message, null);
    }

    private Response perform(String method, String url, byte[] body, String contentType) {
        Response response = new Response();
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(timeoutMs);
            connection.setReadTimeout(timeoutMs);
            connection.setRequestMethod(method);
            connection.setRequestProperty("User-Agent", userAgent);
            connection.setRequestProperty("Accept", "application/json");
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", contentType);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body);
                }
            }
            response.status = connection.getResponseCode();
            // A status of 400 or more carries its body on the error stream, which can be null; the
            // response then keeps an empty body.
            InputStream in = response.status < 400 ? connection.getInputStream() : connection.getErrorStream();
            response.body = in == null ? new byte[0] : readAll(in);
        } catch (IOException e) {
            // Any I/O failure, timeouts included, is kept here. deliver turns it into error -2 and
            // complete into success false, whatever status was read before it.
            response.exception = e;
        } finally {
            if (connection != null) {
                // Disconnects on success and failure alike, after the body has been read in full.
                connection.disconnect();
            }
        }
        return response;
    }

    /**
     * Reads to the end of the stream into memory in 8 KB chunks and closes the stream in every
     * case.
     */
    private static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    private static class Response {
        int status;
        /**
         * Starts empty so deliver and complete can read its length without a null check.
         */
        byte[] body = new byte[0];
        IOException exception;
    }

    /**
     * Builds and sends at once. The returned request lets a caller cancel or resend it.
     */
    private ApiRequest request(String method, String path, Object body, JavaType type, ResponseListener<?> listener) {
        ApiRequest request = new ApiRequest(method, path, body, type, listener);
        send(request);
        return request;
    }

    private ApiRequest get(String path, JavaType type, ResponseListener<?> listener) {
        return request("GET", path, null, type, listener);
    }

    private JavaType type(Class<?> type) {
        return objectMapper.getTypeFactory().constructType(type);
    }

    /**
     * List endpoints are read as a Collection of the element type, and the mapper picks the
     * concrete collection class.
     */
    private JavaType collection(Class<?> type) {
        return objectMapper.getTypeFactory().constructCollectionType(Collection.class, type);
    }

    /**
     * Keys and values alternate: json("email", e, "password", p) gives an insertion-ordered map
     * written as {"email":e,"password":p}. A null value stays in the map as null.
     */
    private static Map<String, Object> json(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    private static String encode(CharSequence text) {
        try {
            // Form encoding, so a space becomes a plus: "a b" gives "a+b".
            return URLEncoder.encode(text.toString(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform supports UTF-8, so this branch is not reached in practice.
            throw new IllegalStateException(e);
        }
    }

    private static String joined(Collection<?> values) {
        StringBuilder result = new StringBuilder();
        for (Object value : values) {
            // Values are written with toString and joined by commas: a and b give "a,b", and an
            // empty collection gives "".
            result.append(result.length() > 0 ? "," : "").append(value);
        }
        return result.toString();
    }

    //endregion

    //region raw requests

    /** A plain GET of an absolute URL, such as an image. */
    public void requestImage(final String url, final RawResponseCallback<ApiRequest> callback) {
        requestExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // No ApiRequest is made, so onRequestStarted and onRequestFinished do not run and
                // the call cannot be cancelled. The raw status and bytes go straight to the
                // callback.
                complete(callback, perform("GET", url, null, null));
            }
        });
    }

    /** Stores the image on the upload server under keyPrefix plus the key of the upload data. */
    public void uploadImage(String baseUrl, String keyPrefix, FileInputStream in, final String contentType,
                            ImageUploadData data, final RawResponseCallback<ApiRequest> callback) throws IOException {
        // The whole file is read on the calling thread before anything is queued, and readAll
        // closes the stream. A read failure is thrown to the caller instead of reaching the
        // callback.
        final byte[] image = readAll(in);
        // Example: base u, prefix p/ and key k give u/p/k. The prefix is appended as given, so it
        // must bring its own separator.
        final String url = (baseUrl.endsWith("/") ? baseUrl : baseUrl + "/") + keyPrefix + data.getKey();
        requestExecutor.execute(new Runnable() {
            @Override
            public void run() {
                complete(callback, perform("PUT", url, image, contentType));
            }
        });
    }

    private void complete(final RawResponseCallback<ApiRequest> callback, Response response) {
        callback.status = response.status;
        callback.body = response.body;
        callback.exception = response.exception;
        // Both a transport failure and a non-2xx status give false. All four fields are set on the
        // request thread before onComplete is posted to the main executor.
        callback.success = response.exception == null && response.status / 100 == 2;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                callback.onComplete();
            }
        });
    }

    //endregion

    //region account

    public void login(String userId, String password, ResponseListener<Void> listener) {
        // No response type, so any 2xx answer succeeds with null data.
        request("POST", "auth/login", json("email", userId, "password", password), null, listener);
    }

    public void loginWithToken(String token, ResponseListener<Void> listener) {
        ApiRequest request = new ApiRequest("POST", "auth/token", json("token", token), null, listener);
        // The token is kept on the request as well as in the body, so whoever receives the request
        // can read back which token was used.
        request.usesToken = true;
        request.token = token;
        send(request);
    }

    public void loginWithFacebook(String fbToken, ResponseListener<Void> listener) {
        ApiRequest request = new ApiRequest("POST", "auth/facebook", json("token", fbToken), null, listener);
        request.usesFacebook = true;
        request.facebookToken = fbToken;
        send(request);
    }

    public void logout(ResponseListener<Void> listener) {
        request("POST", "auth/logout", null, null, listener);
    }

    public void register(String name, String userId, String password, ResponseListener<User> listener) {
        request("POST", "users", json("name", name, "email", userId, "password", password), type(User.class),
                listener);
    }

    /** Gives the existing account currentUserId, such as an anonymous one, a name, email and password. */
    public void registerForUser(String name, String userId, String password, long currentUserId,
                                ResponseListener<User> listener) {
        // The existing account's id goes in the path, and the updated User comes back.
        request("PUT", "users/" + currentUserId + "/register", json("name", name, "email", userId, "password",
                password), type(User.class), listener);
    }

    /** Registers an anonymous account for a device token. */
    public void registerWithEmail(String token, ResponseListener<User> listener) {
        ApiRequest request = new ApiRequest("POST", "users/device", json("token", token), type(User.class), listener);
        request.usesToken = true;
        request.token = token;
        send(request);
    }

    public void registerWithFacebook(String fbToken, ResponseListener<User> listener) {
        ApiRequest request = new ApiRequest("POST", "users/facebook", json("token", fbToken), type(User.class),
                listener);
        request.usesFacebook = true;
        request.facebookToken = fbToken;
        send(request);
    }

    public ApiRequest connectFacebook(String fbToken, long userId, ResponseListener<User> listener) {
        return request("PUT", "users/" + userId + "/facebook", json("token", fbToken), type(User.class), listener);
    }

    public void loadCurrentUser(ResponseListener<User> listener) {
        get("users/me", type(User.class), listener);
    }

    public void loadUser(long userId, ResponseListener<User> listener) {
        get("users/" + userId, type(User.class), listener);
    }

    public void updateUser(User user, ResponseListener<User> listener) {
        request("PUT", "users/me", user, type(User.class), listener);
    }

    public ApiRequest searchUsers(String query, ResponseListener<List<User>> listener) {
        // The query is form-encoded, and the answer is read as a List instead of the Collection
        // used by the other list calls.
        return get("users?query=" + encode(query),
                objectMapper.getTypeFactory().constructCollectionType(List.class, User.class), listener);
    }

    public void loadUserSettings(ResponseListener<UserSettings> listener) {
        get("users/me/settings", type(UserSettings.class), listener);
    }

    public void updateSettings(UserSettings settings, ResponseListener<UserSettings> listener) {
        request("PUT", "users/me/settings", settings, type(UserSettings.class), listener);
    }

    public void setProfilePicture(String key, ResponseListener<User> listener) {
        request("PUT", "users/me/picture", json("key", key), type(User.class), listener);
    }

    public void loadImageUploadData(ResponseListener<ImageUploadData> listener) {
        get("users/me/picture/upload", type(ImageUploadData.class), listener);
    }

    //endregion

    //region friends

    public void loadFriends(long userId, ResponseListener<Collection<UserFriendship>> listener) {
        get("users/" + userId + "/friends", collection(UserFriendship.class), listener);
    }

    public void removeFriend(long friendId, ResponseListener<Void> listener) {
        request("DELETE", "users/me/friends/" + friendId, null, null, listener);
    }

    public void loadFriendRequests(long userId, ResponseListener<Collection<UserFriendRequest>> listener) {
        get("users/" + userId + "/friendrequests", collection(UserFriendRequest.class), listener);
    }

    public void sendFriendRequest(long addresseeId, ResponseListener<UserFriendRequest> listener) {
        // Only the addressee goes in the body; the sender is the current user named by "me" in the
        // path.
        request("POST", "users/me/friendrequests", json("addresseeServerId", addresseeId),
                type(UserFriendRequest.class), listener);
    }

    public void acceptFriendRequest(long requesterId, ResponseListener<UserFriendship> listener) {
        request("POST", "users/me/friendrequests/" + requesterId + "/accept", null, type(UserFriendship.class),
                listener);
    }

    /** Deletes the request between the current user and the other user, in either direction. */
    public void deleteFriendRequest(long otherUserId, ResponseListener<Void> listener) {
        request("DELETE", "users/me/friendrequests/" + otherUserId, null, null, listener);
    }

    //endregion

    //region deals and cards

    public void loadDeals(ResponseListener<Collection<Deal>> listener) {
        get("deals", collection(Deal.class), listener);
    }

    public void loadDeal(long dealId, ResponseListener<Deal> listener) {
        get("deals/" + dealId, type(Deal.class), listener);
    }

    public void loadCategories(ResponseListener<Collection<Category>> listener) {
        get("categories", collection(Category.class), listener);
    }

    public void loadDealLikes(long userId, ResponseListener<Collection<DealLike>> listener) {
        get("users/" + userId + "/likes", collection(DealLike.class), listener);
    }

    public void likeDeal(DealLike like, ResponseListener<DealLike> listener) {
        request("POST", "users/me/likes", like, type(DealLike.class), listener);
    }

    public void unlikeDeal(long dealId, ResponseListener<Void> listener) {
        request("DELETE", "users/me/likes/" + dealId, null, null, listener);
    }

    public void loadDealProducts(long dealId, ResponseListener<Collection<Product>> listener) {
        get("deals/" + dealId + "/products", collection(Product.class), listener);
    }

    /** The deal's products that carry every one of the given option values. */
    public void loadDealOptions(long dealId, Collection<DealOption.Value> combination,
                                ResponseListener<Collection<Product>> listener) {
        // Joins the option values' server ids with commas: ids 3 and 7 give values=3,7. An empty
        // combination sends values= with nothing after it.
        StringBuilder values = new StringBuilder();
        for (DealOption.Value value : combination) {
            values.append(values.length() > 0 ? "," : "").append(value.getServerId());
        }
        get("deals/" + dealId + "/products?values=" + values, collection(Product.class), listener);
    }

    public void loadCardUnits(ResponseListener<Collection<CardUnit>> listener) {
        get("cardunits", collection(CardUnit.class), listener);
    }

    public void loadCardUnitsForDeal(long dealId, ResponseListener<Collection<CardUnit>> listener) {
        get("deals/" + dealId + "/cardunits", collection(CardUnit.class), listener);
    }

    public void loadCardsForUser(long userId, ResponseListener<Collection<Card>> listener) {
        get("users/" + userId + "/cards", collection(Card.class), listener);
    }

    public void loadCardsForDeal(long userId, long dealId, ResponseListener<Collection<Card>> listener) {
        get("users/" + userId + "/cards?deal=" + dealId, collection(Card.class), listener);
    }

    public void redeemCode(CharSequence code, ResponseListener<CodeRedemption> listener) {
        request("POST", "codes/redeem", json("code", code.toString()), type(CodeRedemption.class), listener);
    }

    public void loadCredits(long userId, ResponseListener<Collection<Credit>> listener) {
        get("users/" + userId + "/credits", collection(Credit.class), listener);
    }

    public void redeemCredit(long userId, long creditId, ResponseListener<Credit> listener) {
        request("POST", "users/" + userId + "/credits/" + creditId + "/redeem", null, type(Credit.class), listener);
    }

    public void loadInstantPrizeCards(ResponseListener<Collection<InstantPrizeCard>> listener) {
        get("users/me/instantprizes", collection(InstantPrizeCard.class), listener);
    }

    //endregion

    //region notifications

    public void loadNotifications(ResponseListener<Collection<Notification>> listener) {
        get("notifications", collection(Notification.class), listener);
    }

    /** Notifications filtered by unread state and code; a null filter is left out. */
    public void queryNotifications(Boolean unread, Notification.MessageCode code,
                                   ResponseListener<Collection<Notification>> listener) {
        get("notifications?unread=" + (unread == null ? "" : unread) + "&code=" + (code == null ? "" : code),
                collection(Notification.class), listener);
    }

    /** Sets the seen and consumed flags of a notification; a null flag stays as it is. */
    public void updateNotification(long id, Boolean seen, Boolean consumed, ResponseListener<Notification> listener) {
        request("PUT", "notifications/" + id, json("seen", seen, "consumed", consumed), type(Notification.class),
                listener);
    }

    //endregion

    //region orders and payment

    public ApiRequest loadOrders(ResponseListener<Collection<Order>> listener) {
        return get("users/me/orders", collection(Order.class), listener);
    }

    public void loadOrder(long orderId, ResponseListener<Order> listener) {
        get("orders/" + orderId, type(Order.class), listener);
    }

    public void createOrder(Order order, ResponseListener<Order> listener) {
        request("POST", "orders", order, type(Order.class), listener);
    }

    public void updateOrder(Order order, ResponseListener<Order> listener) {
        // The order's server id picks the path, and the whole order is sent as the body.
        request("PUT", "orders/" + order.getServerId(), order, type(Order.class), listener);
    }

    public ApiRequest loadPaymentMeans(ResponseListener<Collection<PaymentMean>> listener) {
        return get("users/me/paymentmeans", collection(PaymentMean.class), listener);
    }

    public void addPaymentMean(PaymentMean paymentMean, ResponseListener<PaymentMean> listener) {
        request("POST", "users/me/paymentmeans", paymentMean, type(PaymentMean.class), listener);
    }

    public void deletePaymentMean(long id, ResponseListener<PaymentMean> listener) {
        // This DELETE still reads a PaymentMean from the answer; an empty body gives null data.
        request("DELETE", "users/me/paymentmeans/" + id, null, type(PaymentMean.class), listener);
    }

    //endregion

    //region trades

    public void createTrade(Trade trade, ResponseListener<Trade> listener) {
        request("POST", "trades", trade, type(Trade.class), listener);
    }

    /** Moves the trade to the given state. */
    public void updateTrade(long tradeId, Trade.State action, ResponseListener<Trade> listener) {
        // The state goes in the JSON body as the mapper writes the enum value.
        request("PUT", "trades/" + tradeId, json("state", action), type(Trade.class), listener);
    }

    /** Trades the current user receives, in the given states. */
    public ApiRequest loadIncomingTrades(ResponseListener<Collection<Trade>> listener, Trade.State... states) {
        // The states are joined with commas by their toString; no states give a bare "states=".
        return get("trades/incoming?states=" + joined(java.util.Arrays.asList(states)), collection(Trade.class),
                listener);
    }

    /** Trades the current user sends, in the given states. */
    public ApiRequest loadOutgoingTrades(ResponseListener<Collection<Trade>> listener, Trade.State... states) {
        return get("trades/outgoing?states=" + joined(java.util.Arrays.asList(states)), collection(Trade.class),
                listener);
    }

    //endregion
}
