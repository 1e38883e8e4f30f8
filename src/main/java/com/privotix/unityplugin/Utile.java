/*
 * Static helpers for an Android game plugin: log output gated by a debug flag, device and memory
 * reports, a shared preferences store, app-private and cache-directory file I/O, MD5 hex digests,
 * retried file and directory deletion and copying, activity launches that carry an integer tag, a
 * screen wake lock and logcat capture. Methods that take a Context fall back to an application
 * context obtained by reflection on ActivityThread when given null. Process-wide static state (the
 * debug flag, a cached CPU string, one wake lock, an exit flag) is shared across calls. Many
 * methods catch Throwable and return "", false, 0 or null instead of throwing, so callers see
 * failures only as those defaults. The cache-file writer and reader both use the "MP-Logcats"
 * subdirectory, and the activity tag written on launch is read back, cleared or reset through the
 * ACTIVITY_TAG extra.
 */
package com.privotix.unityplugin;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;
import android.widget.Toast;

import com.weltara.sdk.SDKReportClient;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.security.MessageDigest;
import java.util.List;

public class Utile {
    /**
     * Default tag for the one-argument Log* overloads and for every direct Log call in this class,
     * including the unconditional Log.e and Log.d ones.
     */
    private static final String TAG = "MobaGameUtile";

    public static String Z7RESOURCE_NAME = "Resources.dat";
    public static int kZ7RESOURCE_COUNT;

    /**
     * Extra key under which SendTag2ActivityWithIntent forwards the source intent's deep-link URI
     * as a string.
     */
    public static final String DEEP_LINK_TAG =          "__DEEP_LINK_TAG_";
    /**
     * Extra key for the integer tag: SendTag2ActivityWithIntent writes it, GetBuddleTag reads it
     * and ResetBuddleTag overwrites it with -1.
     */
    public static final String ACTIVITY_TAG =           "__ACTIVITY_TAG_";
    public static final String DISABLE_WEBVIEW_FLAG =   "_DISABLE_WEBVIEW_FLAG_";


    private static boolean mIsDebug = false;

    /**
     * Set by SetDebug (AndroidUtile.SetDebug from the game's scripts); false until then, so every
     * Log* wrapper and every isDebug-guarded log does nothing. Unguarded Log.e and Log.d calls
     * still log.
     */
    public static boolean isDebug()
    {
        return mIsDebug;
    }

    public static void SetDebug(boolean debug)
    {
        mIsDebug = debug;
    }

    /**
     * Writes at verbose level (Log.v), not Log.d, so a logcat filter set to debug or above hides
     * these lines even when debug mode is on.
     */
    public static void LogDebug(String tag, String log) {
        if (!isDebug()) {
            return;
        }
        Log.v(tag, log);
    }

    public static void LogWarn(String tag, String log) {
        if (!isDebug()) {
            return;
        }
        Log.w(tag, log);
    }

    public static void LogError(String tag, String log) {
        if (!isDebug()) {
            return;
        }
        Log.e(tag, log);
    }

    /**
     * The one-argument overloads behave like the two-argument ones with TAG as the tag.
     */
    public static void LogDebug(String log) {
        if (!isDebug()) {
            return;
        }
        Log.v(TAG, log);
    }

    public static void LogWarn(String log) {
        if (!isDebug()) {
            return;
        }
        Log.w(TAG, log);
    }

    public static void LogError(String log) {
        if (!isDebug()) {
            return;
        }
        Log.e(TAG, log);
    }

    public static final int PHOTONONE = 0;
    public static final int PHOTOHRAPH = 11;
    public static final int PHOTOZOOM = 12;
    public static final int PHOTORESULT = 13;

