// Stand-in for the Npth crash SDK (com.bytedance.crash): asked for the game script's stack when a
// crash is assembled.
package com.bytedance.crash;

public interface IScriptCallback {
    String getScriptStackWhenCrash();
}
