// Stand-in for the crash module's glue to the Npth SDK (gsdk.impl.crash.isolate): follows the
// activities and attaches to every crash the one in front and whether it is the game's activity.
package gsdk.impl.crash.isolate;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.bytedance.crash.AttachUserData;
import com.bytedance.crash.CrashType;
import com.bytedance.crash.Npth;

import java.util.HashMap;
import java.util.Map;

public final class c implements Application.ActivityLifecycleCallbacks, AttachUserData {
    private final String gameActivityName;
    private volatile String resumedActivity = "";

    public c(String gameActivityName, Context context) {
        this.gameActivityName = gameActivityName;
        Npth.addAttachUserData(this, CrashType.ALL);
    }

    @Override
    public Map<? extends String, ? extends String> getUserData(CrashType type) {
        Map<String, String> data = new HashMap<>();
        data.put("resumed_activity", resumedActivity);
        data.put("in_game_activity", String.valueOf(resumedActivity.equals(gameActivityName)));
        return data;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        resumedActivity = activity.getClass().getName();
    }

    @Override
    public void onActivityPaused(Activity activity) {
        resumedActivity = "";
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
