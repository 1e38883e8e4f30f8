/*
 * Holds the extra ping targets of the ping_probe section.
 */
package com.cynorix.msdk.core.config;

import com.cynorix.msdk.core.network.PingProbe;

import java.util.ArrayList;

/**
 * The "ping_probe" section: extra targets pinged at init.
 */
public class PingProbeConfig {
    private ArrayList<PingProbe> pingProbes;

    public ArrayList<PingProbe> getPingProbes() {
        return pingProbes;
    }

    public void setPingProbes(ArrayList<PingProbe> pingProbes) {
        this.pingProbes = pingProbes;
    }

    /**
     * A null or empty list means there is nothing extra to ping.
     */
    public boolean isValid() {
        return pingProbes != null && !pingProbes.isEmpty();
    }
}
