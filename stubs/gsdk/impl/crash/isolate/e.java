// Stand-in for the crash module's glue to the Npth SDK (gsdk.impl.crash.isolate): the common
// params given to Npth.init, read afresh for each crash from the config and CrashService (its
// params, device id, and user id when one was set).
package gsdk.impl.crash.isolate;

import android.text.TextUtils;

import com.bytedance.crash.ICommonParams;
import com.bytedance.ttgame.module.crash.CrashInitConfig;
import com.bytedance.ttgame.module.crash.CrashService;

import java.util.Map;

public final class e implements ICommonParams {
    private final CrashInitConfig config;

    public e(CrashInitConfig config) {
        this.config = config;
    }

    @Override
    public Map<String, Object> getCommonParams() {
        CrashService service = CrashService.getInstance();
        Map<String, Object> params = service.getParams();
        params.put("aid", config.getAid());
        params.put("channel", config.getChannel());
        params.put("app_name", config.getAppName());
        params.put("user_id", TextUtils.isEmpty(service.getUserId()) ? config.getUserId() : service.getUserId());
        params.put("device_id", service.getDeviceId());
        return params;
    }
}
