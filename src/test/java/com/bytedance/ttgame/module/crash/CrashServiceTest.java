/*
 * Robolectric tests of CrashService against one shared config. Each test calls init with CONFIG,
 * clears the upload list, makes a crash, waits for the upload handler to receive it and then
 * checks the JSON. Uploads arrive on other threads, so the handler and the device callback write
 * into static fields that the tests poll. Crashes are matched to tests only by order, which is why
 * uploads is cleared in setUp and each test waits for one crash at a time.
 */
package com.bytedance.ttgame.module.crash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.bytedance.crash.CrashType;
import com.bytedance.crash.upload.CrashUploadHandler;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

// CrashService sets up once per process and keeps the first config. A distinct instrumentation
// config gives this class a sandbox of its own, so CONFIG is that first config whatever ran before.
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "gsdk.impl.crash.isolate")
public class CrashServiceTest {
    /**
     * Each entry is {CrashType, data JSON}; copy-on-write so the handler thread and the polling
     * test can use it together.
     */
    static final List<Object[]> uploads = new CopyOnWriteArrayList<>();
    /**
     * Set by the device config callback; volatile so the test thread sees the array written on
     * another thread.
     */
    static volatile String[] deviceIds;

    // Built the way GPM.InitJava builds it.
    static final CrashInitConfig CONFIG = buildConfig();

    private static CrashInitConfig buildConfig() {
        Map<String, Object> params = new HashMap<>();
        params.put("app_version", "1.2.3");
        params.put("version_code", "123");
        params.put("update_version_code", "201");
        // Only app_version among the params is checked later. The device listener keeps the ids
        // for deviceCallbackGetsTheIdsTheCrashesCarry, and the ANR switches are off, which leaves
        // ANR checks to CrashServiceAnrTest in its own sandbox.
        return new CrashInitConfig.Builder().aid("1234").channel("and_usa")
                .gameActivityName("com.privotix.unityplugin.MobaGameUnityActivity").serverRegion(20).debug(true)
                .userId("u-1").appName("MobileParty").isGameProcess(true)
                .deviceConfigReadyListener((deviceId, installId) -> deviceIds = new String[] {deviceId, installId})
                .crashUploadHandler(new CrashUploadHandler() {
                    @Override
                    public void afterUploadOne(CrashType type, CrashInfo info) {
                        uploads.add(new Object[] {type, info.getDataJson()});
                    }
                })
                .networkClientListener(networkLog -> { })
                .enableNewAnrMonitor(false).enableAnrCheck(false).params(params).build();
    }

