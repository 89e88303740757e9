/*
 * Runs an embedded HTTP server that answers the app's REST calls from in-memory state and a JSON
 * catalogue read once at construction. Each exchange goes through handle, which parses the path,
 * query and form into a Request and lets route pick the endpoint by path and method. It turns a
 * thrown ApiError, or any other RuntimeException as a 500, into the error envelope. The endpoint
 * methods and the test helpers are synchronized on the instance, so updates to accounts, tokens,
 * tickets, read state, orders and the store lists from the pooled worker threads do not
 * interleave. The placeholder PNGs are drawn into the images map by the constructor, before start
 * binds the socket.
 */
package com.nailsroom.stub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Stand-in for the app's REST API server (the endpoints of rest/ApiInterface.kt), used because the
 * real server is not available. It is a working server, not a recording: answers are computed
 * from the state below.
 *
 * <p>State, in memory and per instance (lost when it stops):
 * <ul>
 *   <li>accounts (id, email, password) made by registerUser; login tokens issued by loginUser,
 *       which every other endpoint requires (api_token: query field on GET, form field on POST);
 *       password-reset tickets (4-digit code + one-use reset token) issued by forgetPassword;</li>
 *   <li>per account: the ids of the news items and notifications it has read (readNews,
 *       readNotification), from which /news and /Notifications compute each item's read_status;</li>
 *   <li>per account: a subscription record created by registerPayment and cancelled by
 *       cancelSubscription; and the list of payment orders. This is the billing stand-in: an order
 *       is recorded and stays "pending" for ever, so nobody becomes premium through it.</li>
 * </ul>
 *
 * <p>Catalogue content (brands with collections and colours, patterns per brand, stores, news by
 * category, notifications, privacy and regulations text, subscription price) comes from the class
 * path resource {@code stub-api-data.json}. The pictures it names are small placeholder PNGs that
 * this server draws at start and serves itself under {@code /images/<name>.png} (colour swatches
 * under {@code /images/color-<id>.png}); the JSON carries absolute URLs built from the request's
 * Host header.
 *
 * <p>Envelope: success = HTTP 200 with {@code {"data": ..., "meta": {"errCode": 200, "message":
 * "..."}}} (except GET /stores/, a bare JSON array); failure = HTTP 400/401/404/405/409 with
 * {@code {"meta": {"errCode": <same>, "message": ["...", ...]}}}.
 *
 * <p>Start by hand: {@code main} (port argument, default 8080, bound to 127.0.0.1). From tests:
 * {@code ApiStubServer.start(0)}, {@code baseUrl()}, {@code stop()}.
 */
public final class ApiStubServer {

    /** The three categories NewsFragment asks for, in its order. */
    static final List<String> NEWS_CATEGORIES = Arrays.asList("Nowości", "Aktualności", "Premium");

    private static final String DATA_RESOURCE = "/stub-api-data.json";
    private static final Pattern EMAIL = Pattern.compile("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$");
    private static final int MIN_PASSWORD = 6;
    private static final long RESET_TICKET_MILLIS = 60L * 60L * 1000L;

    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final SecureRandom random = new SecureRandom();

    private final JsonObject catalogue;
    private final Map<String, byte[]> images = new HashMap<>();

    private HttpServer http;
    private ExecutorService executor;
    private volatile boolean logRequests;

    // ---- state (guarded by this) ----
    private int nextAccountId = 1;
    private int nextOrderId = 1;
    private int nextSubscriptionId = 1;
    private final Map<Integer, Account> accountsById = new LinkedHashMap<>();
    private final Map<String, Account> accountsByEmail = new HashMap<>();
    private final Map<String, Integer> loginTokens = new HashMap<>();
    private final Map<String, ResetTicket> resetTickets = new HashMap<>();
    private final List<Map<String, Object>> orders = new ArrayList<>();

    private static final class Account {
        final int id;
        String email;
        String password;
        final String createdAt;
        String updatedAt;
        final Set<Integer> readNews = new HashSet<>();
        final Set<Integer> readNotifications = new HashSet<>();
        Subscription subscription;
        ResetTicket resetTicket;

        Account(int id, String email, String password, String now) {
            this.id = id;
            this.email = email;
            this.password = password;
            this.createdAt = now;
            this.updatedAt = now;
        }
    }

    private static final class ResetTicket {
        final String token;
        final int code;
        final int accountId;
        final long expiresAt;

        ResetTicket(String token, int code, int accountId, long expiresAt) {
            this.token = token;
            this.code = code;
            this.accountId = accountId;
            this.expiresAt = expiresAt;
        }
    }

    private static final class Subscription {
        final int id;
        int orderId;
        String price;
        String currency;
        String sessionId;
        String paymentDate;
        String status;
        boolean cancelled;
        final String createdAt;
        String updatedAt;

        Subscription(int id, String now) {
            this.id = id;
            this.createdAt = now;
            this.updatedAt = now;
        }
    }

    /** A refused request: HTTP status (also meta.errCode) and the messages for meta.message. */
    private static final class ApiError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;
        final List<String> messages;

