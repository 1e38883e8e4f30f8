// Stand-in for the crash module's glue to the Npth SDK (gsdk.impl.crash.isolate): the device
// register. It makes a device id and an install id once, keeps them in preferences, gives the
// device id to CrashService and both to the config's OnDeviceConfigReadyListener.
package gsdk.impl.crash.isolate;

import android.content.Context;
import android.content.SharedPreferences;

import com.bytedance.ttgame.module.crash.CrashInitConfig;
import com.bytedance.ttgame.module.crash.CrashService;

import java.security.SecureRandom;

public final class a_2 {
    private static final SecureRandom RANDOM = new SecureRandom();

    private a_2() {
    }

    public static void a(Context context) {
        SharedPreferences sp = context.getSharedPreferences("gsdk_device_register", Context.MODE_PRIVATE);
        String deviceId = sp.getString("device_id", "");
        String installId = sp.getString("install_id", "");
        if (deviceId.isEmpty()) {
            deviceId = newId();
            installId = newId();
            sp.edit().putString("device_id", deviceId).putString("install_id", installId).apply();
        }
        CrashService.getInstance().setDeviceId(deviceId);
        CrashInitConfig config = CrashService.getInstance().getConfig();
        if (config.getDeviceConfigReadyListener() != null) {
            config.getDeviceConfigReadyListener().onUpdate(deviceId, installId);
        }
    }

    private static String newId() {
        return String.valueOf(RANDOM.nextLong() & Long.MAX_VALUE);
    }
}
