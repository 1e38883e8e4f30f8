/*
 * Static store of app, device and build information that Init(context) fills once and the getters
 * read afterwards. Init works in order: OS version, APK version code, and a persistent install
 * UUID that is generated on first run and saved in the "LaunchLog" preferences. It then reads a
 * stored ad id, parses root attributes from version.xml for the report endpoint, sandbox flag and
 * channel, and parses realversion.xml for the client version. An optional realversion.xml in
 * external storage may override the external client version. Each step has its own try block, so a
 * failing step only leaves its fields at their defaults before the begin time is stamped.
 */
package com.privotix.unityplugin;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;
import android.util.Xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.UUID;

import org.xmlpull.v1.XmlPullParser;

public class AppInfo {

    public static String getOSVersion() {
        return mOSVersion;
    }
    public static int getAPKVersionCode() {
        return mAPKVersionCode;
    }
    public static String getInstallUUID() {
        return mInstallUUID;
    }
    public static String getGPSAdId() {
        return mGPSAdId;
    }
    public static boolean isDebugMode() {
        return mIsDebugMode;
    }
    public static String getReportIP() {
        return mReportIP;
    }
    public static int getReportPort() {
        return mReportPort;
    }
    public static String getClientVersion() {
        return mClientVersion;
    }
    public static String getChannel() {
        return mChannel;
    }
    public static String getEngineVersion() {
        return mEngineVersion;
    }
    public static String getEngineInnerversion() {
        return mEngineInnerversion;
    }
    public static String getExternalClientVersion() {
        return mExternalClientVersion;
    }
    public static long getBeginTime() {
        return mBeginTime;
    }
    public static void setBeginTime(long time) {
        mBeginTime = time;
    }
    
