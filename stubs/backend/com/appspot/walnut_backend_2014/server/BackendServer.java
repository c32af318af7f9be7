/*
 * Stand-in for the program's backend, which can't be had: the Walnut endpoints server
 * (walnut-backend-2014.appspot.com, REST under /_ah/api/walnut/v1/) and the UPI bank server
 * (PSP, /Walnut_UPI/upi/*) whose address the backend hands out in upi.profile. It listens on this
 * machine only (loopback), keeps in memory what it is sent and answers from that. Where the real
 * server answers from data it alone holds (forex rates, ATMs, IFSC codes, merchants, UPI banks
 * and error texts, priority-SMS words, LOC terms), it answers from backend-data.json beside this
 * file, or from what it was given (publishRules, receiveSms). It also stands in for the YPP SIM-binding
 * server (/ypp/, YppServer).
 *
 * The app reaches it through R.string.api_server_url (http://localhost:8642/_ah/api/). Start it
 * with start(port) and stop it with stop(); main() runs it on its own.
 */
package com.appspot.walnut_backend_2014.server;

import com.appspot.walnut_backend_2014.walnut.model.WalnutMATM;
import com.appspot.walnut_backend_2014.walnut.model.WalnutMLineOfCredit;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

public class BackendServer {

    /** The port R.string.api_server_url names. */
    public static final int DEFAULT_PORT = 8642;

    static final String WALNUT_PATH = "/_ah/api/walnut/v1/";
    static final String PSP_PATH = "/Walnut_UPI/upi/";
    static final String WORDS_FILE_PATH = "/storage/priority-words.json";
    static final String YPP_PATH = "/ypp/";

    static final JsonFactory JSON = JacksonFactory.getDefaultInstance();

    private final HttpServer mHttpServer;
    private final ExecutorService mExecutor;
    private final BackendStore mStore;
    private final BackendData mData;
    private final Map<String, Endpoint> mEndpoints = new HashMap<>();
    private final UpiBankServer mBank;
    private final YppServer mYpp;
    private final AxioEndpoints mAxio;
    private volatile boolean mDown;

    interface Endpoint {
        /** Returns the response model, or null for the methods that answer nothing (204). */
        Object handle(ApiCall call) throws ApiException, IOException;
    }

    private BackendServer(int port) throws IOException {
        mData = BackendData.load();
        mStore = new BackendStore(mData);
        mHttpServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mBank = new UpiBankServer(mData);
        mYpp = new YppServer(mData, mStore);
        mAxio = new AxioEndpoints(mData);

        new UserEndpoints().register(this);
        new GroupEndpoints().register(this);
        new ContentEndpoints().register(this);
        new PaymentEndpoints().register(this);
        new LocEndpoints().register(this);

        mHttpServer.createContext(WALNUT_PATH, this::handleWalnut);
        mHttpServer.createContext(PSP_PATH, this::handleBank);
        mHttpServer.createContext(AxioEndpoints.PATH, this::handleAxio);
        mHttpServer.createContext(WORDS_FILE_PATH, this::handleWordsFile);
        mHttpServer.createContext(YPP_PATH, this::handleYpp);
        mExecutor = Executors.newCachedThreadPool();
        mHttpServer.setExecutor(mExecutor);
    }

    /** Starts a server on the loopback address; port 0 picks a free one. */
    public static BackendServer start(int port) throws IOException {
        BackendServer server = new BackendServer(port);
        server.mHttpServer.start();
        return server;
    }

    public void stop() {
        mHttpServer.stop(0);
        mExecutor.shutdownNow();
    }

    /** While down, every call is answered 503 (service unavailable), as in an outage. */
    public void setDown(boolean down) {
        mDown = down;
    }

    public int getPort() {
        return mHttpServer.getAddress().getPort();
    }

    /** Base URL of this server, by name rather than by address. */
    public String getUrl() {
        return "http://localhost:" + getPort() + "/";
    }

    /** Text messages the backend sent to a number (OTPs), oldest first. */
    public List<String> getSmsSentTo(String mobileNumber) {
        synchronized (mStore) {
            List<String> texts = new ArrayList<>();
            for (BackendStore.Message message : mStore.outbox) {
                if (message.channel.equals("sms") && message.address.equals(mobileNumber)) {
                    texts.add(message.text);
                }
            }
            return texts;
        }
    }

    /** Everything the backend sent out (SMS, voice calls, push messages, mail), oldest first. */
    public List<BackendStore.Message> getOutbox() {
        synchronized (mStore) {
            return new ArrayList<>(mStore.outbox);
        }
    }

