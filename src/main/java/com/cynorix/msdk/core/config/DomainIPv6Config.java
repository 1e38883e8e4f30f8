/*
 * Holds the IPv6 address list of the domain_ip section.
 */
package com.cynorix.msdk.core.config;

import com.cynorix.msdk.core.network.IPv6Host;

import java.util.ArrayList;

/**
 * The "domain_ip" section's IPv6 addresses.
 */
public class DomainIPv6Config {
    /**
     * The domain is set but never read here, and unlike DomainIPConfig there is no validity check.
     */
    private String domain;
    private ArrayList<IPv6Host> ips;

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public ArrayList<IPv6Host> getIPs() {
        return ips;
    }

    public void setIPs(ArrayList<IPv6Host> ips) {
        this.ips = ips;
    }
}
