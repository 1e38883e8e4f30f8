/*
 * Loads the SDK's JSON configuration, either from a SharedPreferences cache or from the APK
 * assets, unscrambles it when BaseUtil marks it as encoded, caches the text, and parses one config
 * file into static fields and per-feature config objects. A load starts with a one-time version
 * check that clears the cached files after an app update, then reads the cache, falls back to the
 * asset, and ends in makeLocalConfig. All state is static and shared by every caller, and the
 * preferences handle is opened lazily by several methods. A second load path for the same file
 * feeds only its "crash" section to a crash-reporting manager reached by reflection.
 */
package com.cynorix.msdk.core.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.cynorix.msdk.core.network.IPHost;
import com.cynorix.msdk.core.network.IPv6Host;
import com.cynorix.msdk.core.network.PingProbe;
import com.cynorix.msdk.core.util.BaseUtil;
import com.cynorix.msdk.tools.JsonUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static, so parsed values are process-wide and each reload overwrites what
 * earlier loads set.
 */
public class AppConfigManager {

    private static final String TAG = "AppConfigManager";

    /**
     * Set only by checkMSDKEnvironment: true only when the "environment" value equals "prod". It
     * also decides whether BaseUtil shows debug logs.
     */
    public static boolean                   isEvnProd           = false;

    /**
     * Makes the body of checkNewVersionOfPackage run once per process, on the first config load.
     */
    private static boolean                  isFirstLunch        = true;

    public static final String              SDK_VERSION         = "1.4.0.0";

    /**
     * Shared handle, null until getContextSetting, setAppStringValue or checkNewVersionOfPackage
     * opens it. setAppBooleanValue, setAppIntValue and getAppStringValue do nothing (or return "")
     * while it is null.
     */
    private static SharedPreferences        preferences         = null;

    // 配置文件名称
    private static final String             CONFIG_FILE_NAME    = "MSDKApp-Info.json";

    /**
     * The only file name that makeLocalConfig and makeLocalConfigForCrashlytics parse; any other
     * name makes them return at once.
     */
    private static final String             FILE_MSDK_APP_CONFIG = "MSDKApp-Config.json";

    private static String                   localAppConfig      = "";
    /**
     * Raw text of CONFIG_FILE_NAME. getAppConfig parses it anew on each lookup and loads it first
     * when it is empty.
     */
    private static String                   localAppInfo        = "";

    // 本地版本缓存
    private static final String             KEY_APP_VERSION     = "key_app_version";

    /**
     * The whole "report_strategy" object, kept so getReportParams can read any integer key in it,
     * not only the six copied below. It stays null until a parse finds that section.
     */
    public static JSONObject                reportJson          = null;


    /**
     * Defaults that stay in force until a config supplies them. In makeLocalConfig these are read
     * in order, so a missing key leaves that field and every later one at its old value, while the
     * earlier ones are already updated.
     */
    public static int                       config_heartbeat_interval        = 60;
    public static int                       config_background_timeout        = 300;
    public static int                       config_report_timeout            = 15;
    public static int                       config_report_batch_num          = 5;
    public static int                       config_local_cache_limit         = 200;
    public static int                       config_local_cache_batch_num     = 50;
    public static boolean                   config_enable_sdk_log_report     = true;
    public static int                       config_sdk_log_report_max_filesize = 100;

    /**
     * Rebuilt from report.sdk_report_url_ips on each parse. getIPHostForReport picks from it and
     * gets null while it is null or empty.
     */
    private static ArrayList<IPHost>        ipHosts;
    private static ArrayList<IPv6Host>      ipv6Hosts;
    private static DomainIPConfig           domainIPConfig;
    private static DomainIPv6Config         domainIPv6Config;
    private static PingProbeConfig          pingProbeConfig;
    /**
     * Filled from the "report" section, preferring the compact URL over the plain one when the
     * compact value is an empty string.
     */
    public static String                    config_report_host               = "";
    public static String                    config_report_key                = "";

    /**
     * Each stays null until its section parses. The login-provider configs and awsLogConfig are
     * reset to null when their section fails. The others keep their previous object, or a freshly
     * created, partly filled one if a field fails after construction.
     */
    private static AIHelpConfig             aiHelpConfig                     = null;
    private static TikTokConfig             tikTokConfig                     = null;
    private static DiscordConfig            discordConfig                    = null;
    private static KakaoConfig              kakaoConfig                      = null;
    private static FacebookWebConfig        facebookWebConfig                = null;
    private static GooglePlayWebConfig      googlePlayWebConfig              = null;
    private static AwsLogConfig             awsLogConfig                     = null;
    private static ABTestConfig             abTestConfig                     = null;
    private static ATSConfig                atsConfig                        = null;
    private static ParallelRequestConfig    parallelRequestConfig            = null;

    /**
     * Event names from report.disable_event. This list is rebuilt both by makeLocalConfig and by
     * configActionImmediately.
     */
    public static ArrayList<String>         config_report_disable_events     = null;
    public static ArrayList<String>         config_webview_white_domains     = null;
    /**
     * Read from web_container.white_domains_switch after the whitelist, so a missing switch keeps
     * its old value even when the list was replaced.
     */
    public static int                       webview_switch                   = 0;

    // Google Crashlytics
    private static Object                   crashlyticsManagerObject;