    /** How many times the app reported a hit of the parsing pattern (rules.hit), 0 when none. */
    public long getRuleHits(long patternUid) {
        synchronized (mStore) {
            Long hits = mStore.ruleHits.get(patternUid);
            return hits == null ? 0 : hits;
        }
    }

    /** The line of credit the backend holds for an account (a copy), or null when it has none. */
    public WalnutMLineOfCredit getLineOfCredit(String account) {
        synchronized (mStore) {
            BackendStore.User user = mStore.users.get(account);
            return user == null || user.loc == null ? null : user.loc.clone();
        }
    }

    /** The lender approves an account's line of credit, as it does after the KYC visit. */
    public void approveLineOfCredit(String account) {
        synchronized (mStore) {
            LocEndpoints.approve(mData, mStore.user(account));
        }
    }

    /** What an account only reported (pongs, ATM feedback, reported SMS), oldest first. */
    public List<Object> getReported(String account) {
        synchronized (mStore) {
            BackendStore.User user = mStore.users.get(account);
            return user == null ? new ArrayList<>() : new ArrayList<>(user.received);
        }
    }

    /** The push registration id an account's device last sent with user.whatsNew, or null. */
    public String getRegistrationId(String account) {
        synchronized (mStore) {
            BackendStore.User user = mStore.users.get(account);
            return user == null ? null : user.registrationId;
        }
    }

    /** An ATM the backend holds (a copy), or null. */
    public WalnutMATM getAtm(String uuid) {
        synchronized (mStore) {
            WalnutMATM atm = mStore.atms.get(uuid);
            return atm == null ? null : atm.clone();
        }
    }

    /**
     * Publishes a notification (a WalnutMUserNotification in JSON) to every user's feed
     * (user.whatsNew); without a notification_time it counts as published now.
     */
    public void publishNotification(String notificationJson) {
        JsonObject notification = new com.google.gson.JsonParser().parse(notificationJson).getAsJsonObject();
        if (!notification.has("notification_time")) {
            notification.addProperty("notification_time", String.valueOf(System.currentTimeMillis() / 1000));
        }
        synchronized (mStore) {
            mStore.notifications.add(notification.toString());
        }
    }

    /** An SMS that reached the backend's number (the UPI SIM-binding SMS the app sends). */
    public void receiveSms(String fromNumber, String body) {
        synchronized (mStore) {
            mStore.inbox.add(new BackendStore.Message("sms", fromNumber, body));
        }
    }

    /** Publishes a rules document (the JSON the app keeps as rules.json) for rules.getlatest. */
    public void publishRules(String rulesJson) {
        synchronized (mStore) {
            mStore.rules.add(rulesJson);
        }
    }

    void add(String method, String restPath, Endpoint endpoint) {
        mEndpoints.put(method + " " + restPath, endpoint);
    }

    private void handleWalnut(HttpExchange exchange) throws IOException {
        try {
            if (mDown) {
                sendError(exchange, new ApiException(503, "Service unavailable"));
                return;
            }
            String restPath = exchange.getRequestURI().getPath().substring(WALNUT_PATH.length());
            Endpoint endpoint = mEndpoints.get(exchange.getRequestMethod() + " " + restPath);
            if (endpoint == null) {
                sendError(exchange, new ApiException(404, "Not found: " + restPath));
                return;
            }
            String account = StandInToken.accountOf(exchange.getRequestHeaders().getFirst("Authorization"));
            if (account == null) {
                sendError(exchange, new ApiException(401, "Invalid credentials"));
                return;
            }
            ApiCall call = new ApiCall(this, mStore, mData, account,
                    parseQuery(exchange.getRequestURI().getRawQuery()), readBody(exchange));
            Object result;
            synchronized (mStore) {
                result = endpoint.handle(call);
            }
            if (result == null) {
                exchange.sendResponseHeaders(204, -1);
            } else {
                send(exchange, 200, "application/json; charset=UTF-8", JSON.toString(result));
            }
        } catch (ApiException e) {
            sendError(exchange, e);
        } catch (RuntimeException e) {
            sendError(exchange, new ApiException(500, String.valueOf(e)));
        } finally {
            exchange.close();
        }
    }

    /** What the app sent to an Axio call kind (add_accounts, report_sms ...) for this account. */
    public List<com.google.gson.JsonElement> getAxioKept(String account, String kind) {
        synchronized (mStore) {
            return mAxio.kept(account, kind);
        }
    }

