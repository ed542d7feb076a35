/*
 * Stand-in for the Miveno API server, which cannot be had here (see README). A small HTTP server on
 * loopback that answers the app's API from state it keeps in memory, seeded from api-data.json: it
 * keeps users and their sessions, cards, codes, credits, friends, trades, likes, notifications,
 * orders and payment means, serves the placeholder images its data names and takes uploads.
 */
package ch.miveno.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Answers the app's HTTP API from in-memory maps. The constructor loads the seed data and
 * registers routes in a list. serve then matches each request against that list and runs its
 * handler while holding this object's lock. Handlers find the caller through the session cookie,
 * change the maps and return null, PNG bytes or a value Jackson can write. Failures travel as
 * ApiException and become a JSON body with a status and a code.
 */
public class ApiServer {
    /**
     * Used by main; the constructor accepts any port, and with 0 the system picks one that baseUrl
     * then reads back.
     */
    public static final int PORT = 18089;

    private static final JsonNodeFactory JSON = JsonNodeFactory.instance;
    /**
     * Name of the query parameter that lists the trade states to return, as in
     * states=SENT,ACCEPTED.
     */
    private static final String STATES = "states";

    private final ObjectMapper mapper = new ObjectMapper();
    private final HttpServer server;
    private final String baseUrl;
    /**
     * Tried in registration order. Matcher.matches needs the whole path, so /api/users never
     * catches /api/users/me. The first route with the same method and a full match is the one run.
     */
    private final List<Route> routes = new ArrayList<>();

    /**
     * Keyed by user id; linked maps keep insertion order, so lists built from them come out in
     * seed order followed by creation order.
     */
    private final Map<Long, ObjectNode> users = new LinkedHashMap<>();
    private final Map<Long, ObjectNode> deals = new LinkedHashMap<>();
    /**
     * Products are taken out of their deals at seeding and kept here, each with a dealId field
     * pointing back.
     */
    private final Map<Long, ObjectNode> products = new LinkedHashMap<>();
    private final Map<Long, ObjectNode> instantPrizes = new LinkedHashMap<>();
    /**
     * Keyed by the code text as seeded; redemption looks up the upper-cased input, so only codes
     * seeded in upper case can be redeemed.
     */
    private final Map<String, ObjectNode> codes = new HashMap<>();
    /**
     * Session token from the cookie to user id; each login adds a token, so a user may have
     * several at once.
     */
    private final Map<String, Long> sessions = new HashMap<>();
    /** user id → "deal/number" → quantity */
    private final Map<Long, Map<String, Integer>> cards = new HashMap<>();
    /**
     * Pairs {user, friend}. An accepted request stores both directions, a seeded friend only the
     * direction the seed names, and the friend list reads only the first element.
     */
    private final List<long[]> friendships = new ArrayList<>();
    /**
     * Pending requests, each with requesterServerId, addresseeServerId and timeCreated; accepting
     * one removes it.
     */
    private final List<ObjectNode> friendRequests = new ArrayList<>();
    /**
     * Pairs {user, deal}; the deal's numLikes counter is moved up and down alongside.
     */
    private final List<long[]> likes = new ArrayList<>();
    /**
     * Packs keyed by id; a pack counts as opened once it has a "cards" field, which redeeming it
     * adds.
     */
    private final Map<Long, ObjectNode> credits = new LinkedHashMap<>();
    private final Map<Long, ObjectNode> trades = new LinkedHashMap<>();
    /** The trades that reached their recipient: only these are in the recipient's lists. */
    private final Set<Long> sentTrades = new HashSet<>();
    /**
     * Like orders, paymentMeans and instantPrizeCards, its rows carry a userId field that ownedBy
     * and the ownership checks read.
     */
    private final Map<Long, ObjectNode> notifications = new LinkedHashMap<>();
    private final Map<Long, ObjectNode> orders = new LinkedHashMap<>();
    private final Map<Long, ObjectNode> paymentMeans = new LinkedHashMap<>();
    private final Map<Long, ObjectNode> instantPrizeCards = new LinkedHashMap<>();
    /**
     * Raw request bodies stored by PUT /upload/<key> and served back unchanged under the same key.
     */
    private final Map<String, byte[]> uploads = new HashMap<>();
    private final JsonNode categories;
    private final JsonNode welcomeCredit;
    /**
     * One counter for every id the server hands out: users, packs, notifications, trades, orders,
     * payments, payment means and prize cards. It only counts up, so two new rows never get the
     * same id, even across maps.
     */
    private long nextId = 1000;

    /**
     * Order matters: baseUrl must exist before image() runs for the category icons and the seed
     * data. Routes must be registered before the context starts taking requests.
     */
    public ApiServer(int port) throws IOException {
        // Bound to the loopback address, so only the same machine can reach it.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        // Reads the port back from the bound server, so with port 0 the image URLs still carry the
        // port the system picked.
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        JsonNode data;
        // Read from the class path beside this class; the try block closes the stream once it is
        // parsed.
        try (InputStream in = ApiServer.class.getResourceAsStream("api-data.json")) {
            data = mapper.readTree(in);
        }
        categories = data.get("categories");
        // Each category's icon name is replaced in place by an object of four density URLs built
        // by image().
        for (JsonNode category : categories) {
            ((ObjectNode) category).set("icon", image(category.get("icon").asText()));
        }
        welcomeCredit = data.get("welcomeCredit");
        seed(data);
        routes();
        // One context for every path; serve does the routing against the routes list, not the HTTP
        // server.
        server.createContext("/", new com.sun.net.httpserver.HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        // Requests are taken on pooled threads, but serve runs each handler under the same lock,
        // so only reading, parsing and writing overlap.
        server.setExecutor(Executors.newCachedThreadPool());
    }

    public static void main(String[] args) throws IOException {
        new ApiServer(PORT).start();
        System.out.println("Miveno API stand-in on http://127.0.0.1:" + PORT + "/api/");
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** Ends every session, as a restart of the server does. */
    public synchronized void dropSessions() {
        // Synchronized on the same monitor that serve holds around handlers, because sessions is a
        // plain HashMap. Afterwards every call that needs a user answers 401 with code 2 until the
        // client logs in again.
        sessions.clear();
    }

    //region seed data

    private void seed(JsonNode data) {
        // Copies each deal, adds its four image URLs and moves its products into the products map;
        // prizes, codes and users follow.
        for (JsonNode deal : data.get("deals")) {
            ObjectNode node = ((ObjectNode) deal).deepCopy();
            long id = node.get("id").asLong();
            String name = "deal" + id;
            node.set("imageOverview", image(name + "-overview"));
            node.set("imageFeatured", image(name + "-featured"));
            node.set("imageBackground", image(name + "-background"));
            node.set("imageLogo", image(name + "-logo"));
            // remove takes the product list out of the stored deal, so deal answers carry no
            // products; those come from the products route.
            for (JsonNode product : node.remove("products")) {
                ObjectNode p = ((ObjectNode) product).deepCopy();
                p.put("dealId", id);
                p.set("image", image("product" + p.get("id").asLong()));
                // putArray replaces the copy's configuration, which is why the loop reads the
                // original product node. A list [3, 5] becomes [{"value":{"id":3}},
                // {"value":{"id":5}}], the shape the products route reads back as value.id.
                ArrayNode configuration = p.putArray("configuration");
                for (JsonNode value : product.path("configuration")) {
                    configuration.addObject().putObject("value").put("id", value.asLong());
                }
                products.put(p.get("id").asLong(), p);
            }
            deals.put(id, node);
        }
        for (JsonNode prize : data.get("instantPrizes")) {
            // Only the id, card image and webview URL of each seeded prize are kept.
            ObjectNode node = JSON.objectNode().put("id", prize.get("id").asLong());
            node.set("imageCard", image(prize.get("image").asText()));
            node.put("webviewUrl", prize.get("webviewUrl").asText());
            instantPrizes.put(prize.get("id").asLong(), node);
        }
        for (JsonNode code : data.get("codes")) {
            // Deep copies, so the redeemedBy mark set on redemption stays out of the loaded data
            // tree.
            codes.put(code.get("code").asText(), ((ObjectNode) code).deepCopy());
        }
        for (JsonNode seed : data.get("users")) {
            ObjectNode user = newUser(seed.get("id").asLong(), seed.get("name").asText());
            user.put("email", seed.get("email").asText());
            user.put("password", seed.get("password").asText());
            user.put("statusMessage", seed.get("statusMessage").asText());
            ObjectNode billing = (ObjectNode) user.get("settings").get("billingAddress");
            // Splits the seeded name on spaces and takes the first two words as first and last
            // name, so each seeded name needs at least two words; "A B C" gives "A" and "B".
            billing.put("title", "Ms").put("firstName", seed.get("name").asText().split(" ")[0])
                    .put("lastName", seed.get("name").asText().split(" ")[1]).put("street", "Bahnhofstrasse 1")
                    .put("postalCode", "8001").put("city", "Zürich").put("countryIsoCode", "CH")
                    .put("birthDate", date(1990, 5, 1));
            ((ObjectNode) user.get("settings")).put("useBillingAddressAsShippingAddress", true);
            // Goes through addCards, so two seed entries for the same card add up.
            for (JsonNode card : seed.path("cards")) {
                addCards(user.get("id").asLong(), card.get("deal").asLong(), card.get("number").asInt(),
                        card.get("quantity").asInt());
            }
            for (JsonNode friend : seed.path("friends")) {
                // Stored in one direction only: the friend lists the user only if the friend's own
                // seed names the user back.
                friendships.add(new long[]{user.get("id").asLong(), friend.asLong()});
            }
            for (JsonNode notification : seed.path("notifications")) {
                addNotification(user.get("id").asLong(), notification.get("code").asText(), notification.get("text").asText());
            }
        }
    }

    /**
     * Calendar months count from zero, hence month - 1. clear() zeroes the time fields first, so
     * date(1990, 5, 1) gives 1 May 1990 at midnight in the default time zone.
     */
    private static long date(int year, int month, int day) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month - 1, day);
        return calendar.getTimeInMillis();
    }

