// Stand-in for the SDK's account server (the back end): a small HTTP server on 127.0.0.1 that keeps
// accounts, tokens, users, events, products, orders, pay logs and message counts in memory and serves
// the API calls and web pages the SDK uses, for runs and tests on this machine.
package accountserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class AccountServer {

    private static final String[] PREFIXES = {"test/", "debug/", "tw/", "ko/"};

    /** The config init answers with; tests may change it. */
    public final Map<String, Object> initConfig = Collections.synchronizedMap(new LinkedHashMap<String, Object>());
    /** log_event calls: type, event, uuid, value, ext, app_id, prefix, sdk_version. */
    public final List<Map<String, String>> events = new CopyOnWriteArrayList<>();
    /** Users by uuid: uuid, username, email, server_id, server_name, role, reset. */
    public final Map<String, Map<String, String>> users = new ConcurrentHashMap<>();
    /** Orders by id: order_id, uuid, product_id, price, store, ext_info, state ("created" or "paid"), paid_by. */
    public final Map<String, Map<String, String>> orders = new ConcurrentHashMap<>();
    /** upload_pay_log calls: purchase_data, signature, order_id, purchase_time, error, prefix. */
    public final List<Map<String, String>> payLogs = new CopyOnWriteArrayList<>();

    private final int port;
    private final String appId;
    private final String appKey;
    private final Map<String, String> products = new HashMap<>();
    private final Map<String, String> passwords = new HashMap<>();
    private final Map<String, String> accountUsers = new HashMap<>();
    private final Map<String, String> deviceUsers = new HashMap<>();
    private final Map<String, String> facebookUsers = new HashMap<>();
    private final Map<String, String> googleUsers = new HashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    private final Map<String, Integer> messages = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private int nextUuid = 100001;
    private int nextOrder = 1;
    private volatile String lastPrefix = "";
    private HttpServer server;

    public AccountServer(int port, String appId, String appKey) {
        this.port = port;
        this.appId = appId;
        this.appKey = appKey;
        initConfig.put("login_portal", "facebook,google");
        initConfig.put("facebook_auth", 0);
        initConfig.put("google_auth", 0);
        initConfig.put("verify_mode", "on");
        initConfig.put("verify_version", "");
        initConfig.put("min_level", "0");
        initConfig.put("update_notice", "");
        initConfig.put("message", "");
        initConfig.put("url", "");
        initConfig.put("state", "");
        initConfig.put("force_update", 0);
        initConfig.put("game_hub_switch", "1");
        initConfig.put("evaluation_switch", "1");
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18765;
        String appId = args.length > 1 ? args[1] : "YOUR_GAME_ID";
        String appKey = args.length > 2 ? args[2] : "YOUR_APP_KEY";
        AccountServer server = new AccountServer(port, appId, appKey);
        server.addProduct("com.valnero.socen.gem1", "0.99");
        server.addProduct("com.valnero.socen.gem2", "4.99");
        server.addProduct("com.valnero.socen.gem3", "9.99");
        server.start();
        System.out.println("Account server listening on http://127.0.0.1:" + port + "/ for app " + appId);
    }

    public void start() {
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    serve(exchange);
                } catch (RuntimeException e) {
                    send(exchange, 500, "text/plain", "server error: " + e);
                } finally {
                    exchange.close();
                }
            }
        });
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized void addProduct(String id, String price) {
        products.put(id, price);
    }

    /** One more unread message for the user. */
    public synchronized void addMessage(String uuid) {
        Integer count = messages.get(uuid);
        messages.put(uuid, count == null ? 1 : count + 1);
    }

    /** The prefix segments of the last request, e.g. "test/debug/" ("" when none). */
    public String getLastPrefix() {
        return lastPrefix;
    }

    private synchronized void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        StringBuilder prefix = new StringBuilder();
        boolean stripped = true;
        while (stripped) {
            stripped = false;
            for (String segment : PREFIXES) {
                if (path.startsWith(segment)) {
                    prefix.append(segment);
                    path = path.substring(segment.length());
                    stripped = true;
                }
            }
        }
        lastPrefix = prefix.toString();
        Map<String, String> params = new HashMap<>();
        parseForm(exchange.getRequestURI().getRawQuery(), params);
        if ("POST".equals(exchange.getRequestMethod())) {
            parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), params);
        }
        if (path.startsWith("api/")) {
            api(exchange, path.substring(4), params);
        } else if (path.startsWith("web/")) {
            web(exchange, path.substring(4), params);
        } else {
            send(exchange, 404, "text/plain", "not found");
        }
    }

    // ---------------------------------------------------------------- API

    private void api(HttpExchange exchange, String name, Map<String, String> p) throws IOException {
        if (name.equals("log_event")) {
            Map<String, String> event = new LinkedHashMap<>();
            for (String key : new String[]{"type", "event", "uuid", "value", "ext", "app_id"}) {
                event.put(key, get(p, key));
            }
            event.put("prefix", lastPrefix);
            String sdkVersion = exchange.getRequestHeaders().getFirst("SDKVersion");
            event.put("sdk_version", sdkVersion == null ? "" : sdkVersion);
            events.add(event);
            sendJson(exchange, answer(10000, "ok", "ok"));
            return;
        }
        boolean raw = name.equals("deal_pay") || name.equals("verify_onestore") || name.equals("verify_amazon");
        if (!appId.equals(get(p, "app_id"))) {
            if (raw) {
                send(exchange, 200, "text/plain", "fail: unknown app");
            } else {
                sendJson(exchange, answer(10001, "unknown app", null));
            }
            return;
        }
        switch (name) {
            case "init":
                Map<String, Object> config;
                synchronized (initConfig) {
                    config = new LinkedHashMap<>(initConfig);
                }
                sendJson(exchange, answer(10000, "ok", new JSONObject(config)));
                break;
            case "login":
                sendJson(exchange, login(p));
                break;
            case "register":
                sendJson(exchange, register(p));
                break;
            case "forgot_password":
                sendJson(exchange, forgotPassword(get(p, "email")));
                break;
            case "token_login":
                sendJson(exchange, tokenLogin(get(p, "token")));
                break;
            case "quick_login":
                sendJson(exchange, idLogin(deviceUsers, get(p, "device_id"), "", null));
                break;
            case "facebook_login":
                sendJson(exchange, idLogin(facebookUsers, get(p, "fb_id"), get(p, "email"), get(p, "name").isEmpty() ? "fb_" + get(p, "fb_id") : get(p, "name")));
                break;
            case "google_login":
                sendJson(exchange, idLogin(googleUsers, get(p, "google_id"), get(p, "email"), get(p, "name").isEmpty() ? "gg_" + get(p, "google_id") : get(p, "name")));
                break;
            case "update_user":
                sendJson(exchange, updateUser(p));
                break;
            case "create_order":
                sendJson(exchange, createOrder(p));
                break;
            case "pay_order":
                sendJson(exchange, payOrder(p));
                break;
            case "message_count":
                sendJson(exchange, messageCount(p));
                break;
            case "deal_pay":
                send(exchange, 200, "text/plain", storeSigned(p) ? deliver(get(p, "order_id"), productOf(get(p, "purchase_data")), "deal_pay") : "fail: bad signature");
                break;
            case "verify_onestore":
                send(exchange, 200, "text/plain", storeSigned(p) ? deliver(get(p, "developer_payload"), productOf(get(p, "purchase_data")), "verify_onestore") : "fail: bad signature");
                break;
            case "verify_amazon":
                send(exchange, 200, "text/plain", deliver(get(p, "order_id"), null, "verify_amazon"));
                break;
            case "upload_pay_log":
                Map<String, String> log = new LinkedHashMap<>();
                for (String key : new String[]{"purchase_data", "signature", "order_id", "purchase_time", "error"}) {
                    log.put(key, get(p, key));
                }
                log.put("prefix", lastPrefix);
                payLogs.add(log);
                sendJson(exchange, answer(10770, "logged", null));
                break;
            default:
                send(exchange, 404, "text/plain", "unknown api " + name);
        }
    }

    private String login(Map<String, String> p) {
        String account = get(p, "account");
        String uuid = accountUsers.get(account);
        if (uuid == null || !passwords.get(account).equals(get(p, "password"))) {
            return answer(10002, "wrong account or password", null);
        }
        return newToken(uuid, 0);
    }

    private String register(Map<String, String> p) {
        String account = get(p, "account");
        if (account.isEmpty() || get(p, "password").isEmpty()) {
            return answer(10007, "account and password are required", null);
        }
        if (accountUsers.containsKey(account)) {
            return answer(10003, "account already exists", null);
        }
        String uuid = newUser(account, get(p, "email"));
        accountUsers.put(account, uuid);
        passwords.put(account, get(p, "password"));
        return newToken(uuid, 1);
    }

    private String forgotPassword(String email) {
        for (String uuid : accountUsers.values()) {
            if (!email.isEmpty() && email.equals(users.get(uuid).get("email"))) {
                return answer(10000, "ok", "sent");
            }
        }
        return answer(10004, "email not found", null);
    }

    private String tokenLogin(String token) {
        String uuid = tokens.get(token);
        if (uuid == null) {
            return answer(10005, "invalid token", null);
        }
        Map<String, String> signed = new LinkedHashMap<>();
        signed.put("uuid", uuid);
        signed.put("username", users.get(uuid).get("username"));
        JSONObject data = new JSONObject(true);
        data.putAll(signed);
        data.put("signature", sign(signed));
        return answer(10000, "ok", data);
    }

    /** One account per device, Facebook or Google id; new is 1 only when the account is made (username null: a guest). */
    private String idLogin(Map<String, String> byId, String id, String email, String username) {
        String uuid = byId.get(id);
        if (uuid != null) {
            return newToken(uuid, 0);
        }
        uuid = newUser(username == null ? "guest" + nextUuid : username, email);
        byId.put(id, uuid);
        return newToken(uuid, 1);
    }

    private String updateUser(Map<String, String> p) {
        String uuid = tokens.get(get(p, "token"));
        if (uuid == null) {
            return answer(10005, "invalid token", null);
        }
        Map<String, String> user = users.get(uuid);
        user.put("server_id", get(p, "server_id"));
        user.put("server_name", get(p, "server_name"));
        user.put("role", get(p, "role"));
        user.put("reset", get(p, "reset"));
        return answer(10000, "ok", "ok");
    }

    private String createOrder(Map<String, String> p) {
        if (!ownsToken(p)) {
            return answer(10005, "invalid token", null);
        }
        String price = products.get(get(p, "product_id"));
        if (price == null) {
            return answer(10006, "unknown product", null);
        }
        Map<String, String> order = newOrder(get(p, "uuid"), get(p, "product_id"), price, get(p, "store"), get(p, "ext_info"));
        JSONObject data = new JSONObject(true);
        data.put("order_id", order.get("order_id"));
        data.put("price", price);
        return answer(10000, "ok", data);
    }

    private String payOrder(Map<String, String> p) {
        if (!ownsToken(p)) {
            return answer(10005, "invalid token", null);
        }
        Map<String, String> order = newOrder(get(p, "uuid"), "", "", "web", "");
        JSONObject data = new JSONObject(true);
        data.put("id", order.get("order_id"));
        return answer(10000, "ok", data);
    }

    private String messageCount(Map<String, String> p) {
        if (!ownsToken(p)) {
            return answer(10005, "invalid token", null);
        }
        Integer count = messages.get(get(p, "uuid"));
        JSONObject data = new JSONObject(true);
        data.put("msg", count == null ? 0 : count);
        return answer(10000, "ok", data);
    }

    /** Marks an unpaid order paid; productId null skips the product check. */
    private String deliver(String orderId, String productId, String paidBy) {
        Map<String, String> order = orders.get(orderId);
        if (order == null) {
            return "fail: unknown order";
        }
        if (order.get("state").equals("paid")) {
            return "fail: order already paid";
        }
        if (productId != null && !productId.equals(order.get("product_id"))) {
            return "fail: product does not match the order";
        }
        order.put("state", "paid");
        order.put("paid_by", paidBy);
        return "ok";
    }

    /** The stores sign a purchase with the Base64 of its JSON's SHA-256. */
    private static boolean storeSigned(Map<String, String> p) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(get(p, "purchase_data").getBytes(StandardCharsets.UTF_8));
            return java.util.Base64.getEncoder().encodeToString(digest).equals(get(p, "signature"));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The productId of a store's purchase JSON ("" when it has none or is no JSON). */
    private static String productOf(String purchaseData) {
        try {
            JSONObject purchase = JSON.parseObject(purchaseData);
            String productId = purchase == null ? null : purchase.getString("productId");
            return productId == null ? "" : productId;
        } catch (JSONException e) {
            return "";
        }
    }

    private String newUser(String username, String email) {
        String uuid = String.valueOf(nextUuid++);
        Map<String, String> user = new ConcurrentHashMap<>();
        user.put("uuid", uuid);
        user.put("username", username);
        user.put("email", email);
        user.put("server_id", "");
        user.put("server_name", "");
        user.put("role", "");
        user.put("reset", "");
        users.put(uuid, user);
        return uuid;
    }

    private String newToken(String uuid, int isNew) {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        String token = hex(bytes);
        tokens.put(token, uuid);
        JSONObject data = new JSONObject(true);
        data.put("token", token);
        data.put("new", isNew);
        return answer(10000, "ok", data);
    }

    private Map<String, String> newOrder(String uuid, String productId, String price, String store, String extInfo) {
        Map<String, String> order = new ConcurrentHashMap<>();
        order.put("order_id", String.format("MF%08d", nextOrder++));
        order.put("uuid", uuid);
        order.put("product_id", productId);
        order.put("price", price);
        order.put("store", store);
        order.put("ext_info", extInfo);
        order.put("state", "created");
        order.put("paid_by", "");
        orders.put(order.get("order_id"), order);
        return order;
    }

    /** The token is valid and belongs to the uuid param. */
    private boolean ownsToken(Map<String, String> p) {
        String uuid = tokens.get(get(p, "token"));
        return uuid != null && uuid.equals(get(p, "uuid"));
    }

    private static String answer(int code, String message, Object data) {
        JSONObject body = new JSONObject(true);
        body.put("messageCode", code);
        body.put("message", message);
        if (data != null) {
            body.put("data", data);
        }
        return body.toJSONString();
    }

    // ---------------------------------------------------------------- pages

    private void web(HttpExchange exchange, String page, Map<String, String> p) throws IOException {
        boolean signed = page.equals("pay_center") || page.equals("mol") || page.equals("pay_center/pay") || page.equals("mol/pay");
        if (signed && !sign(without(p, "signature")).equals(get(p, "signature"))) {
            send(exchange, 403, "text/plain", "signature error");
            return;
        }
        if (!page.equals("google_login") && !appId.equals(get(p, "app_id"))) {
            send(exchange, 403, "text/plain", "unknown app");
            return;
        }
        switch (page) {
            case "pay_center":
                Map<String, String> order = orders.get(get(p, "order_id"));
                String price = products.get(get(p, "product_id"));
                sendHtml(exchange, "Pay center", "<p>Order " + html(get(p, "order_id")) + (order == null ? " (unknown)" : "")
                        + "</p><p>Product " + html(get(p, "product_id")) + (price == null ? " (unknown)" : ", price " + html(price))
                        + "</p><p>For " + html(userLine(get(p, "uuid"))) + "</p>" + payButtons("pay_center/pay", p));
                break;
            case "mol":
                sendHtml(exchange, "MOL", "<p>MOL payment for " + html(userLine(get(p, "uuid"))) + "</p>" + payButtons("mol/pay", p));
                break;
            case "pay_center/pay":
                send(exchange, 200, "text/plain", webPay(p, true));
                break;
            case "mol/pay":
                send(exchange, 200, "text/plain", webPay(p, false));
                break;
            case "facebook_login":
                sendHtml(exchange, "Facebook login", loginForm("FB_Login", "Facebook"));
                break;
            case "google_login":
                sendHtml(exchange, "Google login", loginForm("GG_Login", "Google"));
                break;
            case "game_hub":
                sendHtml(exchange, "Game hub", "<p>Game " + html(get(p, "app_name")) + "</p><p>Player " + html(get(p, "username"))
                        + " (" + html(get(p, "uid")) + ")</p><p>Server " + html(get(p, "sname")) + ", role " + html(get(p, "role")) + "</p>");
                break;
            case "float/usercenter":
            case "float/feedback":
            case "float/fs":
                if (!ownsToken(p)) {
                    send(exchange, 403, "text/plain", "invalid token");
                    return;
                }
                Map<String, String> user = users.get(get(p, "uuid"));
                sendHtml(exchange, page.substring(6), "<p>" + html(page.substring(6)) + " for " + html(userLine(get(p, "uuid")))
                        + "</p><p>Server " + html(user.get("server_name")) + ", role " + html(user.get("role")) + "</p>");
                break;
            default:
                send(exchange, 404, "text/plain", "unknown page " + page);
        }
    }

    /** The pay button of pay_center pays its order; the one of mol makes a paid MOL order. */
    private String webPay(Map<String, String> p, boolean payCenter) {
        if (!ownsToken(p)) {
            return "fail: invalid token";
        }
        if (!payCenter) {
            Map<String, String> order = newOrder(get(p, "uuid"), "", "", "mol", get(p, "extInfo"));
            return deliver(order.get("order_id"), null, "mol");
        }
        Map<String, String> order = orders.get(get(p, "order_id"));
        if (order != null && !order.get("uuid").equals(get(p, "uuid"))) {
            return "fail: order of another user";
        }
        String price = products.get(get(p, "product_id"));
        if (price == null) {
            return "fail: unknown product";
        }
        if (order != null && order.get("state").equals("created")) {
            order.put("product_id", get(p, "product_id"));
            order.put("price", price);
            order.put("ext_info", get(p, "extInfo"));
        }
        return deliver(get(p, "order_id"), null, "pay_center");
    }

    private String userLine(String uuid) {
        Map<String, String> user = users.get(uuid);
        return (user == null ? "unknown user" : user.get("username")) + " (" + uuid + ")";
    }

    private static String payButtons(String action, Map<String, String> p) {
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> entry : new TreeMap<>(p).entrySet()) {
            body.append(body.length() == 0 ? "" : "&").append(encode(entry.getKey())).append('=').append(encode(entry.getValue()));
        }
        return "<button onclick=\"pay()\">Pay</button> <button onclick=\"Morefun.Pay_End(-1, 'cancel')\">Cancel</button>"
                + "<p id=\"result\"></p><script>"
                + "function pay() {"
                + " var x = new XMLHttpRequest();"
                + " x.open('POST', " + js(action) + ", true);"
                + " x.setRequestHeader('Content-Type', 'application/x-www-form-urlencoded');"
                + " x.onload = function () {"
                + "  if (x.status == 200 && x.responseText == 'ok') { Morefun.Pay_End(0, 'success'); }"
                + "  else { document.getElementById('result').textContent = x.responseText; Morefun.Pay_End(-1, x.responseText); } };"
                + " x.onerror = function () { Morefun.Pay_End(-1, 'network error'); };"
                + " x.send(" + js(body.toString()) + "); }"
                + "</script>";
    }

    private static String loginForm(String bridgeMethod, String provider) {
        return "<p>Sign in with your " + provider + " account</p>"
                + "<p><input id=\"id\" placeholder=\"" + provider + " id\"></p>"
                + "<p><input id=\"email\" placeholder=\"email\"></p>"
                + "<p><input id=\"name\" placeholder=\"name\"></p>"
                + "<button onclick=\"login()\">Sign in</button><script>"
                + "function login() {"
                + " var id = document.getElementById('id').value;"
                + " if (id == '') return;"
                + " Morefun." + bridgeMethod + "(id, document.getElementById('email').value, document.getElementById('name').value); }"
                + "</script>";
    }

    // ---------------------------------------------------------------- helpers

    /** Sign rule: values in sorted key order, concatenated, + app key, MD5, lower-case hex. */
    private String sign(Map<String, String> params) {
        StringBuilder text = new StringBuilder();
        for (String value : new TreeMap<>(params).values()) {
            text.append(value);
        }
        text.append(appKey);
        try {
            return hex(MessageDigest.getInstance("MD5").digest(text.toString().getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> without(Map<String, String> params, String key) {
        Map<String, String> copy = new HashMap<>(params);
        copy.remove(key);
        return copy;
    }

    private static String get(Map<String, String> params, String key) {
        String value = params.get(key);
        return value == null ? "" : value;
    }

    private static void parseForm(String form, Map<String, String> into) {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(decode(key), decode(value));
        }
    }

    private static String decode(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (IllegalArgumentException | UnsupportedEncodingException e) {
            return text;
        }
    }

    private static String encode(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

    private static String html(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
    }

    /** A JavaScript string literal, safe inside a script element. */
    private static String js(String text) {
        return JSON.toJSONString(text).replace("</", "<\\/");
    }

    private static void sendHtml(HttpExchange exchange, String title, String body) throws IOException {
        send(exchange, 200, "text/html", "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"><title>" + html(title)
                + "</title></head><body><h1>" + html(title) + "</h1>" + body + "</body></html>");
    }

    private static void sendJson(HttpExchange exchange, String body) throws IOException {
        send(exchange, 200, "application/json", body);
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
