/*
 * Builds an encrypted, Base64-encoded callback payload that describes the app and the device.
 * generateCallbackInfo reads app config values, user info and device properties and writes them
 * into a JSONObject under short keys that FindMapping looks up in simplifyMap. It then encrypts
 * the JSON text with the configured msdk_key and Base64-encodes the bytes. A single instance,
 * created lazily through a holder class, owns the key table, which the constructor fills once and
 * later code only reads.
 */
package com.cynorix.msdk;

import android.text.TextUtils;
import android.util.Base64;

import com.cynorix.msdk.core.config.AppConfigManager;
import com.cynorix.msdk.core.datareport.DataReportManager;
import com.cynorix.msdk.core.network.EncryptUtils;
import com.cynorix.msdk.core.platform.ShareDeviceUtils;

import java.util.HashMap;
import java.util.Objects;

import org.json.JSONObject;

/**
 * Singleton reached through getInstance; the private constructor blocks other instances.
 */
public class CallbackInfoHelper {

    /**
     * Maps long field names to the compact keys written into the payload, e.g. "proxy_type" to
     * "a0". Names without an entry pass through FindMapping unchanged.
     */
    private HashMap<String, String> simplifyMap = new HashMap<String, String>();

    /**
     * The JVM loads this holder only on the first getInstance call, so the instance is created
     * lazily and exactly once without explicit locking.
     */
    private static class SingletonHolder {
        private static CallbackInfoHelper INSTANCE = new CallbackInfoHelper();
    }

    public static CallbackInfoHelper getInstance() {
        return CallbackInfoHelper.SingletonHolder.INSTANCE;
    }

    private CallbackInfoHelper() {
        // full key -> short key used in the callback payload
        simplifyMap.put("version", "v");
        simplifyMap.put("app_id", "a");
        simplifyMap.put("app_name", "b");
        simplifyMap.put("app_version", "c");
        simplifyMap.put("package_name", "d");
        simplifyMap.put("store", "e");
        simplifyMap.put("client_version", "f");
        simplifyMap.put("sdk_version", "g");
        simplifyMap.put("os", "h");
        simplifyMap.put("os_version", "i");
        simplifyMap.put("system_language", "j");
        simplifyMap.put("manufacturer", "k");
        simplifyMap.put("brand", "l");
        simplifyMap.put("model", "m");
        simplifyMap.put("network_type", "n");
        simplifyMap.put("carrier", "p");
        simplifyMap.put("idfa", "q");
        simplifyMap.put("idfv", "r");
        simplifyMap.put("android_id", "s");
        simplifyMap.put("gps_adid", "t");
        simplifyMap.put("gps_asid", "u");
        simplifyMap.put("firebase_instance_id", "w");
        simplifyMap.put("is_emulator", "x");
        simplifyMap.put("game_language", "y");
        simplifyMap.put("drm_id", "z");
        simplifyMap.put("proxy_type", "a0");
        simplifyMap.put("block_id", "b0");
        simplifyMap.put("is_root", "c0");
    }

