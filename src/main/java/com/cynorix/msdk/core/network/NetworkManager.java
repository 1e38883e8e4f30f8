/*
 * Builds, signs and sends HTTP requests for the SDK and turns each answer into exactly one
 * Callback call. requestPost and requestGet shape the URL and payload, then request runs the
 * exchange on a cached daemon pool. The exchange uses the game id, did and sign keys set by init
 * and setDid, and until they are set the headers carry empty values and nothing is signed. The
 * address pickers and readiness flags serve callers that reach the domain by IP.
 */
package com.cynorix.msdk.core.network;

import android.text.TextUtils;

import com.cynorix.msdk.core.config.AppConfigManager;
import com.cynorix.msdk.core.config.DomainIPConfig;
import com.cynorix.msdk.core.config.DomainIPv6Config;
import com.cynorix.msdk.core.util.BaseUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

/**
 * HTTP client of the SDK server. Every request runs on a pool thread and answers through its
 * Callback there. Requests carry the game id, the did, a request id and, when a key is set, an
 * HMAC-SHA256 signature of the payload.
 */
public class NetworkManager {
    private static final String TAG = "NetworkManager";
    /**
     * The connect and read limits apply separately, and a timeout surfaces as onFailed with code
     * -1.
     */
    private static final int TIMEOUT_MS = 10 * 1000;

    /**
     * Static volatile flags, set by other code and read across threads.
     */
    private static volatile boolean isIPV4Ready = false;
    private static volatile boolean isIPV6Ready = false;

    /**
     * A cached pool starts a thread per concurrent request and reuses idle ones; the threads are
     * daemons.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "msdk-network");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * All are empty until init and setDid, and an empty sign key leaves requests unsigned.
     */
    private String gameId = "";
    private String reportSignKey = "";
    private String paymentSignKey = "";
    private String did = "";

    private static class SingletonHolder {
        private static final NetworkManager INSTANCE = new NetworkManager();
    }

    public static NetworkManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    public void init(String gameId, String reportSignKey) {
        // The two-argument form leaves the payment key empty, so payment posts then go out
        // unsigned.
        init(gameId, reportSignKey, "");
    }

    public void init(String gameId, String reportSignKey, String paymentSignKey) {
        this.gameId = gameId;
        this.reportSignKey = reportSignKey;
        this.paymentSignKey = paymentSignKey;
    }

    public void setDid(String did) {
        this.did = did;
    }

    /**
     * Makes the domain's IPv4 addresses (the domain_ip config) known, loading MSDKApp-Config.json
     * when it has not been parsed yet (MSDKManager.init sets up the network before its configs).
     */
    public void initIPDomain() {
        // Loads only when no config is held yet, so an existing config is never reloaded here.
        if (AppConfigManager.getDomainIPConfig() == null) {
            AppConfigManager.getMSDKAppConfig();
        }
    }

    public void initIPv6Domain() {
        if (AppConfigManager.getDomainIPv6Config() == null) {
            AppConfigManager.getMSDKAppConfig();
        }
    }

    /**
     * One of the domain's IPv4 addresses in the config now in force, picked by the current time;
     * null when there is none.
     */
    public IPHost getIPHostForDomain() {
        DomainIPConfig config = AppConfigManager.getDomainIPConfig();
        return pick(config == null ? null : config.getIPs());
    }

    public IPv6Host getIPv6HostForDomain() {
        DomainIPv6Config config = AppConfigManager.getDomainIPv6Config();
        return pick(config == null ? null : config.getIPs());
    }

    private static <T> T pick(List<T> hosts) {
        // Example: with 3 addresses and a millisecond clock of 1000, 1000 % 3 = 1 picks the second
        // address. Calls within the same millisecond get the same address.
        return hosts == null || hosts.isEmpty() ? null : hosts.get((int) (System.currentTimeMillis() % hosts.size()));
    }

    public static void setIsIPV4Ready(boolean ready) {
        isIPV4Ready = ready;
    }

    public static void setIsIPV6Ready(boolean ready) {
        isIPV6Ready = ready;
    }

    /**
     * Whether the last ping through one of the domain's IPv4 addresses was answered.
     */
    public static boolean isIPV4Ready() {
        return isIPV4Ready;
    }

    public static boolean isIPV6Ready() {
        return isIPV6Ready;
    }

    /**
     * POSTs params as a JSON object to domain + path, signed with the payment key when isPayment
     * is set, else with the report key.
     */
    public void requestPost(Map<String, Object> params, String domain, String path, boolean isPayment, Callback callback) {
        // Sends with no extra headers.
        requestPost(params, domain, path, isPayment, new HashMap<String, String>(), callback);
    }

    /**
     * As requestPost, with headers: a Host header when domain is one of the domain's addresses.
     */
    public void requestPost(Map<String, Object> params, String domain, String path, boolean isPayment,
                            Map<String, String> headers, Callback callback) {
        // Values that are JSONObject or JSONArray nest as JSON, as with DataReportManager's
        // "common" and "events".
        String body = new JSONObject(params).toString();
        request("POST", toUrl(domain, path), body, headers, isPayment ? paymentSignKey : reportSignKey, callback);
    }