    /** The Axio API (AxioApiInterface, /walnut/v1/): JSON in, JSON out, as the Endpoints calls. */
    private void handleAxio(HttpExchange exchange) throws IOException {
        try {
            if (mDown) {
                sendError(exchange, new ApiException(503, "Service unavailable"));
                return;
            }
            String path = exchange.getRequestURI().getPath().substring(AxioEndpoints.PATH.length());
            AxioEndpoints.Handler handler = mAxio.handler(exchange.getRequestMethod(), path);
            if (handler == null) {
                sendError(exchange, new ApiException(404, "Not found: " + path));
                return;
            }
            String account = StandInToken.accountOf(exchange.getRequestHeaders().getFirst("Authorization"));
            if (account == null) {
                sendError(exchange, new ApiException(401, "Invalid credentials"));
                return;
            }
            com.google.gson.JsonElement result;
            synchronized (mStore) {
                result = handler.handle(new AxioEndpoints.Call(account,
                        parseQuery(exchange.getRequestURI().getRawQuery()), readBody(exchange), mStore));
            }
            // A call that answers nothing still answers an empty object: the client's suspend calls
            // declared Unit read a body (a 204 reaches them as a null body, which they reject).
            send(exchange, 200, "application/json; charset=UTF-8", result == null ? "{}" : result.toString());
        } catch (ApiException e) {
            sendError(exchange, e);
        } catch (RuntimeException e) {
            sendError(exchange, new ApiException(500, String.valueOf(e)));
        } finally {
            exchange.close();
        }
    }

    private void handleBank(HttpExchange exchange) throws IOException {
        try {
            if (mDown) {
                send(exchange, 503, "text/plain", "Service unavailable");
                return;
            }
            String path = exchange.getRequestURI().getPath().substring(PSP_PATH.length());
            Map<String, String> form = parseQuery(readBody(exchange));
            String answer;
            synchronized (mStore) {
                answer = mBank.handle(path, form);
            }
            if (answer == null) {
                send(exchange, 404, "text/plain", "Not found: " + path);
            } else {
                send(exchange, 200, "application/json; charset=UTF-8", answer);
            }
        } finally {
            exchange.close();
        }
    }

    private void handleYpp(HttpExchange exchange) throws IOException {
        try {
            if (mDown) {
                send(exchange, 503, "text/plain", "Service unavailable");
                return;
            }
            String path = exchange.getRequestURI().getPath().substring(YPP_PATH.length());
            String body = readBody(exchange);
            String answer;
            synchronized (mStore) {
                answer = mYpp.handle(path, body);
            }
            if (answer == null) {
                send(exchange, 404, "text/plain", "Not found: " + path);
            } else {
                send(exchange, 200, "application/json; charset=UTF-8", answer);
            }
        } finally {
            exchange.close();
        }
    }

    private void handleWordsFile(HttpExchange exchange) throws IOException {
        try {
            String answer;
            synchronized (mStore) {
                answer = ContentEndpoints.wordsFile(mStore);
            }
            send(exchange, 200, "application/json; charset=UTF-8", answer);
        } finally {
            exchange.close();
        }
    }

    /**
     * Errors go out the way Cloud Endpoints sends them. The message is itself JSON with an
     * "Error" key, which is what the app reads out of a failed call (Otp.getErrorMessage).
     */
    private static void sendError(HttpExchange exchange, ApiException e) throws IOException {
        String message = "{\"Error\": " + new JsonPrimitive(e.getMessage()) + "}";
        JsonObject error = new JsonObject();
        JsonObject item = new JsonObject();
        item.addProperty("domain", "global");
        item.addProperty("reason", reason(e.getCode()));
        item.addProperty("message", message);
        JsonArray errors = new JsonArray();
        errors.add(item);
        error.add("errors", errors);
        error.addProperty("code", e.getCode());
        error.addProperty("message", message);
        JsonObject body = new JsonObject();
        body.add("error", error);
        send(exchange, e.getCode(), "application/json; charset=UTF-8", body.toString());
    }

    private static String reason(int code) {
        switch (code) {
            case 400: return "badRequest";
            case 401: return "required";
            case 403: return "forbidden";
            case 404: return "notFound";
            default: return "backendError";
        }
    }

    private static void send(HttpExchange exchange, int code, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The endpoints client gzips request bodies (Content-Encoding: gzip). */
    private static String readBody(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        try {
            InputStream in = exchange.getRequestBody();
            if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
                in = new GZIPInputStream(in);
            }
            while ((n = in.read(buffer)) > 0) {
                bytes.write(buffer, 0, n);
            }
        } catch (java.io.EOFException e) {
            // an empty gzip body
        }
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }

    /** Query strings and form bodies alike. */
    static Map<String, String> parseQuery(String text) throws IOException {
        Map<String, String> values = new HashMap<>();
        if (text == null || text.isEmpty()) {
            return values;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            values.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
        return values;
    }

    /** Runs the server until the process is stopped; the first argument may name the port. */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        BackendServer server = start(port);
        System.out.println("Backend stand-in listening on " + server.getUrl());
    }
}
