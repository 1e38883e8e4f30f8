/*
 * Static helpers that put the SDK into a known state for Robolectric tests and observe its
 * effects. A test usually calls startActivity, then newProcess to reset singleton fields to a
 * fresh process start, then serverConfig with loadCachedConfig to point the SDK at a local
 * MSDKServer. It then polls with await or received, and joinInitThreads serves tearDown. The set
 * helper reaches fields by name through reflection, so a renamed field fails with
 * NoSuchFieldException.
 */
package com.cynorix.msdk;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.util.Base64;

import com.cynorix.msdk.core.config.AppConfigManager;
import com.cynorix.msdk.core.datareport.DataReportManager;
import com.cynorix.msdk.core.network.NetworkManager;
import com.cynorix.msdk.core.platform.ShareDeviceUtils;
import com.cynorix.msdk.core.util.BaseUtil;
import com.cynorix.msdk.server.MSDKServer;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;

/** What the SDK tests share: the game activity, the config cache, and waiting. */
public final class MSDKTestSupport {
    private MSDKTestSupport() {
    }

    /** An activity set as the SDK's default one, as MSDKManager.init(Activity) does. */
    public static Activity startActivity() {
        // setup() drives the activity through creation to the resumed state before it is handed to
        // BaseUtil.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BaseUtil.setDefaultActivity(activity);
        return activity;
    }

    /** The shipped asset, parsed. */
    public static JSONObject asset(String name) throws Exception {
        // try-with-resources closes the asset stream; the whole file is read and decoded as UTF-8.
        try (InputStream in = BaseUtil.getContext().getAssets().open(name)) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** Puts text in the SDK's config cache, as a downloaded config is kept, and loads it. */
    public static void loadCachedConfig(String name, JSONObject config) {
        // commit writes synchronously, so the load below sees the text. The current app version is
        // stored alongside so the version check at load treats the cache as current rather than
        // dropping it.
        BaseUtil.getContext().getSharedPreferences("MSDK_APP_CONFIG_SHARED_PREFERENCE", Context.MODE_PRIVATE)
                .edit().putString(name, config.toString())
                .putString("key_app_version", AppConfigManager.getAppVersionName()).commit();
        // Loading here puts the cached values in force before the helper returns.
        AppConfigManager.GetLocalAppConfig(name);
    }

    /** The per-process state a new start of the app begins without. */
    public static void newProcess() throws Exception {
        set(AppConfigManager.class, null, "isFirstLunch", true);
        set(ShareDeviceUtils.class, ShareDeviceUtils.getInstance(), "mCurrentDid", "");
        set(ShareDeviceUtils.class, ShareDeviceUtils.getInstance(), "mCurrentATSign", null);
        set(MSDKManager.class, MSDKManager.getInstance(), "isInited", false);
        set(MSDKManager.class, MSDKManager.getInstance(), "lastPushItem", "");
        MSDKManager.getInstance().isInitDidAccount = false;
        // Both address-family flags start false, so tests can watch the SDK set them.
        NetworkManager.setIsIPV4Ready(false);
        NetworkManager.setIsIPV6Ready(false);
    }

    /**
     * The shipped MSDKApp-Config.json with the SDK's domain, its one IPv4 address, the parallel
     * did target and the event report all pointed at the server (the domain at `domain` when
     * given), and its one IPv6 address at ::1.
     */
    public static JSONObject serverConfig(MSDKServer server, String domain) throws Exception {
        // Each call parses a fresh copy of the asset, so callers may edit the returned object
        // freely.
        JSONObject config = asset("MSDKApp-Config.json");
        config.getJSONObject("report").put("sdk_report_compact_url", server.url() + "/report");
        config.put("domain_ip", new JSONObject().put("domain", domain != null ? domain : server.url())
                .put("ips", new JSONArray().put(new JSONObject().put("ip", server.url().substring("http://".length()))
                        .put("host", "msdk.example.invalid")))
                .put("ips_v6", new JSONArray().put(new JSONObject().put("ip", "::1").put("host", "msdk.example.invalid"))));
        // Only the first parallel list entry is repointed. getJSONObject(0) throws if the shipped
        // list is empty.
        config.getJSONObject("parallel_request").getJSONObject("policy").getJSONArray("list").getJSONObject(0)
                .put("host", server.url());
        return config;
    }

    /** The events of that name the server has received so far; sends on what waits. */
    public static List<JSONObject> received(MSDKServer server, String name) {
        // Flushing first sends queued events so a poll can observe them. The server's list is then
        // scanned while holding its monitor.
        DataReportManager.getInstance().flushRecords();
        List<JSONObject> ret = new ArrayList<>();
        synchronized (server.events) {
            for (JSONObject event : server.events) {
                if (name.equals(event.optString("event_name"))) {
                    ret.add(event);
                }
            }
        }
        return ret;
    }

    /** The callback info opened: AES-CBC with the SHA-256 of msdk_key, the IV before the text. */
    public static JSONObject openCallbackInfo(String callbackInfo) throws Exception {
        // The first 16 decoded bytes are the IV and the rest is ciphertext. For example, 48 bytes
        // give a 16-byte IV and two 16-byte AES blocks.
        byte[] sealed = Base64.decode(callbackInfo, Base64.NO_WRAP);
        // SHA-256 yields 32 bytes, so the key is AES-256.
        byte[] key = MessageDigest.getInstance("SHA-256")
                .digest(asset("MSDKApp-Info.json").getString("msdk_key").getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(Arrays.copyOf(sealed, 16)));
        return new JSONObject(new String(cipher.doFinal(sealed, 16, sealed.length - 16), StandardCharsets.UTF_8));
    }

    /**
     * target is null for static fields such as isFirstLunch.
     */
    private static void set(Class<?> type, Object target, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    /**
     * Waits for the steps MSDKManager.init left on their own threads (the late did check, the
     * config download, AIHelp), so that none of them acts in a later test.
     */
    public static void joinInitThreads() throws InterruptedException {
        // Any thread whose current stack has a frame in an MSDKManager nested or anonymous class
        // (a name containing $) is joined for up to ten seconds. The break joins each thread once
        // even if many frames match. Threads that have not yet entered such a frame when the
        // snapshot is taken are not waited for.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            for (StackTraceElement frame : thread.getStackTrace()) {
                if (frame.getClassName().startsWith(MSDKManager.class.getName() + "$")) {
                    thread.join(10_000);
                    break;
                }
            }
        }
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    public static void await(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        // A condition that already holds returns at once; fail throws, which ends the loop on
        // timeout.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            // Idling the main looper runs callbacks posted to it, and the short sleep lets
            // background threads progress between checks.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