    /**
     * GETs domain + path with params as the query.
     */
    public void requestGet(HashMap<String, String> params, String domain, String path, Callback callback) {
        // Pairs follow the HashMap's iteration order, which is not fixed, and the signature covers
        // the query exactly as sent.
        StringBuilder query = new StringBuilder();
        try {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                // The first pair gets "?" and the rest "&"; for example {a=1, b=x y} becomes
                // "?a=1&b=x+y" in some order.
                query.append(query.length() == 0 ? "?" : "&").append(URLEncoder.encode(entry.getKey(), "UTF-8"))
                        .append('=').append(URLEncoder.encode(entry.getValue(), "UTF-8"));
            }
        } catch (Exception e) {
            // A failing encode, such as for a null value, stops the query where it is, and the
            // request is still sent.
            BaseUtil.MSDKLogE(TAG, "requestGet query: " + e);
        }
        request("GET", toUrl(domain, path) + query, null, new HashMap<String, String>(), reportSignKey, callback);
    }

    /**
     * GETs scheme + hostAndPath (an address rather than the domain) with the given headers.
     */
    public void requestGetForPing(String scheme, String hostAndPath, HashMap<String, String> headers, Callback callback) {
        // The caller supplies the Host header, for example IPHost.host, since the URL names an
        // address.
        request("GET", scheme + hostAndPath, null, headers, reportSignKey, callback);
    }

    /**
     * A domain without a scheme is reached over https.
     */
    private static String toUrl(String domain, String path) {
        return (domain.contains("://") ? domain : "https://" + domain) + path;
    }

    private void request(final String method, final String url, final String body, final Map<String, String> headers,
                         final String signKey, final Callback callback) {
        // The id is made on the caller's thread, then sent as X-Request-Id and passed back in
        // every callback.
        final String transactionID = UUID.randomUUID().toString();
        executor.execute(() -> {
            int httpCode;
            String text = null;
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setRequestMethod(method);
                connection.setConnectTimeout(TIMEOUT_MS);
                connection.setReadTimeout(TIMEOUT_MS);
                // Caller headers are set first, so the SDK's X- headers below overwrite any with
                // the same name.
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
                connection.setRequestProperty("X-Request-Id", transactionID);
                connection.setRequestProperty("X-Game-Id", gameId == null ? "" : gameId);
                connection.setRequestProperty("X-Did", did == null ? "" : did);
                if (!TextUtils.isEmpty(signKey)) {
                    // A POST signs its body; a GET signs the query after "?", which is null when
                    // there is none and is then signed as "".
                    connection.setRequestProperty("X-Sign", sign(body != null ? body : connection.getURL().getQuery(), signKey));
                }
                if (body != null) {
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(body.getBytes(StandardCharsets.UTF_8));
                    }
                }
                // A non-2xx body is not read, so text stays null and leads to onFailed with that
                // status.
                httpCode = connection.getResponseCode();
                if (httpCode >= 200 && httpCode < 300) {
                    text = readAll(connection.getInputStream());
                }
            } catch (Exception e) {
                BaseUtil.MSDKLogE(TAG, method + " " + url + " failed: " + e);
                // Any exception, including a timeout, a bad URL or a signing failure, reports code
                // -1 and ends the task.
                callback.onFailed(-1, e.toString(), transactionID, url);
                return;
            } finally {
                // The connection is released before the callback runs, so callbacks never hold it
                // open.
                if (connection != null) {
                    connection.disconnect();
                }
            }
            // text is null only for a non-2xx status; an empty 2xx body is "" and goes to
            // onSuccess.
            if (text == null) {
                callback.onFailed(httpCode, "HTTP " + httpCode, transactionID, url);
                return;
            }
            int code = 0;
            String msg = "";
            String data = text;
            try {
                JSONObject json = new JSONObject(text);
                // Only an object with "code" is unpacked. Example:
                // {"code":0,"msg":"ok","data":{"id":1}} gives code 0, msg "ok" and data {"id":1}.
                // JSON without "code" passes the whole body as data.
                if (json.has("code")) {
                    code = json.getInt("code");
                    msg = json.optString("msg");
                    // A missing or null "data" gives "".
                    data = json.isNull("data") ? "" : json.get("data").toString();
                }
            } catch (Exception notJson) {
                // not a JSON answer: the whole body is the data
            }
            callback.onSuccess(code, msg, data, transactionID, httpCode, url);
        });
    }

    private static String readAll(InputStream in) throws Exception {
        // try-with-resources closes the response stream when reading ends or fails.
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = input.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            // Decoding the whole body at once keeps multi-byte UTF-8 characters from being split
            // at buffer edges.
            return out.toString("UTF-8");
        }
    }

    private static String sign(String payload, String key) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        StringBuilder sb = new StringBuilder();
        for (byte b : mac.doFinal((payload == null ? "" : payload).getBytes(StandardCharsets.UTF_8))) {
            // Two lowercase hex digits per byte give a 64-character signature for the 32-byte MAC.
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