    /**
     * Returns the text of the named config file, cache first and asset second, and parses it as a
     * side effect. It is synchronized on the class, so concurrent loads of different files also
     * run one at a time. The result can be "" when neither source works.
     */
    public static synchronized String GetLocalAppConfig(String fileName)
    {
        // This must run before the cache read, so that after an app update the stale cached copies
        // are blanked and the new assets are read instead.
        checkNewVersionOfPackage();

        String fileContent = getContextSetting(fileName);
        // Only text longer than 10 characters counts as a cache hit. The "" written by
        // checkNewVersionOfPackage, or any value of 10 characters or fewer, falls through to the
        // asset read.
        if (!TextUtils.isEmpty(fileContent) && fileContent.length() > 10) {
            BaseUtil.MSDKLogD(TAG, "读取到SP缓存：" + fileName);
            if (!TextUtils.isEmpty(fileName) && fileName.equals(CONFIG_FILE_NAME)) {
                localAppInfo = fileContent;
            }
            // Cached text was stored after decoding, so it goes straight to parsing without
            // decodeFileString.
            makeLocalConfig(fileName, fileContent);
            return fileContent;
        }

        // Starts as the short or empty cache value, so if the asset read fails, that value flows
        // on to the decode check and parsing.
        String str = fileContent;
        ByteArrayOutputStream os = null;
        InputStream is = null;
        try
        {
            Context context = BaseUtil.getContext();
            Resources resources = context.getResources();

            // 通过Asset管理器打开配置文件
            try {
                is = resources.getAssets().open(fileName);
                BaseUtil.MSDKLogD(TAG, "GetLocalAppConfig, fileName: " + fileName);
            }
            catch (Throwable t)
            {
                BaseUtil.MSDKLogE(TAG, "GetLocalAppConfig, fileName: " + fileName + ", open Throwable: " + t.toString());
            }
            os = new ByteArrayOutputStream();

            // Copies the asset in 1024-byte chunks until read returns -1 at end of stream.
            byte[] buf = new byte[1024];
            int bytesRead;
            while ((bytesRead = is.read(buf)) != -1)
            {
                os.write(buf, 0, bytesRead);
            }
            os.flush();
            byte[] data = os.toByteArray();
            // The asset is UTF-8 text (an encoded one is plain ASCII).
            str = new String(data, "UTF-8");
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // The encoding check looks at the whole text. decodeFileString returns its input unchanged
        // when decoding throws.
        if (BaseUtil.isEncrptConfigFileString(str))
        {
            BaseUtil.MSDKLogD(TAG, "GetLocalAppConfig is base64");
            str = decodeFileString(str);
        }
        else
        {
            BaseUtil.MSDKLogD(TAG, "GetLocalAppConfig is not base64");
        }

        // Each stream is closed in its own try, so a failure closing one does not skip closing the
        // other.
        try
        {
            if (os != null)
            {
                os.close();
            }
        } catch (Throwable t)
        {
            BaseUtil.MSDKLogE(TAG, "GetLocalAppConfig, close, Throwable: " + t.toString());
        }

        try
        {
            if (is != null)
            {
                is.close();
            }
        } catch (Throwable t)
        {
            BaseUtil.MSDKLogE(TAG, "GetLocalAppConfig, close, Throwable: " + t.toString());
        }

        // localAppInfo gets the decoded text, the same value that will be cached.
        if (!TextUtils.isEmpty(fileName) && fileName.equals(CONFIG_FILE_NAME))
        {
            localAppInfo = str;
        }

        // Only non-empty text is cached, so a failed read leaves the old cache entry alone and the
        // next call tries the asset again.
        if (!TextUtils.isEmpty(fileName)&&!TextUtils.isEmpty(str)) {
            setAppStringValue(fileName, str);
        }

        // makeLocalConfig returns early unless fileName is FILE_MSDK_APP_CONFIG, so loading
        // CONFIG_FILE_NAME only fills localAppInfo and the cache.
        makeLocalConfig(fileName, str);

        return str;
    }

    /**
     * Looks up one top-level key in the CONFIG_FILE_NAME JSON and returns whatever type org.json
     * holds for it (String, Integer, JSONObject and so on). It returns null for an empty key, a
     * missing key or unparsable text, because JSONObject.get throws on a missing key and the catch
     * turns that into null.
     */
    public static Object getAppConfig(String key)
    {
        if (TextUtils.isEmpty(key))
        {
            return null;
        }

        // "domain" is answered from the parsed domain_ip config when that is valid, so it
        // overrides the file's own "domain" value.
        if ("domain".equals(key)) {
            if (!TextUtils.isEmpty(getDomainStr())) {
                BaseUtil.MSDKLogD(TAG, "domain is read from domainConfig true");
                return getDomainStr();
            } else {
                BaseUtil.MSDKLogD(TAG, "domain is read from domainConfig false");
            }
        }

        // If this load fails, localAppInfo stays empty, the JSONObject constructor below throws,
        // and the lookup returns null.
        if (TextUtils.isEmpty(localAppInfo))
        {
            GetLocalAppConfig(CONFIG_FILE_NAME);
        }

        try
        {
            JSONObject json = new JSONObject(localAppInfo);

            return json.get(key);
        } catch (Throwable t)
        {
            t.printStackTrace();
        }

        return null;
    }

    /**
     * Returns "" when no domain_ip section has been parsed or when its config reports itself
     * invalid.
     */
    public static String getDomainStr()
    {
        String domain = "";
        if (domainIPConfig != null && domainIPConfig.isValid()) {
            domain = domainIPConfig.getDomain();
        }
        return domain;
    }

    /**
     * Reopens the shared preferences handle on every call and returns the stored string for key.
     * Any exception, or a missing key, yields "", which callers treat as a cache miss.
     */
    private static String getContextSetting(String key)
    {
        Context context = BaseUtil.getContext();
        String result = "";
        try
        {
            preferences = context.getSharedPreferences("MSDK_APP_CONFIG_SHARED_PREFERENCE", Context.MODE_MULTI_PROCESS | Context.MODE_PRIVATE);

            // 获取本地缓存的配置内容
            result = getAppStringValue(key);

            if (!TextUtils.isEmpty(result))
            {
                BaseUtil.MSDKLogD(TAG, "getContextSetting:" + key);
                return result;
            }
        } catch (Exception localException)
        {
        }
        return "";
    }

    /**
     * Writes synchronously with commit. If the handle is not open yet it opens it first, and any
     * exception during that path is swallowed, so the value may simply not be stored.
     */
    public static void setAppStringValue(String key, String value)
    {
        // 直接存入preferences 中
        if (preferences != null)
        {
            preferences.edit().putString(key, value).commit();
        }
        else
        {
            Context context = BaseUtil.getContext();
            try
            {
                preferences = context.getSharedPreferences("MSDK_APP_CONFIG_SHARED_PREFERENCE", Context.MODE_MULTI_PROCESS | Context.MODE_PRIVATE);
                preferences.edit().putString(key, value).commit();
            }catch(Exception localException)
            {}
        }
    }

    /**
     * A no-op while preferences is null. makeLocalConfig calls it after a load has opened the
     * handle.
     */
    public static void setAppBooleanValue(String key, Boolean value) {
        if (preferences != null) {
            preferences.edit().putBoolean(key, value).commit();
        }
    }

    public static void setAppIntValue(String key, Integer value) {
        if (preferences != null) {
            preferences.edit().putInt(key, value).commit();
        }
    }

    /**
     * The contains check gives "" for an absent key and when the handle is not open, the same
     * value used for a stored empty string.
     */
    public static String getAppStringValue(String key)
    {
        if (preferences != null) {
            if(preferences.contains(key)) {
                return preferences.getString(key, "");
            }
        }
        return "";
    }

    /**
     * Follows the same cache-then-asset flow as GetLocalAppConfig, always for
     * FILE_MSDK_APP_CONFIG, but skips the version check and passes the text to
     * makeLocalConfigForCrashlytics, not makeLocalConfig. Like GetLocalAppConfig, it caches
     * non-empty results under the same key, so either method can serve the other's cache hit.
     */
    public static synchronized String GetLocalAppConfigForCrashlytics()
    {
        BaseUtil.MSDKLogD(TAG, "GetLocalAppConfigForCrashlytics()");
        String fileName = FILE_MSDK_APP_CONFIG;

        String fileContent = getContextSetting(fileName);
        if (!TextUtils.isEmpty(fileContent) && fileContent.length() > 10) {
            BaseUtil.MSDKLogD(TAG, "GetLocalAppConfigForCrashlytics 读取到SP缓存：" + fileName);

            if (!TextUtils.isEmpty(fileName) && fileName.equals(CONFIG_FILE_NAME)) {
                localAppInfo = fileContent;
            }

            makeLocalConfigForCrashlytics(fileName, fileContent);
            return fileContent;
        }

        String str = fileContent;
        ByteArrayOutputStream os = null;
        InputStream is = null;
        try
        {
            Context context = BaseUtil.getContext();
            Resources resources = context.getResources();

            // 通过Asset管理器打开配置文件
            try {
                is = resources.getAssets().open(fileName);
                BaseUtil.MSDKLogD(TAG, "GetLocalAppConfigForCrashlytics, fileName: " + fileName);
            }
            catch (Throwable t)
            {
                BaseUtil.MSDKLogE(TAG, "GetLocalAppConfigForCrashlytics, fileName: " + fileName + ", open Throwable: " + t.toString());
            }
            os = new ByteArrayOutputStream();

            byte[] buf = new byte[1024];
            int bytesRead;
            while ((bytesRead = is.read(buf)) != -1)
            {
                os.write(buf, 0, bytesRead);
            }
            os.flush();
            byte[] data = os.toByteArray();
            // ISO-8859-1 maps each byte to exactly one char, so the string length equals the
            // asset's byte count.
            str = new String(data, "ISO-8859-1");
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        if (BaseUtil.isEncrptConfigFileString(str))
        {
            BaseUtil.MSDKLogD(TAG, "GetLocalAppConfigForCrashlytics is need decode file string");
            str = decodeFileString(str);
        }

        try
        {
            if (os != null)
            {
                os.close();
            }
        } catch (Throwable t)
        {
            BaseUtil.MSDKLogE(TAG, "GetLocalAppConfigForCrashlytics, close, Throwable: " + t.toString());
        }

        try
        {
            if (is != null)
            {
                is.close();
            }
        } catch (Throwable t)
        {
            BaseUtil.MSDKLogE(TAG, "GetLocalAppConfigForCrashlytics, close, Throwable: " + t.toString());
        }

        if (!TextUtils.isEmpty(fileName) && fileName.equals(CONFIG_FILE_NAME))
        {
            localAppInfo = fileContent;
        }

        if (!TextUtils.isEmpty(fileName)&&!TextUtils.isEmpty(str)) {
            setAppStringValue(fileName, str);
        }

        makeLocalConfigForCrashlytics(fileName, str);

        return str;
    }

    /**
     * Applies only the "crash" object of FILE_MSDK_APP_CONFIG. Each of its entries goes to
     * initCrashlytics as a key and the value's toString. A failing entry ends the loop, which
     * skips the remaining entries and logs the error. Unparsable JSON is dropped by the outer
     * catch without a log.
     */
    public static void makeLocalConfigForCrashlytics(String fileName, String fileContent) {
        if (!FILE_MSDK_APP_CONFIG.equals(fileName)) {
            return;
        }

        if (TextUtils.isEmpty(fileContent)) {
            return;
        }

        try {
            JSONObject jsonObject = new JSONObject(fileContent);
            // crash
            try {
                JSONObject jsonCrash = jsonObject.getJSONObject("crash");
                BaseUtil.MSDKLogD(TAG, "jsonCrash:" + jsonCrash.toString());
                Map<String, Object> map = JsonUtil.jsonToHashMap(jsonCrash);
                for (Map.Entry<String, Object> entry : map.entrySet()) {
                    initCrashlytics(entry.getKey(), entry.getValue().toString());
                }
            } catch (Exception e) {
                BaseUtil.MSDKLogE(TAG, "makeLocalConfigForCrashlytics  error:" + e);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Hands one key/value pair to the crash-reporting manager class found by name. If that class
     * is not packaged, Class.forName throws and the call silently does nothing. The instance is
     * cached in crashlyticsManagerObject after the first success. getDeclaredMethod throws rather
     * than returning null, so newInstance is reached only when getInstance exists but returns
     * null.
     */
    public static void initCrashlytics(String key, String value) {
        Class<?> CrashlyticsManagerClass;
        try {
            CrashlyticsManagerClass = Class.forName("com.cynorix.msdk.crashlytics.CrashlyticsManager");
            if (crashlyticsManagerObject == null){
                Method getInstanceMethod = CrashlyticsManagerClass.getDeclaredMethod("getInstance");
                if (getInstanceMethod != null) {
                    // getInstance is invoked with the Class object as receiver, which reflection
                    // ignores for a static method.
                    crashlyticsManagerObject = getInstanceMethod.invoke(CrashlyticsManagerClass);
                }
                if (crashlyticsManagerObject == null) {
                    crashlyticsManagerObject = CrashlyticsManagerClass.newInstance();
                }
            }

            if (crashlyticsManagerObject != null) {
                // getMethod finds only a public init(String, String), including inherited ones.
                // Any failure here is swallowed by the outer catch.
                Method initMethod = CrashlyticsManagerClass.getMethod("init", String.class, String.class);
                if (initMethod != null) {
                    initMethod.invoke(crashlyticsManagerObject, key, value);
                }
            }
        } catch (Throwable tx) {
        }
    }

    /**
     * Parses FILE_MSDK_APP_CONFIG into the static fields. Each section has its own try, so a
     * missing or malformed section is logged and skipped without blocking the others. Only text
     * that is not a JSON object reaches the outer catch. Sections absent from the text keep
     * whatever an earlier parse set, except where a catch resets the field to null.
     */
    public static void makeLocalConfig(String fileName, String fileContent) {
        if (!FILE_MSDK_APP_CONFIG.equals(fileName)) {
            return;
        }

        if (TextUtils.isEmpty(fileContent)) {
            return;
        }

        try {
            JSONObject jsonObject = new JSONObject(fileContent);

            // report
            try {
                // reportJson is replaced before any int is read, so getReportParams sees the new
                // object even when one of the copies below fails.
                reportJson = jsonObject.getJSONObject("report_strategy");
                config_heartbeat_interval = reportJson.getInt("online_heartbeat_interval");
                config_background_timeout = reportJson.getInt("background_timeout");
                config_report_timeout = reportJson.getInt("report_timeout");
                config_report_batch_num = reportJson.getInt("report_batch_num");
                config_local_cache_limit = reportJson.getInt("local_cache_limit");
                config_local_cache_batch_num = reportJson.getInt("local_cache_batch_num");
            } catch(Exception e) {
                BaseUtil.MSDKLogD(TAG, "makeLocalConfig report_strategy error:" + e);
            }

            // report
            try {
                JSONObject jsonReport = jsonObject.getJSONObject("report");
                // getString throws on a missing key, so the fallback to sdk_report_url happens
                // only when the compact URL is present but empty. If the compact key is absent,
                // the catch leaves both host and key unchanged.
                config_report_host = jsonReport.getString("sdk_report_compact_url");
                if (TextUtils.isEmpty(config_report_host)) {
                    config_report_host = jsonReport.getString("sdk_report_url");
                }
                config_report_key = jsonReport.getString("sdk_report_key");
            } catch (Exception e) {
                BaseUtil.MSDKLogD(TAG, "makeLocalConfig report error:" + e);
            }

            // sdk_log_strategy logger
            try {
                JSONObject jsonLogger = jsonObject.getJSONObject("sdk_log_strategy");
                if (jsonLogger != null) {
                    config_enable_sdk_log_report = jsonLogger.getBoolean("enable_sdk_log_report");
                    config_sdk_log_report_max_filesize = jsonLogger.getInt("sdk_log_report_max_filesize");

                    // These are mirrored into preferences so the values are available there. They
                    // are written only while the handle is open, which the load path ensures
                    // before parsing.
                    setAppBooleanValue("msdk_xlog_enable_sdk_log_report", config_enable_sdk_log_report);
                    setAppIntValue("msdk_xlog_sdk_log_report_max_filesize", config_sdk_log_report_max_filesize);

                    BaseUtil.MSDKLogD(TAG, "makeLocalConfig jsonLogger config_enable_sdk_log_report=" + config_enable_sdk_log_report
                            + " config_sdk_log_report_max_filesize=" + config_sdk_log_report_max_filesize);
                }
            } catch (Exception e) {
                BaseUtil.MSDKLogD(TAG, "makeLocalConfig sdk_log_strategy error:" + e);
            }

            // sdk_report_url_ips
            try {
                JSONObject jsonNsfSdkIp = jsonObject.getJSONObject("report");
                // The list is replaced before the array is read. A missing array therefore leaves
                // it empty, and an entry without "ip" or "host" keeps the earlier entries and
                // drops the rest.
                ipHosts = new ArrayList<IPHost>();
                JSONArray array = jsonNsfSdkIp.getJSONArray("sdk_report_url_ips");
                if (array != null) {
                    if (array.length() > 0) {
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject tmpJson = array.getJSONObject(i);
                            String tmpIP = tmpJson.getString("ip");
                            String tmpHost = tmpJson.getString("host");
                            ipHosts.add(new IPHost(tmpIP, tmpHost));
                        }
                    }
                }
            } catch (Exception e) {
                BaseUtil.MSDKLogD(TAG, "makeLocalConfig sdk_report_url_ips error:" + e);
            }

            // sdk_report_url_ips v6
            try {
                JSONObject jsonNsfSdkIp = jsonObject.getJSONObject("report");
                ipv6Hosts = new ArrayList<IPv6Host>();
                JSONArray array = jsonNsfSdkIp.getJSONArray("sdk_report_url_ips_v6");
                if (array != null) {
                    if (array.length() > 0) {
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject tmpJson = array.getJSONObject(i);
                            String tmpIP = tmpJson.getString("ip");
                            String tmpHost = tmpJson.getString("host");
                            ipv6Hosts.add(new IPv6Host(tmpIP, tmpHost));
                        }
                    }
                }
            } catch (Exception e) {
                BaseUtil.MSDKLogD(TAG, "makeLocalConfig sdk_report_url_ips_v6 error:" + e);
            }

            // domain ip
            try {
                // domainIPConfig is replaced only after the whole section parses. On any failure
                // the previous config, or null, stays in place.
                JSONObject jsonNsfSdkIp = jsonObject.getJSONObject("domain_ip");
                String domain = jsonNsfSdkIp.getString("domain");
                ArrayList<IPHost> iphosts = new ArrayList<IPHost>();
                JSONArray array = jsonNsfSdkIp.getJSONArray("ips");
                if (array != null) {
                    if (array.length() > 0) {
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject tmpJson = array.getJSONObject(i);
                            String tmpIP = tmpJson.getString("ip");
                            String tmpHost = tmpJson.getString("host");
                            iphosts.add(new IPHost(tmpIP, tmpHost));
                        }
                    }
                }

                domainIPConfig = new DomainIPConfig();
                domainIPConfig.setDomain(domain);
                domainIPConfig.setIPs(iphosts);
            } catch (Exception e) {
                BaseUtil.MSDKLogD(TAG, "makeLocalConfig domain_ip error:" + e);
            }

            // domain ipv6
            try {
                // Reads the same "domain" with the separate ips_v6 array. A missing ips_v6 keeps
                // the old IPv6 config even when the IPv4 section above succeeded.
                JSONObject jsonNsfSdkIp = jsonObject.getJSONObject("domain_ip");
                String domain = jsonNsfSdkIp.getString("domain");
                ArrayList<IPv6Host> iphosts = new ArrayList<IPv6Host>();
                JSONArray array = jsonNsfSdkIp.getJSONArray("ips_v6");
                if (array != null) {
                    if (array.length() > 0) {
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject tmpJson = array.getJSONObject(i);
                            String tmpIP = tmpJson.getString("ip");
                            String tmpHost = tmpJson.getString("host");
                            iphosts.add(new IPv6Host(tmpIP, tmpHost));
                        }
                    }
                }

                domainIPv6Config = new DomainIPv6Config();
                domainIPv6Config.setDomain(domain);
                domainIPv6Config.setIPs(iphosts);
            } catch (Exception e) {
                BaseUtil.MSDKLogD(TAG, "makeLocalConfig ipsv6 error:" + e);
            }

            // ping probe
            try {
                // Each list entry must have "target", "type" and "host". pingProbeConfig is
                // replaced only when every entry parses.
                JSONObject jsonNsfSdkIp = jsonObject.getJSONObject("ping_probe");
                ArrayList<PingProbe> pingProbes = new ArrayList<PingProbe>();
                JSONArray array = jsonNsfSdkIp.getJSONArray("list");
                if (array != null) {
                    if (array.length() > 0) {
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject tmpJson = array.getJSONObject(i);
                            String target = tmpJson.getString("target");
                            String type = tmpJson.getString("type");
                            String host = tmpJson.getString("host");
                            pingProbes.add(new PingProbe(target, type, host));
                        }
                    }
                }

                pingProbeConfig = new PingProbeConfig();
                pingProbeConfig.setPingProbes(pingProbes);
            } catch (Exception e) {
                BaseUtil.MSDKLogD(TAG, "makeLocalConfig ipsv6 error:" + e);
            }

            // aihelp
            try {
                JSONObject jsonAIHelp = jsonObject.getJSONObject("ai_help");
                // The object is assigned before its fields are read. A missing key leaves a new,
                // partly filled config in aiHelpConfig, not the previous one.
                aiHelpConfig = new AIHelpConfig();
                aiHelpConfig.setAIHelpAppKey(jsonAIHelp.getString("app_key"));
                aiHelpConfig.setAIHelpAppDomain(jsonAIHelp.getString("app_domain"));
                aiHelpConfig.setAIHelpAppID(jsonAIHelp.getString("app_id"));
                BaseUtil.MSDKLogD(TAG, "makeLocalConfig aihelp:" + aiHelpConfig.toString());
            } catch (Exception e) {
                BaseUtil.MSDKLogD(TAG, "makeLocalConfig aihelp error:" + e);
            }

            // tiktok
            try {
                // Every login provider sits under "login". On failure its config is reset to null,
                // so a reparse without that provider clears it.
                JSONObject jsonTikTok = jsonObject.getJSONObject("login").getJSONObject("tiktok");
                String clientKey = jsonTikTok.getString("client_key");
                String redirectUri = jsonTikTok.getString("redirect_uri");
                tikTokConfig = new TikTokConfig(clientKey, redirectUri);
            } catch (Exception e) {
                tikTokConfig = null;
                BaseUtil.MSDKLogD(TAG, "makeLocalConfig tiktok error:" + e);
            }

            // discord
            try {
                JSONObject jsonDiscord = jsonObject.getJSONObject("login").getJSONObject("discord");
                String authUri = jsonDiscord.getString("auth_uri");
                discordConfig = new DiscordConfig(authUri);
            } catch (Exception e) {
                discordConfig = null;
                BaseUtil.MSDKLogD(TAG, "makeLocalConfig discordConfig error:" + e);
            }

            // kakao
            try {
                JSONObject jsonKakao = jsonObject.getJSONObject("login").getJSONObject("kakao");
                String nativeAppKey = jsonKakao.getString("native_app_key");
                kakaoConfig = new KakaoConfig(nativeAppKey);
            } catch (Exception e) {
                kakaoConfig = null;
                BaseUtil.MSDKLogD(TAG, "makeLocalConfig kakaoConfig error:" + e);
            }

            // Facebook Web
            try {
                JSONObject jsonFacebookWeb = jsonObject.getJSONObject("login").getJSONObject("facebook");
                String webAuthUri = jsonFacebookWeb.getString("base_url");
                String webRedirectUri = jsonFacebookWeb.getString("redirect_uri");
                String webClientID = jsonFacebookWeb.getString("client_id");
                facebookWebConfig = new FacebookWebConfig();
                facebookWebConfig.setFacebookWebAuthUri(webAuthUri);
                facebookWebConfig.setFacebookWebRedirectUri(webRedirectUri);
                facebookWebConfig.setFacebookWebClientID(webClientID);
            } catch (Exception e) {
                facebookWebConfig = null;
                BaseUtil.MSDKLogD(TAG, "makeLocalConfig facebookWebConfig error:" + e);
            }

            // GooglePlay Web
            try {
                JSONObject jsonGooglePlayWeb = jsonObject.getJSONObject("login").getJSONObject("google");
                String webAuthUri = jsonGooglePlayWeb.getString("base_url");
                String webRedirectUri = jsonGooglePlayWeb.getString("redirect_uri");
                String webClientID = jsonGooglePlayWeb.getString("client_id");
                googlePlayWebConfig = new GooglePlayWebConfig();
                googlePlayWebConfig.setGPWebAuthUri(webAuthUri);
                googlePlayWebConfig.setGPWebRedirectUri(webRedirectUri);
                googlePlayWebConfig.setGPWebClientID(webClientID);
            } catch (Exception e) {
                googlePlayWebConfig = null;
                BaseUtil.MSDKLogD(TAG, "makeLocalConfig googlePlayWebConfig error:" + e);
            }

            //aws log config
            try {
                // Needs the enable flag, URL and key together. Any missing one resets awsLogConfig
                // to null.
                JSONObject jsonAWSLog  = jsonObject.getJSONObject("log_validator_strategy");
                boolean awsEnableLogValidator = jsonAWSLog.getBoolean("enable_log_validator");
                String awsServerUrl = jsonAWSLog.getString("log_validator_url");
                String awsSecretKey = jsonAWSLog.getString("secret_key");
                awsLogConfig = new AwsLogConfig(awsEnableLogValidator, awsServerUrl, awsSecretKey);
            } catch (Throwable e) {
                awsLogConfig = null;
                BaseUtil.MSDKLogD(TAG, "makeLocalConfig awsLog error" + e.getMessage());
            }

            try {
                JSONObject jsonAWSLog  = jsonObject.getJSONObject("log_validator_strategy");
                boolean awsEnableLogValidator = jsonAWSLog.getBoolean("enable_log_validator");
                String awsServerUrl = jsonAWSLog.getString("log_validator_url");
                String awsSecretKey = jsonAWSLog.getString("secret_key");
                awsLogConfig = new AwsLogConfig(awsEnableLogValidator, awsServerUrl, awsSecretKey);
            } catch (Throwable e) {
                awsLogConfig = null;
                BaseUtil.MSDKLogD(TAG, "makeLocalConfig awsLog error" + e.getMessage());
            }

            // If "report" is missing, the throw happens before the assignment and the old list
            // survives. If only disable_event is missing, the list is left new and empty.
            try {
                JSONObject jsonDisableEvent = jsonObject.getJSONObject("report");
                config_report_disable_events = new ArrayList<String>();
                JSONArray array = jsonDisableEvent.getJSONArray("disable_event");
                if (array != null) {
                    if (array.length() > 0) {
                        for (int i = 0; i < array.length(); i++) {
                            String tmp = array.getString(i);
                            config_report_disable_events.add(tmp);
                        }
                    }
                }
            } catch (Throwable e) {
                BaseUtil.MSDKLogD(TAG, "makeLocalConfig disable_events error" + e.getMessage());
            }

            //ABTestConfig
            try {
                // The new object is assigned before its fields are read, so a missing key here
                // leaves a partly filled config. configActionImmediately instead resets it to
                // null.
                JSONObject abtestJSON  = jsonObject.getJSONObject("ab_info");
                abTestConfig = new ABTestConfig();
                abTestConfig.setAbtID(abtestJSON.getInt("eid"));
                abTestConfig.setAbtSubID(abtestJSON.getString("subid"));
                abTestConfig.setAbtStatus(abtestJSON.getInt("status"));
                abTestConfig.setAbtStartTime(abtestJSON.getInt("st"));
                abTestConfig.setAbtDays(abtestJSON.getInt("days"));
                abTestConfig.setAbtEndTime(abtestJSON.getInt("et"));
            } catch (Throwable e) {
                BaseUtil.MSDKLogD(TAG, "makeLocalConfig ab_info error" + e.getMessage());
            }

            // webview_container_white_domains
            try {
                JSONObject jsonWebViewDomain = jsonObject.getJSONObject("web_container");
                config_webview_white_domains = new ArrayList<String>();
                JSONArray array = jsonWebViewDomain.getJSONArray("white_domains");
                if (array != null) {
                    if (array.length() > 0) {
                        for (int i = 0; i < array.length(); i++) {
                            String tmp = array.getString(i);
                            config_webview_white_domains.add(tmp);
                        }
                    }
                }
                webview_switch = jsonWebViewDomain.getInt("white_domains_switch");
            } catch (Throwable e) {
                BaseUtil.MSDKLogD(TAG, "makeLocalConfig webView_white_domain error" + e.getMessage());
            }


            //ParallelRequestConfig
            try {
                // Expected shape:
                // {"version":"1","policy":{"interval_time":n,"heartbeat_time":m,"list":[{"host":"h","type":"t","target":["e1","e2"]}]}},
                // which yields one ParallelTarget("h", ["e1","e2"], "t"). The targets are set
                // last, so a bad entry leaves the new config without targets.
                JSONObject parallelJSON = jsonObject.getJSONObject("parallel_request");
                parallelRequestConfig = new ParallelRequestConfig();
                String version = parallelJSON.getString("version");
                parallelRequestConfig.setParallelVersion(version);
                JSONObject policyObject = parallelJSON.getJSONObject("policy");
                int intervalTime = policyObject.getInt("interval_time");
                parallelRequestConfig.setParallelIntervalTime(intervalTime);
                int heartbeatTime = policyObject.getInt("heartbeat_time");
                parallelRequestConfig.setParallelHeartBeatTime(heartbeatTime);
                JSONArray targetsJSON = policyObject.getJSONArray("list");
                ArrayList<ParallelTarget> targetList = new ArrayList<>();
                if (targetsJSON != null) {
                    if (targetsJSON.length() > 0) {
                        for (int i = 0; i < targetsJSON.length(); i++) {
                            JSONObject tmp = targetsJSON.getJSONObject(i);
                            String host = tmp.getString("host");
                            String type = tmp.getString("type");
                            ArrayList<String> eids = new ArrayList<>();
                            JSONArray eidJSONArray = tmp.getJSONArray("target");
                            if (eidJSONArray != null) {
                                if (eidJSONArray.length() > 0) {
                                    for (int j = 0; j < eidJSONArray.length(); j++) {
                                        String eid = eidJSONArray.getString(j);
                                        eids.add(eid);
                                    }
                                }
                            }
                            ParallelTarget target = new ParallelTarget(host, eids, type);
                            targetList.add(target);
                        }
                    }
                }
                parallelRequestConfig.setParallelTargets(targetList);
            } catch (Throwable e) {
                BaseUtil.MSDKLogD(TAG, "makeLocalConfig parallel_request error" + e.getMessage());
            }

            try {
                // The three fields are set directly on the new object. A failure after
                // construction leaves the remaining fields at their defaults.
                JSONObject atsJSON  = jsonObject.getJSONObject("account_cache");
                atsConfig = new ATSConfig();
                atsConfig.atsPublicKey = atsJSON.getString("public_key");
                atsConfig.atsRefreshTime = atsJSON.getInt("refresh_time");
                atsConfig.atsStatus = atsJSON.getInt("status");
            } catch (Throwable e) {
                BaseUtil.MSDKLogD(TAG, "makeLocalConfig account_cache error" + e.getMessage());
            }

        } catch(Exception e) {
            BaseUtil.MSDKLogE(TAG, "makeLocalConfig error " + e.toString());
        }
    }

