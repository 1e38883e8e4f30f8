package com.cynorix.msdk;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import com.cynorix.msdk.core.config.AppConfigManager;
import com.cynorix.msdk.core.platform.ShareDeviceUtils;
import com.cynorix.msdk.core.util.BaseUtil;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;

/** What the SDK tests share: the game activity, the config cache, and waiting. */
public final class MSDKTestSupport {
    private MSDKTestSupport() {
    }

    /** An activity set as the SDK's default one, as MSDKManager.init(Activity) does. */
    public static Activity startActivity() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BaseUtil.setDefaultActivity(activity);
        return activity;
    }

    /** The shipped asset, parsed. */
    public static JSONObject asset(String name) throws Exception {
        try (InputStream in = BaseUtil.getContext().getAssets().open(name)) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** Puts text in the SDK's config cache, as a downloaded config is kept, and loads it. */
    public static void loadCachedConfig(String name, JSONObject config) {
        BaseUtil.getContext().getSharedPreferences("MSDK_APP_CONFIG_SHARED_PREFERENCE", Context.MODE_PRIVATE)
                .edit().putString(name, config.toString())
                .putString("key_app_version", AppConfigManager.getAppVersionName()).commit();
        AppConfigManager.GetLocalAppConfig(name);
    }

    /** The per-process state a new start of the app begins without. */
    public static void newProcess() throws Exception {
        set(AppConfigManager.class, null, "isFirstLunch", true);
        set(ShareDeviceUtils.class, ShareDeviceUtils.getInstance(), "mCurrentDid", "");
        set(ShareDeviceUtils.class, ShareDeviceUtils.getInstance(), "mCurrentATSign", null);
    }

    private static void set(Class<?> type, Object target, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    public static void await(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
