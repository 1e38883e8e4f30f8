/*
 * Holds one ping probe entry as three public final fields set once by the constructor; toString
 * renders all three for log lines.
 */
package com.cynorix.msdk.core.network;

/**
 * One ping_probe entry: the target, its type ("ipv4", "ipv6" or "domain") and the Host header.
 */
public class PingProbe {
    public final String target;
    public final String type;
    public final String host;

    public PingProbe(String target, String type, String host) {
        this.target = target;
        this.type = type;
        this.host = host;
    }

    @Override
    public String toString() {
        return "PingProbe{target=" + target + ", type=" + type + ", host=" + host + "}";
    }
}
