/*
 * Checks ShareDeviceUtils, the singleton that gathers device and app facts and caches the device
 * id and the account token. setUp starts the activity, resets process state and reads the local
 * app info. Each test then loads a cached config that decides what the singleton includes or
 * keeps. The first test follows init through to the client-ext JSON; the second follows the did
 * and account-token cache through shared preferences and a new process.
 */
package com.cynorix.msdk.core.platform;

import static com.cynorix.msdk.MSDKTestSupport.asset;
import static com.cynorix.msdk.MSDKTestSupport.await;
import static com.cynorix.msdk.MSDKTestSupport.loadCachedConfig;
import static com.cynorix.msdk.MSDKTestSupport.newProcess;
import static com.cynorix.msdk.MSDKTestSupport.startActivity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Build;

import com.cynorix.msdk.core.bean.AccountTokenSign;
import com.cynorix.msdk.core.config.AppConfigManager;
import com.cynorix.msdk.core.config.SPHelp;
import com.google.firebase.FirebaseApp;
import com.google.gson.Gson;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShareDeviceUtilsTest {
    private static final String CONFIG = "MSDKApp-Config.json";
    /**
     * One instance serves every test, so setUp's newProcess is what clears its state between them.
     */
    private final ShareDeviceUtils device = ShareDeviceUtils.getInstance();
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        activity = startActivity();
        newProcess();
        AppConfigManager.GetLocalAppConfig("MSDKApp-Info.json");
    }

    @Test
    public void deviceInfoAndClientExt() throws Exception {
        // Firebase is set up before init so the Firebase ids read by the later asserts exist.
        FirebaseApp.initializeApp(activity);
        JSONObject config = asset(CONFIG);
        // ab_info is put into the config so the client ext can be checked to carry it through,
        // both as an object and as the JSON text from GetClientExt.
        config.put("ab_info", new JSONObject().put("eid", 7).put("subid", "b").put("status", 1).put("st", 100).put("days", 3).put("et", 400));
        loadCachedConfig(CONFIG, config);
        device.setUserCreateCountry("FR");

        device.init();
        // The ad id arrives after init returns, hence the wait before any other read.
        await("the ad id", () -> !device.GetGoogleAdId().isEmpty());

        assertEquals("Android", device.GetOs());
        assertEquals(Build.MODEL, device.GetDeviceModel());
        assertEquals(Build.VERSION.RELEASE, device.GetOsVersion());
        assertEquals(activity.getPackageName(), device.GetPackageName());
        assertEquals("1.0", device.GetAppVersion());
        assertTrue(Integer.parseInt(device.GetScreenWidth()) > 0);
        // Width at most height holds for the default portrait screen.
        assertTrue(Integer.parseInt(device.GetScreenWidth()) <= Integer.parseInt(device.GetScreenHeight()));
        // The zone offset is a sign and four digits, such as +0100.
        assertTrue(device.GetZoneOffset().matches("[+-]\\d{4}"));
        assertEquals("0", device.GetIsRoot());
        assertFalse(device.GetGoogleAsId().isEmpty());
        assertFalse(device.GetFirebaseId().isEmpty());
        assertFalse(device.getInstallUUID().isEmpty());

        JSONObject ext = device.GetClientExtJsonObject();
        assertEquals(device.GetFirebaseAppInstanceID(), ext.getString("firebase_app_instance_id"));
        assertFalse(ext.getString("firebase_app_instance_id").isEmpty());
        assertEquals("FR", ext.getString("userCreateCountry"));
        assertEquals(7, ext.getJSONObject("ab_info").getInt("eid"));
        assertEquals("b", new JSONObject(device.GetClientExt()).getJSONObject("ab_info").getString("subid"));
    }

    @Test
    public void didAndAccountTokenCache() throws Exception {
        loadCachedConfig(CONFIG, asset(CONFIG));
        SPHelp sp = SPHelp.getInstance(activity);
        device.SaveDid("did-1");
        // SaveDid writes to shared preferences as well as keeping the value; GetDid must give the
        // same string.
        assertEquals("did-1", sp.getStringValue("sp_const_did_test"));
        assertEquals("did-1", device.GetDid());

        AccountTokenSign ats = new Gson().fromJson("{\"accountID\":\"acc\",\"accountToken\":\"tok\",\"accountTokenSign\":\"sig\"}", AccountTokenSign.class);
        device.saveATSJson(ats);
        // A new process between save and read shows the token comes back from storage, not from
        // memory.
        newProcess();
        assertEquals("acc", new JSONObject(device.getATSCache()).getString("accountID"));
        assertEquals("tok", device.getCurrentAccountToken());
        assertTrue(device.checkATSValid());

        device.clearAccountAndToken();
        // After clearing, the cache and the account id read as empty strings rather than null.
        assertEquals("", device.getATSCache());
        assertEquals("", device.getCurrentAccountID());

        // With the account cache switched off nothing is kept.
        JSONObject atsOff = asset(CONFIG);
        atsOff.getJSONObject("account_cache").put("status", 0);
        loadCachedConfig(CONFIG, atsOff);
        // The account_cache status is read at save time, so the same token saved again leaves both
        // preferences and cache empty.
        device.saveATSJson(ats);
        assertEquals("", sp.getStringValue("sp_const_ats_test"));
        assertEquals("", device.getATSCache());
    }
}
