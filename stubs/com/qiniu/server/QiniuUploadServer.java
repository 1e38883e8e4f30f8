/*
 * Stand-in for Qiniu's upload server, which can't be had: takes the SDK's form upload (HTTP POST
 * multipart/form-data with the fields token, key and file) on 127.0.0.1, stores the file as
 * <root>/<bucket>/<key>, the bucket being the scope of the token's put policy, and answers
 * {"hash", "key"} with an X-Reqid header, as the SDK expects. Tests and runs start it and hand
 * getHost() to QiniuManager.Init as "upHost".
 */
package com.qiniu.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class QiniuUploadServer {
    private final HttpServer mServer;
    private final File mRoot;

    /** port 0 takes a free one; see getHost. */
    public QiniuUploadServer(int port, File root) throws IOException {
        mRoot = root;
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    public String getHost() {
        return "127.0.0.1:" + mServer.getAddress().getPort();
    }

    public File getFile(String bucket, String key) {
        return new File(new File(mRoot, bucket), key);
    }

    public void close() {
        mServer.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        JSONObject answer = new JSONObject();
        int status = 200;
        try {
            String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
            String boundary = contentType.substring(contentType.indexOf("boundary=") + 9);
            Map<String, byte[]> fields = parseForm(exchange.getRequestBody().readAllBytes(), boundary);
            String bucket = bucketOf(fields.get("token"));
            byte[] file = fields.get("file");
            if (bucket == null) {
                status = 401;
                answer.put("error", "bad token");
            } else if (file == null) {
                status = 400;
                answer.put("error", "file not specified");
            } else {
                String hash = etag(file);
                String key = fields.containsKey("key") ? new String(fields.get("key"), StandardCharsets.UTF_8) : hash;
                File stored = getFile(bucket, key);
                stored.getParentFile().mkdirs();
                // Replaces a file already stored under the key, unlike Qiniu, which refuses an
                // existing key with 614 unless the scope names that key.
                Files.write(stored.toPath(), file);
                System.out.println("[qiniu upload server] " + bucket + "/" + key + " (" + file.length + " bytes)");
                answer.put("hash", hash);
                answer.put("key", key);
            }
        } catch (Exception e) {
            status = 400;
            answer = new JSONObject(Map.of("error", String.valueOf(e)));
        }
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.getResponseHeaders().add("X-Reqid", UUID.randomUUID().toString());
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    /** The token is "accessKey:sign:putPolicy", the policy URL-safe Base64 JSON with "scope" = "bucket[:key]". */
    private static String bucketOf(byte[] token) throws Exception {
        String[] parts = token == null ? new String[0] : new String(token, StandardCharsets.UTF_8).split(":");
        if (parts.length != 3) {
            return null;
        }
        JSONObject policy = new JSONObject(new String(Base64.getUrlDecoder().decode(parts[2]), StandardCharsets.UTF_8));
        String scope = policy.optString("scope");
        // Drops any key part of the scope, so every key is accepted, unlike Qiniu, which accepts
        // only the named key for a "bucket:key" scope.
        return scope.isEmpty() ? null : scope.split(":")[0];
    }

    private static Map<String, byte[]> parseForm(byte[] body, String boundary) {
        Map<String, byte[]> fields = new HashMap<>();
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int headersStart = start + delimiter.length + 2;
            int end = indexOf(body, delimiter, headersStart);
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
            if (end < 0 || headersEnd < 0 || headersEnd > end) {
                break;
            }
            String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
            int nameAt = headers.indexOf("name=\"") + 6;
            String name = headers.substring(nameAt, headers.indexOf('"', nameAt));
            int contentStart = headersEnd + 4;
            byte[] content = new byte[end - 2 - contentStart];
            System.arraycopy(body, contentStart, content, 0, content.length);
            fields.put(name, content);
            start = end;
        }
        return fields;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    /** Qiniu's hash of a file in one block (up to 4 MiB): URL-safe Base64 of 0x16 and its SHA-1. */
    private static String etag(byte[] data) throws Exception {
        byte[] sha1 = MessageDigest.getInstance("SHA-1").digest(data);
        byte[] tagged = new byte[sha1.length + 1];
        tagged[0] = 0x16;
        System.arraycopy(sha1, 0, tagged, 1, sha1.length);
        return Base64.getUrlEncoder().encodeToString(tagged);
    }
}
