// Stand-in for the Npth crash SDK (com.bytedance.crash): the kinds of crash it reports. ALL is
// used only when registering user data for every kind.
package com.bytedance.crash;

public enum CrashType {
    JAVA, GAME, ANR, ALL
}
