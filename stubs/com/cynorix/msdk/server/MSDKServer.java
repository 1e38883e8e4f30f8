// Stand-in for the MSDK server (a game's server is not rebuilt): a JDK HTTP server on 127.0.0.1
// that prints every request it receives and answers {code, msg, data} as NetworkManager reads it.
// Each path is one route in `routes`; here the event report. Tests and runs point the SDK at it
// through the config's hosts (the MSDK_APP_CONFIG_SHARED_PREFERENCE cache or the asset's domain).
// Standalone: java ... com.cynorix.msdk.server.MSDKServer [port]
package com.cynorix.msdk.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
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

    private final HttpServer server;

    public MSDKServer(int port) throws IOException {
        routes.put("/report", this::report);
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

    public static void main(String[] args) throws IOException {
        MSDKServer server = new MSDKServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("MSDK server stand-in at " + server.url());
    }
}