    /**
     * Should run before any getter is relied on; otherwise the getters return the defaults
     * declared below.
     */
    public static void Init(Context context) {

        try {
            mOSVersion = Build.VERSION.RELEASE;
        }catch(Throwable e) {
            Log.e(TAG, "Init, OSVersion, Throwable: " + e.toString());
        }

        SharedPreferences sharedPreferences = null;
        try {
            sharedPreferences = context.getSharedPreferences(
                    "LaunchLog",
                    Context.MODE_PRIVATE);

            // This shares a try block with getSharedPreferences, so a failure getting package info
            // still leaves the preferences obtained above.
            mAPKVersionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        }catch(Throwable e) {
            Log.e(TAG, "Init, SharedPreferences, Throwable: " + e.toString());
        }

        // If getSharedPreferences failed, sharedPreferences is null here and this step and the
        // next throw, are caught, and keep the "" defaults.
        try {
            mInstallUUID = sharedPreferences.getString("__Install_UUID__", "");
            Log.d(TAG, "Init, __Install_UUID__: " + mInstallUUID);
            // Only on first run, or after the preferences are cleared, is a random UUID created;
            // commit() writes synchronously so the same id is read on the next launch.
            if (null == mInstallUUID || mInstallUUID.isEmpty()) {
                mInstallUUID = UUID.randomUUID().toString();
                SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
                sharedPreferencesEditor.putString("__Install_UUID__", mInstallUUID);
                sharedPreferencesEditor.commit();
            }
        }catch(Throwable e) {
            Log.e(TAG, "Init, InstallUUID, Throwable: " + e.toString());
        }

        try {
            // This class only reads this key and never writes it.
            mGPSAdId = sharedPreferences.getString("__GPSAdId__", "");
        }catch(Throwable e) {
            Log.e(TAG, "Init, GPSAdId, Throwable: " + e.toString());
        }

        // One parser is reused for all three XML files; each setInput call restarts it on a new
        // stream.
        XmlPullParser parser = Xml.newPullParser(); //由android.util.Xml创建一个XmlPullParser实例
        try (InputStream xmlInputStream = context.getAssets().open("version/android/version.xml")) {
            parser.setInput(xmlInputStream, "UTF-8");  //设置输入流 并指明编码方式
            int eventType = parser.getEventType();

            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        String nodeName = parser.getName();
                        if (nodeName.equals("root")) {
                            mReportIP = parser.getAttributeValue(null, "reportip");
                            // A missing or non-numeric reportport throws here, and the catch below
                            // ends parsing, so adjust and channel are then not read and keep their
                            // defaults.
                            mReportPort = Integer.parseInt(parser.getAttributeValue(null, "reportport"));
                            String adjustEnv = parser.getAttributeValue(null, "adjust");
                            // Debug mode is on only when the adjust attribute is exactly "sand"; a
                            // missing attribute gives false.
                            mIsDebugMode = "sand".equals(adjustEnv);
                            mChannel = parser.getAttributeValue(null, "channel");
                            Log.d(TAG, "Init, env: " + adjustEnv + ", channel: " + mChannel);
                        }
                        break;
                }
                eventType = parser.next();
            }
        } catch (Exception e) {
            Log.e(TAG, "Init, version, Throwable: " + e.toString());
            e.printStackTrace();
        }
        
        try (InputStream xmlInputStream = context.getResources().getAssets().open("version/android/realversion.xml")) {
            parser.setInput(xmlInputStream, "UTF-8");  //设置输入流 并指明编码方式
            int eventType = parser.getEventType();

            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        String nodeName = parser.getName();
                        if (nodeName.equals("root")) {
                            String realVersion = parser.getAttributeValue(null, "realversion");
                            // Dots are stripped, so "1.2.3" becomes "123"; a missing attribute
                            // throws a NullPointerException that is caught, keeping the default.
                            mClientVersion = realVersion.replace(".", "");
                        }
                        break;
                }
                eventType = parser.next();
            }
        } catch (Throwable e) {
            Log.e(TAG, "Init, realversion, Throwable: " + e.toString());
        }

        // Guarantees both engine version getters return a non-null string.
        if (null == mEngineVersion) {
            mEngineVersion = "";
        }
        if (null == mEngineInnerversion) {
            mEngineInnerversion = "";
        }
        Log.d(TAG, "Init, OSVersion: " + mOSVersion
                + ", apkVersionCode: " + mAPKVersionCode
                + ", installUUID: " + mInstallUUID
                + ", sandbox: " + mIsDebugMode
                + ", clientVersion: " + mClientVersion
                + ", channel: " + mChannel
                + ", engineVersion: " + mEngineVersion + "(" + mEngineInnerversion + ")");
        
        try {
            // getExternalFilesDir can return null when external storage is unavailable; the
            // resulting exception is caught below and mExternalClientVersion keeps its default.
            String externalRealVersionFilePath = context.getExternalFilesDir("").getAbsolutePath() + "/dragon2019/assets/version/android/realversion.xml";
            File externalRealVersionFile = new File(externalRealVersionFilePath);
            if(externalRealVersionFile.exists()) {
                try (InputStream xmlInputStream = new FileInputStream(externalRealVersionFile)) {
                    parser.setInput(xmlInputStream, "UTF-8");  //设置输入流 并指明编码方式
                    int eventType = parser.getEventType();

                    while (eventType != XmlPullParser.END_DOCUMENT) {
                        switch (eventType) {
                            case XmlPullParser.START_TAG:
                                String nodeName = parser.getName();
                                if (nodeName.equals("root")) {
                                    // Kept as written, with its dots, unlike mClientVersion.
                                    mExternalClientVersion = parser.getAttributeValue(null, "realversion");
                                }
                                break;
                        }
                        eventType = parser.next();
                    }
                }
            }else {
                // With no external file, this mirrors the dot-stripped internal version read
                // above.
                mExternalClientVersion = mClientVersion;
            }
        } catch (Throwable e) {
            Log.e(TAG, "Init, External realversion, Throwable: " + e.toString());
        }
        
        // Stamped at the end of Init, separately from mCurrentStartTime, which is taken when the
        // class loads.
        AppInfo.setBeginTime(System.currentTimeMillis());
    }

    /**
     * Fallback values that the getters return for any step of Init that fails or is skipped.
     */
    private static String mOSVersion = "";
    private static int mAPKVersionCode = 0;
    private static String mInstallUUID = "";
    private static String mGPSAdId = "";
    private static boolean mIsDebugMode = false;
    private static String mReportIP = "report.server.example";
    private static int mReportPort = 30071;
    private static String mClientVersion = "13884161";
    private static String mChannel = "nil";
    private static String mEngineVersion = "";
    private static String mEngineInnerversion = "";
    private static String mExternalClientVersion = "13884161";

    private static final String TAG = "AppInfo";

    //记录游戏启动相关信息。MU被引入时计算。
    public static final long mCurrentStartTime = System.currentTimeMillis();
    /**
     * Taken at class load together with mCurrentStartTime; time since boot is unaffected by
     * wall-clock changes.
     */
    public static final long elapsedRealtime = SystemClock.elapsedRealtime();

    //全局开始时间
    private static long mBeginTime = 0;
}