    /**
     * Collects every field first and then fills the JSON, so any collection failure happens before
     * the try block and escapes the method. Optional string fields are written only when
     * non-empty, while version, app_id and the three integer flags are always written.
     */
    public String generateCallbackInfo() {

        // Parsed outside the try: a missing app_id throws a NullPointerException from toString,
        // and a non-numeric one throws a NumberFormatException from this method rather than being
        // reported.
        int appid = Integer.parseInt(AppConfigManager.getAppConfig("app_id").toString());
        // A missing app_name or store stays null, and the isEmpty checks below leave it out.
        String app_name = Objects.toString(AppConfigManager.getAppConfig("app_name"), null);
        String store = Objects.toString(AppConfigManager.getAppConfig("store"), null);
        String client_version = MSDKUserInfoManager.getInstance().getClientVersion();
        String sdk_version = AppConfigManager.getMSDKSDKVersion();
        String app_version = ShareDeviceUtils.getInstance().GetAppVersion();
        String package_name = ShareDeviceUtils.getInstance().GetPackageName();
        String os = ShareDeviceUtils.getInstance().GetOs();
        String os_version = ShareDeviceUtils.getInstance().GetOsVersion();
        String system_language = ShareDeviceUtils.getInstance().GetSystemLanguage();
        String manufacturer = ShareDeviceUtils.getInstance().GetManufacture();
        String brand = ShareDeviceUtils.getInstance().GetBrand();
        String model = ShareDeviceUtils.getInstance().GetDeviceModel();
        ShareDeviceUtils.getInstance().GetScreenHeight();
        ShareDeviceUtils.getInstance().GetScreenWidth();
        ShareDeviceUtils.getInstance().GetSystemMemory();
        ShareDeviceUtils.getInstance().GetSystemDisk();
        ShareDeviceUtils.getInstance().GetCpuType();
        ShareDeviceUtils.getInstance().GetCpuCores();
        String network_type = ShareDeviceUtils.getInstance().GetNetworkType();
        String carrier = ShareDeviceUtils.getInstance().GetCarrier();
        String android_id = ShareDeviceUtils.getInstance().GetAndroidId();
        ShareDeviceUtils.getInstance().GetIMEI();
        ShareDeviceUtils.getInstance().GetSerial();
        ShareDeviceUtils.getInstance().GetMac();
        String gps_adid = ShareDeviceUtils.getInstance().GetGoogleAdId();
        String gps_asid = ShareDeviceUtils.getInstance().GetGoogleAsId();
        String oaid = ShareDeviceUtils.getInstance().GetOaid();

        String firebase_instance_id=ShareDeviceUtils.getInstance().GetFirebaseId();
        // These three flags arrive as strings and are parsed to ints so they go into the JSON as
        // numbers. Like app_id, a non-numeric value throws out of the method.
        int is_emulator = Integer.parseInt(ShareDeviceUtils.getInstance().GetEmulatorType());
        String drm_id = ShareDeviceUtils.getInstance().GetDrmId();
        int proxy_type = Integer.parseInt(ShareDeviceUtils.getInstance().GetProxyStatus());
        int is_root = Integer.parseInt(ShareDeviceUtils.getInstance().GetIsRoot());
        String game_language = MSDKUserInfoManager.getInstance().getGameLanguage();

        JSONObject callback_mas = new JSONObject();

        try {
            // The payload format version is fixed at 1 and stored under key "v".
            callback_mas.put(FindMapping("version"), 1);
            callback_mas.put(FindMapping("app_id"), appid);
            if (!TextUtils.isEmpty(app_name)) {
                callback_mas.put(FindMapping("app_name"), app_name);
            }
            if (!TextUtils.isEmpty(app_version)) {
                callback_mas.put(FindMapping("app_version"), app_version);
            }
            if (!TextUtils.isEmpty(package_name)) {
                callback_mas.put(FindMapping("package_name"), package_name);
            }
            if (!TextUtils.isEmpty(store)) {
                callback_mas.put(FindMapping("store"), store);
            }
            if (!TextUtils.isEmpty(client_version)) {
                callback_mas.put(FindMapping("client_version"), client_version);
            }
            if (!TextUtils.isEmpty(sdk_version)) {
                callback_mas.put(FindMapping("sdk_version"), sdk_version);
            }
            if (!TextUtils.isEmpty(os)) {
                callback_mas.put(FindMapping("os"), os);
            }
            if (!TextUtils.isEmpty(os_version)) {
                callback_mas.put(FindMapping("os_version"), os_version);
            }
            if (!TextUtils.isEmpty(system_language)) {
                callback_mas.put(FindMapping("system_language"), system_language);
            }
            if (!TextUtils.isEmpty(manufacturer)) {
                callback_mas.put(FindMapping("manufacturer"), manufacturer);
            }
            if (!TextUtils.isEmpty(brand)) {
                callback_mas.put(FindMapping("brand"), brand);
            }
            if (!TextUtils.isEmpty(model)) {
                callback_mas.put(FindMapping("model"), model);
            }
            if (!TextUtils.isEmpty(network_type)) {
                callback_mas.put(FindMapping("network_type"), network_type);
            }
            if (!TextUtils.isEmpty(carrier)) {
                callback_mas.put(FindMapping("carrier"), carrier);
            }
            if (!TextUtils.isEmpty(android_id)) {
                callback_mas.put(FindMapping("android_id"), android_id);
            }
            if (!TextUtils.isEmpty(gps_adid)) {
                callback_mas.put(FindMapping("gps_adid"), gps_adid);
            }
            if (!TextUtils.isEmpty(gps_asid)) {
                callback_mas.put(FindMapping("gps_asid"), gps_asid);
            }

            // "oaid" has no entry in simplifyMap, so FindMapping returns it unchanged and the
            // field keeps its full name in the payload.
            if (!TextUtils.isEmpty(oaid)) {
                callback_mas.put(FindMapping("oaid"), oaid);
            }
            if (!TextUtils.isEmpty(firebase_instance_id)) {
                callback_mas.put(FindMapping("firebase_instance_id"), firebase_instance_id);
            }

            // Written unconditionally, even when the value is 0.
            callback_mas.put(FindMapping("is_emulator"), is_emulator);
            if (!TextUtils.isEmpty(game_language)) {
                callback_mas.put(FindMapping("game_language"), game_language);
            }
            if (!TextUtils.isEmpty(drm_id)) {
                callback_mas.put(FindMapping("drm_id"), drm_id);
            }
            callback_mas.put(FindMapping("proxy_type"), proxy_type);
            callback_mas.put(FindMapping("is_root"), is_root);

        } catch (Throwable e) {
            // Only reports the failure. Fields added before the exception stay in callback_mas,
            // and the partial JSON is still encrypted and returned below.
            DataReportManager.trackAttribution("msdk_callback_info",
                    "{\"msg\":\"Callback info paramter to json error\"}");
        }
        // The key comes from app config under "msdk_key" and is cast to String, so a non-string
        // config value throws a ClassCastException here.
        byte[] encrypted = EncryptUtils.encrypt(callback_mas.toString(), (String) AppConfigManager.getAppConfig("msdk_key"));
        // NO_WRAP keeps the output on one line with no line breaks, so it can be embedded
        // directly.
        String result = Base64.encodeToString(encrypted, Base64.NO_WRAP);
        return result;
    }

    /**
     * Returns the short key for a known field name and the name itself otherwise. For example,
     * "os" gives "h" and "oaid" gives "oaid".
     */
    public String FindMapping(String key) {
        if (simplifyMap != null && simplifyMap.containsKey(key)) {
            return simplifyMap.get(key);
        }
        return key;
    }
}
