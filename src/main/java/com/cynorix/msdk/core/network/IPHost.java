package com.cynorix.msdk.core.network;

/**
 * An IPv4 address and the host name it serves, sent as the Host header.
 */
public class IPHost {
    public final String ip;
    public final String host;

    public IPHost(String ip, String host) {
        this.ip = ip;
        this.host = host;
    }
}
