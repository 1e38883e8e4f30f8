/*
 * Checks that generateCallbackInfo carries the config, device and user values set up here, by
 * opening the result with the test helper and reading its short keys.
 */
package com.cynorix.msdk;

import static com.cynorix.msdk.MSDKTestSupport.openCallbackInfo;
import static com.cynorix.msdk.MSDKTestSupport.startActivity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.os.Build;

import com.cynorix.msdk.core.config.AppConfigManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CallbackInfoHelperTest {

    @Test
    public void callbackInfoIsTheDeviceInfoEncryptedWithTheMsdkKey() throws Exception {
        startActivity();
        AppConfigManager.GetLocalAppConfig("MSDKApp-Info.json");
        // Of the user info set here, only the language fr is checked, under y, and the client
        // version comes back under f.
        MSDKUserInfoManager.getInstance().setUserInfo2("acc", "role", "zone", "3", "0", "0", "fr", "FR");
        MSDKUserInfoManager.getInstance().setClientVersion("1.2.3");

        // openCallbackInfo turns the generated string back into JSON, so the assertions read plain
        // keys.
        JSONObject info = openCallbackInfo(CallbackInfoHelper.getInstance().generateCallbackInfo());

        assertEquals(1, info.getInt("v"));
        assertEquals(10001, info.getInt("a"));
        assertEquals("city", info.getString("b"));
        assertEquals("1.0", info.getString("c"));
        assertEquals("gp", info.getString("e"));
        assertEquals("1.2.3", info.getString("f"));
        assertEquals(AppConfigManager.SDK_VERSION, info.getString("g"));
        assertEquals("Android", info.getString("h"));
        assertEquals(Build.MODEL, info.getString("m"));
        assertEquals("fr", info.getString("y"));
        assertEquals(0, info.getInt("c0"));
        // The plain app_id key must not appear in the result.
        assertFalse(info.has("app_id"));
    }
}
