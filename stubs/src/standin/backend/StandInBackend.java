// Stands in for the game's backend server, which can't be had: a small in-memory HTTP server on this machine only.
package standin.backend;

import com.android.billingclient.api.AccountIdentifiers;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.StandInStore;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Every mission POSTs form fields and gets {"ret":int,"msg":String,"data":...}; ret 0 is success.
 * It issues a uid per Facebook id and a device id per SDK device id, creates and credits orders
 * (once; a Google Play order only for a receipt of its product that the stand-in store holds, which
 * it then consumes or acknowledges there), answers store prices from backend/products.json and the
 * pay feature from backend/pay_feature.json (its images from backend/img), serves the link pages,
 * and records every request (the start report with its info= payload decoded).
 */
public class StandInBackend {

    private static final int DEFAULT_PORT = 18080;

    private final HttpServer server;
    private final List<String> requests = new ArrayList<>();
    private final List<String> startReports = new ArrayList<>();
    private final Map<String, String> uidByFbid = new HashMap<>();
    private final Map<String, String> ztDeviceIdByFnDeviceId = new HashMap<>();
    private final Map<String, Order> orders = new LinkedHashMap<>();
    private int lastUid = 100000;
    private final AtomicBoolean stopped = new AtomicBoolean();

    private static class Order {
        final String storePid;
        final String title;
        final String price;
        boolean credited;

        Order(String storePid, String title, String price) {
            this.storePid = storePid;
            this.title = title;
            this.price = price;
        }
    }

    private static class Answer {
        final int ret;
        final String msg;
        final Object data;

        Answer(int ret, String msg, Object data) {
            this.ret = ret;
            this.msg = msg;
            this.data = data;
        }
    }

    private StandInBackend(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    /** Starts the server on port (0 = a free port). */
    public static StandInBackend start(int port) {
        try {
            StandInBackend backend = new StandInBackend(port);
            backend.server.start();
            return backend;
        } catch (IOException e) {
            throw new IllegalStateException("stand-in backend cannot listen on port " + port, e);
        }
    }

    public String prefix() {
        InetSocketAddress address = server.getAddress();
        return "http://" + address.getAddress().getHostAddress() + ":" + address.getPort();
    }

    /** Stops listening; stopping again does nothing. */
    public void stop() {
        if (stopped.compareAndSet(false, true)) {
            server.stop(0);
        }
    }

    /** Each handled request in order, as "PATH?field=value&..." with decoded fields. */
    public synchronized List<String> requests() {
        return new ArrayList<>(requests);
    }

    /** The decoded info= payloads of the start reports received. */
    public synchronized List<String> startReports() {
        return new ArrayList<>(startReports);
    }

    /** The ids of the orders created so far, in order. */
    public synchronized List<String> orderIds() {
        return new ArrayList<>(orders.keySet());
    }

    public synchronized boolean isCredited(String orderId) {
        Order order = orders.get(orderId);
        return order != null && order.credited;
    }

    /** The uid issued for a Facebook id, null when none. */
    public synchronized String uidOf(String fbid) {
        return uidByFbid.get(fbid);
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        StandInBackend backend = start(port);
        System.out.println("stand-in backend listening on " + backend.prefix());
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Map<String, String> fields = parseForm(exchange.getRequestURI().getRawQuery());
            if ("/report".equals(path)) {
                fields.putAll(parseStartReport(body));
            } else {
                fields.putAll(parseForm(body));
            }
            synchronized (this) {
                requests.add(describe(path, fields));
            }
            if (path.startsWith("/img/")) {
                byte[] image = resourceBytes("backend" + path);
                if (image != null) {
                    send(exchange, 200, "image/png", image);
                    return;
                }
            }
            String page = page(path, fields);
            if (page != null) {
                send(exchange, 200, "text/html; charset=utf-8", page);
                return;
            }
            Answer answer = answer(path, fields, exchange);
            if (answer == null) {
                send(exchange, 404, "application/json", envelope(404, "unknown path " + path, null));
                return;
            }
            send(exchange, 200, "application/json", envelope(answer.ret, answer.msg, answer.data));
        } catch (Exception e) {
            send(exchange, 500, "application/json", envelope(500, String.valueOf(e), null));
        }
    }

