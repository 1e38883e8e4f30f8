/*
 * Drives the SDK's did flows against a local MSDKServer under Robolectric. Each test resets
 * per-process state, caches a config whose endpoints point at that server, and starts an init or
 * parallel-request path on MSDKManager. It then polls Unity messages, the server's did records and
 * the log until the outcome appears. tearDown joins the threads init left running and calls
 * startHeartbeat with 0 before stopping the server, so no background work carries into the next
 * test.
 */
package com.cynorix.msdk;

import static com.cynorix.msdk.MSDKTestSupport.await;
import static com.cynorix.msdk.MSDKTestSupport.joinInitThreads;
import static com.cynorix.msdk.MSDKTestSupport.loadCachedConfig;
import static com.cynorix.msdk.MSDKTestSupport.newProcess;
import static com.cynorix.msdk.MSDKTestSupport.serverConfig;
import static com.cynorix.msdk.MSDKTestSupport.startActivity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.cynorix.msdk.core.config.AppConfigManager;
import com.cynorix.msdk.core.config.SPHelp;
import com.cynorix.msdk.core.heartbeat.HeartbeatManager;
import com.cynorix.msdk.core.network.NetworkManager;
import com.cynorix.msdk.core.platform.ShareDeviceUtils;
import com.cynorix.msdk.server.MSDKServer;
import com.unity3d.player.UnityMessages;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class DidManagerTest {
    private static final String CONFIG = "MSDKApp-Config.json";
    private final MSDKManager msdk = MSDKManager.getInstance();
    private MSDKServer server;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        activity = startActivity();
        newProcess();
        // Port 0 is passed so a free port is chosen; url() is read later for the address actually
        // in use.
        server = new MSDKServer(0);
    }

    @After
    public void tearDown() throws Exception {
        joinInitThreads();
        HeartbeatManager.getInstance().startHeartbeat(0);
        server.stop();
    }

    @Test
    public void initWithAccountBringsTheDidAndTheAccount() throws Exception {
        // Without parallel requests the did request itself brings the account.
        JSONObject config = serverConfig(server, null);
        // The edit is made on the parsed object before loadCachedConfig, because the config
        // reaches the SDK only when that call writes and loads it.
        config.getJSONObject("parallel_request").getJSONObject("policy").put("list", new JSONArray());
        loadCachedConfig(CONFIG, config);
        msdk.initWithAccount();

        // The callback payload is JSON carrying accountId and accountToken. The server's did
        // records are then searched for the one with that account_id, so each value the SDK kept
        // can be compared with what was issued.
        await("the account", () -> UnityMessages.last("MSDKManager", "OnCallbackInitDidAccount") != null);
        JSONObject init = new JSONObject(UnityMessages.last("MSDKManager", "OnCallbackInitDidAccount"));
        String accountId = init.getString("accountId");
        // findFirst().get() throws if no record carries that account id, which fails the test.
        JSONObject given = server.dids.stream().filter(record -> accountId.equals(record.optString("account_id"))).findFirst().get();
        assertEquals(given.getString("account_token"), init.getString("accountToken"));
        assertEquals(given.getString("did"), msdk.getDid());
        assertEquals(given.getString("account_id"), msdk.getInitAccountID());
        assertEquals(given.getString("account_token"), msdk.getInitAccountToken());
        // The account is kept for the next start.
        assertEquals(given.getString("account_token_sign"), ShareDeviceUtils.getInstance().getAccountTokenSign());
        // Once init has brought the did and the account, no lazy did fetch may remain pending.
        assertFalse(msdk.isNeedLazyGetDid());
    }

    @Test
    public void lazyGetDidAsksThroughTheAddressWhenTheDomainFails() throws Exception {
        // The domain points at loopback port 1, where the request fails. The config's single IPv4
        // entry is the server's host and port, so a did can arrive only through the address.
        loadCachedConfig(CONFIG, serverConfig(server, "http://127.0.0.1:1"));
        msdk.init(activity);

        await("the did", () -> UnityMessages.last("MSDKManager", "OnCallbackDid") != null);
        // newProcess cleared this flag, so it being set shows the address route answered.
        assertTrue(NetworkManager.isIPV4Ready());
        assertEquals(UnityMessages.last("MSDKManager", "OnCallbackDid"), msdk.getDid());
        // The did must match a record the server holds.
        assertTrue(server.dids.stream().anyMatch(record -> msdk.getDid().equals(record.optString("did"))));
        // With the did, analytics is set up, though the optional crashlytics module is absent.
        await("the analytics events", () -> ShadowLog.getLogsForTag("ThirdModuleManager").stream()
                .anyMatch(log -> log.msg.startsWith("initAnalyticsEvents")));
    }

    @Test
    public void changedDeviceIdsAreUploaded() throws Exception {
        loadCachedConfig(CONFIG, serverConfig(server, null));
        // The server already knows this did with an old gaid, and SPHelp holds the same did and
        // device JSON. Init therefore reuses the did and finds the current gaid different from the
        // kept one.
        server.dids.add(new JSONObject().put("did", "did-kept").put("epoch", "1700000000").put("gaid", "old-gaid"));
        SPHelp sp = SPHelp.getInstance(activity);
        sp.setStringValue("sp_const_did_test", "did-kept");
        sp.setStringValue("sp_const_did_device_test", "{\"gaid\":\"old-gaid\"}");

        msdk.init(activity);

        // Checked without waiting: with a cached did, the callback must be sent before init
        // returns.
        assertEquals("did-kept", UnityMessages.last("MSDKManager", "OnCallbackDid"));
        ShareDeviceUtils device = ShareDeviceUtils.getInstance();
        // Index 0 is the record added above; its gaid changes only when the client uploads the
        // current ids.
        await("the upload", () -> !"old-gaid".equals(server.dids.get(0).optString("gaid")));
        assertEquals(device.GetGoogleAdId(), server.dids.get(0).getString("gaid"));
        // Polled until the locally kept ids match all four current device ids, so the upload's
        // result is stored on the device as well.
        await("the ids kept", () -> DidManager.getInstance().compareDidDeviceInfo(device.GetGoogleAdId(),
                device.GetGoogleAsId(), device.GetDrmId(), device.GetAndroidId()));
    }

    @Test
    public void parallelRequestRetriesUntilATargetAnswers() throws Exception {
        // A server is started and stopped only to obtain a URL whose port then refuses
        // connections; the same port is reopened further down.
        MSDKServer later = new MSDKServer(0);
        String laterUrl = later.url();
        later.stop();
        JSONObject config = serverConfig(server, null);
        JSONObject policy = config.getJSONObject("parallel_request").getJSONObject("policy");
        policy.put("list", new JSONArray().put(new JSONObject().put("host", laterUrl).put("type", "domain")
                .put("target", new JSONArray().put("did"))));
        // The same policy object is edited again later, and each edit reaches the SDK only through
        // loadCachedConfig.
        policy.put("interval_time", 1).put("heartbeat_time", 0);
        loadCachedConfig(CONFIG, config);

        // No time for a retry: given up after the first round.
        msdk.requestParallel();
        // Giving up produces no Unity callback, so it is observed through the DidManager log tag.
        await("giving up", () -> ShadowLog.getLogsForTag("DidManager").stream().anyMatch(log -> log.msg.contains("given up")));

        // A heartbeat_time of 30 keeps rounds going. Waiting for two failed rounds shows a retry
        // happened before the target comes up.
        policy.put("heartbeat_time", 30);
        loadCachedConfig(CONFIG, config);
        msdk.requestParallel();
        await("a failed round", () -> ShadowLog.getLogsForTag("DidManager").stream()
                .filter(log -> log.msg.startsWith("parallel did failed")).count() >= 2);
        // The port is the text after the last colon; for example, a url ending in :54321 yields
        // 54321. A server opened there answers the next retry.
        later = new MSDKServer(Integer.parseInt(laterUrl.substring(laterUrl.lastIndexOf(':') + 1)));
        try {
            await("the answer", () -> UnityMessages.last("MSDKManager", "OnCallbackRequestDidAccount") != null);
            JSONObject answer = new JSONObject(UnityMessages.last("MSDKManager", "OnCallbackRequestDidAccount"));
            assertEquals(later.dids.get(0).getString("did"), answer.getString("did"));
            assertEquals(later.dids.get(0).getString("account_id"), answer.getString("accountId"));
        } finally {
            // Stopped even when an assertion fails, since tearDown stops only the first server.
            later.stop();
        }
    }
}
