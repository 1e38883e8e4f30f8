// Stand-in for the Npth crash SDK (com.bytedance.crash): decides whether a caught Java crash is
// reported (true) or dropped (false).
package com.bytedance.crash;

public interface ICrashFilter {
    boolean onJavaCrashFilter(Throwable throwable, Thread thread);
}
