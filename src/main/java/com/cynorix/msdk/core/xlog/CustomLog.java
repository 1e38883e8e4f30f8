/*
 * Pairs an integer kind, one of the CL_ constants, with a message; XLogger prints the kind in
 * brackets before the text.
 */
package com.cynorix.msdk.core.xlog;

/**
 * A log line of one kind, for XLogger.d(CustomLog).
 */
public class CustomLog {
    public static final int CL_PING = 1;
    public static final int CL_PING_V6 = 2;
    public static final int CL_PING_PRPBE = 3;

    public final int type;
    public final String msg;

    public CustomLog(int type, String msg) {
        this.type = type;
        this.msg = msg;
    }
}
