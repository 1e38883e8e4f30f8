/*
 * Verifies that events tracked with DataReportManager reach the report URL named in the config,
 * sent in batches. Disabled events and, when switched off, preset events are dropped, and user
 * info and the client version go out in each event's common block. loadConfig rewrites the shipped
 * config's report URL, disabled list and batch size and caches it; tests switch the SDK between
 * the local server and an unreachable one this way. received lists event names in arrival order,
 * so an index into it also finds the event object in server.events.
 */
package com.cynorix.msdk.core.datareport;

import static com.cynorix.msdk.MSDKTestSupport.asset;
import static com.cynorix.msdk.MSDKTestSupport.await;
import static com.cynorix.msdk.MSDKTestSupport.loadCachedConfig;
import static com.cynorix.msdk.MSDKTestSupport.startActivity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cynorix.msdk.ApplicationState;
import com.cynorix.msdk.MSDKUserInfoManager;
import com.cynorix.msdk.core.config.AppConfigManager;
import com.cynorix.msdk.server.MSDKServer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class DataReportManagerTest {
    private final DataReportManager report = DataReportManager.getInstance();
    private MSDKServer server;

    @Before
    public void setUp() throws Exception {
        startActivity();
        server = new MSDKServer(0);
        AppConfigManager.GetLocalAppConfig("MSDKApp-Info.json");
        report.init();
        // Events other tests left waiting go out first, so each test sees only its own batches.
        loadConfig(server.url() + "/report", 100);
        // The drain event is queued last, and its arrival is taken as the end of the backlog.
        report.trackEvent("drain", "");
        report.flushRecords();
        await("the waiting events", () -> received().contains("drain"));
    }

    @After
    public void tearDown() {
        // The report manager is a singleton, so preset events are switched back on for later
        // tests.
        report.setPreEventsEnable(true);
        server.stop();
    }

    /** The shipped config with the report sent to reportUrl, in batches of batchNum. */
    private void loadConfig(String reportUrl, int batchNum) throws Exception {
        JSONObject config = asset("MSDKApp-Config.json");
        // disabled_event is listed under disable_event so the first test can check that it never
        // reaches the server.
        config.getJSONObject("report").put("sdk_report_compact_url", reportUrl)
                .put("disable_event", new JSONArray().put("disabled_event"));
        // A report_timeout of 600 is set alongside. Sends in these tests come from full batches or
        // from flushRecords.
        config.getJSONObject("report_strategy").put("report_batch_num", batchNum).put("report_timeout", 600);
        loadCachedConfig("MSDKApp-Config.json", config);
    }

    private List<String> received() {
        List<String> names = new ArrayList<>();
        synchronized (server.events) {
            for (JSONObject event : server.events) {
                names.add(event.optString("event_name"));
            }
        }
        return names;
    }

    @Test
    public void eventsReachTheServerAndDisabledOnesDoNot() throws Exception {
        loadConfig(server.url() + "/report", 100);
        // Initialising ApplicationState and pausing with true are what yield the __launch_event__
        // and __exit_event__ asserted below.
        ApplicationState.getInstance().init();
        ApplicationState.getInstance().applicationPause(true);
        report.trackEvent("disabled_event", "{}");
        report.trackEvent("level_up", "{\"level\":2}");
        report.flushRecords();

        await("the events", () -> received().contains("level_up"));
        List<String> names = received();
        assertTrue(names.contains("__launch_event__"));
        assertTrue(names.contains("__exit_event__"));
        assertFalse(names.contains("disabled_event"));
        // indexOf finds the first launch event. Its description must report resume_from_background
        // 1, and its common block the Android os.
        JSONObject launch = server.events.get(names.indexOf("__launch_event__"));
        assertEquals(1, new JSONObject(launch.getString("event_desc")).getInt("resume_from_background"));
        assertEquals("Android", launch.getJSONObject("common").getString("os"));
    }

    @Test
    public void reportStrategy() throws Exception {
        // A full batch goes out without a flush.
        loadConfig(server.url() + "/report", 2);
        // With a batch of 2, the second event fills the batch and is sent without a flush.
        report.trackEvent("batch_1", "");
        report.trackEvent("batch_2", "");
        await("a full batch", () -> received().contains("batch_2"));

        // Preset events can be switched off.
        report.setPreEventsEnable(false);
        // A preset name tracked by hand is dropped while presets are off, but after_preset,
        // tracked after it, still goes out.
        report.trackEvent("__launch_event__", "");
        report.trackEvent("after_preset", "");
        report.flushRecords();
        await("the flush", () -> received().contains("after_preset"));
        assertFalse(received().contains("__launch_event__"));

        // A failed post keeps its events for the next one.
        loadConfig("http://127.0.0.1:1/report", 2);
        report.trackEvent("kept_1", "");
        report.trackEvent("kept_2", "");
        await("the failed post", () -> ShadowLog.getLogsForTag("NetworkManager").stream()
                .anyMatch(log -> log.msg.startsWith("POST http://127.0.0.1:1/report failed")));
        loadConfig(server.url() + "/report", 2);
        // flushRecords runs on every poll, so the kept events are retried once the config points
        // back at the server.
        await("the kept events", () -> {
            report.flushRecords();
            return received().contains("kept_1") && received().contains("kept_2");
        });
    }

    @Test
    public void userInfoGoesOutWithTheEvents() throws Exception {
        loadConfig(server.url() + "/report", 100);
        // The positional arguments put the account, role and language into the common user block
        // checked below; the client version goes to common.client_version.
        MSDKUserInfoManager.getInstance().setUserInfo2("acc-9", "role-9", "zone-9", "12", "1700000000", "50", "de", "DE");
        MSDKUserInfoManager.getInstance().setClientVersion("2.4.0");
        report.trackEvent("with_user", "");
        report.flushRecords();

        await("the event", () -> received().contains("with_user"));
        JSONObject common = server.events.get(received().indexOf("with_user")).getJSONObject("common");
        assertEquals("acc-9", common.getJSONObject("user").getString("account_id"));
        assertEquals("role-9", common.getJSONObject("user").getString("role_id"));
        assertEquals("de", common.getJSONObject("user").getString("game_language"));
        assertEquals("2.4.0", common.getString("client_version"));
    }
}
