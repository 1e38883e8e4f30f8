/*
 * Stand-in for the report server that version.xml's reportip/reportport name, which can't be had:
 * receives SDKReportClient's reports (HTTP POST /report) on 127.0.0.1 and prints each one as it
 * arrives. Tests and runs start it and point version.xml's setting at its port.
 */
package com.weltara.sdk;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class ReportServer {
    private final HttpServer mServer;
    /** Every report received, in order of arrival. */
    public final BlockingQueue<String> received = new LinkedBlockingQueue<>();

    /** port 0 takes a free one; see getPort. */
    public ReportServer(int port) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mServer.createContext("/report", exchange -> {
            String report = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            System.out.println("[report server] " + report);
            received.add(report);
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        mServer.start();
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    public void close() {
        mServer.stop(0);
    }
}
