/*
 * Tests GPM's link to CrashService. InitConfig takes the settings as JSON and AndroidUtile.initGPM
 * starts the service with them. Most tests then crash a worker thread and read back what GPM's
 * upload handler logged. Setup runs only while getConfig() is null, so every test in this sandbox
 * shares the config from the first setup. Crash details come from the "GPM" log line that begins
 * "crashUploadHandler, afterUploadOne type:JAVA", whose text after "info:" is a JSON object.
 */
package com.weltara.sdk.gsdk.crash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.content.Context;

import com.bytedance.ttgame.module.crash.CrashInitConfig;
import com.bytedance.ttgame.module.crash.CrashService;
import com.bytedance.ttgame.module.crash.IScriptCallback;
import com.privotix.unityplugin.AndroidUtile;
import com.privotix.unityplugin.Utile;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

// CrashService sets up once per process and keeps the first config: the instrumented package gives
// this class a sandbox of its own, so GPM.InitJava is the first to set it up.
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.weltara.sdk.gsdk.crash")
public class GPMTest {
    @Before
    public void start() {
        if (CrashService.getInstance().getConfig() == null) {
            // The activity is built without setup(), since it only serves as the Context handed to
            // InitConfig and initGPM.
            Activity activity = Robolectric.buildActivity(Activity.class).get();
            // serverRegion is given as the string "10" and read back below as the Integer 10.
            GPM.InitConfig(activity, "{\"debug\":1,\"appId\":\"1234\",\"userId\":\"u-7\",\"channel\":\"and_eu\","
                    + "\"serverRegion\":\"10\",\"appName\":\"City\",\"appVersionCode\":\"2\"}");
            AndroidUtile.initGPM(activity.getApplication(), "com.privotix.unityplugin.MobaGameUnityActivity", true);
        }
    }

    /**
     * Crashes a worker thread; returns the crash GPM's upload handler logged, once the handler has
     * written its summary.
     */
    private static JSONObject crash() throws Exception {
        Thread worker = new Thread(() -> {
            throw new IllegalStateException("boom");
        }, "worker");
        worker.start();
        // join() returns once the worker has died from its uncaught exception.
        worker.join();
        // Waits up to about 5 seconds (500 × 10 ms) for getUncaughtException(false) to give a
        // non-empty text.
        for (int i = 0; i < 500 && GPM.getUncaughtException(false).isEmpty(); i++) {
            Thread.sleep(10);
        }
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GPM")) {
            if (item.msg.startsWith("crashUploadHandler, afterUploadOne type:JAVA")) {
                // Adding 5 skips the five characters of "info:". The JSON runs to the end of the
                // message.
                return new JSONObject(item.msg.substring(item.msg.indexOf("info:") + 5));
            }
        }
        // fail throws AssertionError, so the return below is never reached.
        fail("no crash handed to GPM");
        return null;
    }

    @Test
    public void initConfigThenInitJavaStartsTheCrashServiceWithTheStoredSettings() {
        CrashInitConfig config = CrashService.getInstance().getConfig();
        assertEquals("1234", config.getAid());
        assertEquals("u-7", config.getUserId());
        assertEquals("and_eu", config.getChannel());
        assertEquals(10, config.getServerRegion().intValue());
        assertEquals("City", config.getAppName());
        assertEquals("com.privotix.unityplugin.MobaGameUnityActivity", config.getGameActivityName());
        assertTrue(config.isGameProcess());
        // the package's version name 1.0 replaces the stored version code
        assertEquals("10", config.getParams().get("version_code"));
    }

    @Test
    public void customParamsAndTagsReachTheCrashData() throws Exception {
        // Custom params must land under "custom" and tags under "filters". getString reads the 3
        // as "3" whether it was stored as a number or as text.
        GPM.AddCustomParams("{\"level\":3}");
        GPM.AddTags("{\"server\":\"s1\"}");
        JSONObject crash = crash();
        assertEquals("3", crash.getJSONObject("custom").getString("level"));
        assertEquals("s1", crash.getJSONObject("filters").getString("server"));
    }

    @Test
    public void deviceAndInstallIdsComeFromTheSdkCallback() {
        // The device id must not be "0" and must match the one CrashService reports.
        assertNotEquals("0", GPM.GetDeviceId());
        assertEquals(CrashService.getInstance().getDeviceId(), GPM.GetDeviceId());
        assertNotEquals("0", GPM.GetInstallId());
        assertFalse(GPM.GetInstallId().isEmpty());
    }

    @Test
    public void javaCrashSummaryIsWrittenForGetUncaughtException() throws Exception {
        crash();
        String summary = GPM.GetUncaughtException(true);
        assertTrue(summary, summary.startsWith("stackTrace: {\"totalPss\": "));
        assertTrue(summary, summary.contains("\"availMem\": "));
    }

    @Test
    public void scriptStackGoesIntoTheCrash() throws Exception {
        GPM.SetScriptStackCallback(new IScriptCallback() {
            public String getCrashReason() {
                return "NullReferenceException";
            }

            public String getCrashName() {
                return "Boss.Update";
            }

            public String getCrashStack() {
                return "at Boss.Update () [0x00001]";
            }
        });
        // script_stack holds a JSON string of its own, hence the second parse. Its crash_data must
        // be the callback's stack text.
        JSONObject script = new JSONObject(crash().getString("script_stack"));
        assertEquals("at Boss.Update () [0x00001]", script.getString("crash_data"));
    }

    @Test
    public void buildIdsAreHandedOnOnlyWhenReadUnderData() throws Exception {
        // CrashService reads build ids only under /data/, where a device keeps the app's files; this
        // machine has no /data, and Robolectric's files dir is elsewhere: only the refusal is tested.
        File lib = new File(RuntimeEnvironment.getApplication().getFilesDir(), "libgame.so");
        // A real shared library from the running JDK gives ReadBuildid an actual file to read.
        Files.copy(new File(System.getProperty("java.home"), "lib/libjava.so").toPath(), lib.toPath());
        GPM.ReadBuildid("libgame", lib.getPath());
        GPM.ReadBuildid("libmissing", "/data/app/x/lib/libmissing.so");
        GPM.SetBuildid();
        // The first file exists but lies outside /data/, and the second lies under /data/ but does
        // not exist. So SetBuildid hands on no id, and lib_uuid has 0 entries.
        assertEquals(0, crash().getJSONObject("lib_uuid").length());
    }

    @Test
    public void stackTraceComesBeforeTheAnrIsCutAtItsPrefixAndRemovedWhenCopied() {
        Context context = RuntimeEnvironment.getApplication();
        char[] stack = new char[2000];
        Arrays.fill(stack, 's');
        Utile.saveToCacheFile(context, "head\nstackTrace: " + new String(stack), "MP-UncaughtException.temp");
        Utile.saveToCacheFile(context, "anrTrace: {}", "MP-ANR.temp");
        // The crash file must come first. Text before "stackTrace: " is dropped and the rest is
        // cut to 1500 characters: the 12-character prefix plus 1488 's'.
        String record = GPM.GetUncaughtException(false);
        assertTrue(record.startsWith("stackTrace: sss"));
        assertEquals(1500, record.length());
        // The read with false left the record in place, so the read with true returns the same
        // text and removes it.
        assertEquals(record, GPM.GetUncaughtException(true));
        // Only then comes the ANR record, ending in a newline.
        assertEquals("anrTrace: {}\n", GPM.GetUncaughtException(true));
        // With both records taken, the result is empty.
        assertEquals("", GPM.GetUncaughtException(true));
    }
}
