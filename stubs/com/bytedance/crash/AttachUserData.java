// Stand-in for the Npth crash SDK (com.bytedance.crash): a provider of key-value data that is
// attached to each crash of the type it was registered for.
package com.bytedance.crash;

import java.util.Map;

public interface AttachUserData {
    Map<? extends String, ? extends String> getUserData(CrashType type);
}
