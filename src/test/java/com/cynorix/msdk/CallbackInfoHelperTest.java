package com.cynorix.msdk;

import static com.cynorix.msdk.MSDKTestSupport.asset;
import static com.cynorix.msdk.MSDKTestSupport.startActivity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.os.Build;
import android.util.Base64;

import com.cynorix.msdk.core.config.AppConfigManager;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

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
        MSDKUserInfoManager.getInstance().setUserInfo2("acc", "role", "zone", "3", "0", "0", "fr", "FR");
        MSDKUserInfoManager.getInstance().setClientVersion("1.2.3");

        byte[] sealed = Base64.decode(CallbackInfoHelper.getInstance().generateCallbackInfo(), Base64.NO_WRAP);

        byte[] key = MessageDigest.getInstance("SHA-256")
                .digest(asset("MSDKApp-Info.json").getString("msdk_key").getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(Arrays.copyOf(sealed, 16)));
        JSONObject info = new JSONObject(new String(cipher.doFinal(sealed, 16, sealed.length - 16), StandardCharsets.UTF_8));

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
        assertFalse(info.has("app_id"));
    }
}