    /**
     * Four URLs under img/, with the density lower-cased as suffix: image("deal7-logo") gives a
     * urlMdpi ending in img/deal7-logo-mdpi.png. The img route matches every such name.
     */
    private ObjectNode image(String name) {
        ObjectNode image = JSON.objectNode();
        for (String density : new String[]{"Mdpi", "Hdpi", "Xhdpi", "Xxhdpi"}) {
            image.put("url" + density, baseUrl + "img/" + name + "-" + density.toLowerCase() + ".png");
        }
        return image;
    }

    /**
     * Stores the user at once under the given id. Without an email field the account counts as
     * anonymous, which the register route checks.
     */
    private ObjectNode newUser(long id, String name) {
        ObjectNode user = JSON.objectNode().put("id", id).put("name", name).put("statusMessage", "")
                .put("fbConnected", false).put("pushNotificationChannel", "user-" + id);
        user.set("image", image("user" + id));
        ObjectNode settings = user.putObject("settings").put("userServerId", id)
                .put("useBillingAddressAsShippingAddress", false).put("contestAnswered", false);
        settings.putObject("billingAddress");
        settings.putObject("shippingAddress");
        users.put(id, user);
        return user;
    }

    /** A new account gets a pack with the cards of the welcome credit. */
    private ObjectNode register(String name) {
        // Takes ids in a row from the counter: with nextId at 1000, the user gets 1000, the pack
        // 1001 and the notification 1002. The welcome contents are deep-copied, so each pack holds
        // its own copy of the template.
        ObjectNode user = newUser(nextId++, name);
        long userId = user.get("id").asLong();
        ObjectNode credit = JSON.objectNode().put("id", nextId++).put("userServerId", userId);
        credit.set("contents", welcomeCredit.deepCopy());
        credits.put(credit.get("id").asLong(), credit);
        addNotification(userId, "NEW_CREDIT_AVAILABLE", "Du hast ein Päckchen bekommen.");
        return user;
    }

    //endregion

    //region HTTP

    private interface Handler {
        /**
         * The result picks the answer: null gives an empty body, a byte array is sent as a PNG,
         * and anything else is written as JSON by Jackson.
         */
        Object handle(Request request) throws ApiException;
    }

    /**
     * One matched request; startSession fills newSession during the handler, and serve reads it
     * afterwards to set the cookie.
     */
    private static class Request {
        final String method;
        final Matcher path;
        final Map<String, String> query;
        final JsonNode body;
        final byte[] bytes;
        final String session;
        String newSession;

        Request(String method, Matcher path, Map<String, String> query, byte[] bytes, JsonNode body, String session) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.bytes = bytes;
            this.body = body;
            this.session = session;
        }

