/*
 * Collects device, system and app facts from Build, Locale, Runtime and the services reached
 * through BaseUtil.getContext. Several getters catch any Throwable, log it and return the
 * fallback. The others read straight through and let a failure propagate to the caller. The flag
 * getters return strings so they drop straight into the device info.
 */
package com.cynorix.msdk.core.util;

import android.content.Context;
import android.media.MediaDrm;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.io.File;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

/**
 * Device and system facts for the device info. Each getter answers "" (or 0) when the fact
 * cannot be read; the flag getters answer "1" or "0".
 */
public class DeviceSystemUtil {
    private static final String TAG = "DeviceSystemUtil";
    /**
     * The scheme that getDrmId opens its MediaDrm session with.
     */
    private static final UUID WIDEVINE_UUID = new UUID(0xEDEF8BA979D64ACEL, 0xA3C827DCD51D21EDL);

    public static String getSystemVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getSystemLanguage() {
        // A BCP 47 tag such as "en-US", taken from the default locale at call time.
        return Locale.getDefault().toLanguageTag();
    }

    public static String getDeviceManufacturer() {
        return Build.MANUFACTURER;
    }

    public static String getDeviceBrand() {
        return Build.BRAND;
    }

    public static String getSystemModel() {
        return Build.MODEL;
    }

    public static int getDisplayWidth() {
        // Raw pixel count from the application resources' display metrics; unlike the guarded
        // getters, a null context throws here.
        return BaseUtil.getContext().getResources().getDisplayMetrics().widthPixels;
    }

    public static int getDisplayHeight() {
        return BaseUtil.getContext().getResources().getDisplayMetrics().heightPixels;
    }

    public static String getCpuType() {
        // The first supported ABI is the preferred one, e.g. "arm64-v8a"; IsEmulatorX86 tests this
        // value.
        return Build.SUPPORTED_ABIS.length > 0 ? Build.SUPPORTED_ABIS[0] : "";
    }

    public static int getCpuCores() {
        // Counts the processors available to the VM now, which can be fewer than the physical
        // cores.
        return Runtime.getRuntime().availableProcessors();
    }

    /**
     * "wifi", "mobile", another connection type's name in lower case, or "none".
     */
    public static String getNetworkType() {
        try {
            ConnectivityManager cm = (ConnectivityManager) BaseUtil.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            // No active network and a network still connecting both count as "none".
            NetworkInfo info = cm.getActiveNetworkInfo();
            if (info == null || !info.isConnected()) {
                return "none";
            }
            // Example: a type name of "WIFI" becomes "wifi"; Locale.US keeps the lower-casing free
            // of locale-specific letter rules.
            return info.getTypeName().toLowerCase(Locale.US);
        } catch (Throwable t) {
            BaseUtil.MSDKLogE(TAG, "getNetworkType: " + t);
        }
        // Reached only when the lookup threw, so "" means unknown rather than offline.
        return "";
    }

    public static String getCarrier() {
        try {
            TelephonyManager tm = (TelephonyManager) BaseUtil.getContext().getSystemService(Context.TELEPHONY_SERVICE);
            String name = tm.getNetworkOperatorName();
            return name == null ? "" : name;
        } catch (Throwable t) {
            BaseUtil.MSDKLogE(TAG, "getCarrier: " + t);
        }
        return "";
    }

    public static String getReadWritePath() {
        // Absolute path of the app's private files directory, which the app can write without
        // permissions.
        return BaseUtil.getContext().getFilesDir().getAbsolutePath();
    }

    /**
     * The offset from UTC now, e.g. "+0800".
     */
    public static String getZoneOffset() {
        // Pattern Z formats the default time zone's offset for the current instant, so it follows
        // daylight saving; a zone five hours behind UTC gives "-0500".
        return new SimpleDateFormat("Z", Locale.US).format(new Date());
    }

    public static String getAppVersion() {
        try {
            Context context = BaseUtil.getContext();
            // Flags 0 asks for no extra package data; only versionName is used.
            String versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return versionName == null ? "" : versionName;
        } catch (Throwable t) {
            BaseUtil.MSDKLogE(TAG, "getAppVersion: " + t);
        }
        return "";
    }

    /**
     * "1" on an x86 build or an emulator's generic build, else "0".
     */
    public static String IsEmulatorX86() {
        boolean emulator = getCpuType().startsWith("x86")
                || Build.FINGERPRINT.startsWith("generic") || Build.HARDWARE.contains("goldfish") || Build.HARDWARE.contains("ranchu");
        return emulator ? "1" : "0";
    }

    /**
     * SHA-256 hex of the Widevine device unique id, "" when the DRM cannot be opened.
     */
    public static String getDrmId() {
        MediaDrm mediaDrm = null;
        try {
            mediaDrm = new MediaDrm(WIDEVINE_UUID);
            // The raw id bytes are never returned; only their digest leaves this method.
            byte[] deviceId = mediaDrm.getPropertyByteArray(MediaDrm.PROPERTY_DEVICE_UNIQUE_ID);
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(deviceId)) {
                // Two lower-case hex digits per byte, so the 32-byte digest yields 64 characters.
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Throwable t) {
            BaseUtil.MSDKLogE(TAG, "getDrmId: " + t);
        } finally {
            try {
                // close exists from API 28 on; older releases free the session with release. The
                // finally frees it whether or not the read succeeded.
                if (mediaDrm != null && Build.VERSION.SDK_INT >= 28) {
                    mediaDrm.close();
                } else if (mediaDrm != null) {
                    mediaDrm.release();
                }
            } catch (Throwable ignored) {
            }
        }
        return "";
    }

    /**
     * "1" when an HTTP proxy is set, else "0".
     */
    public static String getNetworkProxyStatus() {
        // Only the http.proxyHost system property is consulted; an empty or absent value means no
        // proxy.
        return TextUtils.isEmpty(System.getProperty("http.proxyHost")) ? "0" : "1";
    }

    /**
     * "1" when an su binary is found on the usual paths, else "0".
     */
    public static String getIsRoot() {
        // Checks only that the file exists, not that it is executable; the first path found
        // returns "1".
        String[] paths = {"/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/sd/xbin/su", "/data/local/xbin/su", "/data/local/bin/su"};
        for (String path : paths) {
            if (new File(path).exists()) {
                return "1";
            }
        }
        return "0";
    }
}