    private synchronized Answer answer(String path, Map<String, String> f, HttpExchange exchange)
            throws JSONException, IOException {
        switch (path) {
            case "/login":
                return login(f);
            case "/bind":
                return bind(f);
            case "/fb/friends":
                return friends(f);
            case "/account/info":
                return accountInfo(f);
            case "/ipv6":
                return ok(new JSONObject().put("ip",
                        exchange.getRemoteAddress().getAddress().getHostAddress()));
            case "/share/info":
                return ok(new JSONObject().put("uid", f.getOrDefault("uid", ""))
                        .put("shareUrl", prefix() + "/share?uid=" + f.getOrDefault("uid", "")));
            case "/pay/order":
                return createOrder(f, f.get("store_pid"));
            case "/pay/web":
                return webOrder(f);
            case "/pay/success":
                return credit(f.get("fn_orderid"), f);
            case "/pay/page/confirm":
                return credit(f.get("fn_orderid"), null);
            case "/pay/status":
                return status(f.get("fn_orderid"));
            case "/store/price":
                return storePrice();
            case "/pay/feature":
                String feature = resource("backend/pay_feature.json");
                // Its images are on this server: "/img/..." links get this server's address.
                return feature == null ? fail(1, "pay feature not configured")
                        : ok(new JSONObject(feature.replace("\"/img/", "\"" + prefix() + "/img/")));
            case "/sdk/info":
                return ok(new JSONObject().put("customerService", true)
                        .put("entrances", new JSONObject().put("pay", "pay")));
            case "/app/update":
                // This server holds no newer build than the one asking.
                return ok(new JSONObject().put("hasUpdate", false)
                        .put("versionCode", f.getOrDefault("versionCode", ""))
                        .put("versionName", f.getOrDefault("versionName", "")));
            case "/device/sync":
            case "/pay/fail":
            case "/report/purchase_step":
            case "/report/step":
            case "/report/event":
            case "/report":
                return ok(new JSONObject());
            default:
                return null;
        }
    }

    /** The device id this server keeps for the SDK device id, issued when first asked. */
    private Answer accountInfo(Map<String, String> f) throws JSONException {
        String fnDeviceId = f.get("fnDeviceId");
        if (isEmpty(fnDeviceId)) {
            return fail(1, "fnDeviceId is required");
        }
        String ztDeviceId = ztDeviceIdByFnDeviceId.computeIfAbsent(fnDeviceId,
                id -> String.format("ZT%08d", ztDeviceIdByFnDeviceId.size() + 1));
        String uid = f.getOrDefault("uid", "");
        return ok(new JSONObject().put("uid", uid).put("registered", uidByFbid.containsValue(uid))
                .put("ztDeviceId", ztDeviceId));
    }

    private Answer login(Map<String, String> f) throws JSONException {
        if (!"6".equals(f.get("channel"))) {
            return fail(1, "unsupported login channel " + f.get("channel"));
        }
        String fbid = f.get("fbid");
        if (isEmpty(fbid) || isEmpty(f.get("auth_code"))) {
            return fail(2, "fbid and auth_code are required");
        }
        String uid = uidByFbid.get(fbid);
        if (uid == null) {
            uid = newUid();
            uidByFbid.put(fbid, uid);
        }
        return ok(new JSONObject().put("uid", uid).put("fbid", fbid));
    }

    private Answer bind(Map<String, String> f) throws JSONException {
        if (!"6".equals(f.get("channel"))) {
            return fail(1, "unsupported login channel " + f.get("channel"));
        }
        String fbid = f.get("fbid");
        if (isEmpty(fbid) || isEmpty(f.get("code"))) {
            return fail(2, "fbid and code are required");
        }
        String uid = f.get("uid");
        String bound = uidByFbid.get(fbid);
        if (bound != null && !bound.equals(uid)) {
            return fail(3, "facebook id already bound to another account");
        }
        // Bound before any login: the Facebook id gets an account of its own.
        if (isEmpty(uid)) {
            uid = newUid();
        }
        uidByFbid.put(fbid, uid);
        return ok(new JSONObject().put("uid", uid).put("fbid", fbid));
    }

    private Answer friends(Map<String, String> f) throws JSONException {
        JSONObject uids = new JSONObject();
        for (String fbid : f.getOrDefault("fbids", "").split(",")) {
            if (uidByFbid.containsKey(fbid)) {
                uids.put(fbid, uidByFbid.get(fbid));
            }
        }
        return ok(uids);
    }