        ApiError(int status, List<String> messages) {
            super(status + " " + messages);
            this.status = status;
            this.messages = messages;
        }

        ApiError(int status, String message) {
            this(status, Collections.singletonList(message));
        }
    }

    /** One parsed request: method, decoded path without trailing slash, query + form fields. */
    private static final class Request {
        final String method;
        final String path;
        final Map<String, String> query;
        final Map<String, String> form;
        final String host;

        Request(String method, String path, Map<String, String> query, Map<String, String> form, String host) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.form = form;
            this.host = host;
        }

        /** A form field on POST (falling back to the query), a query field otherwise. */
        String field(String name) {
            if ("POST".equals(method) && form.containsKey(name)) {
                return form.get(name);
            }
            return query.get(name);
        }
    }

    private static final class Reply {
        final int status;
        final String contentType;
        final byte[] body;

        Reply(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }
    }

    // ------------------------------------------------------------------------------------------
    // Life cycle
    // ------------------------------------------------------------------------------------------

    private ApiStubServer() {
        catalogue = loadCatalogue();
        drawImages();
    }

    /** Starts a server on 127.0.0.1:port (0 = a free port) and returns it. */
    public static ApiStubServer start(int port) {
        ApiStubServer server = new ApiStubServer();
        try {
            server.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        } catch (IOException e) {
            throw new IllegalStateException("cannot bind 127.0.0.1:" + port, e);
        }
        server.executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "api-stub-server");
            t.setDaemon(true);
            return t;
        });
        server.http.setExecutor(server.executor);
        server.http.createContext("/", server::handle);
        server.http.start();
        return server;
    }

    /** The port it listens on. */
    public int port() {
        return http.getAddress().getPort();
    }

    /** "http://127.0.0.1:PORT/", the base URL for the app's Retrofit client. */
    public String baseUrl() {
        return "http://127.0.0.1:" + port() + "/";
    }

    /** Stops listening and ends the worker threads. */
    public void stop() {
        if (http != null) {
            http.stop(0);
        }
        if (executor != null) {
            executor.shutdownNow();
        }
    }

    /** Prints one line per request to stdout when on. */
    public ApiStubServer logRequests(boolean on) {
        this.logRequests = on;
        return this;
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        ApiStubServer server = start(port).logRequests(true);
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        System.out.println("API stub server listening on " + server.baseUrl());
    }

    // ---- inspection and set-up for tests (plain Java, not part of the HTTP API) ----

    /** The code of the newest password-reset ticket of that email, or null if it has none. */
    public synchronized Integer lastResetCode(String email) {
        Account a = accountsByEmail.get(normEmail(email));
        return a == null || a.resetTicket == null ? null : a.resetTicket.code;
    }

    /** Takes the brand off every store's list, so that GET /stores/ shows no store carrying it. */
    public synchronized void stopSelling(int brandId) {
        for (JsonElement s : catalogue.getAsJsonArray("stores")) {
            JsonArray brands = s.getAsJsonObject().getAsJsonArray("brands");
            for (int i = brands.size() - 1; i >= 0; i--) {
                if (brands.get(i).getAsInt() == brandId) {
                    brands.remove(i);
                }
            }
        }
    }

    /** A copy of the payment orders recorded by registerPayment (card number masked, no cvv). */
    public synchronized List<Map<String, Object>> orders() {
        List<Map<String, Object>> copy = new ArrayList<>();
        for (Map<String, Object> o : orders) {
            copy.add(new LinkedHashMap<>(o));
        }
        return copy;
    }

    // ------------------------------------------------------------------------------------------
    // HTTP plumbing
    // ------------------------------------------------------------------------------------------

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        String path = "?";
        try {
            Request req = parse(ex);
            path = req.path;
            reply = route(req);
        } catch (ApiError e) {
            reply = errorReply(e);
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply = errorReply(new ApiError(500, "Internal error: " + e));
        }
        if (logRequests) {
            System.out.println("[api-stub] " + ex.getRequestMethod() + " " + path + " -> " + reply.status);
        }
        ex.getResponseHeaders().set("Content-Type", reply.contentType);
        ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        if (reply.body.length > 0) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(reply.body);
            }
        }
        ex.close();
    }

    private Request parse(HttpExchange ex) throws IOException {
        String rawPath = ex.getRequestURI().getRawPath();
        String path = percentDecode(rawPath == null ? "/" : rawPath);
        while (path.length() > 1 && path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        Map<String, String> query = parseUrlEncoded(ex.getRequestURI().getRawQuery());
        Map<String, String> form = new HashMap<>();
        if ("POST".equalsIgnoreCase(ex.getRequestMethod())) {
            byte[] body;
            try (InputStream in = ex.getRequestBody()) {
                body = in.readAllBytes();
            }
            form = parseUrlEncoded(new String(body, StandardCharsets.UTF_8));
        }
        String host = ex.getRequestHeaders().getFirst("Host");
        return new Request(ex.getRequestMethod().toUpperCase(Locale.ROOT), path, query, form, host);
    }

    private static Map<String, String> parseUrlEncoded(String s) {
        Map<String, String> out = new LinkedHashMap<>();
        if (s == null || s.isEmpty()) {
            return out;
        }
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            out.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return out;
    }

    /** %XX decoding as UTF-8; unlike URLDecoder it leaves '+' alone (a path is not a form). */
    private static String percentDecode(String s) {
        if (s.indexOf('%') < 0) {
            return s;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] in = s.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < in.length; i++) {
            if (in[i] == '%' && i + 2 < in.length) {
                int hi = Character.digit(in[i + 1], 16);
                int lo = Character.digit(in[i + 2], 16);
                if (hi >= 0 && lo >= 0) {
                    out.write(hi * 16 + lo);
                    i += 2;
                    continue;
                }
            }
            out.write(in[i]);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private Reply json(int status, JsonElement body) {
        return new Reply(status, "application/json; charset=utf-8",
                gson.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    /** 200 with {"data": data, "meta": {"errCode": 200, "message": message}}. */
    private Reply ok(JsonElement data, String message) {
        JsonObject meta = new JsonObject();
        meta.addProperty("errCode", 200);
        meta.addProperty("message", message);
        JsonObject body = new JsonObject();
        if (data != null) {
            body.add("data", data);
        }
        body.add("meta", meta);
        return json(200, body);
    }

    private Reply errorReply(ApiError e) {
        JsonArray messages = new JsonArray();
        for (String m : e.messages) {
            messages.add(m);
        }
        JsonObject meta = new JsonObject();
        meta.addProperty("errCode", e.status);
        meta.add("message", messages);
        JsonObject body = new JsonObject();
        body.add("meta", meta);
        return json(e.status, body);
    }

    // ------------------------------------------------------------------------------------------
    // Routing
    // ------------------------------------------------------------------------------------------

    private Reply route(Request req) {
        String p = req.path;
        if (p.startsWith("/images/")) {
            requireMethod(req, "GET");
            return image(p.substring("/images/".length()));
        }
        if (p.startsWith("/news/")) {
            requireMethod(req, "GET");
            return news(req, p.substring("/news/".length()));
        }
        switch (p) {
            case "/loginUser": requireMethod(req, "POST"); return loginUser(req);
            case "/registerUser": requireMethod(req, "POST"); return registerUser(req);
            case "/forgetPassword": requireMethod(req, "POST"); return forgetPassword(req);
            case "/resetPassword": requireMethod(req, "POST"); return resetPassword(req);
            case "/resetEmail": requireMethod(req, "POST"); return resetEmail(req);
            case "/stores": requireMethod(req, "GET"); return stores(req);
            case "/brands": requireMethod(req, "GET"); return brands(req);
            case "/getPatterns": requireMethod(req, "POST"); return patterns(req);
            case "/Notifications": requireMethod(req, "POST"); return notifications(req);
            case "/readNotification": requireMethod(req, "POST"); return readNotification(req);
            case "/readNews": requireMethod(req, "POST"); return readNews(req);
            case "/privacy": requireMethod(req, "GET"); return privacy(req);
            case "/getSubscriptionPrice": requireMethod(req, "GET"); return subscriptionPrice(req);
            case "/subscriptionStatus": requireMethod(req, "POST"); return subscriptionStatus(req);
            case "/cancelSubscription": requireMethod(req, "POST"); return cancelSubscription(req);
            case "/registerPayment": requireMethod(req, "POST"); return registerPayment(req);
            default: throw new ApiError(404, "Unknown endpoint: " + req.method + " " + p);
        }
    }

    private static void requireMethod(Request req, String method) {
        if (!method.equals(req.method)) {
            throw new ApiError(405, "Method " + req.method + " not allowed on " + req.path + ", use " + method);
        }
    }

    // ------------------------------------------------------------------------------------------
    // Accounts
    // ------------------------------------------------------------------------------------------

    private synchronized Reply registerUser(Request req) {
        String email = trim(req.field("email"));
        String password = nullToEmpty(req.field("password"));
        List<String> problems = new ArrayList<>();
        checkEmail(email, "email", problems);
        checkPassword(password, "password", problems);
        if (!problems.isEmpty()) {
            throw new ApiError(400, problems);
        }
        if (accountsByEmail.containsKey(normEmail(email))) {
            throw new ApiError(409, "The email has already been taken.");
        }
        String now = now();
        Account a = new Account(nextAccountId++, email, password, now);
        accountsById.put(a.id, a);
        accountsByEmail.put(normEmail(email), a);
        JsonObject data = new JsonObject();
        data.addProperty("id", a.id);
        data.addProperty("email", a.email);
        data.addProperty("created_at", a.createdAt);
        data.addProperty("updated_at", a.updatedAt);
        return ok(data, "User registered successfully");
    }

    private synchronized Reply loginUser(Request req) {
        String email = trim(req.field("email"));
        String password = nullToEmpty(req.field("password"));
        List<String> problems = new ArrayList<>();
        if (email.isEmpty()) {
            problems.add("The email field is required.");
        }
        if (password.isEmpty()) {
            problems.add("The password field is required.");
        }
        if (!problems.isEmpty()) {
            throw new ApiError(400, problems);
        }
        Account a = accountsByEmail.get(normEmail(email));
        if (a == null || !a.password.equals(password)) {
            throw new ApiError(401, "Invalid email or password.");
        }
        String token = newToken();
        loginTokens.put(token, a.id);
        JsonObject data = new JsonObject();
        data.addProperty("api_token", token);
        data.addProperty("id", a.id);
        data.addProperty("email", a.email);
        return ok(data, "Login successful");
    }

    private synchronized Reply forgetPassword(Request req) {
        String email = trim(req.field("email"));
        if (email.isEmpty()) {
            throw new ApiError(400, "The email field is required.");
        }
        Account a = accountsByEmail.get(normEmail(email));
        if (a == null) {
            throw new ApiError(404, "No account with this email.");
        }
        if (a.resetTicket != null) {
            resetTickets.remove(a.resetTicket.token);
        }
        ResetTicket t = new ResetTicket(newToken(), 1000 + random.nextInt(9000), a.id,
                System.currentTimeMillis() + RESET_TICKET_MILLIS);
        a.resetTicket = t;
        resetTickets.put(t.token, t);
        // Stands in for the e-mail the real server sends with the code.
        System.out.println("[api-stub] e-mail to " + a.email + ": your password reset code is " + t.code);
        JsonObject data = new JsonObject();
        data.addProperty("code", t.code);
        data.addProperty("api_token", t.token);
        return ok(data, "Reset code issued for " + a.email + ". It is valid for one hour.");
    }

    /**
     * Two ways in: a reset token from forgetPassword (oldPassword empty; the ticket is used up), or
     * a login token with the right oldPassword.
     */
    private synchronized Reply resetPassword(Request req) {
        String token = nullToEmpty(req.field("api_token"));
        String oldPassword = nullToEmpty(req.field("oldPassword"));
        String password = nullToEmpty(req.field("password"));
        if (token.isEmpty()) {
            throw new ApiError(401, "The api_token field is required.");
        }
        ResetTicket ticket = resetTickets.get(token);
        Account a;
        if (ticket != null) {
            if (ticket.expiresAt < System.currentTimeMillis()) {
                dropTicket(ticket);
                throw new ApiError(401, "The reset token has expired, ask for a new code.");
            }
            a = accountsById.get(ticket.accountId);
            if (!oldPassword.isEmpty() && !oldPassword.equals(a.password)) {
                throw new ApiError(400, "The current password is not correct.");
            }
        } else {
            a = accountFor(token);
            if (oldPassword.isEmpty()) {
                throw new ApiError(400, "The oldPassword field is required.");
            }
            if (!oldPassword.equals(a.password)) {
                throw new ApiError(400, "The current password is not correct.");
            }
        }
        List<String> problems = new ArrayList<>();
        checkPassword(password, "password", problems);
        if (!problems.isEmpty()) {
            throw new ApiError(400, problems);
        }
        a.password = password;
        a.updatedAt = now();
        if (ticket != null) {
            dropTicket(ticket);
        }
        return ok(new JsonPrimitive(true), "Password changed successfully");
    }

    private void dropTicket(ResetTicket ticket) {
        resetTickets.remove(ticket.token);
        Account a = accountsById.get(ticket.accountId);
        if (a != null && a.resetTicket == ticket) {
            a.resetTicket = null;
        }
    }

    private synchronized Reply resetEmail(Request req) {
        Account a = accountFor(req.field("api_token"));
        String oldEmail = trim(req.field("oldEmail"));
        String newEmail = trim(req.field("newEmail"));
        List<String> problems = new ArrayList<>();
        if (oldEmail.isEmpty()) {
            problems.add("The oldEmail field is required.");
        }
        checkEmail(newEmail, "newEmail", problems);
        if (!problems.isEmpty()) {
            throw new ApiError(400, problems);
        }
        if (!normEmail(oldEmail).equals(normEmail(a.email))) {
            throw new ApiError(400, "The old email does not match this account.");
        }
        if (normEmail(newEmail).equals(normEmail(a.email))) {
            throw new ApiError(400, "The new email is the same as the current one.");
        }
        if (accountsByEmail.containsKey(normEmail(newEmail))) {
            throw new ApiError(409, "The email has already been taken.");
        }
        accountsByEmail.remove(normEmail(a.email));
        a.email = newEmail;
        a.updatedAt = now();
        accountsByEmail.put(normEmail(newEmail), a);
        return ok(new JsonPrimitive(a.id), "Email changed successfully");
    }

    /** The account of a login token; 401 when missing or unknown. */
    private Account accountFor(String token) {
        if (token == null || token.isEmpty()) {
            throw new ApiError(401, "The api_token field is required.");
        }
        Integer id = loginTokens.get(token);
        Account a = id == null ? null : accountsById.get(id);
        if (a == null) {
            throw new ApiError(401, "Invalid api_token, please log in again.");
        }
        return a;
    }

    /** Token check plus, when user_id is sent, that it is the token's own user. */
    private Account accountFor(Request req) {
        Account a = accountFor(req.field("api_token"));
        String userId = trim(req.field("user_id"));
        if (!userId.isEmpty() && !userId.equals(String.valueOf(a.id))) {
            throw new ApiError(401, "user_id does not match the api_token.");
        }
        return a;
    }

    private static void checkEmail(String email, String field, List<String> problems) {
        if (email.isEmpty()) {
            problems.add("The " + field + " field is required.");
        } else if (!EMAIL.matcher(email).matches()) {
            problems.add("The " + field + " must be a valid email address.");
        }
    }

    private static void checkPassword(String password, String field, List<String> problems) {
        if (password.isEmpty()) {
            problems.add("The " + field + " field is required.");
        } else if (password.length() < MIN_PASSWORD) {
            problems.add("The " + field + " must be at least " + MIN_PASSWORD + " characters.");
        }
    }

    // ------------------------------------------------------------------------------------------
    // Catalogue: brands, patterns, stores, privacy
    // ------------------------------------------------------------------------------------------

    private synchronized Reply brands(Request req) {
        accountFor(req);
        JsonArray out = new JsonArray();
        for (JsonElement b : catalogue.getAsJsonArray("brands")) {
            out.add(brandJson(req, b.getAsJsonObject()));
        }
        return ok(out, "Brands list");
    }

    private JsonObject brandJson(Request req, JsonObject b) {
        JsonObject brand = new JsonObject();
        brand.addProperty("brand_id", b.get("brand_id").getAsInt());
        brand.addProperty("brand_name", b.get("brand_name").getAsString());
        if (b.has("logo")) {
            brand.addProperty("logo", imageUrl(req, b.get("logo").getAsString()));
        }
        JsonArray collections = new JsonArray();
        for (JsonElement ce : b.getAsJsonArray("collection")) {
            JsonObject c = ce.getAsJsonObject();
            JsonObject col = new JsonObject();
            int collectionId = c.get("collection_id").getAsInt();
            col.addProperty("collection_id", collectionId);
            col.addProperty("collection_name", c.get("collection_name").getAsString());
            JsonArray colors = new JsonArray();
            for (JsonElement ke : c.getAsJsonArray("colors")) {
                JsonObject k = ke.getAsJsonObject();
                JsonObject color = new JsonObject();
                int id = k.get("id").getAsInt();
                color.addProperty("id", id);
                color.addProperty("collections_id", collectionId);
                color.addProperty("name", k.get("name").getAsString());
                color.addProperty("code", k.get("code").getAsString());
                color.addProperty("icon", imageUrl(req, "color-" + id));
                colors.add(color);
            }
            col.add("colors", colors);
            collections.add(col);
        }
        brand.add("collection", collections);
        return brand;
    }

    private JsonObject findBrand(int brandId) {
        for (JsonElement b : catalogue.getAsJsonArray("brands")) {
            if (b.getAsJsonObject().get("brand_id").getAsInt() == brandId) {
                return b.getAsJsonObject();
            }
        }
        return null;
    }

    private synchronized Reply patterns(Request req) {
        accountFor(req);
        String raw = trim(req.field("brand_id"));
        if (raw.isEmpty()) {
            throw new ApiError(400, "The brand_id field is required.");
        }
        int brandId;
        try {
            brandId = (int) Double.parseDouble(raw);
        } catch (NumberFormatException e) {
            throw new ApiError(400, "The brand_id must be a number.");
        }
        if (findBrand(brandId) == null) {
            throw new ApiError(404, "No brand with id " + brandId + ".");
        }
        JsonArray out = new JsonArray();
        for (JsonElement pe : catalogue.getAsJsonArray("patterns")) {
            JsonObject p = pe.getAsJsonObject();
            if (p.get("brand_id").getAsInt() != brandId) {
                continue;
            }
            JsonObject item = new JsonObject();
            item.addProperty("id", p.get("id").getAsInt());
            item.addProperty("brand_id", brandId);
            item.addProperty("image", imageUrl(req, p.get("image").getAsString()));
            item.addProperty("background", p.get("background").getAsString());
            out.add(item);
        }
        return ok(out, "Patterns of brand " + brandId);
    }

    /** A bare array (no envelope): the screens parse it as ArrayList<ModelStore>. */
    private synchronized Reply stores(Request req) {
        accountFor(req);
        JsonArray out = new JsonArray();
        for (JsonElement se : catalogue.getAsJsonArray("stores")) {
            JsonObject s = se.getAsJsonObject();
            JsonObject store = new JsonObject();
            for (String key : new String[] {"id", "store_name", "street", "place", "phone", "email",
                    "web_page", "des", "latitude", "longitude"}) {
                if (s.has(key)) {
                    store.add(key, s.get(key));
                }
            }
            if (s.has("logo")) {
                store.addProperty("logo", imageUrl(req, s.get("logo").getAsString()));
            }
            JsonArray carried = new JsonArray();
            for (JsonElement idE : s.getAsJsonArray("brands")) {
                JsonObject b = findBrand(idE.getAsInt());
                if (b == null) {
                    continue;
                }
                JsonObject ref = new JsonObject();
                ref.addProperty("brand_id", b.get("brand_id").getAsInt());
                ref.addProperty("brand_name", b.get("brand_name").getAsString());
                if (b.has("logo")) {
                    ref.addProperty("logo", imageUrl(req, b.get("logo").getAsString()));
                }
                carried.add(ref);
            }
            store.add("brand", carried);
            out.add(store);
        }
        return json(200, out);
    }

    private synchronized Reply privacy(Request req) {
        accountFor(req);
        return ok(catalogue.getAsJsonObject("privacy").deepCopy(), "Privacy policy and regulations");
    }

    // ------------------------------------------------------------------------------------------
    // News and notifications, with per-account read state
    // ------------------------------------------------------------------------------------------

    private synchronized Reply news(Request req, String categoryRaw) {
        Account a = accountFor(req);
        String category = null;
        for (String c : NEWS_CATEGORIES) {
            if (c.equalsIgnoreCase(categoryRaw.trim())) {
                category = c;
            }
        }
        if (category == null) {
            throw new ApiError(404, "Unknown news category: " + categoryRaw + ". Known: " + NEWS_CATEGORIES);
        }
        JsonArray out = new JsonArray();
        for (JsonObject n : newestFirst(catalogue.getAsJsonArray("news"))) {
            if (category.equals(n.get("category").getAsString())) {
                out.add(newsJson(req, a, n));
            }
        }
        int unread = 0;
        for (JsonElement e : out) {
            unread += e.getAsJsonObject().get("read_status").getAsInt() == 0 ? 1 : 0;
        }
        return ok(out, category + ": " + out.size() + " items, " + unread + " unread");
    }

    private JsonObject newsJson(Request req, Account a, JsonObject n) {
        JsonObject item = itemJson(req, n, a.readNews);
        item.addProperty("category", n.get("category").getAsString());
        return item;
    }

    private synchronized Reply readNews(Request req) {
        Account a = accountFor(req);
        return markRead("news", intField(req, "news_id"), a.readNews, n -> newsJson(req, a, n), "News");
    }

    private synchronized Reply notifications(Request req) {
        Account a = accountFor(req);
        JsonArray out = new JsonArray();
        int unread = 0;
        for (JsonObject n : newestFirst(catalogue.getAsJsonArray("notifications"))) {
            JsonObject item = notificationJson(req, a, n);
            unread += item.get("read_status").getAsInt() == 0 ? 1 : 0;
            out.add(item);
        }
        return ok(out, out.size() + " notifications, " + unread + " unread");
    }

    private JsonObject notificationJson(Request req, Account a, JsonObject n) {
        JsonObject item = itemJson(req, n, a.readNotifications);
        item.addProperty("user_id", a.id);
        return item;
    }

    private synchronized Reply readNotification(Request req) {
        Account a = accountFor(req);
        return markRead("notifications", intField(req, "notification_id"), a.readNotifications,
                n -> notificationJson(req, a, n), "Notification");
    }

    /** The fields news items and notifications share, read_status from the account's read ids. */
    private JsonObject itemJson(Request req, JsonObject n, Set<Integer> read) {
        int id = n.get("id").getAsInt();
        JsonObject item = new JsonObject();
        item.addProperty("id", id);
        item.addProperty("title", n.get("title").getAsString());
        item.addProperty("contents", n.get("contents").getAsString());
        item.addProperty("images", imageUrl(req, n.get("image").getAsString()));
        item.addProperty("read_status", read.contains(id) ? 1 : 0);
        item.addProperty("created_at", n.get("created_at").getAsString());
        item.addProperty("updated_at", n.get("created_at").getAsString());
        return item;
    }

    /** Marks a catalogue item read for the account; answers the item as a one-item list. */
    private Reply markRead(String list, int id, Set<Integer> read, Function<JsonObject, JsonObject> toJson, String what) {
        for (JsonElement e : catalogue.getAsJsonArray(list)) {
            JsonObject n = e.getAsJsonObject();
            if (n.get("id").getAsInt() == id) {
                boolean already = !read.add(id);
                JsonArray data = new JsonArray();
                data.add(toJson.apply(n));
                return ok(data, what + (already ? " already marked as read" : " marked as read"));
            }
        }
        throw new ApiError(404, "No " + what.toLowerCase(Locale.ROOT) + " with id " + id + ".");
    }

    private static List<JsonObject> newestFirst(JsonArray items) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : items) {
            list.add(e.getAsJsonObject());
        }
        list.sort((x, y) -> y.get("created_at").getAsString().compareTo(x.get("created_at").getAsString()));
        return list;
    }

    // ------------------------------------------------------------------------------------------
    // Subscription and the billing stand-in
    // ------------------------------------------------------------------------------------------

    private synchronized Reply subscriptionPrice(Request req) {
        accountFor(req);
        JsonObject s = catalogue.getAsJsonObject("subscription");
        JsonObject item = new JsonObject();
        for (String key : new String[] {"id", "price", "currency", "sub_duration", "description",
                "subscription_detail", "merchant", "crc", "country", "language", "created_at", "updated_at"}) {
            if (s.has(key)) {
                item.add(key, s.get(key));
            }
        }
        item.addProperty("session_id", newToken());
        JsonArray data = new JsonArray();
        data.add(item);
        return ok(data, "Subscription price");
    }

    /**
     * 404 while the account has no subscription record (never registered a payment): the app
     * treats a non-2xx answer here as "not premium". Otherwise the record, with is_premium computed
     * (a paid order whose period has not run out; the stand-in never marks an order paid).
     */
    private synchronized Reply subscriptionStatus(Request req) {
        Account a = accountFor(req);
        Subscription s = a.subscription;
        if (s == null) {
            throw new ApiError(404, "No subscription for this user.");
        }
        JsonObject data = new JsonObject();
        data.addProperty("id", s.id);
        data.addProperty("user_id", a.id);
        data.addProperty("order_id", s.orderId);
        data.addProperty("price", s.price);
        data.addProperty("currency", s.currency);
        data.addProperty("session_id", s.sessionId);
        data.addProperty("payment_date", s.paymentDate);
        data.addProperty("status", s.status);
        data.addProperty("is_premium", isPremium(s) ? 1 : 0);
        data.addProperty("is_cancel", s.cancelled ? 1 : 0);
        data.addProperty("created_at", s.createdAt);
        data.addProperty("updated_at", s.updatedAt);
        return ok(data, "Subscription status");
    }

    private boolean isPremium(Subscription s) {
        if (!"paid".equals(s.status) || s.paymentDate == null) {
            return false;
        }
        try {
            long paid = format().parse(s.paymentDate).getTime();
            long days = catalogue.getAsJsonObject("subscription").get("duration_days").getAsLong();
            return paid + days * 24L * 3600L * 1000L > System.currentTimeMillis();
        } catch (ParseException e) {
            return false;
        }
    }

    private synchronized Reply cancelSubscription(Request req) {
        Account a = accountFor(req);
        Subscription s = a.subscription;
        if (s == null) {
            throw new ApiError(404, "No subscription to cancel.");
        }
        if (s.cancelled) {
            throw new ApiError(409, "The subscription is already cancelled.");
        }
        s.cancelled = true;
        s.updatedAt = now();
        return ok(new JsonPrimitive("cancelled"),
                "Subscription cancelled. It will not be renewed.");
    }

    /**
     * Billing stand-in: validates the card fields, records an order ("pending") and makes it the
     * account's subscription record. No money moves and the order is never marked paid.
     */
    private synchronized Reply registerPayment(Request req) {
        Account a = accountFor(req);
        String cardNo = nullToEmpty(req.field("card_no")).replaceAll("[\\s-]", "");
        String date = trim(req.field("date"));
        String name = trim(req.field("name"));
        String cvv = trim(req.field("cvv"));
        List<String> problems = new ArrayList<>();
        if (cardNo.isEmpty()) {
            problems.add("The card_no field is required.");
        } else if (!cardNo.matches("\\d{12,19}")) {
            problems.add("The card_no must be 12 to 19 digits.");
        } else if (!luhn(cardNo)) {
            problems.add("The card_no is not a valid card number.");
        }
        if (date.isEmpty()) {
            problems.add("The date field is required.");
        } else {
            String dateProblem = checkExpiry(date);
            if (dateProblem != null) {
                problems.add(dateProblem);
            }
        }
        if (name.isEmpty()) {
            problems.add("The name field is required.");
        }
        if (cvv.isEmpty()) {
            problems.add("The cvv field is required.");
        } else if (!cvv.matches("\\d{3,4}")) {
            problems.add("The cvv must be 3 or 4 digits.");
        }
        if (!problems.isEmpty()) {
            throw new ApiError(400, problems);
        }
        JsonObject price = catalogue.getAsJsonObject("subscription");
        String now = now();
        int orderId = nextOrderId++;
        String sessionId = newToken();
        Map<String, Object> order = new LinkedHashMap<>();
        order.put("order_id", orderId);
        order.put("user_id", a.id);
        order.put("email", a.email);
        order.put("card_no", "**** " + cardNo.substring(cardNo.length() - 4));
        order.put("date", date);
        order.put("name", name);
        order.put("amount", price.get("price").getAsString());
        order.put("currency", price.get("currency").getAsString());
        order.put("session_id", sessionId);
        order.put("status", "pending");
        order.put("created_at", now);
        orders.add(order);

        if (a.subscription == null) {
            a.subscription = new Subscription(nextSubscriptionId++, now);
        }
        Subscription s = a.subscription;
        s.orderId = orderId;
        s.price = price.get("price").getAsString();
        s.currency = price.get("currency").getAsString();
        s.sessionId = sessionId;
        s.paymentDate = now;
        s.status = "pending";
        s.cancelled = false;
        s.updatedAt = now;

        JsonObject data = new JsonObject();
        data.addProperty("orderId", orderId);
        return ok(data, "Payment registered as order " + orderId
                + ". It awaits confirmation by the payment operator; premium starts once it is paid.");
    }

    private static boolean luhn(String digits) {
        int sum = 0;
        boolean dbl = false;
        for (int i = digits.length() - 1; i >= 0; i--) {
            int d = digits.charAt(i) - '0';
            if (dbl) {
                d *= 2;
                if (d > 9) {
                    d -= 9;
                }
            }
            sum += d;
            dbl = !dbl;
        }
        return sum % 10 == 0;
    }

    /** Accepts MM/YY, MM/YYYY (also with '-'); null when fine, else the problem. */
    private static String checkExpiry(String date) {
        String[] parts = date.split("[/-]");
        if (parts.length != 2 || !parts[0].trim().matches("\\d{1,2}") || !parts[1].trim().matches("\\d{2}|\\d{4}")) {
            return "The date must be MM/YY or MM/YYYY.";
        }
        int month = Integer.parseInt(parts[0].trim());
        int year = Integer.parseInt(parts[1].trim());
        if (year < 100) {
            year += 2000;
        }
        if (month < 1 || month > 12) {
            return "The date has no such month: " + month + ".";
        }
        java.util.Calendar c = java.util.Calendar.getInstance();
        int nowYear = c.get(java.util.Calendar.YEAR);
        int nowMonth = c.get(java.util.Calendar.MONTH) + 1;
        if (year < nowYear || (year == nowYear && month < nowMonth)) {
            return "The card has expired.";
        }
        return null;
    }

    // ------------------------------------------------------------------------------------------
    // Images
    // ------------------------------------------------------------------------------------------

    private Reply image(String file) {
        String name = file.endsWith(".png") ? file.substring(0, file.length() - 4) : file;
        byte[] png = images.get(name);
        if (png == null) {
            throw new ApiError(404, "No image " + file + ".");
        }
        return new Reply(200, "image/png", png);
    }

    /** Absolute URL of a served image, on the host and port the client used. */
    private String imageUrl(Request req, String name) {
        String base = req.host != null && !req.host.isEmpty() ? "http://" + req.host + "/" : baseUrl();
        return base + "images/" + name + ".png";
    }

    private void drawImages() {
        JsonObject specs = catalogue.getAsJsonObject("images");
        for (Map.Entry<String, JsonElement> e : specs.entrySet()) {
            JsonObject s = e.getValue().getAsJsonObject();
            int w = s.has("width") ? s.get("width").getAsInt() : 64;
            int h = s.has("height") ? s.get("height").getAsInt() : 64;
            String stripe = s.has("stripe") ? s.get("stripe").getAsString() : null;
            images.put(e.getKey(), png(w, h, s.get("color").getAsString(), stripe));
        }
        for (JsonElement b : catalogue.getAsJsonArray("brands")) {
            for (JsonElement c : b.getAsJsonObject().getAsJsonArray("collection")) {
                for (JsonElement k : c.getAsJsonObject().getAsJsonArray("colors")) {
                    JsonObject color = k.getAsJsonObject();
                    images.put("color-" + color.get("id").getAsInt(),
                            png(48, 48, color.get("code").getAsString(), null));
                }
            }
        }
    }

    /** A solid PNG, with diagonal stripes of a second colour when given (pixels set directly). */
    private static byte[] png(int w, int h, String color, String stripe) {
        int base = rgb(color);
        int second = stripe == null ? base : rgb(stripe);
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        int band = Math.max(4, Math.min(w, h) / 8);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                boolean inStripe = stripe != null && ((x + y) / band) % 3 == 0;
                img.setRGB(x, y, inStripe ? second : base);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    private static int rgb(String hex) {
        String h = hex.startsWith("#") ? hex.substring(1) : hex;
        return (int) (Long.parseLong(h, 16) & 0xFFFFFF);
    }

    // ------------------------------------------------------------------------------------------
    // Helpers
    // ------------------------------------------------------------------------------------------

    private static JsonObject loadCatalogue() {
        InputStream in = ApiStubServer.class.getResourceAsStream(DATA_RESOURCE);
        if (in == null) {
            throw new IllegalStateException(DATA_RESOURCE + " not on the class path (stubs/server/resources)");
        }
        try (Reader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(r).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + DATA_RESOURCE, e);
        }
    }

    private static int intField(Request req, String name) {
        String raw = trim(req.field(name));
        if (raw.isEmpty()) {
            throw new ApiError(400, "The " + name + " field is required.");
        }
        try {
            return Integer.parseInt(raw);
        } catch (NumberFormatException e) {
            throw new ApiError(400, "The " + name + " must be a number.");
        }
    }

    private String newToken() {
        byte[] b = new byte[20];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }

    private static SimpleDateFormat format() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT);
    }

    private static String now() {
        return format().format(new Date());
    }

    private static String normEmail(String email) {
        return email == null ? "" : email.trim().toLowerCase(Locale.ROOT);
    }

    private static String trim(String s) {
        return s == null ? "" : s.trim();
    }

    private static String nullToEmpty(String s) {
        return s == null ? "" : s;
    }
}
