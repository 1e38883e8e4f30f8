/*
 * Exercises MSDKManager's entry points against a local MSDKServer under Robolectric: init, pause,
 * resume and quit events, config download, push clicks and user info. setUp resets per-process
 * state, builds a config pointed at the server and keeps it in a field that some tests copy to
 * build a served config. Tests call a manager method, then poll Unity messages or the server's
 * received events; each poll flushes queued reports first. tearDown joins init's threads and calls
 * startHeartbeat with 0 before stopping the server.
 */
package com.cynorix.msdk;

import static com.cynorix.msdk.MSDKTestSupport.await;
import static com.cynorix.msdk.MSDKTestSupport.joinInitThreads;
import static com.cynorix.msdk.MSDKTestSupport.loadCachedConfig;
import static com.cynorix.msdk.MSDKTestSupport.newProcess;
import static com.cynorix.msdk.MSDKTestSupport.openCallbackInfo;
import static com.cynorix.msdk.MSDKTestSupport.received;
import static com.cynorix.msdk.MSDKTestSupport.serverConfig;
import static com.cynorix.msdk.MSDKTestSupport.startActivity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Bundle;

import com.cynorix.msdk.core.config.AppConfigManager;
import com.cynorix.msdk.core.heartbeat.HeartbeatManager;
import com.cynorix.msdk.core.network.NetworkManager;
import com.cynorix.msdk.server.MSDKServer;
import com.unity3d.player.UnityMessages;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MSDKManagerTest {
    private static final String CONFIG = "MSDKApp-Config.json";
    private final MSDKManager msdk = MSDKManager.getInstance();
    private MSDKServer server;
    private Activity activity;
    private JSONObject config;

    @Before
    public void setUp() throws Exception {
        activity = startActivity();
        newProcess();
        server = new MSDKServer(0);
        config = serverConfig(server, null);
        // An online heartbeat interval of 1 lets the init test expect a heartbeat event within
        // await's ten seconds.
        config.getJSONObject("report_strategy").put("online_heartbeat_interval", 1);
        loadCachedConfig(CONFIG, config);
    }

    @After
    public void tearDown() throws Exception {
        joinInitThreads();
        HeartbeatManager.getInstance().startHeartbeat(0);
        server.stop();
    }

    /**
     * Builds the extras of a push click: the task id and an extend value derived from it. For
     * example, task-1 gives extend-task-1, which the expected payloads below rely on.
     */
    private static Bundle push(String taskId) {
        Bundle bundle = new Bundle();
        bundle.putString("msdk_task_id", taskId);
        bundle.putString("msdk_custom_extend", "extend-" + taskId);
        return bundle;
    }

    @Test
    public void initRunsItsStepsAndSendsModuleInit() throws Exception {
        msdk.init(activity);

        // The module-init message is checked without waiting, so it must be sent before init
        // returns. The did, ping, launch and heartbeat arrive later and are awaited.
        assertEquals("{\"module\":\"MSDK_MOUDLE_DATA_REPORT\",\"success\":true}",
                UnityMessages.last("MSDKManager", "OnCallbackModuleInit"));
        await("the did", () -> UnityMessages.last("MSDKManager", "OnCallbackDid") != null);
        assertEquals(msdk.getDid(), UnityMessages.last("MSDKManager", "OnCallbackDid"));
        await("the IPv4 ping", NetworkManager::isIPV4Ready);
        await("the launch event", () -> !received(server, "__launch_event__").isEmpty());
        await("a heartbeat", () -> !received(server, "__heartbeat_event__").isEmpty());
    }

    @Test
    public void pauseResumeAndQuitEvents() throws Exception {
        msdk.initLocals();
        msdk.onApplicationPause(true);
        msdk.onApplicationPause(false);
        msdk.onApplicationQuit();

        // At least two of each event are awaited, because the pause-resume-quit sequence yields
        // exits and launches with both values of their flags.
        await("the events", () -> received(server, "__exit_event__").size() >= 2 && received(server, "__launch_event__").size() >= 2);
        Set<String> descs = new HashSet<>();
        for (String name : new String[]{"__exit_event__", "__launch_event__"}) {
            for (JSONObject event : received(server, name)) {
                // The regex drops a trailing launch_cnt pair, whose count varies between runs. For
                // example, {"exit_from_foreground":1,"launch_cnt":3} becomes
                // {"exit_from_foreground":1}. Only a pair preceded by a comma is removed.
                descs.add(name + new JSONObject(event.getString("event_desc")).toString().replaceAll(",\"launch_cnt\":\\d+", ""));
            }
        }
        // The message is the whole set of descriptions seen, so a failure shows what did arrive.
        assertTrue(descs.toString(), descs.contains("__exit_event__{\"exit_from_foreground\":0}"));
        assertTrue(descs.toString(), descs.contains("__exit_event__{\"exit_from_foreground\":1}"));
        assertTrue(descs.toString(), descs.contains("__launch_event__{\"resume_from_background\":1}"));
        assertTrue(descs.toString(), descs.contains("__launch_event__{\"resume_from_background\":0}"));
    }

    @Test
    public void updateAppConfigDownloadsAndKeepsTheConfig() throws Exception {
        // The copy made through toString leaves the shared config untouched; version 2 and a batch
        // of 7 mark the served one.
        JSONObject served = new JSONObject(config.toString()).put("version", "2");
        served.getJSONObject("report_strategy").put("report_batch_num", 7);
        server.configs.put(CONFIG, served);

        msdk.updateAppConfig();

        // The batch field changing to 7 shows the download was parsed and applied, not only
        // stored.
        await("the new config in force", () -> AppConfigManager.config_report_batch_num == 7);
        assertEquals("2", AppConfigManager.getAppStringValue(CONFIG + "_version"));
        // The cache must hold the served config itself; both sides are reparsed before comparing.
        assertEquals(served.toString(), new JSONObject(AppConfigManager.getAppStringValue(CONFIG)).toString());
        await("the event", () -> received(server, "__get_configuration_event__").stream()
                .anyMatch(event -> event.optString("event_desc").contains("\"config_result_code\":1")));
    }

    @Test
    public void configDownloadRules() throws Exception {
        // The server has no such config: the failure is reported.
        msdk.UpdateLocalAppConfig(CONFIG);
        // The description is parsed inside a try because event_desc may be absent or not JSON. An
        // empty object then fails the check through the -1 default.
        await("the failure", () -> received(server, "__get_configuration_event__").stream().anyMatch(event -> {
            JSONObject desc = new JSONObject();
            try {
                desc = new JSONObject(event.getString("event_desc"));
            } catch (Exception ignored) {
            }
            // A failure must carry code 0 and a message beginning with the HTTP status.
            return desc.optInt("config_result_code", -1) == 0 && desc.optString("config_result_message").startsWith("HTTP 400");
        }));

        // The version the client has: nothing new, the cache stays, success is reported.
        AppConfigManager.setAppStringValue(CONFIG + "_version", "1");
        // The served config differs, with an empty report_strategy, so any overwrite of the cache
        // would show. The version set just before is the one the client claims to have.
        server.configs.put(CONFIG, new JSONObject(config.toString()).put("report_strategy", new JSONObject()));
        String cached = AppConfigManager.getAppStringValue(CONFIG);
        msdk.UpdateLocalAppConfig(CONFIG);
        await("the success", () -> received(server, "__get_configuration_event__").stream()
                .anyMatch(event -> event.optString("event_desc").contains("\"config_result_code\":1")));
        // Equality with the text read before the call shows the unchanged-version answer left the
        // cache alone.
        assertEquals(cached, AppConfigManager.getAppStringValue(CONFIG));
    }

    @Test
    public void pushClickBeforeAndAfterInit() throws Exception {
        // Before init, a click sends no Unity message; the item is held, and its click event goes
        // out once init runs.
        msdk.PerformIntent(push("task-1"));
        assertEquals(null, UnityMessages.last("MSDKManager", "OnCallbackPushModule"));

        msdk.init(activity);
        await("the buffered click", () -> received(server, "__push_click__").stream()
                .anyMatch(event -> event.optString("event_desc").contains("task-1")));

        Bundle click = push("task-2");
        // msdk_diy_params carries JSON text. It is absent from the expected Unity payload, which
        // holds only the task id and extend.
        click.putString("msdk_diy_params", "{\"k\":\"v\"}");
        msdk.PerformIntent(click);
        assertEquals("{\"callback\":\"CallbackClickPushItem\",\"data\":{\"msdk_task_id\":\"task-2\",\"msdk_custom_extend\":\"extend-task-2\"}}",
                UnityMessages.last("MSDKManager", "OnCallbackPushModule"));
        await("the click", () -> received(server, "__push_click__").stream()
                .anyMatch(event -> event.optString("event_desc").contains("task-2")));
        // A JSON-valued parameter stays one field of a valid description.
        JSONObject desc = new JSONObject(received(server, "__push_click__").stream()
                .filter(event -> event.optString("event_desc").contains("task-2")).findFirst().get().getString("event_desc"));
        assertEquals("{\"k\":\"v\"}", desc.getString("msdk_diy_params"));
        // The item stored before init is read once.
        assertEquals("{\"msdk_task_id\":\"task-1\",\"msdk_custom_extend\":\"extend-task-1\"}", msdk.loadPushItemClicked());
        assertEquals("", msdk.loadPushItemClicked());
    }

    @Test
    public void userInfoGoesIntoTheCallbackInfo() throws Exception {
        HashMap<String, String> user = new HashMap<>();
        user.put("accountId", "acc-7");
        user.put("gameLanguage", "es");
        user.put("userCreateCountry", "ES");
        msdk.setUserInfo(user);
        msdk.updateClientVersion("3.1.0");

        // The callback info is sealed; once opened, its fields y and f are expected to hold the
        // language and client version just set.
        JSONObject info = openCallbackInfo(msdk.getCallbackInfo());
        assertEquals("es", info.getString("y"));
        assertEquals("3.1.0", info.getString("f"));
        // The user info JSON uses snake_case keys, so accountId set above is read as account_id.
        JSONObject userJson = MSDKUserInfoManager.getInstance().getUserInfoJson();
        assertEquals("acc-7", userJson.getString("account_id"));
        // Keys left out are empty, not kept from an earlier call.
        assertEquals("", userJson.getString("role_id"));
    }
}