    private Answer createOrder(Map<String, String> f, String storePid) throws JSONException {
        String pid = f.get("pid");
        if (isEmpty(pid)) {
            return fail(1, "pid is required");
        }
        // A game that sends no store id uses the store id as its pid.
        if (isEmpty(storePid)) {
            storePid = product(pid) != null ? pid : "";
        }
        String orderId = String.format("FN%08d", orders.size() + 1);
        orders.put(orderId, new Order(storePid, f.getOrDefault("title", ""), f.getOrDefault("price", "")));
        return ok(new JSONObject().put("orderid", orderId).put("store_pid", storePid));
    }

    private Answer webOrder(Map<String, String> f) throws JSONException {
        Answer created = createOrder(f, f.get("store_pid"));
        if (created.ret != 0) {
            return created;
        }
        String orderId = ((JSONObject) created.data).getString("orderid");
        return ok(new JSONObject().put("url", prefix() + "/pay/page?orderid=" + orderId)
                .put("orderid", orderId));
    }

    /** Credits an order once; a Google Play order (purchase fields given) only through redeem. */
    private Answer credit(String orderId, Map<String, String> purchase) throws JSONException {
        Order order = orders.get(orderId);
        if (order == null) {
            return fail(1, "unknown order " + orderId);
        }
        if (order.credited) {
            return fail(2, "order " + orderId + " already credited");
        }
        String refused = purchase == null ? null : redeem(orderId, order, purchase);
        if (refused != null) {
            return fail(3, refused);
        }
        order.credited = true;
        return ok(new JSONObject());
    }

    /**
     * What a game server checks of a Google Play receipt before it credits the order: the order's
     * product, the order id as its obfuscated profile id (when present), and a purchase the store
     * holds unconsumed, which it then consumes (in-app) or acknowledges (subscription) there.
     * Answers why it is refused, or null.
     */
    private static String redeem(String orderId, Order order, Map<String, String> f) throws JSONException {
        Purchase receipt;
        try {
            receipt = new Purchase(f.getOrDefault("receipt", ""), f.get("signature"));
        } catch (JSONException e) {
            return "receipt is unreadable";
        }
        AccountIdentifiers account = receipt.getAccountIdentifiers();
        if (!receipt.getProducts().contains(order.storePid)
                || account != null && !orderId.equals(account.getObfuscatedProfileId())) {
            return "receipt is not for order " + orderId;
        }
        String token = receipt.getPurchaseToken();
        boolean held = BillingClient.ProductType.SUBS.equals(f.get("productType"))
                ? StandInStore.acknowledge(token) : StandInStore.consume(token);
        return held ? null : "the store holds no unconsumed purchase " + token;
    }

    private Answer status(String orderId) throws JSONException {
        Order order = orders.get(orderId);
        if (order == null) {
            return fail(1, "unknown order " + orderId);
        }
        if (!order.credited) {
            return fail(2, "order " + orderId + " unpaid");
        }
        return ok(new JSONObject().put("orderid", orderId).put("paid", true));
    }

    private Answer storePrice() throws JSONException, IOException {
        JSONObject products = products();
        JSONArray list = products.getJSONArray("products");
        JSONArray prices = new JSONArray();
        for (int i = 0; i < list.length(); i++) {
            JSONObject p = list.getJSONObject(i);
            prices.put(new JSONObject().put("storepid", p.getString("storepid"))
                    .put("price", p.getLong("price")).put("localPrice", p.getString("localPrice")));
        }
        return ok(new JSONObject().put("currencyCode", products.getString("currencyCode"))
                .put("data", prices));
    }

    private String page(String path, Map<String, String> f) {
        switch (path) {
            case "/privacy":
                return html("Privacy Policy", "<p>We keep the account id, device ids and purchase records"
                        + " the game needs to run and use them for nothing else.</p>");
            case "/agreement":
                return html("User Agreement", "<p>By playing you accept the rules of the game and of its store.</p>");
            case "/share":
                return html("Spin with me", "<p>Invitation from player " + escape(f.getOrDefault("uid", "")) + "</p>");
            case "/pay/page":
                return payPage(f.get("orderid"));
            case "/box/links":
            case "/box/links/":
                return html("Scene " + escape(f.getOrDefault("scene", "")), fieldList(f));
            case "/box/app/direct":
                return html("Player " + escape(f.getOrDefault("roleid", "")), fieldList(f));
            default:
                return null;
        }
    }