    /**
     * Cached result of GetCPU. Null or "" means not read yet, so GetCPU reads /proc/cpuinfo again
     * on each call until a non-empty value is stored.
     */
    private static String mCPU = null;
    /**
     * Builds "<first cpuinfo line containing hardware>&<Build.HARDWARE>". When no line matches,
     * the prefix is empty: with Build.HARDWARE "qcom" the result is "&qcom". If opening or reading
     * the file throws, mCPU stays null, becomes "" below and the next call tries again.
     */
    public static String GetCPU() {
        if (mCPU == null || mCPU.isEmpty()) {
            Throwable lastThrowable = null;
            FileReader fr = null;
            BufferedReader localBufferedReader = null;
            try {
                fr = new FileReader("/proc/cpuinfo");
                localBufferedReader =  new BufferedReader(fr, 4096);
                String line;
                while ((line = localBufferedReader.readLine()) != null) {
                    // Matching is case-insensitive and anywhere in the line, and the whole line is
                    // kept, label and separator included.
                    if (line.toLowerCase().indexOf("hardware") != -1) {
                        mCPU = line;
                        break;
                    }
                }
                if (mCPU == null) {
                    mCPU = "";
                }
                // From here mCPU is non-empty, so later calls return it without touching the file.
                mCPU = mCPU + "&" + Build.HARDWARE;
            } catch (Throwable localException) {
                lastThrowable = localException;
            }

            if (lastThrowable != null) {
                if (isDebug()) {
                    LogError(TAG, "GetCPU, Exception: " + lastThrowable.toString());
                }
            }

            // Closing happens outside the try so both readers are released even when reading
            // threw; close errors are ignored.
            if (localBufferedReader != null) {
                try {
                    localBufferedReader.close();
                } catch (Throwable ignore) {}
            }

            if (fr != null) {
                try {
                    fr.close();
                } catch (Throwable ignore) {}
            }
        }

        // Keeps the return value non-null. "" is not cached as a result, because the empty check
        // above forces a new read next time.
        if (mCPU == null) {
            mCPU = "";
        }

        return mCPU;
    }

    /**
     * Calls the static currentActivityThread() (hence invoke(null)) and then getApplication() on
     * its result. Returns null when any reflective step throws.
     */
    public static Application getApplication()
    {
        Application app = null;
        try {
            Class clazz = Class.forName("android.app.ActivityThread");
            Object activityThread = clazz.getMethod("currentActivityThread").invoke(null);
            app = (Application)(clazz.getMethod("getApplication").invoke(activityThread));
        } catch(Throwable throwable) {
            if (isDebug()) {
                LogError(TAG, "getApplication, Throwable: " + throwable.toString());
            }
        }
        return app;
    }

    /**
     * When getApplication() gives null, the resulting NullPointerException is caught and null is
     * returned. Callers that pass a null Context depend on this fallback.
     */
    public static Context getApplicationContext()
    {
        try {
            return getApplication().getApplicationContext();
        } catch(Throwable throwable) {
            if (isDebug()) {
                LogError(TAG, "getApplicationContext, Throwable: " + throwable.toString());
            }
        }
        return null;
    }

    /**
     * Uses apply(), so the write is queued and this call returns before it reaches disk.
     */
    public static void SetSharedPreferences(Context context, String key, String value) {
        SetSharedPreferences(context, key, value, false);
    }