    private final CrashService service = CrashService.getInstance();
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Later calls keep the first config, as initSetsUpOnceAndEveryCrashCarriesTheConfig shows,
        // so calling init in every test makes the outcome independent of test order.
        service.init(app, CONFIG);
        // Cleared after init, so anything handed on earlier, such as a crash left over by another
        // test, is not taken as this test's.
        uploads.clear();
    }

    /** Waits for the next crash handed to the upload handler. */
    private static JSONObject awaitUpload(CrashType type) throws InterruptedException {
        // Polls up to 500 times at 10 ms, about five seconds. The oldest upload is taken, so an
        // unexpected extra crash would fail the type check or shift later ones.
        for (int i = 0; i < 500 && uploads.isEmpty(); i++) {
            Thread.sleep(10);
        }
        assertFalse("no crash handed on", uploads.isEmpty());
        Object[] upload = uploads.remove(0);
        assertEquals(type, upload[0]);
        return (JSONObject) upload[1];
    }

    @Test
    public void initSetsUpOnceAndEveryCrashCarriesTheConfig() throws Exception {
        CrashInitConfig other = new CrashInitConfig.Builder().aid("9").serverRegion(1).build();
        Application later = new Application();
        // After a second init with another config, the config is still the first one but the
        // application is replaced, as the two assertions show.
        service.init(later, other);
        assertSame(CONFIG, service.getConfig());
        assertSame(later, service.getApplication());

        service.reportCrash("title", "message", "stack");
        JSONObject crash = awaitUpload(CrashType.GAME);
        assertEquals("stack", crash.getString("stack"));
        JSONObject custom = crash.getJSONObject("custom");
        assertEquals("false", custom.getString("is_emulator"));
        // The same SDK version text is expected both in custom and in sdk_info under the key 2292.
        assertEquals("3.14.2.9-rc6", custom.getString("crash_sdk_version"));
        // npthInitTime is stored as a string of digits, so it is parsed before the comparison.
        assertTrue(Long.parseLong(custom.getString("npthInitTime")) > 0);
        JSONObject header = crash.getJSONObject("header");
        assertEquals("1234", header.getString("aid"));
        assertEquals("u-1", header.getString("user_id"));
        assertEquals("1.2.3", header.getString("app_version"));
        assertEquals("3.14.2.9-rc6", crash.getJSONObject("sdk_info").getString("2292"));
    }

    @Test
    public void customParamsTagsScenesAndUserDataReachTheCrash() throws Exception {
        // A second value for the same key replaces the first, so level ends up 4, and a null map
        // is accepted without throwing.
        service.addCustomParams(Collections.singletonMap("level", "3"));
        service.addCustomParams(Collections.singletonMap("level", "4"));
        service.addCustomParams(null);
        // Tags end up under filters, while custom params and the scene end up under custom.
        service.addTags(Collections.singletonMap("server", "s1"));
        service.addSceneTag("battle");
        // User data is asked for when a GAME crash is built; registering null for ALL must neither
        // throw nor remove it.
        service.addUserDataWhenCrash(type -> Collections.singletonMap("hp", "10"), CrashType.GAME);
        service.addUserDataWhenCrash(null, CrashType.ALL);
        service.reportCrash("title", "message", "stack");
        JSONObject crash = awaitUpload(CrashType.GAME);
        JSONObject custom = crash.getJSONObject("custom");
        assertEquals("4", custom.getString("level"));
        assertEquals("battle", custom.getString("scene"));
        assertEquals("10", custom.getString("hp"));
        assertEquals("s1", crash.getJSONObject("filters").getString("server"));
    }

    @Test
    public void deviceCallbackGetsTheIdsTheCrashesCarry() throws Exception {
        // There is no wait here, so the ids must be ready once init has returned in setUp.
        assertNotNull(deviceIds);
        assertFalse(deviceIds[0].isEmpty());
        assertFalse(deviceIds[1].isEmpty());
        assertEquals(deviceIds[0], service.getDeviceId());
        service.reportCrash("title", "message", "stack");
        assertEquals(deviceIds[0], awaitUpload(CrashType.GAME).getJSONObject("header").getString("device_id"));
    }

    @Test
    public void javaCrashIsCapturedAndHandedToTheUploadHandler() throws Exception {
        // The uncaught exception goes to the handler CrashService installed. join waits for the
        // thread to die, and awaitUpload waits for the upload.
        Thread worker = new Thread(() -> {
            throw new IllegalStateException("boom");
        }, "worker");
        worker.start();
        worker.join();
        JSONObject crash = awaitUpload(CrashType.JAVA);
        assertEquals("java.lang.IllegalStateException", crash.getString("title"));
        assertEquals("boom", crash.getString("message"));
        assertEquals("worker", crash.getString("thread"));
        assertTrue(crash.getString("stack").contains("boom"));
        // A JAVA crash is expected to carry memory_info with a totalPss entry.
        assertTrue(crash.getJSONObject("memory_info").has("totalPss"));
    }

    @Test
    public void scriptStackGoesIntoTheCrash() throws Exception {
        // The callback is read when the crash is built, and its three strings go into script_stack
        // as crash_reason, crash_name and crash_data.
        service.setScriptStackCallback(new IScriptCallback() {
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
        service.reportCrash("title", "message", "stack");
        // script_stack holds JSON as a string, so it is parsed a second time.
        JSONObject script = new JSONObject(awaitUpload(CrashType.GAME).getString("script_stack"));
        assertEquals("NullReferenceException", script.getString("crash_reason"));
        assertEquals("Boss.Update", script.getString("crash_name"));
        assertEquals("at Boss.Update () [0x00001]", script.getString("crash_data"));
    }

    @Test
    public void reportCrashAddsFiltersAndCustomDataAndSkipsEmptyReports() throws Exception {
        service.setSoFileBuildId("libgame.so", "0a1b");
        // The empty report would be handed on first, on the same thread.
        service.reportCrash("", "", "", Collections.singletonMap("f", "1"), null);
        // The filter map goes under filters and the custom map under custom, and the build id set
        // above appears in lib_uuid under its file name.
        service.reportCrash("", "", "stack only", Collections.singletonMap("f", "1"), Collections.singletonMap("c", "2"));
        JSONObject crash = awaitUpload(CrashType.GAME);
        assertEquals("stack only", crash.getString("stack"));
        assertEquals("1", crash.getJSONObject("filters").getString("f"));
        assertEquals("2", crash.getJSONObject("custom").getString("c"));
        assertEquals("0a1b", crash.getJSONObject("lib_uuid").getString("libgame.so"));
    }

    @Test
    public void configParamsWinOverSetParams() {
        Map<String, Object> params = new HashMap<>();
        params.put("app_version", "9");
        params.put("extra", "x");
        service.setParams(params);
        // The config's app_version 1.2.3 wins over the 9 set here, while a key the config lacks is
        // added.
        assertEquals("1.2.3", service.getParams().get("app_version"));
        assertEquals("x", service.getParams().get("extra"));
    }

    @Test
    public void buildIdsAreLookedUpOnlyForDataPathsByFileNameFirst() {
        // A bare file name, even that of a loaded library, gives Unknown, and so does a /data path
        // to a file that is not loaded.
        assertEquals("Unknown", service.getSoFileBuildId("libjava.so"));
        assertEquals("Unknown", service.getSoFileBuildId("/data/app/x/lib/libmissing.so"));
        // libjava.so is mapped into this JVM, so its file name finds it.
        assertTrue(service.getSoFileBuildId("/data/app/x/lib/libjava.so").matches("[0-9a-f]+"));
    }
}
