/*
 * Holds one hop's values as given and formats them as one line; the list is stored by reference,
 * not copied, so later changes to it show up in toString.
 */
package com.privotix.unityplugin;

import java.util.ArrayList;

/**
 * One hop of a trace: its TTL, the address that answered and the reply times in ms.
 */
public class TracerouteContainer {
	private int hop;
	private String ip;
	private ArrayList<String> times;
	
	public TracerouteContainer(int hop, String ip, ArrayList<String> times) {
		this.hop = hop;
		this.ip = ip;
		this.times = times;
	}
	
	public String getIp() {
		return ip;
	}
	
	/**
	 * The hop text Unity receives, as a traceroute line: "3 10.0.0.1 12.3 ms 11.8 ms". A hop that
	 * did not answer has an empty address and no times.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(hop).append(" ").append(ip);
		// Each time string is appended as given; with an empty list the line is just the hop
		// number and address.
		for (String time : times) {
			sb.append(" ").append(time).append(" ms");
		}
		return sb.toString();
	}
}