        /**
         * Parses a path group. Routes capture ids with \d+, so only an id too long for a long
         * fails, with a NumberFormatException that serve turns into a 500.
         */
        long id(int group) {
            return Long.parseLong(path.group(group));
        }
    }

    /**
     * status is the HTTP status; code is the app's error number, sent in the JSON body next to the
     * message.
     */
    private static class ApiException extends Exception {
        final int status;
        final int code;

        ApiException(int status, int code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    private static class Route {
        final String method;
        final Pattern path;
        final Handler handler;

        Route(String method, String path, Handler handler) {
            this.method = method;
            this.path = Pattern.compile(path);
            this.handler = handler;
        }
    }

    /**
     * A refusal of the given input: HTTP 400 with the given app code.
     */
    private static ApiException refused(int code, String message) {
        return new ApiException(400, code, message);
    }

    private void route(String method, String path, Handler handler) {
        routes.add(new Route(method, path, handler));
    }

    /**
     * Parses the query and cookie and reads the whole body. It then runs the first route whose
     * method equals and whose pattern matches the full raw path, under the lock, and writes
     * status, cookie, content type and body.
     */
    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getRawPath();
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        if (rawQuery != null) {
            // Values are URL-decoded but names are not; a name without "=" maps to "", and a
            // repeated name keeps its last value.
            for (String pair : rawQuery.split("&")) {
                String[] parts = pair.split("=", 2);
                query.put(parts[0], parts.length > 1 ? URLDecoder.decode(parts[1], "UTF-8") : "");
            }
        }
        byte[] bytes = readAll(exchange.getRequestBody());
        String cookie = exchange.getRequestHeaders().getFirst("Cookie");
        // The header may hold several cookies; the first "session=" value up to a semicolon is
        // taken, so "a=1; session=xyz" gives xyz.
        Matcher session = cookie == null ? null : Pattern.compile("session=([^;]+)").matcher(cookie);
        int status = 200;
        byte[] answer = new byte[0];
        String contentType = "application/json";
        String newSession = null;
        try {
            Object result = null;
            boolean found = false;
            for (Route route : routes) {
                Matcher matcher = route.path.matcher(path);
                if (route.method.equals(exchange.getRequestMethod()) && matcher.matches()) {
                    // Uploads keep their raw bytes, so only other routes parse the body as JSON.
                    // An empty body gives null, which text() reads as "".
                    JsonNode body = bytes.length > 0 && !path.startsWith("/upload/") ? mapper.readTree(bytes) : null;
                    Request request = new Request(exchange.getRequestMethod(), matcher, query, bytes, body,
                            session != null && session.find() ? session.group(1) : null);
                    // All handlers share this monitor, so two requests never change the plain maps
                    // or nextId at once.
                    synchronized (this) {
                        result = route.handler.handle(request);
                    }
                    newSession = request.newSession;
                    found = true;
                    break;
                }
            }
            // A wrong method also ends here, so it answers 404 with code 3 rather than 405.
            if (!found) {
                throw new ApiException(404, 3, "no such resource: " + path);
            }
            // Any byte array is labelled image/png, uploads included, whatever was uploaded.
            if (result instanceof byte[]) {
                answer = (byte[]) result;
                contentType = "image/png";
            } else if (result != null) {
                answer = mapper.writeValueAsBytes(result);
            }
        } catch (ApiException e) {
            status = e.status;
            answer = mapper.writeValueAsBytes(JSON.objectNode().put("code", e.code).put("message", e.getMessage()));
        } catch (RuntimeException e) {
            status = 500;
            answer = mapper.writeValueAsBytes(JSON.objectNode().put("code", 0).put("message", String.valueOf(e)));
        }
        if (newSession != null) {
            exchange.getResponseHeaders().add("Set-Cookie", "session=" + newSession + "; Path=/");
        }
        exchange.getResponseHeaders().add("Content-Type", contentType);
        // A length of -1 tells the HTTP server there is no body, so a handler returning null gives
        // status 200 with an empty response.
        exchange.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // Stops at end of stream; until then a blocking read returns at least one byte, so the
        // test > 0 does not end early.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /**
     * No cookie, an unknown token, a logged-out token or one dropped by dropSessions all give 401
     * with code 2.
     */
    private long currentUser(Request request) throws ApiException {
        Long id = request.session == null ? null : sessions.get(request.session);
        if (id == null) {
            throw new ApiException(401, 2, "not logged in");
        }
        return id;
    }

    private ObjectNode startSession(Request request, ObjectNode user) {
        // A random UUID per login; earlier tokens of the same user stay valid.
        request.newSession = UUID.randomUUID().toString();
        sessions.put(request.newSession, user.get("id").asLong());
        return user;
    }

    private ObjectNode user(long id) throws ApiException {
        ObjectNode user = users.get(id);
        if (user == null) {
            throw new ApiException(404, 3, "no user " + id);
        }
        return user;
    }

    /** A user as others see it: no password, tokens or settings. */
    private ObjectNode publicUser(long id) throws ApiException {
        // Deep-copies before removing fields, so the stored user keeps them.
        ObjectNode user = user(id).deepCopy();
        user.remove(Arrays.asList("password", "deviceToken", "fbToken", "settings"));
        return user;
    }

    /**
     * Like publicUser but keeps settings, for the user's own view.
     */
    private ObjectNode ownUser(long id) throws ApiException {
        ObjectNode user = user(id).deepCopy();
        user.remove(Arrays.asList("password", "deviceToken", "fbToken"));
        return user;
    }

    /**
     * Returns the stored node, not a copy, so the like routes change numLikes through it.
     */
    private ObjectNode deal(long id) throws ApiException {
        if (!deals.containsKey(id)) {
            throw new ApiException(404, 3, "no deal " + id);
        }
        return deals.get(id);
    }

    /**
     * A missing body or field gives "". asText turns a number into its digits, so {"refno": 1001}
     * and {"refno": "1001"} read the same.
     */
    private String text(Request request, String field) {
        return request.body == null ? "" : request.body.path(field).asText("");
    }

    //endregion

    //region routes

    private void routes() {
        // Registers every route; order only matters between routes that could match the same
        // method and path.
        accountRoutes();
        dealRoutes();
        cardRoutes();
        friendRoutes();
        tradeRoutes();
        orderRoutes();
        // The group takes the name without ".png", so img/deal7-logo-mdpi.png is drawn from
        // "deal7-logo-mdpi"; nothing is read from disk.
        route("GET", "/img/([\\w-]+)\\.png", new Handler() {
            @Override
            public Object handle(Request request) {
                return placeholderImage(request.path.group(1));
            }
        });
        // Needs no session. The key may contain slashes, and a second upload under the same key
        // replaces the first.
        route("PUT", "/upload/(.+)", new Handler() {
            @Override
            public Object handle(Request request) {
                uploads.put(request.path.group(1), request.bytes);
                return null;
            }
        });
        route("GET", "/upload/(.+)", new Handler() {
            @Override
            public Object handle(Request request) throws ApiException {
                byte[] upload = uploads.get(request.path.group(1));
                if (upload == null) {
                    throw new ApiException(404, 3, "no upload " + request.path.group(1));
                }
                return upload;
            }
        });
    }

    /** A one-colour square whose colour follows from the image's name. */
    private static byte[] placeholderImage(String name) {
        BufferedImage image = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
        // Hue from the low eight bits of the name's hash, so there are at most 256 hues: a hash
        // ending in 0x34 gives hue 52/255, about 0.2. Each density of one image has its own name,
        // so their colours may differ; every size is 32 by 32.
        int rgb = Color.HSBtoRGB((name.hashCode() & 0xff) / 255f, 0.6f, 0.85f);
        for (int x = 0; x < 32; x++) {
            for (int y = 0; y < 32; y++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            // Wrapped as unchecked so the handler needs no throws clause; serve answers it with a
            // 500.
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    private void accountRoutes() {
        // Email is compared case-insensitively and the password exactly. The first matching user
        // in map order is logged in, and the answer has no body, only the cookie.
        route("POST", "/api/auth/login", new Handler() {
            @Override
            public Object handle(Request request) throws ApiException {
                for (ObjectNode user : users.values()) {
                    if (user.path("email").asText().equalsIgnoreCase(text(request, "email"))
                            && user.path("password").asText().equals(text(request, "password"))) {
                        startSession(request, user);
                        return null;
                    }
                }
                throw refused(11, "Falsche E-Mail oder falsches Passwort.");
            }
        });
        // The path word picks the stored field: token means deviceToken, facebook means fbToken.
        // token() is only called for users that have the field, so when none has it, an empty
        // token gets code 14, not code 1.
        route("POST", "/api/auth/(token|facebook)", new Handler() {
            @Override
            public Object handle(Request request) throws ApiException {
                String field = request.path.group(1).equals("token") ? "deviceToken" : "fbToken";
                for (ObjectNode user : users.values()) {
                    if (user.has(field) && user.get(field).asText().equals(token(request))) {
                        startSession(request, user);
                        return null;
                    }
                }
                throw refused(14, "Unbekanntes Konto.");
            }
        });
        // Works without a session too: removing an absent token changes nothing and still answers
        // 200.
        route("POST", "/api/auth/logout", new Handler() {
            @Override
            public Object handle(Request request) {
                sessions.remove(request.session);
                return null;
            }
        });
        route("POST", "/api/users", new Handler() {
            @Override
            public Object handle(Request request) throws ApiException {
                // Checks with exceptUserId 0, so an email held by any user whose id is not 0
                // counts as taken.
                checkAccount(request, 0);
                ObjectNode user = register(text(request, "name"));
                user.put("email", text(request, "email")).put("password", text(request, "password"));
                return ownUser(startSession(request, user).get("id").asLong());
            }
        });
        route("PUT", "/api/users/(\\d+)/register", new Handler() {
            @Override
            public Object handle(Request request) throws ApiException {
                long id = currentUser(request);
                // Only the session's own, still anonymous account qualifies: a different id or an
                // account that already has an email gives 403 with code 4.
                if (id != request.id(1) || user(id).has("email")) {
                    throw new ApiException(403, 4, "only an anonymous account can be registered");
                }
                checkAccount(request, id);
                user(id).put("name", text(request, "name")).put("email", text(request, "email"))
                        .put("password", text(request, "password"));
                return ownUser(id);
            }
        });
        route("POST", "/api/users/(device|facebook)", new Handler() {
            @Override
            public Object handle(Request request) throws ApiException {
                // Refuses a token already stored on any user, with 23 for a device and 28 for
                // facebook. Otherwise it creates a new account named by kind, with the welcome
                // pack, and logs it in.
                boolean device = request.path.group(1).equals("device");
                String field = device ? "deviceToken" : "fbToken";
                for (ObjectNode user : users.values()) {
                    if (user.has(field) && user.get(field).asText().equals(token(request))) {
                        throw device ? refused(23, "Dieses Gerät ist schon registriert.")
                                : refused(28, "Dieses Facebook-Konto ist schon registriert.");
                    }
                }
                ObjectNode user = register(device ? "Gast" : "Facebook-Nutzer");
                user.put(field, token(request)).put("fbConnected", !device);
                return ownUser(startSession(request, user).get("id").asLong());
            }
        });
        route("PUT", "/api/users/(\\d+)/facebook", new Handler() {
            @Override
            public Object handle(Request request) throws ApiException {
                // The account changed is the session's; the id in the path is not read. Linking
                // the same token again to the same user is allowed.
                long id = currentUser(request);
                for (ObjectNode user : users.values()) {
                    if (user.has("fbToken") && user.get("fbToken").asText().equals(token(request))
                            && user.get("id").asLong() != id) {
                        throw refused(28, "Dieses Facebook-Konto gehört einem anderen Benutzer.");
                    }
                }
                user(id).put("fbToken", token(request)).put("fbConnected", true);
                return ownUser(id);
            }
        });
        route("GET", "/api/users/me", new Handler() {
            @Override
            public Object handle(Request request) throws ApiException {
                return ownUser(currentUser(request));
            }
        });
        route("PUT", "/api/users/me", new Handler() {
            @Override
            public Object handle(Request request) throws ApiException {
                long id = currentUser(request);
                String email = text(request, "email");
                if (!email.matches("[^@\\s]+@[^@\\s]+\\.\\w+") || emailTaken(email, id)) {
                    throw refused(20, "Ungültige oder vergebene E-Mail-Adresse.");
                }
                ObjectNode user = user(id).put("name", text(request, "name")).put("email", email);
                // An empty password keeps the old one.
                if (!text(request, "password").isEmpty()) {
                    user.put("password", text(request, "password"));
                }
                return ownUser(id);
            }
        });
        route("GET", "/api/users", new Handler() {
            @Override
            public Object handle(Request request) throws ApiException {
                long id = currentUser(request);
                // Case-insensitive substring match on the name; without a query every other user
                // matches, and the caller is always left out.
                String query = request.query.containsKey("query") ? request.query.get("query").toLowerCase() : "";
                ArrayNode result = JSON.arrayNode();
                for (ObjectNode user : users.values()) {
                    if (user.get("id").asLong() != id && user.path("name").asText().toLowerCase().contains(query)) {
                        result.add(publicUser(user.get("id").asLong()));
                    }
                }
                return result;
            }
        });
        route("GET", "/api/users/(\\d+)", new Handler() {
            @Override
            public Object handle(Request request) throws ApiException {
                // currentUser runs even for another user's id, so this route needs a session. The
                // caller gets the own view with settings, others the public one.
                return request.id(1) == currentUser(request) ? ownUser(request.id(1)) : publicUser(request.id(1));
            }
        });
        route("GET", "/api/users/me/settings", new Handler() {
            @Override
            public Object handle(Request request) throws ApiException {
                // Returns the stored settings node itself.
                return user(currentUser(request)).get("settings");
            }
        });
        route("PUT", "/api/users/me/settings", new Handler() {
            @Override
            public Object handle(Request request) throws ApiException {
                long id = currentUser(request);
                // Replaces the whole settings object with the body, so fields the client leaves
                // out are dropped; userServerId is forced to the caller's id.
                ObjectNode settings = ((ObjectNode) request.body).put("userServerId", id);
                user(id).set("settings", settings);
                return settings;
            }
        });
        route("GET", "/api/users/me/picture/upload", new Handler() {
            @Override
            public Object handle(Request request) throws ApiException {
                currentUser(request);
                // Step one of three: the client gets a fresh key here, PUTs the bytes to
                // /upload/<key>, then sends the key to PUT /api/users/me/picture.
                return JSON.objectNode().put("key", UUID.randomUUID() + ".png");
            }
        });
        route("PUT", "/api/users/me/picture", new Handler() {
            @Override
            public Object handle(Request request) throws ApiException {
                long id = currentUser(request);
                String key = text(request, "key");
                // A key is accepted only after its bytes were uploaded; all four density URLs then
                // point at the same upload.
                if (!uploads.containsKey(key)) {
                    throw new ApiException(404, 3, "nothing uploaded as " + key);
                }
                ObjectNode image = JSON.objectNode();
                for (String density : new String[]{"Mdpi", "Hdpi", "Xhdpi", "Xxhdpi"}) {
                    image.put("url" + density, baseUrl + "upload/" + key);
                }
                user(id).set("image", image);
                return ownUser(id);
            }
        });
        route("GET", "/api/notifications", new Handler() {
            @Override
            public Object handle(Request request) throws ApiException {
                long id = currentUser(request);
                // Filters by owner, by unseen state when unread=true and by code when one is
                // given. Answers hold copies made before marking, so the call that marks
                // notifications seen still shows them unseen. Example: ?unread=true lists unseen
                // ones without marking; a plain call then lists and marks them, after which
                // ?unread=true finds none.
                String code = request.query.get("code");
                boolean unread = "true".equals(request.query.get("unread"));
                boolean all = code == null || code.isEmpty();
                ArrayNode result = JSON.arrayNode();
                for (ObjectNode notification : notifications.values()) {
                    if (notification.get("userId").asLong() == id && (!unread || !notification.get("seen").asBoolean())
                            && (all || code.equals(notification.get("code").asText()))) {
                        result.add(notification.deepCopy());
                        // delivered once in the full list, a notification counts as seen from then on
                        if (all && !unread) {
                            notification.put("seen", true);
                        }
                    }
                }
                return result;
            }
        });
        route("PUT", "/api/notifications/(\\d+)", new Handler() {
            @Override
            public Object handle(Request request) throws ApiException {
                // Another user's notification answers 404 like a missing one. Only seen and
                // consumed change, and a flag absent or null in the body is left as it was.
                ObjectNode notification = notifications.get(request.id(1));
                if (notification == null || notification.get("userId").asLong() != currentUser(request)) {
                    throw new ApiException(404, 3, "no notification " + request.id(1));
                }
                for (String flag : new String[]{"seen", "consumed"}) {
                    if (request.body.hasNonNull(flag)) {
                        notification.put(flag, request.body.get(flag).asBoolean());
                    }
                }
                return notification;
            }
        });
    }

    /**
     * An empty or missing token gives 400 with code 1.
     */
    private String token(Request request) throws ApiException {
        String token = text(request, "token");
        if (token.isEmpty()) {
            throw new ApiException(400, 1, "no token given");
        }
        return token;
    }

    private void checkAccount(Request request, long id) throws ApiException {
        if (text(request, "name").trim().isEmpty()) {
            throw refused(22, "Bitte gib einen Namen an.");
        }
        if (!text(request, "email").matches("[^@\\s]+@[^@\\s]+\\.\\w+")) {
            throw refused(20, "Ungültige E-Mail-Adresse.");
        }
        if (text(request, "password").length() < 4) {
            throw refused(21, "Das Passwort ist zu kurz.");
        }
        if (emailTaken(text(request, "email"), id)) {
            throw refused(23, "Diese E-Mail-Adresse ist schon registriert.");
        }
    }

    /**
     * Case-insensitive. Users without an email read as "" and cannot match an address that passed
     * the format check.
     */
    private boolean emailTaken(String email, long exceptUserId) {
        for (ObjectNode user : users.values()) {
            if (user.get("id").asLong() != exceptUserId && email.equalsIgnoreCase(user.path("email").asText())) {
                return true;
            }
        }
        return false;
    }

    /** The rows of the map that belong to the user. */
    private static ArrayNode ownedBy(Map<Long, ObjectNode> rows, long userId) {
        // Collects the stored rows, not copies, in insertion order; every row of the map must
        // carry userId.
        ArrayNode result = JSON.arrayNode();
        for (ObjectNode row : rows.values()) {
            if (row.get("userId").asLong() == userId) {
                result.add(row);
            }
        }
        return result;
    }

    private void addNotification(long userId, String code, String text) {
        long id = nextId++;
        // New notifications start unseen and unconsumed, stamped with the current time.
        ObjectNode notification = JSON.objectNode().put("id", id).put("userId", userId).put("code", code)
                .put("text", text).put("timeCreated", System.currentTimeMillis()).put("seen", false)
                .put("consumed", false);
        notifications.put(id, notification);
    }

    private void dealRoutes() {
        // Categories, deals, products and card units need no session.
        route("GET", "/api/categories", new Handler() {
            @Override
            public Object handle(Request request) {
                return categories;
            }
        });
        route("GET", "/api/deals", new Handler() {
            @Override
            public Object handle(Request request) {
                // The collection of stored deal nodes, which Jackson writes as a JSON array.
                return deals.values();
            }
        });
        route("GET", "/api/deals/(\\d+)", new Handler() {
            @Override
            public Object handle(Request request) throws ApiException {
                return deal(request.id(1));
            }
        });
        route("GET", "/api/deals/(\\d+)/products", new Handler() {
            @Override
            public Object handle(Request request) throws ApiException {
                // Only refuses an unknown deal with 404.
                deal(request.id(1));
                // Products match when their configuration ids, compared as text, include every
                // listed value: values=3,5 keeps a product with [3, 5, 8] and drops one with [3].
                // Without the parameter every product of the deal is kept; values= splits to one
                // empty string, which no id matches.
                List<String> values = request.query.containsKey("values")
                        ? Arrays.asList(request.query.get("values").split(",")) : new ArrayList<String>();
                ArrayNode result = JSON.arrayNode();
                for (ObjectNode product : products.values()) {
                    List<String> configuration = new ArrayList<>();
                    for (JsonNode value : product.get("configuration")) {
                        configuration.add(value.path("value").path("id").asText());
                    }
                    if (product.get("dealId").asLong() == request.id(1) && configuration.containsAll(values)) {
                        result.add(product);
                    }
                }
                return result;
            }
        });
        route("GET", "/api/cardunits", new Handler() {
            @Override
            public Object handle(Request request) {
                ArrayNode result = JSON.arrayNode();
                for (long dealId : deals.keySet()) {
                    // Each deal has exactly the card numbers 1 to 4, the same four that ordering
                    // requires.
                    for (int number = 1; number <= 4; number++) {
                        result.add(cardUnit(dealId, number));
                    }
                }
                return result;
            }
        });
        route("GET", "/api/deals/(\\d+)/cardunits", new Handler() {
            @Override
            public Object handle(Request request) throws ApiException {
                deal(request.id(1));
                ArrayNode result = JSON.arrayNode();
                for (int number = 1; number <= 4; number++) {
                    result.add(cardUnit(request.id(1), number));
                }
                return result;
            }
        });
        route("GET", "/api/users/(\\d+)/likes", new Handler() {
            @Override
            public Object handle(Request request) throws ApiException {
                // Needs a session but may list any user's likes.
                currentUser(request);
                ArrayNode result = JSON.arrayNode();
                for (long[] like : likes) {
                    if (like[0] == request.id(1)) {
                        result.addObject().put("userServerId", like[0]).put("dealServerId", like[1]);
                    }
                }
                return result;
            }
        });
        route("POST", "/api/users/me/likes", new Handler() {
            @Override
            public Object handle(Request request) throws ApiException {
                long id = currentUser(request);
                long dealId = request.body.path("dealServerId").asLong();
                // A repeated like changes nothing and still answers the pair.
                if (!holds(likes, id, dealId)) {
                    likes.add(new long[]{id, dealId});
                    deal(dealId).put("numLikes", deal(dealId).get("numLikes").asInt() + 1);
                }
                return JSON.objectNode().put("userServerId", id).put("dealServerId", dealId);
            }
        });
        route("DELETE", "/api/users/me/likes/(\\d+)", new Handler() {
            @Override
            public Object handle(Request request) throws ApiException {
                long id = currentUser(request);
                // Removes every matching pair and lowers numLikes once for each; without a like
                // nothing changes and the answer is 200.
                for (Iterator<long[]> it = likes.iterator(); it.hasNext(); ) {
                    long[] like = it.next();
                    if (like[0] == id && like[1] == request.id(1)) {
                        it.remove();
                        deal(like[1]).put("numLikes", deal(like[1]).get("numLikes").asInt() - 1);
                    }
                }
                return null;
            }
        });
    }

    /** Whether the list holds the pair (first, second), such as a like or a friendship. */
    private static boolean holds(List<long[]> pairs, long first, long second) {
        for (long[] pair : pairs) {
            if (pair[0] == first && pair[1] == second) {
                return true;
            }
        }
        return false;
    }

    /**
     * A card of a deal, with its image named deal<id>-card<number>.
     */
    private ObjectNode cardUnit(long dealId, int number) {
        ObjectNode unit = JSON.objectNode().put("number", number).put("dealServerId", dealId);
        unit.set("image", image("deal" + dealId + "-card" + number));
        return unit;
    }

    //endregion

    //region cards, codes and credits

    private int quantity(long userId, long dealId, int number) {
        // 0 when the user has no card map or no entry for "deal/number".
        Integer quantity = cards.containsKey(userId) ? cards.get(userId).get(dealId + "/" + number) : null;
        return quantity == null ? 0 : quantity;
    }

    /**
     * quantity may be negative when moveCards takes cards away. Entries that fall to 0 stay in the
     * map and are left out of the cards list.
     */
    private void addCards(long userId, long dealId, int number, int quantity) {
        if (!cards.containsKey(userId)) {
            cards.put(userId, new LinkedHashMap<String, Integer>());
        }
        cards.get(userId).put(dealId + "/" + number, quantity(userId, dealId, number) + quantity);
    }

    /**
     * Embeds the shared prize node rather than a copy and takes the next id from the counter.
     */
    private ObjectNode instantPrizeCard(long userId, long prizeId) {
        ObjectNode card = JSON.objectNode().put("id", nextId++).put("userId", userId);
        card.set("instantPrize", instantPrizes.get(prizeId));
        card.put("webviewUrl", instantPrizes.get(prizeId).get("webviewUrl").asText());
        instantPrizeCards.put(card.get("id").asLong(), card);
        return card;
    }

    private void cardRoutes() {
        route("GET", "/api/users/(\\d+)/cards", new Handler() {
            @Override
            public Object handle(Request request) throws ApiException {
                currentUser(request);
                ArrayNode result = JSON.arrayNode();
                // deal is compared with the text before the slash, so deal=7 matches key "7/3";
                // only positive quantities are listed.
                String deal = request.query.get("deal");
                if (cards.containsKey(request.id(1))) {
                    for (Map.Entry<String, Integer> card : cards.get(request.id(1)).entrySet()) {
                        String[] key = card.getKey().split("/");
                        if (card.getValue() > 0 && (deal == null || deal.equals(key[0]))) {
                            result.addObject().put("dealServerId", Long.parseLong(key[0]))
                                    .put("number", Integer.parseInt(key[1])).put("quantity", card.getValue())
                                    .put("userServerId", request.id(1));
                        }
                    }
                }
                return result;
            }
        });
        route("POST", "/api/codes/redeem", new Handler() {
            @Override
            public Object handle(Request request) throws ApiException {
                long id = currentUser(request);
                // The input is upper-cased before lookup, so "abc" finds the code "ABC".
                ObjectNode code = codes.get(text(request, "code").toUpperCase());
                if (code == null) {
                    throw refused(172, "Diesen Code gibt es nicht.");
                } else if (code.has("redeemedBy")) {
                    // 170 when the caller redeemed it already, 171 when someone else did.
                    throw code.get("redeemedBy").asLong() == id ? refused(170, "Schon von dir eingelöst.")
                            : refused(171, "Schon eingelöst.");
                }
                // Marked before its contents are handed out. A prize code gives a prize card; any
                // other code gives one copy of its card number of its deal.
                code.put("redeemedBy", id);
                ObjectNode redemption = JSON.objectNode();
                if (code.has("instantPrize")) {
                    redemption.put("type", "INSTANT_PRIZE");
                    redemption.set("instantPrizeCard", instantPrizeCard(id, code.get("instantPrize").asLong()));
                } else {
                    addCards(id, code.get("deal").asLong(), code.get("number").asInt(), 1);
                    redemption.put("type", "CARD");
                    redemption.set("cardUnit", cardUnit(code.get("deal").asLong(), code.get("number").asInt()));
                }
                return redemption;
            }
        });
        route("GET", "/api/users/me/instantprizes", new Handler() {
            @Override
            public Object handle(Request request) throws ApiException {
                return ownedBy(instantPrizeCards, currentUser(request));
            }
        });
        route("GET", "/api/users/(\\d+)/credits", new Handler() {
            @Override
            public Object handle(Request request) throws ApiException {
                currentUser(request);
                ArrayNode result = JSON.arrayNode();
                for (ObjectNode credit : credits.values()) {
                    // Lists only unopened packs, with just id and owner, so the contents stay
                    // hidden until opened.
                    if (credit.get("userServerId").asLong() == request.id(1) && !credit.has("cards")) {
                        result.add(JSON.objectNode().put("id", credit.get("id").asLong())
                                .put("userServerId", request.id(1)));
                    }
                }
                return result;
            }
        });
        route("POST", "/api/users/(\\d+)/credits/(\\d+)/redeem", new Handler() {
            @Override
            public Object handle(Request request) throws ApiException {
                long id = currentUser(request);
                ObjectNode credit = credits.get(request.id(2));
                // A missing pack, another user's pack and an opened one all give code 30; the user
                // id in the path is not read.
                if (credit == null || credit.get("userServerId").asLong() != id || credit.has("cards")) {
                    throw refused(30, "Dieses Päckchen ist schon geöffnet.");
                }
                // Adding these arrays marks the pack as opened, both for the list and for a second
                // redeem.
                ArrayNode units = credit.putArray("cards");
                ArrayNode prizes = credit.putArray("instantPrizeCards");
                // Each content entry with instantPrize becomes a prize card; any other adds one
                // copy of its card and its card unit.
                for (JsonNode content : credit.get("contents")) {
                    if (content.has("instantPrize")) {
                        prizes.add(instantPrizeCard(id, content.get("instantPrize").asLong()));
                    } else {
                        addCards(id, content.get("deal").asLong(), content.get("number").asInt(), 1);
                        units.add(cardUnit(content.get("deal").asLong(), content.get("number").asInt()));
                    }
                }
                // The answer is a copy without contents, while the stored pack keeps them.
                ObjectNode answer = credit.deepCopy();
                answer.remove("contents");
                return answer;
            }
        });
    }

    //endregion

    //region friends

    private ObjectNode friendRequest(long requester, long addressee) {
        // The first request in exactly this direction, or null.
        for (ObjectNode request : friendRequests) {
            if (request.get("requesterServerId").asLong() == requester
                    && request.get("addresseeServerId").asLong() == addressee) {
                return request;
            }
        }
        return null;
    }

    private ObjectNode friendship(long userId, long friendId) throws ApiException {
        ObjectNode friendship = JSON.objectNode().put("userServerId", userId).put("friendServerId", friendId);
        friendship.set("friend", publicUser(friendId));
        return friendship;
    }

    private ObjectNode withRequester(ObjectNode request) throws ApiException {
        ObjectNode result = request.deepCopy();
        result.set("requester", publicUser(request.get("requesterServerId").asLong()));
        return result;
    }

    private void friendRoutes() {
        route("GET", "/api/users/(\\d+)/friends", new Handler() {
            @Override
            public Object handle(Request request) throws ApiException {
                currentUser(request);
                ArrayNode result = JSON.arrayNode();
                for (long[] friendship : friendships) {
                    // Only pairs whose first element is the user, so a one-sided seeded friendship
                    // shows in one list only.
                    if (friendship[0] == request.id(1)) {
                        result.add(friendship(friendship[0], friendship[1]));
                    }
                }
                return result;
            }
        });
        route("DELETE", "/api/users/me/friends/(\\d+)", new Handler() {
            @Override
            public Object handle(Request request) throws ApiException {
                long id = currentUser(request);
                for (Iterator<long[]> it = friendships.iterator(); it.hasNext(); ) {
                    long[] friendship = it.next();
                    // Removes both directions, so the pair disappears from both users' lists.
                    if (friendship[0] == id && friendship[1] == request.id(1)
                            || friendship[1] == id && friendship[0] == request.id(1)) {
                        it.remove();
                    }
                }
                return null;
            }
        });
        route("GET", "/api/users/(\\d+)/friendrequests", new Handler() {
            @Override
            public Object handle(Request request) throws ApiException {
                currentUser(request);
                ArrayNode result = JSON.arrayNode();
                for (ObjectNode friendRequest : friendRequests) {
                    // Both the requests the user sent and those received, each with the
                    // requester's public profile added.
                    if (friendRequest.get("requesterServerId").asLong() == request.id(1)
                            || friendRequest.get("addresseeServerId").asLong() == request.id(1)) {
                        result.add(withRequester(friendRequest));
                    }
                }
                return result;
            }
        });
        route("POST", "/api/users/me/friendrequests", new Handler() {
            @Override
            public Object handle(Request request) throws ApiException {
                long id = currentUser(request);
                long addressee = request.body.path("addresseeServerId").asLong();
                // An unknown addressee gives 404.
                user(addressee);
                // Checks only the direction caller to addressee.
                if (holds(friendships, id, addressee)) {
                    throw refused(160, "Ihr seid schon befreundet.");
                }
                ObjectNode friendRequest = friendRequest(id, addressee);
                // A repeated request returns the pending one unchanged and sends no second
                // notification. A pending request in the other direction is not merged, so a
                // second request is made.
                if (friendRequest == null) {
                    friendRequest = JSON.objectNode().put("requesterServerId", id).put("addresseeServerId", addressee)
                            .put("timeCreated", System.currentTimeMillis());
                    friendRequests.add(friendRequest);
                    addNotification(addressee, "NEW_FRIEND_REQUEST", user(id).get("name").asText() + " möchte dein Freund sein.");
                }
                return withRequester(friendRequest);
            }
        });
        route("POST", "/api/users/me/friendrequests/(\\d+)/accept", new Handler() {
            @Override
            public Object handle(Request request) throws ApiException {
                long id = currentUser(request);
                // The path names the requester, and the request must be addressed to the caller;
                // otherwise 404, which a second accept also gets.
                ObjectNode friendRequest = friendRequest(request.id(1), id);
                if (friendRequest == null) {
                    throw new ApiException(404, 3, "no friend request from " + request.id(1));
                }
                friendRequests.remove(friendRequest);
                // Stores both directions so each user's friend list shows the other.
                friendships.add(new long[]{id, request.id(1)});
                friendships.add(new long[]{request.id(1), id});
                addNotification(request.id(1), "FRIEND_REQUEST_ACCEPTED", user(id).get("name").asText() + " ist jetzt dein Freund.");
                return friendship(id, request.id(1));
            }
        });
        route("DELETE", "/api/users/me/friendrequests/(\\d+)", new Handler() {
            @Override
            public Object handle(Request request) throws ApiException {
                long id = currentUser(request);
                // Drops a pending request in either direction; an absent one makes remove(null) a
                // no-op, and the answer is 200 either way.
                friendRequests.remove(friendRequest(id, request.id(1)));
                friendRequests.remove(friendRequest(request.id(1), id));
                return null;
            }
        });
    }

    //endregion

    //region trades

    private ObjectNode tradeAnswer(ObjectNode trade) throws ApiException {
        // Copies the trade and embeds both parties' public profiles; the stored trade keeps only
        // their ids.
        ObjectNode answer = trade.deepCopy();
        answer.set("fromUser", publicUser(trade.get("fromUserId").asLong()));
        answer.set("toUser", publicUser(trade.get("toUserId").asLong()));
        return answer;
    }

    private ObjectNode newTrade(long from, long to, String state, JsonNode tradeCards) {
        ObjectNode trade = JSON.objectNode().put("id", nextId++).put("fromUserId", from).put("toUserId", to)
                .put("state", state).put("timeUpdated", System.currentTimeMillis());
        trade.set("tradeCards", tradeCards);
        trades.put(trade.get("id").asLong(), trade);
        // Any state other than SUGGESTED counts as reaching the recipient at once.
        if (!state.equals("SUGGESTED")) {
            sentTrades.add(trade.get("id").asLong());
        }
        return trade;
    }

    /** Moves each card of the trade from the user who gives it to the other party. */
    private void moveCards(ObjectNode trade) throws ApiException {
        // Checks every card before moving any, so a short card refuses the trade with code 101 and
        // no quantity changes. A card's userServerId names the giver, and the taker is the other
        // party: a card given by toUserId goes to fromUserId.
        for (JsonNode card : trade.get("tradeCards")) {
            long giver = card.get("userServerId").asLong();
            if (quantity(giver, card.get("dealServerId").asLong(), card.get("number").asInt())
                    < card.get("quantity").asInt()) {
                throw refused(101, "Das Kärtchen ist nicht mehr vorhanden.");
            }
        }
        for (JsonNode card : trade.get("tradeCards")) {
            long giver = card.get("userServerId").asLong();
            long taker = giver == trade.get("fromUserId").asLong() ? trade.get("toUserId").asLong()
                    : trade.get("fromUserId").asLong();
            long dealId = card.get("dealServerId").asLong();
            int number = card.get("number").asInt();
            addCards(giver, dealId, number, -card.get("quantity").asInt());
            addCards(taker, dealId, number, card.get("quantity").asInt());
        }
    }

    /**
     * For each friend, each card the user holds twice and the friend lacks becomes a suggested
     * gift.
     */
    private void suggestTrades(long userId) {
        for (long[] friendship : friendships) {
            // Skipped when the user holds no cards at all.
            if (friendship[0] != userId || !cards.containsKey(userId)) {
                continue;
            }
            long friend = friendship[1];
            for (String key : cards.get(userId).keySet()) {
                String[] card = key.split("/");
                long dealId = Long.parseLong(card[0]);
                int number = Integer.parseInt(card[1]);
                // More than one copy means the user keeps one after giving. suggested() finds any
                // earlier trade from the user to that friend holding the card, in any state, so
                // each card is proposed to a friend at most once, cancelled trades included.
                if (quantity(userId, dealId, number) > 1 && quantity(friend, dealId, number) == 0
                        && !suggested(userId, friend, dealId, number)) {
                    ArrayNode tradeCards = JSON.arrayNode();
                    tradeCards.addObject().put("dealServerId", dealId).put("number", number).put("quantity", 1)
                            .put("userServerId", userId);
                    newTrade(userId, friend, "SUGGESTED", tradeCards);
                }
            }
        }
    }

    private boolean suggested(long from, long to, long dealId, int number) {
        for (ObjectNode trade : trades.values()) {
            if (trade.get("fromUserId").asLong() == from && trade.get("toUserId").asLong() == to) {
                for (JsonNode card : trade.get("tradeCards")) {
                    if (card.get("dealServerId").asLong() == dealId && card.get("number").asInt() == number) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private void tradeRoutes() {
        route("POST", "/api/trades", new Handler() {
            @Override
            public Object handle(Request request) throws ApiException {
                long id = currentUser(request);
                // The recipient is toUser.id in the body and must exist, else 404.
                long to = request.body.path("toUser").path("id").asLong();
                user(to);
                // Without a state the trade is SENT; any text is accepted as state.
                String state = request.body.path("state").asText("SENT");
                ArrayNode tradeCards = JSON.arrayNode();
                for (JsonNode card : request.body.path("tradeCards")) {
                    tradeCards.addObject().put("dealServerId", card.get("dealServerId").asLong())
                            .put("number", card.get("number").asInt()).put("quantity", card.get("quantity").asInt())
                            .put("userServerId", card.get("userServerId").asLong());
                }
                ObjectNode trade = newTrade(id, to, state, tradeCards);
                // An ACCEPTED trade moves its cards right away; if a card is short, the trade is
                // removed again and the refusal passed on.
                if (state.equals("ACCEPTED")) {
                    try {
                        moveCards(trade);
                    } catch (ApiException e) {
                        trades.remove(trade.get("id").asLong());
                        throw e;
                    }
                }
                // The recipient is notified whatever the state.
                addNotification(to, "NEW_TRADE_OFFER", user(id).get("name").asText() + " hat dir Kärtchen geschickt.");
                return tradeAnswer(trade);
            }
        });
        route("PUT", "/api/trades/(\\d+)", new Handler() {
            @Override
            public Object handle(Request request) throws ApiException {
                long id = currentUser(request);
                ObjectNode trade = trades.get(request.id(1));
                if (trade == null) {
                    throw new ApiException(404, 3, "no trade " + request.id(1));
                }
                String from = trade.get("state").asText();
                String to = text(request, "state");
                boolean sender = trade.get("fromUserId").asLong() == id;
                boolean receiver = trade.get("toUserId").asLong() == id;
                // Allowed moves: the receiver accepts a SENT trade (cards move, sender notified)
                // or declines it. The sender sends a SUGGESTED one, which then shows in the
                // recipient's incoming list, or cancels a SENT or SUGGESTED one without
                // notification. Anything else answers 403 with code 4.
                if (from.equals("SENT") && receiver && to.equals("ACCEPTED")) {
                    // If moveCards refuses, the state stays SENT.
                    moveCards(trade);
                    addNotification(trade.get("fromUserId").asLong(), "TRADE_ACCEPTED", "Dein Tausch wurde angenommen.");
                } else if (from.equals("SENT") && receiver && to.equals("DECLINED")) {
                    addNotification(trade.get("fromUserId").asLong(), "TRADE_DECLINED", "Dein Tausch wurde abgelehnt.");
                } else if (from.equals("SUGGESTED") && sender && to.equals("SENT")) {
                    sentTrades.add(trade.get("id").asLong());
                    addNotification(trade.get("toUserId").asLong(), "NEW_TRADE_OFFER", "Du hast ein Tauschangebot.");
                } else if (!(sender && to.equals("CANCELLED") && (from.equals("SENT") || from.equals("SUGGESTED")))) {
                    throw new ApiException(403, 4, "a trade cannot go from " + from + " to " + to);
                }
                trade.put("state", to).put("timeUpdated", System.currentTimeMillis());
                return tradeAnswer(trade);
            }
        });
        route("GET", "/api/trades/(incoming|outgoing)", new Handler() {
            @Override
            public Object handle(Request request) throws ApiException {
                long id = currentUser(request);
                boolean incoming = request.path.group(1).equals("incoming");
                // Without a states parameter the list is empty; states=SENT,ACCEPTED lists both.
                List<String> states = Arrays.asList(request.query.containsKey(STATES)
                        ? request.query.get(STATES).split(",") : new String[0]);
                // Asking the outgoing list for SUGGESTED trades first creates any new suggestions
                // to the caller's friends.
                if (!incoming && states.contains("SUGGESTED")) {
                    suggestTrades(id);
                }
                ArrayNode result = JSON.arrayNode();
                for (ObjectNode trade : trades.values()) {
                    // Incoming lists hold only trades marked as sent, so suggestions stay hidden
                    // from the recipient until the sender sends them.
                    if (trade.get(incoming ? "toUserId" : "fromUserId").asLong() == id
                            && states.contains(trade.get("state").asText())
                            && (!incoming || sentTrades.contains(trade.get("id").asLong()))) {
                        result.add(tradeAnswer(trade));
                    }
                }
                return result;
            }
        });
    }

    //endregion

    //region orders and payment

    private static final Map<String, String> STATUS_TEXTS = new HashMap<>();

    static {
        // Display text per status; a status not listed here would get a null statusFormatted.
        STATUS_TEXTS.put("RESERVED", "Reserviert");
        STATUS_TEXTS.put("PAID", "Bezahlt");
        STATUS_TEXTS.put("COMPLETED", "Abgeschlossen");
    }

    private ObjectNode order(Request request) throws ApiException {
        ObjectNode order = orders.get(request.id(1));
        // currentUser runs only for an existing order, so an unknown id gives 400 with code 101
        // even without a session; another user's order gives the same answer.
        if (order == null || order.get("userId").asLong() != currentUser(request)) {
            throw refused(101, "Diese Bestellung gibt es nicht.");
        }
        return order;
    }

    /**
     * Sets the status and its display text together so the two stay in step.
     */
    private ObjectNode setStatus(ObjectNode order, String status) {
        return order.put("status", status).put("statusFormatted", STATUS_TEXTS.get(status));
    }

    private void orderRoutes() {
        route("POST", "/api/orders", new Handler() {
            @Override
            public Object handle(Request request) throws ApiException {
                long id = currentUser(request);
                ObjectNode product = products.get(request.body.path("productId").asLong());
                if (product == null) {
                    throw refused(101, "Dieses Produkt gibt es nicht.");
                }
                // The caller needs at least one of each card 1 to 4 of the product's deal;
                // ordering does not use the cards up.
                for (int number = 1; number <= 4; number++) {
                    if (quantity(id, product.get("dealId").asLong(), number) < 1) {
                        throw refused(101, "Der Deal ist noch nicht komplett.");
                    }
                }
                // Order id first, then payment id: with nextId at 2000, the order is 2000 and its
                // payment 2001, with sign "sign-2001".
                ObjectNode order = setStatus(JSON.objectNode().put("id", nextId++).put("userId", id)
                        .put("productId", product.get("id").asLong()), "RESERVED");
                order.put("timeOrdered", System.currentTimeMillis());
                // Embeds the stored product node.
                order.set("product", product);
                if (product.get("requiresPayment").asBoolean()) {
                    long paymentId = nextId++;
                    order.putObject("payment").put("id", paymentId).put("sign", "sign-" + paymentId);
                }
                orders.put(order.get("id").asLong(), order);
                return order;
            }
        });
        route("GET", "/api/orders/(\\d+)", new Handler() {
            @Override
            public Object handle(Request request) throws ApiException {
                return order(request);
            }
        });
        route("PUT", "/api/orders/(\\d+)", new Handler() {
            @Override
            public Object handle(Request request) throws ApiException {
                ObjectNode order = order(request);
                JsonNode product = order.get("product");
                JsonNode billing = request.body.path("billingAddress");
                // Refuses when the birth date lies after the day minAge years ago: with minAge 18,
                // someone turning 18 tomorrow gets code 108. Checked only when both values are
                // present.
                if (product.hasNonNull("minAge") && billing.hasNonNull("birthDate")) {
                    Calendar adult = Calendar.getInstance();
                    adult.add(Calendar.YEAR, -product.get("minAge").asInt());
                    if (billing.get("birthDate").asLong() > adult.getTimeInMillis()) {
                        throw refused(108, "Zu jung für dieses Produkt.");
                    }
                }
                // Copies only the fields the body has, so a partial update keeps earlier
                // addresses.
                for (String field : new String[]{"billingAddress", "shippingAddress", "useBillingAddressAsShippingAddress"}) {
                    if (request.body.has(field)) {
                        order.set(field, request.body.get(field));
                    }
                }
                JsonNode paymentMean = request.body.path("payment").path("paymentMean");
                // A payment mean is kept only on orders that need payment, and only when the body
                // sends an object.
                if (order.has("payment") && paymentMean.isObject()) {
                    ((ObjectNode) order.get("payment")).set("paymentMean", paymentMean);
                }
                // The client may mark an order PAID only when it needs no payment; paying orders
                // reach PAID only through /datatrans/notify. Repeating PAID on a paid order
                // changes nothing, and other status values are ignored.
                if ("PAID".equals(request.body.path("status").asText()) && !order.get("status").asText().equals("PAID")) {
                    if (product.get("requiresPayment").asBoolean()) {
                        throw refused(105, "Die Bestellung ist noch nicht bezahlt.");
                    }
                    setStatus(order, "PAID");
                }
                return order;
            }
        });
        route("GET", "/api/users/me/orders", new Handler() {
            @Override
            public Object handle(Request request) throws ApiException {
                return ownedBy(orders, currentUser(request));
            }
        });
        route("POST", "/datatrans/notify", new Handler() {
            @Override
            public Object handle(Request request) throws ApiException {
                // Needs no session. refno is compared as text with the order's payment id, so a
                // number or a string both work. Only "success" sets PAID; any other status leaves
                // the order as it is and answers 200. An unknown refno gives 404.
                for (ObjectNode order : orders.values()) {
                    if (order.path("payment").path("id").asText().equals(text(request, "refno"))) {
                        if ("success".equals(text(request, "status"))) {
                            setStatus(order, "PAID");
                        }
                        return null;
                    }
                }
                throw new ApiException(404, 3, "no payment " + text(request, "refno"));
            }
        });
        route("GET", "/api/users/me/paymentmeans", new Handler() {
            @Override
            public Object handle(Request request) throws ApiException {
                return ownedBy(paymentMeans, currentUser(request));
            }
        });
        route("POST", "/api/users/me/paymentmeans", new Handler() {
            @Override
            public Object handle(Request request) throws ApiException {
                // Stores the body itself with a new id and the caller's userId, replacing any the
                // client sent.
                ObjectNode paymentMean = ((ObjectNode) request.body).put("id", nextId++)
                        .put("userId", currentUser(request));
                paymentMeans.put(paymentMean.get("id").asLong(), paymentMean);
                return paymentMean;
            }
        });
        route("DELETE", "/api/users/me/paymentmeans/(\\d+)", new Handler() {
            @Override
            public Object handle(Request request) throws ApiException {
                ObjectNode paymentMean = paymentMeans.get(request.id(1));
                if (paymentMean == null || paymentMean.get("userId").asLong() != currentUser(request)) {
                    throw new ApiException(404, 3, "no payment mean " + request.id(1));
                }
                // Answers with the removed row.
                return paymentMeans.remove(request.id(1));
            }
        });
    }

    //endregion
}