    /**
     * When commitNow is true the write is synchronous. If commit reports failure, apply() queues the same
     * edit asynchronously as a fallback. All errors are swallowed, so callers cannot observe a
     * failed write.
     */
    public static void SetSharedPreferences(Context context, String key, String value, boolean commitNow) {
        try {
            Context ctx = context;
            if (ctx == null) {
                ctx = getApplicationContext();
            } else {
                ctx = ctx.getApplicationContext();
            }

        // GetSharedPreferences reads the same file name. Renaming it in only one place would make
        // reads miss earlier writes.
        SharedPreferences sp = ctx.getSharedPreferences("__SharedPreference__", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(key, value);

            if (commitNow) {
                if (!editor.commit()) {
                    editor.apply();
                    if (isDebug()) {
                        LogWarn(TAG, "SetSharedPreferences, context: " + context.toString() + ", key: " + key + ", value: , commit failed");
                    }
                }
            } else {
                editor.apply();
            }
        } catch (Throwable throwable) {
            if (isDebug()) {
                LogError(TAG, "SetSharedPreferences, context: " + context.toString() + ", key: " + key + ", value: , Throwable: " + throwable.toString());
            }
        }
    }

    /**
     * A missing key reads as "0".
     */
    public static String GetSharedPreferences(Context context, String key) {
        return GetSharedPreferences(context, key, "0");
    }

    /**
     * A null defaultValue is treated as "0". A missing key returns the default, but any failure
     * (for example no resolvable context) returns "" instead, so "" signals an error, not an
     * absent key.
     */
    public static String GetSharedPreferences(Context context, String key, String defaultValue) {
        try {
            String value = "0";
            if (defaultValue != null) {
                value = defaultValue;
            }

            Context ctx = context;
            if (ctx == null) {
                ctx = getApplicationContext();
            } else {
                ctx = ctx.getApplicationContext();
            }

            return ctx.getSharedPreferences("__SharedPreference__", Context.MODE_PRIVATE).getString(key, value);
        } catch (Throwable throwable) {
            if (isDebug()) {
                LogError(TAG, "GetSharedPreferences, context: " + context.toString() + ", key: , Throwable: " + throwable.toString());
            }
        }
        return "";
    }

    /**
     * Tries File.delete() up to 10 times back to back and stops at the first true. The success is
     * logged and also sent through SDKReportClient.SendError with its 1-based attempt number. Each
     * throwing attempt is logged and reported. A missing file does nothing, and ten plain false
     * results leave no trace. Nothing is returned.
     */
    public static void tryDeleteFile(String tag, String filePath) {
        try {
            File f = new File(filePath);
            if (f.exists()) {
                String bg = tag + ", ";
                for (int i = 0; i < 10; ++i) {
                    try {
                        if (f.delete()) {
                            String log = bg + "tryDeleteFile, i: " + (i + 1) + ", filePath: " + filePath;
                            if (Utile.isDebug()) {
                                Log.d(TAG, log);
                            }
                            SDKReportClient.SendError(log);
                            break;
                        }
                    } catch (Throwable e) {
                        String log = bg + "tryDeleteFile, delete, i: " + (i + 1) + ", Throwable: " + e.toString();
                        Log.e(TAG, log);
                        SDKReportClient.SendError(log);
                    }
                }
            }
        } catch (Throwable e) {
            String log = tag + ", tryDeleteFile, Throwable: " + e.toString();
            Log.e(TAG, log);
            SDKReportClient.SendError(log);
        }
    }

    /**
     * A null tag falls back to TAG. Returns false when building the File throws, as it does for a
     * null path, without calling the File overload.
     */
    public static boolean tryDeleteDirectory(String tag, String directoryPath) {
        if (tag == null) {
            tag = TAG;
        }

        try {
            return tryDeleteDirectory(tag, new File(directoryPath));
        } catch (Throwable e) {
            String log = tag + ", tryDeleteDirectory, Throwable: " + e.toString();
            Log.e(TAG, log);
            SDKReportClient.SendError(log);
        }
        return false;
    }

    /**
     * Calls DirectoryUtil.DeleteDirectory up to 10 times with no pause, counting an attempt as a
     * success only if it returns without throwing. Each failure is logged and reported with its
     * 1-based attempt number. False means all ten threw.
     */
    public static boolean tryDeleteDirectory(String tag, File directory) {
        boolean bl = false;
        for (int i = 0; i < 10; ++i) {
            try {
                DirectoryUtil.DeleteDirectory(directory);
                bl = true;
                break;
            } catch (Throwable e) {
                String log = tag + ", tryDeleteDirectory, i: " + (i + 1) + ", Throwable: " + e.toString();
                Log.e(TAG, log);
                SDKReportClient.SendError(log);
            }
        }
        return bl;
    }

    /**
     * Reads fileName from the "MP-Logcats" cache subdirectory that saveToCacheFile writes to.
     * Returns "" when the file is missing or reading fails. Deletion is tried only after a full
     * read and a close, and only when deleteAfterRead is set.
     */
    public static String readFromCacheFile(Context context, String fileName, boolean deleteAfterRead) {
        String result = "";
        FileInputStream inputStream = null;
        BufferedReader reader = null;

        try {
            File file = new File(GetCacheDir(context, "MP-Logcats"), fileName);
            if (file.exists()) {
                StringBuilder sb = new StringBuilder();
                inputStream = new FileInputStream(file);
                reader = new BufferedReader(new InputStreamReader(inputStream));
                String readString = "";
                while ((readString = reader.readLine()) != null) {
                    // Every line gets "\n" appended and "\r\n" endings become "\n", so "a\r\nb"
                    // reads back as "a\nb\n".
                    sb.append(readString).append("\n");
                }
                result = sb.toString();

                try {
                    reader.close();
                } catch (Throwable e) {
                    if (isDebug()) {
                        LogWarn(TAG, "readFromCacheFile, close BufferedReader Throwable: " + e.toString());
                    }
                }

                try {
                    // A failed delete is only logged. The content is still returned, and a later
                    // call with deleteAfterRead reads the same file again.
                    if (deleteAfterRead && !file.delete()) {
                        if (isDebug()) {
                            LogWarn(TAG, "readFromCacheFile, can't delete");
                        }
                    }
                } catch (Throwable e) {
                    if (isDebug()) {
                        LogWarn(TAG, "readFromCacheFile, delete Throwable: " + e.toString());
                    }
                }

            } else {
                if (isDebug()) {
                    LogDebug(TAG, "readFromCacheFile, can not find file at path: " + file.getAbsolutePath());
                }
            }
        } catch (Throwable e) {
            if (isDebug()) {
                LogWarn(TAG, "readFromCacheFile, read Throwable: " + e.toString());
            }
        }

        // This close also runs when reading threw before reader.close() was reached, so the file
        // handle is released on that path too.
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (Throwable e) {
                if (isDebug()) {
                    LogWarn(TAG, "readFromCacheFile, close FileInputStream Throwable: " + e.toString());
                }
            }
        }

        return result;
    }

