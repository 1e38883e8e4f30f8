/*
 * Stand-in for the report server that version.xml's reportip/reportport name, which can't be had:
 * receives SDKReportClient's UDP reports on 127.0.0.1 and prints each one as it arrives. Tests and
 * runs start it and point version.xml's setting at its port.
 */
package com.weltara.sdk;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class ReportServer implements Runnable {
    private final DatagramSocket mSocket;
    /** Every report received, in order of arrival. */
    public final BlockingQueue<String> received = new LinkedBlockingQueue<>();

    /** port 0 takes a free one; see getPort. */
    public ReportServer(int port) throws IOException {
        mSocket = new DatagramSocket(port, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(this, "ReportServer");
        thread.setDaemon(true);
        thread.start();
    }

    public int getPort() {
        return mSocket.getLocalPort();
    }

    @Override
    public void run() {
        byte[] buffer = new byte[65536];
        while (!mSocket.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                mSocket.receive(packet);
            } catch (IOException e) {
                return;
            }
            String report = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
            System.out.println("[report server] " + report);
            received.add(report);
        }
    }

    public void close() {
        mSocket.close();
    }
}
