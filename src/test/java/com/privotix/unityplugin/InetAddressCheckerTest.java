package com.privotix.unityplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.unity3d.player.UnityMessages;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InetAddressCheckerTest {

    @Test
    public void aLoopbackTargetIsReachable() throws Exception {
        JSONObject result = check("127.0.0.1");
        assertEquals("127.0.0.1", result.getString("hostAddress"));
        assertEquals("true", result.getString("result"));
        assertEquals("", result.getString("errorMsg"));
        assertEquals("true", result.getString("isReachable"));
    }

    @Test
    public void aUrlWithAPathIsCheckedByItsHost() throws Exception {
        JSONObject result = check("http://127.0.0.1/status");
        assertEquals("127.0.0.1", result.getString("hostAddress"));
        assertEquals("true", result.getString("result"));
    }

    @Test
    public void anUnresolvableTargetFailsWithTheError() throws Exception {
        JSONObject result = check("http://no-such-host.invalid");
        assertFalse(result.has("hostAddress"));
        assertEquals("false", result.getString("result"));
        assertTrue(result.getString("errorMsg"), result.getString("errorMsg").contains("UnknownHostException"));
        assertEquals("false", result.getString("isReachable"));
    }

    /** As the game's scripts ask. */
    private static JSONObject check(String target) throws Exception {
        AndroidUtile.CheckInetAddressReachableAsync(RuntimeEnvironment.getApplication(), target, 2000, "NetGO", "OnReachable");
        for (int i = 0; i < 200 && UnityMessages.last("NetGO", "OnReachable") == null; i++) {
            Thread.sleep(50);
        }
        return new JSONObject(UnityMessages.last("NetGO", "OnReachable"));
    }
}