    /**
     * Picks the external cache when media is mounted or storage is built in, otherwise the
     * internal cache, then returns the absolute path of dirName under it. A null context falls
     * back to getApplicationContext(). When the base directory can't be resolved (for example a
     * null getExternalCacheDir()), the caught exception yields "".
     */
    public static String GetCacheDir(Context context, String dirName) {
        Context ctx = context;
        if (ctx == null) {
            if (isDebug()) {
                Log.e(TAG, "GetCacheDir, context is null");
            }
        ctx = getApplicationContext();
    }

        String result = "";
        try {
            // Check if media is mounted or storage is built-in, if so, try and
            // use external cache dir. otherwise use internal cache dir
            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                    || !Environment.isExternalStorageRemovable()) {
                result = ctx.getApplicationContext().getExternalCacheDir().getPath();
            } else {
                result = ctx.getApplicationContext().getCacheDir().getPath();
            }


            File cacheDir = new File(result, dirName);

            // The mkdir result is not checked, so the returned path may not exist, and a later
            // open under it fails in the caller.
            try {
                if (!cacheDir.exists()) {
                    cacheDir.mkdir(); // does not create parent folders
                }
            } catch (Throwable e) {
                if (isDebug()) {
                    Log.e(TAG, "GetCacheDir, mkdir Throwable: " + e.toString());
                }
            }

            return cacheDir.getAbsolutePath();
        } catch (Throwable e) {
            if (isDebug()) {
                Log.e(TAG, "GetCacheDir, Throwable: " + e.toString());
            }
        }
        return result;
    }

    /**
     * True when some running process whose name contains activityClassName as a substring has
     * foreground importance. "com.game" therefore also matches "com.game:remote". Null system
     * service, a null process list, a null name or any exception all give false.
     */
    public static boolean isAppInForeground(Context context, String activityClassName) {
        try {
            ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
            if (am == null) {
                if (isDebug()) {
                    LogError(TAG, "isAppInForeground, getSystemService is null");
                }

                return false;
            }

            List<ActivityManager.RunningAppProcessInfo> infos = am.getRunningAppProcesses();
            if (infos == null) {
                if (isDebug()) {
                    LogError(TAG, "isAppInForeground, getRunningAppProcesses is null");
                }

                return false;
            }

            for (ActivityManager.RunningAppProcessInfo app : infos) {
                if (app.processName.contains(activityClassName)
                        && app.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    return true;
                }
            }
        } catch (Throwable throwable) {
            if (isDebug()) {
                LogError(TAG, "isAppInForeground, Throwable: " + throwable.toString());
            }
        }

        return false;
    }

    /**
     * Reciprocal scale factors: multiply a byte count to convert it, e.g. 1048576 * MB = 1.0 and
     * 2147483648 * GB = 2.0.
     */
    public static final float GB = 1.0f / (1024.0f * 1024.0f * 1024.0f); // 9.313226e-10
    public static final float MB = 1.0f / (1024.0f * 1024.0f); // 9.536743e-07
    public static final float KB = 1.0f / (1024.0f); // 0.0009765625

    /**
     * Stores the timestamp as decimal text in the private file "__Resources_UnzipTimestamp__",
     * which readFromFile can read back with the same name. The write result is ignored, and a null
     * act throws here, before writeToFile's null handling.
     */
    public static void SetUnzipTimestamp(final Activity act, long timestamp) {
        writeToFile(act.getApplicationContext(), "__Resources_UnzipTimestamp__", String.valueOf(timestamp));
    }

    /**
     * A null context is logged even in release mode, then replaced by the reflective application
     * context.
     */
    public static boolean writeToFile(Context context, String fileName, String sendStr) {
        Context ctx = context;
        if (ctx == null) {
            Log.e(TAG, "writeToFile, context is null");
            ctx = getApplicationContext();
        }

        boolean bl = false;
        FileOutputStream stream = null;

        try {
            ctx = ctx.getApplicationContext();
            // MODE_PRIVATE without append replaces any existing content of the app-private file.
            stream = ctx.openFileOutput(fileName, Context.MODE_PRIVATE);
            stream.write(sendStr.getBytes());
            stream.flush();
            // Success is decided after flush, so a later close failure is logged but still returns
            // true.
            bl = true;
        } catch (Throwable throwable) {
            if (isDebug()) {
                LogError(TAG, "writeToFile, write Throwable: " + throwable.toString());
            }
        }

        if (stream != null) {
            try {
                stream.close();
            } catch (Throwable throwable) {
                if (isDebug()) {
                    LogError(TAG, "writeToFile, close Throwable: " + throwable.toString());
                }
            }
        }

        return bl;
    }

    /**
     * Two upper-case hex digits per byte, high nibble first. The & 0x0f after the shift drops the
     * sign bits of negative bytes: byte -1 gives (-1 >> 4) & 15 = 15 and -1 & 15 = 15, so "FF";
     * byte 10 gives "0A". A null array gives "".
     */
    public static String toHexString(byte[] b) {
        try {
            final String HEX = "0123456789ABCDEF";
            StringBuilder sb = new StringBuilder(b.length * 2);
            for (byte aB : b) {
                sb.append(HEX.charAt((aB >> 4) & 0x0f));
                sb.append(HEX.charAt(aB & 0x0f));
            }
            return sb.toString();
        } catch (Throwable e) {
            Log.e(TAG, "toHexString, Throwable: " + e.toString());
        }
        return "";
    }

    /**
     * MD5 of s.getBytes() in the platform default charset, as 32 upper-case hex characters, so it
     * matches lower-case digests only with a case-insensitive comparison. A null s gives "".
     */
    public static String MD5(String s) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(s.getBytes());
            return toHexString(digest.digest());
        } catch (Throwable e) {
            Log.e(TAG, "MD5, Throwable: " + e.toString());
        }
        return "";
    }

    /**
     * s is a file path. bs is an optional read buffer whose contents get overwritten, and 16 KiB
     * is allocated when it is null. The digest covers exactly the bytes read, chunk by chunk, and
     * any failure (missing file included) returns "".
     */
    public static String FileMD5(String s, byte[] bs) {
        String result = "";
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(s);
            int len = 0;
            MessageDigest digest = MessageDigest.getInstance("MD5");
            if (bs == null) {
                bs = new byte[1024 * 16];
            }

            while ((len = fis.read(bs)) != -1) {
                digest.update(bs, 0, len);
            }
            result = toHexString(digest.digest());
        } catch (Throwable e) {
            Log.e(TAG, "FileMD5, Throwable: " + e.toString());
        }

        if (fis != null) {
            try {
                fis.close();
            } catch (Throwable e) {}
        }
        return result;
    }

    /**
     * Reads the whole app-private file written by writeToFile and decodes it with the default
     * charset. A missing file or any failure returns "", and a null context is logged
     * unconditionally before the reflective fallback.
     */
    public static String readFromFile(Context context, String fileName) {
        Context ctx = context;
        if (ctx == null) {
            Log.e(TAG, "readFromFile, context is null");
            ctx = getApplicationContext();
        }

        FileInputStream inputStream = null;
        String data = "";

        try {
            ctx = ctx.getApplicationContext();
            inputStream = ctx.openFileInput(fileName);
            // The buffer is sized from available() and filled by a single read, so the content
            // comes in one piece rather than line by line.
            byte[] buffer = new byte[inputStream.available()];
            inputStream.read(buffer);
            data = new String(buffer);

        } catch (Throwable throwable) {
            if (isDebug()) {
                LogWarn(TAG, "readFromFile, read Throwable: " + throwable.toString());
            }
        }

        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (Throwable throwable) {
                if (isDebug()) {
                    LogError(TAG, "readFromFile, close Throwable: " + throwable.toString());
                }
            }
        }
        return data;
    }

    /**
     * Calls DirectoryUtil.CopyDirectory again with the same arguments up to 10 times until one
     * call returns without throwing. Unlike the delete helpers, failures are only logged, not sent
     * to SDKReportClient.
     */
    public static boolean tryCopyDirectory(String tag, File sourceLocation , File targetLocation) {
        boolean bl = false;
        for (int i = 0; i < 10; ++i) {
            try {
                DirectoryUtil.CopyDirectory(sourceLocation, targetLocation);
                bl = true;
                break;
            } catch (Throwable e) {
                Log.e(TAG, tag + ", tryCopyDirectory, i: " + (i + 1) + ", Throwable: " + e.toString());
            }
        }
        return bl;
    }

    /**
     * The overloads all end in the five-argument SendTag2ActivityWithIntent, with null for any
     * intent or extraTags not given.
     */
    public static void SendTag2Activity(Activity act, int tag, Class<?> cls) {
        SendTag2Activity(act, tag, cls, null);
    }
    public static void SendTag2Activity(Activity act, int tag, Class<?> cls, String extraTags) {
        SendTag2ActivityWithIntent(act, tag, cls, null, extraTags);
    }

    public static void SendTag2ActivityWithIntent(Activity act, int tag, Class<?> cls, Intent intent) {
        SendTag2ActivityWithIntent(act, tag, cls, intent, null);
    }

    /**
     * Launches cls with the integer tag, an optional boolean flag and, from a source intent, its
     * deep link and notification name. Failures are logged only in debug mode, and the caller gets
     * no result.
     */
    public static void SendTag2ActivityWithIntent(Activity act, int tag, Class<?> cls, Intent intent, String extraTags) {
        try {
            // This log has its own try, so a null act or cls that breaks the message cannot skip
            // the launch attempt below.
            Log.d(TAG, "SendTag2ActivityWithIntent, act: " + act.toString() + ", tag: " + tag + ", clazz: " + cls.getSimpleName() +
                    ", extraTags: " + (extraTags != null ? extraTags : "null"));
        } catch (Throwable e) {}

        try {
            Intent tagIntent = new Intent(act, cls);
            // SINGLE_TOP sends the intent to onNewIntent when cls is already on top of its task
            // instead of creating another instance. NEW_TASK allows starting from a non-activity
            // context.
            tagIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            tagIntent.putExtra(Utile.ACTIVITY_TAG, tag);
            if (extraTags != null && extraTags.length() != 0) {
                Log.d(TAG, "SendTag2ActivityWithIntent with extraTags: " + extraTags);
                // extraTags is the extra's name, not its value. Passing "X" adds the boolean extra
                // "X" = true, which the receiving activity can test for by key.
                tagIntent.putExtra(extraTags, true);
            }

            if (intent != null) {
                // forward the deep link and clear it from the source intent
                Uri deepLinkUri = intent.getData();
                // The source intent's data is cleared whether or not a URI was present, so handing
                // the same intent in again forwards no deep link.
                intent.setData(null);
                if (deepLinkUri != null) {
                    tagIntent.putExtra(Utile.DEEP_LINK_TAG, deepLinkUri.toString());
                }

                Bundle bundle = intent.getBundleExtra("NotificationClickReceiver-bundle");
                if (bundle != null) {
                    // A bundle without "name" passes "" on to PushNotification.
                    String notificationName = bundle.getString("name", "");
                    if (Utile.isDebug()) {
                        Utile.LogDebug("NotificationClickReceiver", "SendTag2ActivityWithIntent, hasExtra: " + notificationName);
                    }
                    PushNotification.getInstance().setLaunchNotification(notificationName);
                }
            }
            act.startActivity(tagIntent);
        } catch (Throwable throwable) {
            if (isDebug()) {
                LogError("SendTag2ActivityWithIntent, Throwable: " + throwable.toString());
            }
        }
    }

    /**
     * Returns the int stored under ACTIVITY_TAG, or 0 when there is no intent, no extras, no tag
     * or an exception. A stored 0 can't be told apart from absence, and after ResetBuddleTag this
     * returns -1.
     */
    public static int GetBuddleTag(Intent intent) {
        int result = 0;
        try {
            Bundle bundle = intent.getExtras();
            if (bundle != null && bundle.containsKey(Utile.ACTIVITY_TAG)) {
                result = bundle.getInt(Utile.ACTIVITY_TAG);
                // Clears the Bundle returned by getExtras() once the tag has been read from it.
                bundle.clear();
            }
        } catch (Throwable throwable) {
            if (Utile.isDebug()) {
                Utile.LogError(TAG, "GetBuddleTag(Intent), Throwable: " + throwable.toString());
            }
        }
        return result;
    }

    /**
     * 0 when act is null or getIntent() throws.
     */
    public static int GetBuddleTag(Activity act) {
        try {
            return GetBuddleTag(act.getIntent());
        } catch (Throwable throwable) {
            if (Utile.isDebug()) {
                Utile.LogError(TAG, "GetBuddleTag(Activity), Throwable: " + throwable.toString());
            }
        }
        return 0;
    }

    /**
     * Sets the tag to -1 only on an intent that already has extras. An intent without extras is
     * left unchanged, and GetBuddleTag then returns 0 rather than -1.
     */
    public static void ResetBuddleTag(Activity act) {
        try {
            Intent intent = act.getIntent();
            if (intent == null) {
                return;
            }

            Bundle bundle = intent.getExtras();
            if (bundle == null) {
                return;
            }

            intent.putExtra(Utile.ACTIVITY_TAG, -1);
        } catch (Throwable throwable) {
            if (Utile.isDebug()) {
                Utile.LogError(TAG, "ResetBuddleTag(Activity), Throwable: " + throwable.toString());
            }
        }
    }

    public static String GetSDPath() {
        return Environment.getExternalStorageDirectory().getPath();
    }

    public static String GetSDAbsolutePath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    public static String GetDataPath() {
        return Environment.getDataDirectory().getPath();
    }

    public static String GetDataAbsolutePath() {
        return Environment.getDataDirectory().getAbsolutePath();
    }

    /**
     * Unlike most methods here this has no catch, so a null act or service throws to the caller.
     */
    public static ActivityManager.MemoryInfo GetMemoryInfo(Activity act) {
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        ((ActivityManager) act.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(memoryInfo);
        return memoryInfo;
    }

    /**
     * The Dump* methods append "key:value" pairs separated by "|", sizes in bytes unless named.
     */
    public static void DumpDeviceMemoryInfo(ActivityManager activityManager, StringBuilder sb) {
        // No "|" comes before the first key or after the last, so a caller appending several dumps
        // to one builder adds its own separator.
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);
        sb.append("availMem:").append(memoryInfo.availMem)
                .append("|totalMem:").append(memoryInfo.totalMem)
                .append("|threshold:").append(memoryInfo.threshold)
                .append("|lowMemory:").append(memoryInfo.lowMemory);
    }

    public static void DumpRuntimeMemoryInfo(ActivityManager activityManager, StringBuilder sb) {
        // The three Runtime figures describe this VM's Java heap in bytes. The two memory classes
        // are the per-app heap limits in MB.
        Runtime runtime = Runtime.getRuntime();
        sb.append("maxMemory:").append(runtime.maxMemory())
                .append("|totalMemory:").append(runtime.totalMemory())
                .append("|freeMemory:").append(runtime.freeMemory())
                .append("|memoryClassMB:").append(activityManager.getMemoryClass())
                .append("|largeMemoryClassMB:").append(activityManager.getLargeMemoryClass());
    }

    public static void DumpProcessMemoryInfo(Activity act, ActivityManager activityManager, StringBuilder sb) {
        // Asks for this process's pid only and takes element 0, the entry for that pid. The totals
        // are in kilobytes.
        Debug.MemoryInfo memoryInfo = activityManager.getProcessMemoryInfo(new int[]{android.os.Process.myPid()})[0];
        sb.append("totalPssKB:").append(memoryInfo.getTotalPss())
                .append("|totalPrivateDirtyKB:").append(memoryInfo.getTotalPrivateDirty())
                .append("|totalSharedDirtyKB:").append(memoryInfo.getTotalSharedDirty());
    }

    /**
     * The device's preferred ABI, the first of Build.SUPPORTED_ABIS.
     */
    public static String getABI() {
        // Falls back to the older Build.CPU_ABI field when the array is empty.
        return Build.SUPPORTED_ABIS.length > 0 ? Build.SUPPORTED_ABIS[0] : Build.CPU_ABI;
    }

    /**
     * Created on the first WakeLock call and then reused. It is never reset to null, so later
     * calls acquire and release the same lock.
     */
    private static PowerManager.WakeLock mWakeLock = null;

    /**
     * Keeps the screen on until WakeUnLock. A second WakeLock while held does nothing.
     */
    public static void WakeLock(Context context) {
        try {
            if (mWakeLock == null) {
                PowerManager pm = (PowerManager) context.getApplicationContext().getSystemService(Context.POWER_SERVICE);
                // SCREEN_BRIGHT_WAKE_LOCK keeps the screen on at full brightness. ON_AFTER_RELEASE
                // counts the release as user activity, so the screen stays on a little longer
                // afterwards. Without the WAKE_LOCK permission the resulting exception is caught
                // and logged.
                mWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "MobaGame:WakeLock");
            }
            // Wake locks count references by default, so a second acquire would need a second
            // release. The isHeld check keeps it at one. The acquire has no timeout and holds
            // until WakeUnLock.
            if (!mWakeLock.isHeld()) {
                mWakeLock.acquire();
            }
        } catch (Throwable e) {
            Log.e(TAG, "WakeLock, Throwable: " + e.toString());
        }
    }

    public static void WakeUnLock() {
        try {
            // The isHeld guard skips release on an unheld counted lock, where release would throw.
            if (mWakeLock != null && mWakeLock.isHeld()) {
                mWakeLock.release();
            }
        } catch (Throwable e) {
            Log.e(TAG, "WakeUnLock, Throwable: " + e.toString());
        }
    }

    /**
     * Runs "logcat -d" with params appended and returns its output; disableSystemLog reads the
     * main buffer only, leaving out the system buffer. Any failure gives "".
     */
    public static String getLogcat(boolean disableSystemLog, String params) {
        StringBuilder sb = new StringBuilder();
        try {
            // For example disableSystemLog true with params "-t 100" builds "logcat -d -b main -t
            // 100". -d dumps the buffer and exits, which lets the read loop below reach end of
            // stream.
            String cmd = "logcat -d" + (disableSystemLog ? " -b main" : "") + (params != null && !params.isEmpty() ? " " + params : "");
            // exec(String) splits the command on whitespace, so quoting inside params does not
            // keep an argument with spaces together.
            java.lang.Process process = Runtime.getRuntime().exec(cmd);
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line).append("\n");
            }
            reader.close();
        } catch (Throwable e) {
            if (isDebug()) {
                LogError(TAG, "getLogcat, Throwable: " + e.toString());
            }
        }
        return sb.toString();
    }

    /**
     * Set by onExit and never cleared, so it lasts for the rest of the process.
     */
    private static boolean mIsExiting = false;

    /**
     * Marks this process as exiting, so canRestart refuses from now on.
     */
    public static void onExit(Activity act) {
        Log.d(TAG, "onExit, act: " + act);
        mIsExiting = true;
    }

    /**
     * False once onExit was called in this process.
     */
    public static boolean canRestart(Activity act) {
        return !mIsExiting;
    }

    /**
     * A process started while the app is being replaced (an update installing) has no resources;
     * with kill set, such a process ends.
     */
    public static void checkAppReplacingState(Context context, boolean kill) {
        if (kill && context.getResources() == null) {
            Log.w(TAG, "checkAppReplacingState, app is replacing, kill");
            // Ends this process at once, and nothing after this call runs.
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    /**
     * Shown on the main thread (the callers show it in debug mode only).
     */
    public static void toastMakeText(final Context context, final String text) {
        // Posting to the main looper lets callers use this from any thread. The toast is built
        // later on that thread with the application context.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context.getApplicationContext(), text, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Replaces the file in the "MP-Logcats" subdirectory of GetCacheDir, where readFromCacheFile
     * reads it. Returns true when written.
     */
    public static boolean saveToCacheFile(Context context, String data, String fileName) {
        try {
            // FileOutputStream without append truncates any existing file of that name. The writer
            // uses the default charset.
            File file = new File(GetCacheDir(context, "MP-Logcats"), fileName);
            OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(file));
            try {
                writer.write(data);
            } finally {
                writer.close();
            }
            return true;
        } catch (Throwable e) {
            if (isDebug()) {
                LogWarn(TAG, "saveToCacheFile, Throwable: " + e.toString());
            }
        }
        return false;
    }
}