    private static String fieldList(Map<String, String> f) {
        StringBuilder list = new StringBuilder("<ul>");
        for (Map.Entry<String, String> e : f.entrySet()) {
            list.append("<li>").append(escape(e.getKey())).append(": ").append(escape(e.getValue())).append("</li>");
        }
        return list.append("</ul>").toString();
    }

    private synchronized String payPage(String orderId) {
        Order order = orders.get(orderId);
        if (order == null) {
            return html("Payment", "<p>Unknown order</p>");
        }
        return html("Payment",
                "<p>Order " + escape(orderId) + "</p><p>" + escape(order.title) + " " + escape(order.price) + "</p>"
                + "<button id=\"pay\" onclick=\"pay()\">Pay</button> "
                + "<button id=\"refuse\" onclick=\"refuse()\">Refuse</button>"
                + "<script>"
                + "function pay(){var x=new XMLHttpRequest();x.open('POST','/pay/page/confirm');"
                + "x.setRequestHeader('Content-Type','application/x-www-form-urlencoded');"
                + "x.onload=function(){var r=JSON.parse(x.responseText);"
                + "if(r.ret===0){HybridAPI.sendToNative('{\"Ret\":0}');}"
                + "else{HybridAPI.sendToNative(JSON.stringify({Ret:r.ret,Msg:r.msg}));}};"
                + "x.onerror=function(){HybridAPI.sendToNative('{\"Ret\":-1,\"Msg\":\"network error\"}');};"
                + "x.send('fn_orderid=" + escape(orderId) + "');}"
                + "function refuse(){HybridAPI.sendToNative('{\"Ret\":1,\"Msg\":\"refused\"}');}"
                + "</script>");
    }

    private Map<String, String> parseStartReport(String body) {
        // info is Base64, form-encoded.
        Map<String, String> fields = new LinkedHashMap<>();
        String info = new String(Base64.getDecoder().decode(parseForm(body).getOrDefault("info", "")), StandardCharsets.UTF_8);
        fields.put("info", info);
        synchronized (this) {
            startReports.add(info);
        }
        return fields;
    }

    private static Map<String, String> parseForm(String form) {
        Map<String, String> fields = new LinkedHashMap<>();
        if (isEmpty(form)) {
            return fields;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            fields.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return fields;
    }

    private static String describe(String path, Map<String, String> fields) {
        StringBuilder sb = new StringBuilder(path);
        char sep = '?';
        for (Map.Entry<String, String> e : fields.entrySet()) {
            sb.append(sep).append(e.getKey()).append('=').append(e.getValue());
            sep = '&';
        }
        return sb.toString();
    }

    private JSONObject products() throws JSONException, IOException {
        String text = resource("backend/products.json");
        if (text == null) {
            throw new IOException("backend/products.json is missing from the class path");
        }
        return new JSONObject(text);
    }

    private JSONObject product(String storePid) throws JSONException {
        try {
            JSONArray list = products().getJSONArray("products");
            for (int i = 0; i < list.length(); i++) {
                if (list.getJSONObject(i).getString("storepid").equals(storePid)) {
                    return list.getJSONObject(i);
                }
            }
            return null;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String resource(String name) throws IOException {
        byte[] bytes = resourceBytes(name);
        return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
    }

    private static byte[] resourceBytes(String name) throws IOException {
        InputStream in = StandInBackend.class.getClassLoader().getResourceAsStream(name);
        if (in == null) {
            return null;
        }
        try (InputStream stream = in) {
            return stream.readAllBytes();
        }
    }

    private String newUid() {
        lastUid++;
        return String.valueOf(lastUid);
    }

    private static Answer ok(Object data) {
        return new Answer(0, "ok", data);
    }

    private static Answer fail(int ret, String msg) {
        return new Answer(ret, msg, null);
    }

    private static String envelope(int ret, String msg, Object data) {
        try {
            JSONObject json = new JSONObject().put("ret", ret).put("msg", msg);
            if (data != null) {
                json.put("data", data);
            }
            return json.toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String html(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width,initial-scale=1\">"
                + "<title>" + title + "</title></head><body><h3>" + title + "</h3>" + body + "</body></html>";
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    private static void send(HttpExchange exchange, int status, String type, String text) throws IOException {
        send(exchange, status, type, text.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }
}