    /**
     * Returns an integer from report_strategy by key. It returns 0 for an empty key, before any
     * report_strategy has been parsed, and when the key is missing or not convertible to int. For
     * example, "report_timeout" gives the same value copied into config_report_timeout.
     */
    public static int getReportParams(String key)
    {
        if (TextUtils.isEmpty(key)) {
            return 0;
        }

        if (reportJson == null) {
            return 0;
        }

        try {
            return reportJson.getInt(key);
        } catch (JSONException e) {
            return 0;
        }
    }

    /**
     * Picks a host by the current time in milliseconds modulo the list size. With 3 hosts at time
     * 1001, 1001 % 3 = 2 selects the third. The remainder is always below the size, so the int
     * cast is exact. It returns null when no hosts were parsed.
     */
    public static IPHost getIPHostForReport() {
        IPHost ipHost = null;
        try {
            if (ipHosts != null && ipHosts.size() > 0) {
                long r = System.currentTimeMillis();
                ipHost = ipHosts.get((int)(r%ipHosts.size()));
            }
        } catch (Exception e) {
        }
        return ipHost;
    }

    /**
     * Same time-modulo choice as getIPHostForReport, over the IPv6 list.
     */
    public static IPv6Host getIPv6HostForReport() {
        IPv6Host ipv6Host = null;
        try {
            if (ipv6Hosts != null && ipv6Hosts.size() > 0) {
                long r = System.currentTimeMillis();
                ipv6Host = ipv6Hosts.get((int)(r%ipv6Hosts.size()));
            }
        } catch (Exception e) {
        }
        return ipv6Host;
    }

