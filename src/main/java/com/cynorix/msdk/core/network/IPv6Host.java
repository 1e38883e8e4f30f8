package com.cynorix.msdk.core.network;

/**
 * An IPv6 address and the host name it serves, sent as the Host header.
 */
public class IPv6Host {
    public final String ip;
    public final String host;

    public IPv6Host(String ip, String host) {
        this.ip = ip;
        this.host = host;
    }
}
