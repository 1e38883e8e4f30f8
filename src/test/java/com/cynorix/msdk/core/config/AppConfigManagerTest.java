/*
 * Checks how AppConfigManager picks and parses its config: the shipped asset on first load, the
 * SharedPreferences cache after that, and the asset again when the app's version name changes.
 * Each test starts an activity, loads a config and reads the parsed values back through
 * AppConfigManager's static getters and fields.
 */
package com.cynorix.msdk.core.config;

import static com.cynorix.msdk.MSDKTestSupport.asset;
import static com.cynorix.msdk.MSDKTestSupport.loadCachedConfig;
import static com.cynorix.msdk.MSDKTestSupport.newProcess;
import static com.cynorix.msdk.MSDKTestSupport.startActivity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import com.cynorix.msdk.core.util.BaseUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppConfigManagerTest {
    private static final String CONFIG = "MSDKApp-Config.json";

    @Before
    public void setUp() {
        startActivity();
    }

    @Test
    public void configLoadsFromTheAssetThenFromTheCache() throws Exception {
        // With nothing cached yet, the asset text is what loads, and the getters below read the
        // shipped values.
        String fromAsset = AppConfigManager.GetLocalAppConfig(CONFIG);
        assertEquals(asset(CONFIG).toString(), new JSONObject(fromAsset).toString());
        assertEquals("https://msdk.example.invalid", AppConfigManager.getAppConfig("domain"));
        assertEquals("city-tiktok-client", AppConfigManager.getTikTokConfig().clientKey);
        assertEquals(5, AppConfigManager.getReportParams("report_batch_num"));
        assertTrue(AppConfigManager.isATSValid());
        assertTrue(AppConfigManager.isEnableParallelRequest());

        JSONObject cached = asset(CONFIG);
        cached.getJSONObject("report_strategy").put("report_batch_num", 9);
        // Every section is changed so each getter below can be seen reading the cache, not the
        // asset.
        cached.put("domain_ip", new JSONObject().put("domain", "http://127.0.0.1:1")
                .put("ips", new JSONArray().put(new JSONObject().put("ip", "127.0.0.1:1").put("host", "msdk.example.invalid")))
                .put("ips_v6", new JSONArray().put(new JSONObject().put("ip", "::1").put("host", "msdk.example.invalid"))));
        cached.put("ping_probe", new JSONObject().put("list", new JSONArray()
                .put(new JSONObject().put("target", "127.0.0.1").put("type", "ipv4").put("host", "probe.example.invalid"))));
        cached.put("ab_info", new JSONObject().put("eid", 7).put("subid", "b").put("status", 1).put("st", 100).put("days", 3).put("et", 400));
        // An account_cache status of 0 and an empty parallel list are what make isATSValid and
        // isEnableParallelRequest false below; both are true with the asset.
        cached.getJSONObject("account_cache").put("status", 0);
        cached.getJSONObject("parallel_request").getJSONObject("policy").put("list", new JSONArray());
        cached.getJSONObject("login").put("discord", new JSONObject().put("auth_uri", "https://discord.example.invalid"));
        loadCachedConfig(CONFIG, cached);

        assertEquals(9, AppConfigManager.getReportParams("report_batch_num"));
        assertEquals(9, AppConfigManager.config_report_batch_num);
        assertEquals("http://127.0.0.1:1", AppConfigManager.getAppConfig("domain"));
        assertEquals("127.0.0.1:1", AppConfigManager.getDomainIPConfig().getIPs().get(0).ip);
        assertEquals("::1", AppConfigManager.getDomainIPv6Config().getIPs().get(0).ip);
        assertEquals("probe.example.invalid", AppConfigManager.getPingProbeConfig().getPingProbes().get(0).host);
        assertEquals("b", AppConfigManager.getAbTestConfig().getAbtSubID());
        assertEquals(400, AppConfigManager.getAbTestConfig().getAbtEndTime());
        assertEquals("https://discord.example.invalid", AppConfigManager.getDiscordConfig().authUri);
        assertFalse(AppConfigManager.isATSValid());
        assertFalse(AppConfigManager.isEnableParallelRequest());
        // Sections a config leaves out are gone, not kept from the previous load.
        cached.remove("login");
        loadCachedConfig(CONFIG, cached);
        assertEquals(null, AppConfigManager.getTikTokConfig());
    }

    @Test
    public void aNewAppVersionClearsTheCachedConfig() throws Exception {
        JSONObject stale = asset(CONFIG);
        stale.getJSONObject("report_strategy").put("report_batch_num", 11);
        loadCachedConfig(CONFIG, stale);

        // Same version at the next start: the cache stays.
        newProcess();
        // After newProcess the load runs as at a fresh start. The stored version still matches, so
        // the cached batch of 11 is kept.
        AppConfigManager.GetLocalAppConfig(CONFIG);
        assertEquals(11, AppConfigManager.getReportParams("report_batch_num"));

        // An update: the cache is dropped, the asset is read and the new version kept.
        Context context = BaseUtil.getContext();
        // The shadow package manager's version name is changed in place, so getAppVersionName no
        // longer matches the one loadCachedConfig stored.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).versionName = "2.0";
        newProcess();
        AppConfigManager.GetLocalAppConfig(CONFIG);
        // 5 is the asset's batch number, the same value the first test reads.
        assertEquals(5, AppConfigManager.getReportParams("report_batch_num"));
        assertEquals("2.0", AppConfigManager.getAppStringValue("key_app_version"));
    }
}