    public static AIHelpConfig getAiHelpConfig() {
        return aiHelpConfig;
    }

    public static TikTokConfig getTikTokConfig() {
        return tikTokConfig;
    }

    public static DomainIPConfig getDomainIPConfig() {
        return domainIPConfig;
    }

    public static DomainIPv6Config getDomainIPv6Config() {
        return domainIPv6Config;
    }

    public static PingProbeConfig getPingProbeConfig() {
        return pingProbeConfig;
    }

    public static DiscordConfig getDiscordConfig() {
        return discordConfig;
    }

    public static KakaoConfig getKakaoConfig() {
        return kakaoConfig;
    }

    public static FacebookWebConfig getFacebookWebConfig() {
        return facebookWebConfig;
    }

    public static GooglePlayWebConfig getGooglePlayWebConfig() {
        return googlePlayWebConfig;
    }

    public static AwsLogConfig getAwsLogConfig() {
        return awsLogConfig;
    }

    public static ABTestConfig getAbTestConfig() {
        return abTestConfig;
    };

    public static void immediatelySetConfigEvent(String eventJSON){};

    public static ATSConfig getATSConfig() {
        return atsConfig;
    }

    /**
     * 判断ATS配置是否有效
     * @return false--无效  true--有效
     */
    public static boolean isATSValid() {
        // False until an account_cache section has been parsed. After that, the answer depends on
        // the config's own isValid.
        return getATSConfig() == null ? false : getATSConfig().isValid();
    }

