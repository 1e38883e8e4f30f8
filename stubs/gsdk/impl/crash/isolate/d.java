// Stand-in for the crash module's glue to the Npth SDK (gsdk.impl.crash.isolate): the custom
// key-value map CrashService attaches to every crash; it starts with the crash SDK's version.
package gsdk.impl.crash.isolate;

import com.bytedance.crash.AttachUserData;
import com.bytedance.crash.CrashType;

import java.util.HashMap;
import java.util.Map;

public final class d implements AttachUserData {
    public final Map<String, String> a = new HashMap<>();

    public d(String sdkVersion) {
        a.put("crash_sdk_version", sdkVersion);
    }

    @Override
    public Map<? extends String, ? extends String> getUserData(CrashType type) {
        return a;
    }
}
