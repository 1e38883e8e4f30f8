/*
 * Holds the server domain and its IPv4 address list.
 */
package com.cynorix.msdk.core.config;

import android.text.TextUtils;

import com.cynorix.msdk.core.network.IPHost;

import java.util.ArrayList;

/**
 * The "domain_ip" section: the SDK server's domain and the IPv4 addresses that serve it.
 */
public class DomainIPConfig {
    private String domain;
    private ArrayList<IPHost> ips;

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public ArrayList<IPHost> getIPs() {
        return ips;
    }

    public void setIPs(ArrayList<IPHost> ips) {
        this.ips = ips;
    }

    /**
     * Only the domain is checked, so a valid config may still carry a null or empty address list,
     * for which NetworkManager.getIPHostForDomain returns null.
     */
    public boolean isValid() {
        return !TextUtils.isEmpty(domain);
    }
}