    public static ParallelRequestConfig getParallelRequestConfig() {
        return parallelRequestConfig;
    }

    /**
     * False until a parallel_request section has been parsed. After that, the config's isValid
     * decides.
     */
    public static boolean isEnableParallelRequest() {
        return parallelRequestConfig == null ? false : parallelRequestConfig.isValid();
    }

    public static String getBackgroundTimeout() {
        return String.valueOf(config_background_timeout);
    }

    /**
     * Goes through the full load path, so each call also reparses the config and overwrites the
     * static fields.
     */
    public static String getMSDKAppConfig() {
        return GetLocalAppConfig(FILE_MSDK_APP_CONFIG);
    }

    /**
     * Reads "environment" from CONFIG_FILE_NAME. A missing key gives null, so the environment is
     * treated as not prod and debug logs are shown. A non-String value makes the cast throw, and
     * the catch leaves isEvnProd and the log setting unchanged.
     */
    public static void checkMSDKEnvironment() {
        try {
            String env = (String) getAppConfig("environment");
            if ("prod".equals(env)) {
                isEvnProd = true;
            } else {
                isEvnProd = false;
            }
            BaseUtil.setShowLog(!isEvnProd);
            // Logged through android.util.Log directly, so it appears whether or not BaseUtil's
            // debug logging is on.
            android.util.Log.w(TAG, "Environment is " + env);
        } catch (Exception e) {
        }
    }

