/*
 * Stand-in for the in-app billing API server (not part of the app): a small HTTP server on
 * loopback, port 0, for the app's AppConfig.BILLING_API_URL. It issues one-time nonces, checks
 * each request's encrypt_nonce with its RSA private key, serves item info from its catalogue,
 * purchases and the purchase list. It answers unpaid: a purchase gets 402 unless a test's own
 * call gives points; an item already owned gets 403. A test may set a raw answer for a path, to
 * see how the app takes a malformed one.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BillingApiServer {
    private final HttpServer server;
    private final PrivateKey privateKey;
    private final Set<String> nonces = new HashSet<>();
    private final Map<String, JSONObject> catalogue = new LinkedHashMap<>();
    /** Item id -> its purchase data. */
    private final Map<String, String> purchases = new LinkedHashMap<>();
    private final Map<String, String> rawAnswers = new HashMap<>();
    private int points = 0;
    /** The last request's Iai-Authorization header. */
    public volatile String lastToken;

    public BillingApiServer(PrivateKey privateKey) throws IOException {
        this.privateKey = privateKey;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/api/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                answer(exchange);
            }
        });
        server.start();
    }

    public String baseUrl() {
        return "http://localhost:" + server.getAddress().getPort() + "/api";
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized void addItem(String id, String name, String description, int price) throws JSONException {
        catalogue.put(id, new JSONObject().put("in_app_item_id", id).put("in_app_item_name", name)
                .put("description", description).put("price", price));
    }

    public synchronized void addPoints(int amount) {
        points += amount;
    }

    /** From now on, requests on path (e.g. "/purchase") get this body as it is. */
    public synchronized void answerRaw(String path, String body) {
        rawAnswers.put(path, body);
    }

    public synchronized int points() {
        return points;
    }

    private void answer(HttpExchange exchange) throws IOException {
        lastToken = exchange.getRequestHeaders().getFirst("Iai-Authorization");
        String query = exchange.getRequestURI().getRawQuery();
        if ("POST".equals(exchange.getRequestMethod())) {
            query = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        }
        Map<String, List<String>> params = parse(query);
        String path = exchange.getRequestURI().getPath().substring("/api".length());
        int status = 200;
        String body;
        try {
            synchronized (this) {
                JSONObject json;
                if (rawAnswers.containsKey(path)) {
                    json = null;
                } else if (path.equals("/nonce")) {
                    json = new JSONObject().put("nonce", newNonce());
                } else if (!checkNonce(params)) {
                    json = error(400, "nonce が不正です。");
                } else if (path.equals("/in_app_items")) {
                    json = itemInfo(params);
                } else if (path.equals("/purchase")) {
                    json = purchase(params);
                } else if (path.equals("/purchases")) {
                    json = purchaseList(params);
                } else {
                    json = error(404, "Not Found");
                }
                body = json == null ? rawAnswers.get(path) : json.toString();
                status = json != null && json.has("error") ? json.getInt("error") : 200;
            }
        } catch (Exception e) {
            status = 500;
            body = "{}";
        }
        byte[] data = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }

    private String newNonce() {
        byte[] random = new byte[16];
        new SecureRandom().nextBytes(random);
        StringBuilder nonce = new StringBuilder();
        for (byte b : random) {
            nonce.append(String.format("%02x", b & 0xff));
        }
        nonces.add(nonce.toString());
        return nonce.toString();
    }

    /** The encrypt_nonce must decrypt to a nonce this server issued and that is not yet used. */
    private boolean checkNonce(Map<String, List<String>> params) {
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, privateKey);
            byte[] encrypted = Base64.getMimeDecoder().decode(first(params, "encrypt_nonce"));
            return nonces.remove(new String(cipher.doFinal(encrypted), StandardCharsets.UTF_8));
        } catch (Exception e) {
            return false;
        }
    }

    private JSONObject itemInfo(Map<String, List<String>> params) throws JSONException {
        JSONArray items = new JSONArray();
        for (String id : params.getOrDefault("in_app_item_ids[]", new ArrayList<>())) {
            if (catalogue.containsKey(id)) {
                items.put(catalogue.get(id));
            }
        }
        return new JSONObject().put("in_app_items", items);
    }

    private JSONObject purchase(Map<String, List<String>> params) throws Exception {
        String id = first(params, "in_app_item_id");
        JSONObject item = catalogue.get(id);
        if (item == null) {
            return error(404, "アイテムが見つかりません。");
        }
        if (purchases.containsKey(id)) {
            return error(403, "Already owned");
        }
        if (points < item.getInt("price")) {
            return error(402, "Not enough points");
        }
        points -= item.getInt("price");
        String data = new JSONObject().put("package_name", first(params, "package_name")).put("in_app_item_id", id)
                .put("developer_payload", first(params, "developer_payload")).put("purchase_time", System.currentTimeMillis())
                .toString();
        purchases.put(id, data);
        return new JSONObject().put("inapp_purchase_data", data).put("inapp_data_signature", sign(data));
    }

    private JSONObject purchaseList(Map<String, List<String>> params) throws Exception {
        List<String> only = params.get("in_app_item_ids[]");
        JSONArray data = new JSONArray();
        JSONArray signatures = new JSONArray();
        for (Map.Entry<String, String> purchase : purchases.entrySet()) {
            if (only == null || only.contains(purchase.getKey())) {
                data.put(purchase.getValue());
                signatures.put(sign(purchase.getValue()));
            }
        }
        return new JSONObject().put("inapp_purchase_data_list", data).put("inapp_data_signature_list", signatures);
    }

    private String sign(String data) throws Exception {
        Signature signature = Signature.getInstance("SHA1withRSA");
        signature.initSign(privateKey);
        signature.update(data.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(signature.sign());
    }

    private static JSONObject error(int code, String description) throws JSONException {
        return new JSONObject().put("error", code).put("error_description", description);
    }

    private static String first(Map<String, List<String>> params, String name) {
        List<String> values = params.get(name);
        return values == null ? null : values.get(0);
    }

    private static Map<String, List<String>> parse(String query) {
        Map<String, List<String>> params = new HashMap<>();
        if (query == null) {
            return params;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            params.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
        }
        return params;
    }
}
