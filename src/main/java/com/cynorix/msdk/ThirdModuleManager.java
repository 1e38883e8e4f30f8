/*
 * Sets up optional crash-reporting and analytics modules from the local MSDKApp-Config.json file.
 * The crash module is reached only by reflection: CrashlyticsManager is looked up by name, its
 * instance is cached in a static field that every method shares, and its init and setDid methods
 * are invoked. Analytics setup passes each entry of the config's analytics and event sections to
 * AnalyticsHelper, and it runs only once a device id is available. onGetDidCallback is the entry
 * point for that moment. Each reflective and parsing step catches Throwable, so a missing section
 * or module is logged or ignored instead of thrown.
 */
package com.cynorix.msdk;

import android.text.TextUtils;
import android.util.Log;

import com.cynorix.msdk.core.config.AppConfigManager;
import com.cynorix.msdk.core.platform.ShareDeviceUtils;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class ThirdModuleManager {

    public static final String MSDK_APP_CONFIG = "MSDKApp-Config.json";
    private static final String TAG = "ThirdModuleManager";

    /**
     * Cached crash-module instance that initCrashlytics and initAnalyticsAndCrashlytics share.
     * Whichever of them runs first creates it, and later calls reuse it.
     */
    private static Object crashlyticsManagerObject = null;

    /**
     * Crash reporting is configured on every call, but did hand-over and analytics setup happen
     * only when GetDid returns a non-empty value.
     */
    public static void initAnalyticsAndCrashlytics() {
        initCrashlytics();
        // 需在获得did之后再初始化analytics
        if (!TextUtils.isEmpty(ShareDeviceUtils.getInstance().GetDid())) {
            try {
                // The crashlytics module is optional: when it or its setDid is absent, the catch
                // below skips only the did hand-over, and analytics is still set up after it.
                Class<?> crc= Class.forName("com.cynorix.msdk.crashlytics.CrashlyticsManager");

                // Prefers the module's own getInstance singleton and falls back to the no-argument
                // constructor only when that call yields null.
                if(crashlyticsManagerObject == null){
                    Method m=crc.getDeclaredMethod("getInstance");
                    if(m!=null)
                    {
                        crashlyticsManagerObject=m.invoke(crc);
                    }
                    if(crashlyticsManagerObject==null)
                    {
                        crashlyticsManagerObject=crc.newInstance();
                    }
                }

                if(crashlyticsManagerObject!=null)
                {
                    // Passes the device id to the crash module. A module without setDid makes
                    // getMethod throw, and the catch then skips to analytics setup.
                    Method initFuncMethod=crc.getMethod("setDid", String.class);
                    if(initFuncMethod!=null)
                    {
                        initFuncMethod.invoke(crashlyticsManagerObject,ShareDeviceUtils.getInstance().GetDid());
                    }
                }
            } catch (Throwable e) {
            }

            // Runs after the crash module has the did. initAnalytics sets user info before loading
            // configs, and events are registered after that.
            initAnalytics();
            initAnalyticsEvents();
        }
    }

    /**
     * Switches AnalyticsHelper out of debug mode only when the config value is exactly "prod".
     * String.valueOf turns a missing value into "null", which is non-empty but not "prod".
     */
    public static void initAnalytics() {
        try {

            String environment = String.valueOf(AppConfigManager.getAppConfig("environment"));
            if (!TextUtils.isEmpty(environment)) {
                // switch to live mode in prod environment
                if (environment.equals("prod")) {
                    AnalyticsHelper.setDebug(false);
                }
            }
            // add analytics userid
            JSONObject obj = new JSONObject();
            // The device id is sent to analytics as user info under "msdk_did", and this happens
            // even when no local config file exists.
            obj.put("msdk_did", ShareDeviceUtils.getInstance().GetDid());
            AnalyticsHelper.setUserInfo(obj.toString());

            String appConfigJson = AppConfigManager.GetLocalAppConfig(MSDK_APP_CONFIG);
            if (TextUtils.isEmpty(appConfigJson)) {
                return;
            }
            JsonObject appconfig = new Gson().fromJson(appConfigJson, JsonObject.class);
            // init analytics
            JsonObject analytics = appconfig.getAsJsonObject("analytics");
            // If the config has no "analytics" object, getAsJsonObject returns null and this line
            // throws. The exception is caught and printed, and no analytics config is applied.
            Set<Map.Entry<String, JsonElement>> entrys = analytics.entrySet();
            for (Map.Entry<String, JsonElement> entry : entrys) {
                String analyticsname = entry.getKey();

                JsonElement c = entry.getValue();
                // Each provider's config is handed over as raw JSON text, keyed by the provider
                // name.
                AnalyticsHelper.initConfigs(analyticsname, c.toString());
            }

        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public static void initAnalyticsEvents() {
        try {

            String appConfigJson = AppConfigManager.GetLocalAppConfig(MSDK_APP_CONFIG);
            if (TextUtils.isEmpty(appConfigJson)) {
                return;
            }
            JsonObject appconfig = new Gson().fromJson(appConfigJson, JsonObject.class);
            // init event
            JsonObject event = appconfig.getAsJsonObject("event");
            Log.i(TAG, "initAnalyticsEvents: " + event.toString());
            // A missing "event" section already fails in the log line above, so no events are
            // registered.
            Set<Map.Entry<String, JsonElement>> evententrys = event.entrySet();
            for (Map.Entry<String, JsonElement> entry : evententrys) {
                String event_id = entry.getKey();

                JsonElement c = entry.getValue();
                // Registers each event id together with its definition serialized back to JSON
                // text.
                AnalyticsHelper.initEvents(event_id, c.toString());
            }

        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * 初始化crashlytics
     */
    public static void initCrashlytics() {
        try {

            String appConfigJson = AppConfigManager.GetLocalAppConfig(MSDK_APP_CONFIG);
            if (TextUtils.isEmpty(appConfigJson)) {
                return;
            }
            JsonObject appconfig = new Gson().fromJson(appConfigJson, JsonObject.class);
            // init crashanalytic
            JsonObject crash = appconfig.getAsJsonObject("crash");
            // Without a "crash" section this throws, and the empty catch skips crash setup
            // silently.
            Set<Map.Entry<String, JsonElement>> entrys = crash.entrySet();
            for (Map.Entry<String, JsonElement> entry : entrys) {
                String analyticsname = entry.getKey();

                JsonElement c = entry.getValue();
                // Each crash provider is initialized separately through the reflective overload
                // below.
                initCrashlytics(analyticsname, c.toString());
            }

        } catch (Throwable e) {
        }
    }

    /**
     * Calls init(className, jsonConfigure) on the shared crash-module instance. It does nothing
     * beyond printing a stack trace when the class or method is not present.
     */
    public static void initCrashlytics(String className,String jsonConfigure) {
        try {

            Class<?> crc= Class.forName("com.cynorix.msdk.crashlytics.CrashlyticsManager");

            if(crashlyticsManagerObject == null){
                Method m=crc.getDeclaredMethod("getInstance");
                if(m!=null)
                {
                    crashlyticsManagerObject=m.invoke(crc);
                }
                if(crashlyticsManagerObject==null)
                {
                    crashlyticsManagerObject=crc.newInstance();
                }
            }

            if(crashlyticsManagerObject!=null)
            {
                Method initFuncMethod=crc.getMethod("init", String.class,String.class);
                if(initFuncMethod!=null)
                {
                    initFuncMethod.invoke(crashlyticsManagerObject,className,jsonConfigure);
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

    }

    /**
     * Call this once the device id has been obtained. Calling it earlier only configures crash
     * reporting.
     */
    public static void onGetDidCallback() {
        // start init crashlytics and analytics after did return
        // did is necessary for crashlytics and analytics
        initAnalyticsAndCrashlytics();
    }

}