    /**
     * 检测APP是否有更新
     * 将当前app的version和本地缓存的version做比较，若不同，则表示app有更新
     */
    public static void checkNewVersionOfPackage()
    {
        if (isFirstLunch) {
            isFirstLunch = false;

            Context context = BaseUtil.getContext();
            try {
                preferences = context.getSharedPreferences("MSDK_APP_CONFIG_SHARED_PREFERENCE", Context.MODE_MULTI_PROCESS | Context.MODE_PRIVATE);
            } catch(Exception e)
            {
                BaseUtil.MSDKLogD(TAG, "checkNewVersionOfPackage:" + e);
            }
            String version = getAppStringValue(KEY_APP_VERSION);

            // 获取当前版本名称
            String currentVersion = getAppVersionName();

            BaseUtil.MSDKLogD(TAG, "First Lunch Check Version");

            if (!version.equals(currentVersion))
            {
                setAppStringValue(CONFIG_FILE_NAME, "");
                setAppStringValue(FILE_MSDK_APP_CONFIG, "");
                setAppStringValue(KEY_APP_VERSION, currentVersion);
                BaseUtil.MSDKLogD(TAG, "Now Is New Version");
            }
            else
            {
                BaseUtil.MSDKLogD(TAG, "Now Is Same Version");
            }
        }
    }

