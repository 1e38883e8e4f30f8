// Stand-in for the MSDK server (a game's server is not rebuilt): a JDK HTTP server on 127.0.0.1
// that prints every request it receives and answers {code, msg, data} as NetworkManager reads it.
// Each path is one route in `routes`: the event report, the config download (the configs it holds
// in `configs`, plain JSON), the ping, and the did requests (a did per device, kept, with an
// account made for it on request). Tests and runs point the SDK at it
// through the config's hosts (the MSDK_APP_CONFIG_SHARED_PREFERENCE cache or the asset's domain).
package com.cynorix.msdk.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MSDKServer {

    /** A route answers a request's body with the answer's data, or throws to refuse it. */
    public interface Route {
        Object answer(String body, HttpExchange exchange) throws Exception;
    }

    public final Map<String, Route> routes = new ConcurrentHashMap<>();
    /** The events reported so far, in arrival order, each with the post's "common" object. */
    public final List<JSONObject> events = Collections.synchronizedList(new ArrayList<JSONObject>());

    /** The configs it hands out by name; each carries its "version". */
    public final Map<String, JSONObject> configs = new ConcurrentHashMap<>();
    /** The dids given so far, each {did, epoch, device ids..., account_id, account_token}. */
    public final List<JSONObject> dids = Collections.synchronizedList(new ArrayList<JSONObject>());

    private final HttpServer server;

    public MSDKServer(int port) throws IOException {
        routes.put("/report", this::report);
        routes.put("/config/v1/encrypt-download", this::config);
        routes.put("/ping", (body, exchange) -> new JSONObject().put("time", System.currentTimeMillis()));
        routes.put("/did", this::did);
        routes.put("/did/upload", this::uploadDid);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String path = exchange.getRequestURI().getPath();
        System.out.println("[MSDKServer] " + exchange.getRequestMethod() + " " + exchange.getRequestURI()
                + " game=" + exchange.getRequestHeaders().getFirst("X-Game-Id")
                + " did=" + exchange.getRequestHeaders().getFirst("X-Did") + " " + body);
        Route route = routes.get(path);
        int status = 200;
        String answer;
        try {
            if (route == null) {
                status = 404;
                answer = new JSONObject().put("code", 404).put("msg", "no route " + path).toString();
            } else {
                answer = new JSONObject().put("code", 0).put("msg", "ok").put("data", route.answer(body, exchange)).toString();
            }
        } catch (Exception e) {
            status = 400;
            answer = "{\"code\":400,\"msg\":" + JSONObject.quote(String.valueOf(e)) + "}";
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Event report: {common, events[]}; keeps each event and answers how many it received. */
    private Object report(String body, HttpExchange exchange) throws JSONException {
        JSONObject post = new JSONObject(body);
        JSONArray list = post.getJSONArray("events");
        for (int i = 0; i < list.length(); i++) {
            JSONObject event = list.getJSONObject(i);
            event.put("common", post.getJSONObject("common"));
            events.add(event);
            System.out.println("[MSDKServer] event " + event.getString("event_name") + " " + event.optString("event_desc"));
        }
        return new JSONObject().put("received", list.length());
    }

    /**
     * Config download: the named config when its version is newer than the client's (an empty
     * client version counts as older), else nothing.
     */
    private Object config(String body, HttpExchange exchange) throws JSONException {
        JSONObject post = new JSONObject(body);
        JSONObject config = configs.get(post.getString("config_name"));
        if (config == null) {
            throw new JSONException("no config " + post.getString("config_name"));
        }
        String clientVersion = post.optString("config_version");
        boolean newer = clientVersion.isEmpty()
                || Long.parseLong(config.optString("version")) > Long.parseLong(clientVersion);
        return newer ? config : null;
    }

    /**
     * The did of the posted did, else of one of the posted device ids, else a new one; with an
     * account made for that did when "account" is asked.
     */
    private Object did(String body, HttpExchange exchange) throws Exception {
        JSONObject post = new JSONObject(body);
        synchronized (dids) {
            JSONObject record = null;
            for (String key : new String[]{"did", "android_id", "gaid", "install_id"}) {
                if (record == null) {
                    record = find(key, post.optString(key));
                }
            }
            if (record == null) {
                record = new JSONObject().put("did", "did-" + (dids.size() + 1) + "-" + Long.toHexString(System.nanoTime()))
                        .put("epoch", String.valueOf(System.currentTimeMillis() / 1000));
                copyIds(post, record);
                dids.add(record);
            }
            if (post.optBoolean("account") && !record.has("account_id")) {
                String token = UUID.randomUUID().toString();
                record.put("account_id", "acc-" + record.getString("did")).put("account_token", token)
                        .put("account_token_sign", sign(record.getString("account_id") + "|" + token));
            }
            return new JSONObject(record.toString());
        }
    }

    /** Keeps the posted ids for a did it gave; refuses an unknown did. */
    private Object uploadDid(String body, HttpExchange exchange) throws Exception {
        JSONObject post = new JSONObject(body);
        JSONObject record = find("did", post.optString("did"));
        if (record == null) {
            throw new JSONException("unknown did " + post.optString("did"));
        }
        synchronized (dids) {
            copyIds(post, record);
        }
        return new JSONObject().put("did", record.getString("did")).put("epoch", record.getString("epoch"));
    }

    private JSONObject find(String key, String value) {
        synchronized (dids) {
            for (JSONObject record : dids) {
                if (!value.isEmpty() && value.equals(record.optString(key))) {
                    return record;
                }
            }
        }
        return null;
    }

    private static void copyIds(JSONObject from, JSONObject to) throws JSONException {
        for (String key : new String[]{"gaid", "asid", "drm_id", "android_id", "install_id"}) {
            to.put(key, from.optString(key));
        }
    }

    private static String sign(String text) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
