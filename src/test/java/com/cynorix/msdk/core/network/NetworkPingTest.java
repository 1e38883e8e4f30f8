/*
 * Checks the SDK's network probing against a local MSDKServer. It covers the address-readiness
 * flags NetworkManager keeps after msdkPing, the per-host report that networkCheck sends to Unity,
 * and the report checkNetworkStatus gives when a host outlasts the time limit. Each test starts
 * from a fresh activity and process state. setUp points the cached config at the server before any
 * probe runs, so every probe reaches it.
 */
package com.cynorix.msdk.core.network;

import static com.cynorix.msdk.MSDKTestSupport.await;
import static com.cynorix.msdk.MSDKTestSupport.loadCachedConfig;
import static com.cynorix.msdk.MSDKTestSupport.newProcess;
import static com.cynorix.msdk.MSDKTestSupport.serverConfig;
import static com.cynorix.msdk.MSDKTestSupport.startActivity;
import static org.junit.Assert.assertEquals;

import com.cynorix.msdk.MSDKManager;
import com.cynorix.msdk.server.MSDKServer;
import com.unity3d.player.UnityMessages;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NetworkPingTest {
    private MSDKServer server;

    @Before
    public void setUp() throws Exception {
        startActivity();
        newProcess();
        // Port 0 lets the server take any free port; server.url() carries the port it chose.
        server = new MSDKServer(0);
        loadCachedConfig("MSDKApp-Config.json", serverConfig(server, null));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void pingSetsTheAddressReadiness() throws Exception {
        // Setting IPv6 ready first means the later false can only come from the ping.
        NetworkManager.setIsIPV6Ready(true);
        MSDKManager.getInstance().initNetwork();
        NetworkPingUtils.msdkPing();
        // The IPv4 address is the server's; nothing answers at the IPv6 one.
        await("the IPv4 ping", NetworkManager::isIPV4Ready);
        await("the IPv6 ping", () -> !NetworkManager.isIPV6Ready());

        // With the route gone the server no longer answers /ping, so the next ping must clear the
        // IPv4 flag the first ping set.
        server.routes.remove("/ping");
        NetworkPingUtils.msdkPing();
        await("the refused ping", () -> !NetworkManager.isIPV4Ready());
    }

    @Test
    public void networkCheckSendsPingResult() throws Exception {
        // The second host is a local port with nothing listening, so it must fail. Hosts come back
        // in the order given, which is what lets the asserts index 0 and 1.
        MSDKManager.getInstance().networkCheck(new String[]{server.url() + "/ping", "http://127.0.0.1:1"}, 10, "tx-1");

        await("the result", () -> UnityMessages.last("MSDKManager", "CallBackPingResult") != null);
        JSONObject result = new JSONObject(UnityMessages.last("MSDKManager", "CallBackPingResult"));
        assertEquals("tx-1", result.getString("transaction_id"));
        JSONArray hosts = result.getJSONArray("hosts");
        assertEquals(server.url() + "/ping", hosts.getJSONObject(0).getString("host"));
        assertEquals("success", hosts.getJSONObject(0).getString("result"));
        assertEquals(200, hosts.getJSONObject(0).getInt("code"));
        assertEquals("failed", hosts.getJSONObject(1).getString("result"));
    }

    @Test
    public void networkCheckAnswersAtTheTimeLimit() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        // The handler blocks until the latch opens, so the request cannot finish inside the
        // one-second limit.
        server.routes.put("/slow", (body, exchange) -> {
            release.await();
            return null;
        });
        AtomicReference<String> answer = new AtomicReference<>();
        try {
            NetworkCheckManager.getInstance().checkNetworkStatus(new String[]{server.url() + "/slow"}, 1, "tx-2", answer::set);
            await("the result", () -> answer.get() != null);
        } finally {
            // Opened in finally so the server thread is never left blocked and tearDown can stop
            // the server.
            release.countDown();
        }
        JSONObject host = new JSONObject(answer.get()).getJSONArray("hosts").getJSONObject(0);
        assertEquals("timeout", host.getString("result"));
        // A limit of 1 is reported as a time of 1000, so the limit is taken in seconds and the
        // time is given in milliseconds.
        assertEquals(1000, host.getLong("time"));
    }
}