    /**
     * Returns "" when the package lookup throws NameNotFoundException. Otherwise it returns the
     * manifest's versionName.
     */
    public static String getAppVersionName()
    {
        String versionName = "";
        Context context = BaseUtil.getContext();
        try
        {
            PackageManager pm = context.getApplicationContext().getPackageManager();
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
            versionName = pi.versionName;
        } catch (PackageManager.NameNotFoundException e)
        {
            BaseUtil.MSDKLogE(TAG, e.getMessage());
        }
        return versionName;
    }

    /**
     * 读取SP中缓存的配置，使部分配置立即生效
     */
    public static void configActionImmediately() {
        BaseUtil.MSDKLogD(TAG,"configActionImmediately " + FILE_MSDK_APP_CONFIG + "立即生效！" );

        String fileName = FILE_MSDK_APP_CONFIG;
        String fileContent = getContextSetting(fileName);
        if (!TextUtils.isEmpty(fileContent) && fileContent.length() > 10) {
            BaseUtil.MSDKLogD("AppConfigManager", "configActionImmediately 读取成功");
            try {
                JSONObject jsonObject = new JSONObject(fileContent);
                try {
                    JSONObject jsonDisableEvent = jsonObject.getJSONObject("report");
                    config_report_disable_events = new ArrayList<String>();
                    JSONArray array = jsonDisableEvent.getJSONArray("disable_event");
                    if (array != null) {
                        if (array.length() > 0) {
                            for (int i = 0; i < array.length(); i++) {
                                String tmp = array.getString(i);
                                config_report_disable_events.add(tmp);
                            }
                        }
                    }
                    BaseUtil.MSDKLogD(TAG, "configActionImmediately disable_event 配置生效成功!");
                } catch (Throwable t) {
                    BaseUtil.MSDKLogD(TAG, "configActionImmediately disable_event 配置生效失败!" + t.getMessage());
                }

                try {
                    JSONObject reportStrategy = jsonObject.getJSONObject("report_strategy");
                    // Only four of the six report values are refreshed here. The heartbeat
                    // interval and local cache limit change only through makeLocalConfig.
                    config_background_timeout = reportStrategy.getInt("background_timeout");
                    config_report_timeout = reportStrategy.getInt("report_timeout");
                    config_report_batch_num = reportStrategy.getInt("report_batch_num");
                    config_local_cache_batch_num = reportStrategy.getInt("local_cache_batch_num");
                    BaseUtil.MSDKLogD(TAG,"configActionImmediately background_timeout: " + config_background_timeout);
                    BaseUtil.MSDKLogD(TAG,"configActionImmediately report_timeout " + config_report_timeout);
                    BaseUtil.MSDKLogD(TAG,"configActionImmediately report_batch_num " + config_report_batch_num);
                    BaseUtil.MSDKLogD(TAG,"configActionImmediately local_cache_batch_num  " + config_local_cache_batch_num);
                } catch(Exception e) {
                    BaseUtil.MSDKLogD(TAG, "makeLocalConfig report_strategy error:" + e);
                }

                try {
                    JSONObject eventConfig = jsonObject.getJSONObject("event");
                    String eventJSON = eventConfig.toString();
                    // Passes the "event" section on as JSON text. A missing section is logged and
                    // skipped.
                    immediatelySetConfigEvent(eventJSON);
                    BaseUtil.MSDKLogD(TAG,"configActionImmediately event nativeSetConfigEvent " );
                } catch (Exception e) {
                    BaseUtil.MSDKLogD(TAG, "makeLocalConfig event error:" + e);
                }

                //ABTestConfig
                try {
                    JSONObject abtestJSON  = jsonObject.getJSONObject("ab_info");
                    abTestConfig = new ABTestConfig();
                    abTestConfig.setAbtID(abtestJSON.getInt("eid"));
                    abTestConfig.setAbtSubID(abtestJSON.getString("subid"));
                    abTestConfig.setAbtStatus(abtestJSON.getInt("status"));
                    abTestConfig.setAbtStartTime(abtestJSON.getInt("st"));
                    abTestConfig.setAbtDays(abtestJSON.getInt("days"));
                    abTestConfig.setAbtEndTime(abtestJSON.getInt("et"));
                } catch (Throwable e) {
                    // Unlike makeLocalConfig, a failed ab_info here clears the A/B config.
                    abTestConfig = null;
                    BaseUtil.MSDKLogD(TAG, "makeLocalConfig ab_info error" + e.getMessage());
                }
            }
            catch (Exception e){}
        }
    }

    /**
     * Reverses a block shuffle and then Base64-decodes. Each full 6-character block has its first
     * and last characters swapped, and a shorter tail is kept as is. For example, 13 characters
     * "abcdefghijklm" become "fbcdea" + "lhijkg" + "m" before decoding. The bytes become a String
     * in the platform default charset. Any exception, such as invalid Base64, returns src
     * unchanged.
     */
    public static String decodeFileString(String src)
    {
        try {
            BaseUtil.MSDKLogD(TAG, "decodeFileString src length:" + src.length());
            StringBuilder sb = new StringBuilder();
            int len = src.length();
            int c = len / 6;
            for (int i = 0; i < c; i++)
            {
                String sub6 = src.substring(i * 6, (i + 1) * 6);
                sb.append(sub6.charAt(5));
                sb.append(sub6.substring(1, 5));
                sb.append(sub6.charAt(0));
            }
            if (len % 6 != 0)
            {
                sb.append(src.substring(len - (len % 6), len));
            }

            String out = new String(Base64.decode(sb.toString(),Base64.DEFAULT));
            BaseUtil.MSDKLogD(TAG, "decodeFileString out length:" + out.length());
            return out;
        }
        catch (Exception e)
        {
        }
        return src;
    }

    public static String getPayChannel() {
        // String.valueOf turns a missing store into the text "null", which passes the isEmpty
        // check and matches none of the substrings, so the result is "".
        String payChannel = String.valueOf(getAppConfig("store"));
        Log.i(TAG, "getPayChannel: " + payChannel);
        if (TextUtils.isEmpty(payChannel)) {
            return "";
        } else {
            // Each later check overrides the earlier ones, so the last matching substring wins. A
            // store value "gp_mi" yields "mi".
            String ret = payChannel.contains("gp") ? "GP":"";
            ret = payChannel.contains("huawei") || payChannel.contains("HUAWEI") ? "huawei":ret;
            ret = payChannel.contains("taptap") || payChannel.contains("TapTap") ? "taptap":ret;
            ret = payChannel.contains("mi") || payChannel.contains("Mi") ? "mi":ret;
            ret = payChannel.contains("samsung") ? "samsung":ret;
            return ret;
        }
    }

    /**
     * Maps the "store" value to a numeric receipt type. The first matching branch wins, and a
     * missing store ("null"), an empty store or no match all give 3. This check looks for
     * uppercase "GP", while getPayChannel looks for lowercase "gp".
     */
    public static int getReceiptType() {
        String payChannel = String.valueOf(getAppConfig("store"));
        if (TextUtils.isEmpty(payChannel)) {
            return 3;
        } else if (payChannel.contains("GP")) {
            return 3;
        } else if (payChannel.contains("huawei") || payChannel.contains("HUAWEI")) {
            return 6;
        }else if (payChannel.contains("taptap") || payChannel.contains("TapTap")) {
            return 5;
        }else if (payChannel.contains("mi") || payChannel.contains("Mi")) {
            return 7;
        }else if (payChannel.contains("samsung")) {
            return 8;
        } else {
            return 3;
        }
    }



    public static String getMSDKSDKVersion() {
        return SDK_VERSION;
    }
}
