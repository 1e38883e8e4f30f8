/*
 * Exposes static helpers that a Unity game calls over JNI. They read device state (storage,
 * memory, CPU, screen, battery, temperature, network, versions), act on the app (exit, restart,
 * start activities, volume, clipboard, wallpaper) and run background work. Background results go
 * back to Unity through UnityPlayer.UnitySendMessage, addressed to a game object and method name
 * the caller supplies. Most methods wrap platform calls in try/catch and return a fallback such as
 * an empty string, 0, -1 or a fixed default instead of throwing, and they log only when
 * Utile.isDebug() is true. Static fields carry state between calls: the battery filter, receiver
 * and last values sent, the network callback list, the local client and server sockets, and the
 * display-cutout flag.
 */
package com.privotix.unityplugin;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.NotificationManager;
import android.app.WallpaperManager;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;

import com.weltara.sdk.SDKReportClient;
import com.unity3d.player.UnityPlayer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;

/**
 * AndroidUtile.Java, provide some utility functions from Android platform
 *
 *	Class Function List:
 *		SetDebug
 *		GetSDPath
 * 		GetSDStatFs
 *		GetDataPath
 * 		GetDataStatFs
 *		GetTelPhoneDevice
 *		GetFreeMemory
 *		GetTotalMemory
 *		getCurrentLanguage
 * 		getCountry
 *		ExitGame
 * 		ReStart
 *		GetMacAddress
 *		GetCPU
 *		GetABI
 *		getNumberOfCPUCores
 *		GetMaxCpusFreq
 *		getMaxCpuFreq
 *		GetCpusAllCoreFreq
 *		GetFreeDiskSpace
 *		GetTotalDiskSpace
 *		GetScreenWidth
 *		GetScreenHeight
 *		GetScreenDensity
 *
 *	public class AndroidUtile
 *		Unity JNI Helper
 */

public class AndroidUtile
{
	/**
	 * Log tag for every Log and Utile logging call in this class, and the prefix of the names
	 * given to the threads started by RuntimeExecAsync, HttpVerify and HttpsVerify.
	 */
	private static final String TAG = "MobaGame-AndroidUtile";

    /**
     * Passes the flag to Utile, and the Utile.isDebug() checks throughout this class then decide
     * whether failures and results are logged; turning it off silences those logs but changes no
     * return value.
     */
    public static void SetDebug(boolean inDebug)
    {
        Utile.SetDebug(inDebug);
    }

    /**
     * These path wrappers add no error handling of their own, so anything Utile throws reaches the
     * Unity caller.
     */
    public static String GetSDPath()
    {
        return Utile.GetSDPath();
    }

    public static String GetSDAbsolutePath()
    {
        return Utile.GetSDAbsolutePath();
    }

    public static String GetDataPath()
    {
        return Utile.GetDataPath();
    }

    public static String GetDataAbsolutePath()
    {
        return Utile.GetDataAbsolutePath();
    }

    /**
     * Builds a pipe-delimited key:value report of the internal data partition, for example
     * "state:|path:/data|absolutePath:/data|availableBytes:1048576|totalBytes:4194304". The state
     * key is always empty here because no storage state is read for this directory. On failure
     * only "state:|throwable:<exception>" comes back, so callers must check for the throwable key
     * before parsing sizes.
     */
    public static String GetDataStatFs()
    {
        String state = "";
        String path = "";
        String absolutePath = "";
        long availableBytes = 0;
        long totalBytes = 0;
        boolean statSuccess = false;
        String throwable = "";

        try
        {
            File file = Environment.getDataDirectory();
            path = file.getPath();
            absolutePath = file.getAbsolutePath();

            // StatFs reads the figures once when it is built; availableBytes counts only the space
            // an app may use, which can be less than the free space of the partition.
            StatFs statFs = new StatFs(path);
            availableBytes = statFs.getAvailableBytes();
            totalBytes = statFs.getTotalBytes();

            // Set only after both sizes are read, so an exception at any earlier point selects the
            // error format below, even if path was already filled in.
            statSuccess = true;
        }
        catch (Throwable e)
        {
            if (Utile.isDebug()) {
                Utile.LogError(TAG, "GetDataStatFs, Throwable: " + e.toString());
            }

            throwable = e.toString();
        }

        String stat;
        if (statSuccess)
        {
            stat = "state:" + state;
            stat += "|path:" + path;
            stat += "|absolutePath:" + absolutePath;
            stat += "|availableBytes:" + availableBytes;
            stat += "|totalBytes:" + totalBytes;
        }
        else
        {
            stat = "state:" + state;
            stat += "|throwable:" + throwable;
        }

        if (Utile.isDebug()) {
            Utile.LogDebug(TAG, "GetDataStatFs, stat: " + stat);
        }

        return stat;
    }

    /**
     * Same report format as GetDataStatFs, but for shared external storage; state holds
     * getExternalStorageState, so a caller can tell an unmounted volume from a failure.
     */
    public static String GetSDStatFs()
    {
        String state = "";
        String path = "";
        String absolutePath = "";
        long availableBytes = 0;
        long totalBytes = 0;
        boolean statSuccess = false;
        String throwable = "";

        try
        {
            state = Environment.getExternalStorageState();
            // When the volume is not mounted nothing throws and statSuccess stays false, so the
            // result is the state with an empty throwable, for example "state:removed|throwable:".
            if (state.equals(Environment.MEDIA_MOUNTED))
            {
                File file = Environment.getExternalStorageDirectory();
                path = file.getPath();
                absolutePath = file.getAbsolutePath();

                StatFs statFs = new StatFs(path);
                availableBytes = statFs.getAvailableBytes();
                totalBytes = statFs.getTotalBytes();

                statSuccess = true;
            }
        }
        catch (Throwable e)
        {
            if (Utile.isDebug()) {
                Utile.LogError(TAG, "GetSDStatFs, Throwable: " + e.toString());
            }

            throwable = e.toString();
        }

        String stat;
        if (statSuccess)
        {
            stat = "state:" + state;
            stat += "|path:" + path;
            stat += "|absolutePath:" + absolutePath;
            stat += "|availableBytes:" + availableBytes;
            stat += "|totalBytes:" + totalBytes;
        }
        else
        {
            stat = "state:" + state;
            stat += "|throwable:" + throwable;
        }

        if (Utile.isDebug()) {
            Utile.LogDebug(TAG, "GetSDStatFs, stat: " + stat);
        }

        return stat;
    }

    /**
     * Returns the raw availMem field without the Utile.MB scaling that GetFreeMemory applies, so
     * the two results are in different units.
     */
    public static long GetTelPhoneDevice(@NonNull Activity unityActivity)
    {
        return Utile.GetMemoryInfo(unityActivity).availMem;
    }

    /*
     * MB
     */
    public static long GetFreeMemory(@NonNull Activity unityActivity)
    {
        // availMem is multiplied by Utile.MB and rounded to the nearest whole number;
        // GetTotalMemory does the same with totalMem, so the two results share a unit.
        return Math.round(Utile.GetMemoryInfo(unityActivity).availMem * Utile.MB);
    }

    /*
     * MB
     */
    public static long GetTotalMemory(@NonNull Activity unityActivity)
    {
        return Math.round(Utile.GetMemoryInfo(unityActivity).totalMem * Utile.MB);
    }

    /**
     * Returns the language code of the JVM default locale, for example "en", or an empty string if
     * reading it fails.
     */
    public static String getCurrentLanguage(){
        try {
            return Locale.getDefault().getLanguage();
        } catch (Throwable e) {
            return "";
        }
    }

    /**
     * Returns the country code of the default locale, for example "US"; a locale with no country
     * gives an empty string, just as a failure does.
     */
    public static String getCountry(){
        try {
            return Locale.getDefault().getCountry();
        } catch (Throwable e) {
            return "";
        }
    }

    /**
     * Exit runs in three independent steps so that a failure in one does not stop the next. First
     * it reports the call through SDKReportClient.MUFSend with the class and method names, then it
     * calls Utile.onExit. Last it calls MobaGameMainActivity.SendTag2Activity for two activity
     * classes, with 6 * 1000 and 600 as the second argument.
     */
    public static void ExitGame(@NonNull Activity unityActivity)
    {
        Log.d(TAG, "ExitGame");

        try
        {
            Map<String, String> dMap = new HashMap<>();
            dMap.put("className", AndroidUtile.class.toString());
            dMap.put("methodName", "ExitGame");
            // The "rank" entry names the map's other two keys in comma-separated order; ReStart
            // and ReStartNew build the same three entries.
            dMap.put("rank", "className,methodName");
            SDKReportClient.MUFSend("Java", dMap);
        }
        catch (Throwable e)
        {
            Log.e(TAG, "ExitGame, Throwable 1: " + e.toString());
        }

        // 退出游戏
        Utile.onExit(unityActivity);

        try {
            MobaGameMainActivity.SendTag2Activity(unityActivity, 6 * 1000, MobaGameUnityActivity.class);
            MobaGameMainActivity.SendTag2Activity(unityActivity, 600, MobaGameMainActivityWithExtractor.class);
        } catch (Throwable e) {
            Log.e(TAG, "ExitGame, Throwable 2: " + e.toString());
        }
    }

    /**
     * Commits the player-prefs SharedPreferences file named after the package, reports the call,
     * then calls MobaGameMainActivity.SendTag2Activity for MobaGameUnityActivity with 3 * 1000 as
     * the second argument. Each step has its own try, so a failing report never blocks the restart
     * request.
     */
    public static void ReStart(@NonNull Activity unityActivity,int delayS)
    {
        Log.d(TAG, "ReStart, delay: " + delayS);

        try {
            // The file name is the package name followed by ".v2.playerprefs", for example
            // "com.example.game.v2.playerprefs"; commit() blocks until it finishes, so this step
            // completes before the report and the restart request run.
            SharedPreferences prefs = unityActivity.getSharedPreferences(unityActivity.getPackageName() + ".v2.playerprefs", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.commit();
        } catch (Throwable e) {
            Log.e(TAG, "ReStart, commit SharedPreferences to disk, Throwable: " + e.toString());
        }

        try
        {
            Map<String, String> dMap = new HashMap<>();
            dMap.put("className", AndroidUtile.class.toString());
            dMap.put("methodName", "ReStart");
            dMap.put("rank", "className,methodName");
            SDKReportClient.MUFSend("Java", dMap);

        }
        catch (Throwable e)
        {
            Log.e(TAG, "ReStart, Throwable 1: " + e.toString());
        }

        try
        {
            MobaGameMainActivity.SendTag2Activity(unityActivity, 3 * 1000, MobaGameUnityActivity.class);
        }
        catch (Throwable e)
        {
            Log.e(TAG, "ReStart, Throwable 2: " + e.toString());
        }
    }

    /**
     * Same three steps as ReStart, but the final requests go through Utile.SendTag2Activity: first
     * MobaGameMainActivityWithExtractor with 3 * 1000, then MobaGameUnityActivity with 6 * 1000.
     * Its log lines and report entries carry the ReStart name, so they read the same as those from
     * ReStart.
     */
    public static void ReStartNew(@NonNull Activity unityActivity,int delayS)
    {
        Log.d(TAG, "ReStart, delay: " + delayS);

        try {
            SharedPreferences prefs = unityActivity.getSharedPreferences(unityActivity.getPackageName() + ".v2.playerprefs", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.commit();
        } catch (Throwable e) {
            Log.e(TAG, "ReStart, commit SharedPreferences to disk, Throwable: " + e.toString());
        }

        try
        {
            Map<String, String> dMap = new HashMap<>();
            dMap.put("className", AndroidUtile.class.toString());
            dMap.put("methodName", "ReStart");
            dMap.put("rank", "className,methodName");
            SDKReportClient.MUFSend("Java", dMap);

        }
        catch (Throwable e)
        {
            Log.e(TAG, "ReStart, Throwable 1: " + e.toString());
        }

        try
        {
            Utile.SendTag2Activity(unityActivity, 3 * 1000, MobaGameMainActivityWithExtractor.class);
            Utile.SendTag2Activity(unityActivity, 6 * 1000, MobaGameUnityActivity.class);

        }
        catch (Throwable e)
        {
            Log.e(TAG, "ReStart, Throwable 2: " + e.toString());
        }
    }

    public static String GetTelephonyDeviceID(@NonNull Activity unityActivity)
    {
        String result = "";
        return result;
    }

    public static String GetAllTask(@NonNull Activity unityActivity, boolean isInit)
    {
        String result = "";
        return result;
    }

    public static String GetMacAddress(@NonNull Activity unityActivity)
    {
        String result = "";
        return result;
    }

    public static String GetCPU(@NonNull Activity unityActivity)
    {
        return Utile.GetCPU();
    }

    public static String GetABI(@NonNull Activity unityActivity)
    {
        return Utile.getABI();
    }

    /*
     * 当前进程的私有脏内存，MB
     */
    public static float GetMemory(@NonNull Activity unityActivity)
    {
        // Reports private dirty memory for this process only. getProcessMemoryInfo returns one
        // entry per pid passed, so index 0 is this process. getTotalPrivateDirty is in kilobytes,
        // so 204800 becomes 200.0, and any failure, including a missing service, gives -1.0.
        float memory;

        try
        {
            int myPid = android.os.Process.myPid();
            ActivityManager activityManager = (ActivityManager) unityActivity.getSystemService(Context.ACTIVITY_SERVICE);
            memory = activityManager.getProcessMemoryInfo(new int[]{myPid})[0].getTotalPrivateDirty() / 1024.0F;
        }
        catch (Throwable e)
        {
            if (Utile.isDebug()) {
                Utile.LogError(TAG, "GetMemory, Exception: " + e.toString());
            }
            memory = -1.0F;
        }

        return memory;
    }

    /**
     * Accepts directory entries named "cpu" followed only by digits, the per-core nodes in the CPU
     * sysfs folder. Trace: "cpu0" and "cpu12" pass, while "cpufreq" and "cpuidle" fail at the
     * first non-digit after index 3. A bare "cpu" passes because the digit loop never runs, and
     * "online" fails the prefix test.
     */
    private static final FileFilter CPU_FILTER = new FileFilter()
    {
        @Override
        public boolean accept(File pathname) {
            String path = pathname.getName();
            if (path.startsWith("cpu")) {
                for (int i = 3; i < path.length(); i++) {
                    if (path.charAt(i) < '0' || path.charAt(i) > '9') {
                        return false;
                    }
                }
                return true;
            }
            return false;
        }
    };

    /**
     * Counts the per-core entries that match CPU_FILTER. listFiles returns null when the folder
     * cannot be read, which surfaces as the caught NullPointerException. Every failure keeps the
     * default of 1, so callers can always size arrays and loops on the result.
     */
    public static int getNumberOfCPUCores()
    {
        int cores = 1;

        try
        {
            cores = new File("/sys/devices/system/cpu/").listFiles(CPU_FILTER).length;
        }
        catch (SecurityException e)
        {
            if (Utile.isDebug()) {
                Utile.LogError(TAG, "getNumberOfCPUCores, SecurityException: " + e.toString());
            }
        }
        catch (NullPointerException e)
        {
            if (Utile.isDebug()) {
                Utile.LogError(TAG, "getNumberOfCPUCores, NullPointerException: " + e.toString());
            }
        }
        catch (Throwable e)
        {
            if (Utile.isDebug()) {
                Utile.LogError(TAG, "getNumberOfCPUCores, Throwable: " + e.toString());
            }
        }

        return cores;
    }

    /**
     * Returns the highest cpuinfo_max_freq read over cores 0, 1, 2 and so on, never less than the
     * starting 1000000. Example: cores reading 1800000 and 2400000 give 2400000, while cores all
     * reading 900000 give 1000000. The loop stops at the first core whose file is missing, so
     * cores after such a gap are not read.
     */
    public static int GetMaxCpusFreq()
    {
        int freq = 1000000;

        int cores = getNumberOfCPUCores();
        for (int i = 0; i < cores; i++)
        {
            String path = "/sys/devices/system/cpu/cpu" + i + "/cpufreq/cpuinfo_max_freq";
            File file = new File(path);
            if (file.exists())
            {
                int cpuInfoFreq = 0;
                FileReader fileReader = null;
                BufferedReader bufferedReader = null;
                try
                {
                    fileReader = new FileReader(path);
                    bufferedReader = new BufferedReader(fileReader);
                    // readLine returns null for an empty file, and the resulting
                    // NullPointerException from trim lands in the Throwable catch, so that core is
                    // skipped like an unreadable one.
                    cpuInfoFreq = Integer.parseInt(bufferedReader.readLine().trim());
                    if (cpuInfoFreq > freq) {
                        freq = cpuInfoFreq;
                    }
                }
                catch (FileNotFoundException e)
                {
                    if (Utile.isDebug()) {
                        Utile.LogError(TAG, "GetMaxCpusFreq, FileNotFoundException: " + e.toString());
                    }
                }
                catch (IOException e)
                {
                    if (Utile.isDebug()) {
                        Utile.LogError(TAG, "GetMaxCpusFreq, IOException: " + e.toString());
                    }
                }
                catch (Throwable e)
                {
                    if (Utile.isDebug()) {
                        Utile.LogError(TAG, "GetMaxCpusFreq, Throwable: " + e.toString());
                    }
                }

                // The readers are closed after the try so they close on both success and failure;
                // errors while closing are ignored because the value has already been taken.
                if (bufferedReader != null)
                {
                    try
                    {
                        bufferedReader.close();
                    }
                    catch (Throwable e) {}
                }
                if (fileReader != null)
                {
                    try
                    {
                        fileReader.close();
                    }
                    catch (Throwable e) {}
                }
            }
            else
            {
                break;
            }
        }

        return freq;
    }

    /**
     * Returns one entry per core counted by getNumberOfCPUCores, each holding that core's
     * cpuinfo_max_freq as printed by a cat child process. An entry stays 0 when that core's read
     * failed, and so does every entry after the first missing file. For example, {1800000,
     * 1800000, 0, 0} means only the first two cores could be read.
     */
    public static long[] GetCpusAllCoreFreq() {

        int cores = getNumberOfCPUCores();
        // Sized before any read, so the length always equals the core count even when later reads
        // fail.
        long []freqS = new long[cores];

        for (int i = 0; i < cores; i++) {

            String path = "/sys/devices/system/cpu/cpu" + i + "/cpufreq/cpuinfo_max_freq";
            File file = new File(path);
            //文件不存在，不再继续
            if (!file.exists()) {
                break;
            }

            //开一个进程
            Process process = null;
            BufferedReader bufferedReader = null;

            try {
                //通过 cat 指令读取文件
                process = new ProcessBuilder("/system/bin/cat", file.getPath()).start();
                //open input stream
                bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                //读取并写到数组里
                long current_freq = Long.parseLong(bufferedReader.readLine().trim());
                // Takes the first line printed by the cat process; output that is empty or not a
                // number makes parsing throw, which leaves this entry at 0.
                freqS[i] = current_freq;
            } catch (FileNotFoundException e) {
                if (Utile.isDebug()) {
                    Utile.LogError(TAG, "GetCpusAllCoreFreq, FileNotFoundException: " + e.toString());
                }
            }catch (IOException e) {
                if (Utile.isDebug()) {
                    Utile.LogError(TAG, "GetCpusAllCoreFreq, IOException: " + e.toString());
                }
            } catch (Throwable e) {
                if (Utile.isDebug()) {
                    Utile.LogError(TAG, "GetCpusAllCoreFreq, Throwable: " + e.toString());
                }
            }
            if (bufferedReader != null)
            {
                try
                {
                    bufferedReader.close();
                }
                catch (Throwable e) {}

            }
        }
        return freqS;
    }

    /**
     * Reads only core 0's cpuinfo_max_freq and returns 1600000 when it cannot be read or parsed;
     * unlike GetMaxCpusFreq it applies no floor, so a reading of 1200000 is returned as it is.
     */
    public static int getMaxCpuFreq()
    {
        int freq = 1600000;

        FileReader fileReader = null;
        BufferedReader bufferedReader = null;
        try
        {
            fileReader = new FileReader("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq");
            bufferedReader = new BufferedReader(fileReader);
            freq = Integer.parseInt(bufferedReader.readLine().trim());
        }
        catch (FileNotFoundException e)
        {
            if (Utile.isDebug()) {
                Utile.LogError(TAG, "getMaxCpuFreq, FileNotFoundException: " + e.toString());
            }
        }
        catch (IOException e)
        {
            if (Utile.isDebug()) {
                Utile.LogError(TAG, "getMaxCpuFreq, IOException: " + e.toString());
            }
        }
        catch (Throwable e)
        {
            if (Utile.isDebug()) {
                Utile.LogError(TAG, "getMaxCpuFreq, Throwable: " + e.toString());
            }
        }

        if (bufferedReader != null)
        {
            try
            {
                bufferedReader.close();
            }
            catch (Throwable e) {}

        }
        if (fileReader != null)
        {
            try
            {
                fileReader.close();
            }
            catch (Throwable e) {}
        }

        return freq;
    }

    /**
     * 获取总硬盘空间大小，单位：MB
     */
    public static long GetTotalDiskSpace()
    {
        // Total size of the internal data partition: getTotalBytes scaled by Utile.MB and rounded.
        // If StatFs fails, the starting value 1024 is rounded and returned without any scaling.
        float space = 1024;
        try
        {
            File file = Environment.getDataDirectory();
            StatFs statFs = new StatFs(file.getPath());

            space = statFs.getTotalBytes() * Utile.MB;
        }
        catch (Throwable e)
        {
            if (Utile.isDebug()) {
                Utile.LogError(TAG, ", GetTotalDiskSpace, Throwable: " + e.toString());
            }
        }
        return Math.round(space);
    }

    /**
     * 获取可用硬盘空间大小，单位：MB
     */
    public static long GetFreeDiskSpace()
    {
        // Same as GetTotalDiskSpace but with getAvailableBytes, the space an app can still use;
        // 1024 comes back when StatFs fails.
        float space = 1024;
        try
        {
            File file = Environment.getDataDirectory();
            StatFs statFs = new StatFs(file.getPath());

            space = statFs.getAvailableBytes() * Utile.MB;
        }
        catch (Throwable e)
        {
            if (Utile.isDebug()) {
                Utile.LogError(TAG, ", GetFreeDiskSpace, Throwable: " + e.toString());
            }
        }
        return Math.round(space);
    }

    public static void WakeLock(Context unityActivity){
        Utile.WakeLock(unityActivity);
    }
    public static void UNLock(){
        Utile.WakeUnLock();
    }

    /**
     * 获取屏幕宽度
     */
    public static int GetScreenWidth(@NonNull Context context) {
        // Returns the full physical width in pixels from getRealSize, which includes areas such as
        // system bars; the result is always that real size, or 0 after any failure. The width
        // follows the current rotation, so it swaps with GetScreenHeight when the device turns.
        int width = 0;
        try
        {
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            width = display.getWidth();

            Point realSize = new Point();
            display.getRealSize(realSize);
            width = realSize.x;
        }
        catch (Throwable e)
        {
            if (Utile.isDebug()) {
                Utile.LogError(TAG, ", GetScreenWidth, Throwable: " + e.toString());
            }
            width = 0;
        }

        return width;
    }

    /**
     * 获取屏幕高度
     */
    public static int GetScreenHeight(@NonNull Context context) {
        // Height counterpart of GetScreenWidth: the real-size y of the default display in pixels,
        // or 0 on failure.
        int height = 0;
        try
        {
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            height = display.getHeight();

            Point realSize = new Point();
            display.getRealSize(realSize);
            height = realSize.y;
        }
        catch (Throwable e)
        {
            if (Utile.isDebug()) {
                Utile.LogError(TAG, ", GetScreenHeight, Throwable: " + e.toString());
            }
            height = 0;
        }

        return height;
    }

    /**
     * Finds the platform status_bar_height dimension by reflection on the internal resource class.
     * It converts that to pixels with the system resources, then to density-independent units with
     * px2dip. If any reflective step fails, the inner catch keeps the starting value 38, which is
     * then returned. 0 comes back only when the outer block throws.
     */
    public static int GetStatusBarHeight(@NonNull Context context) {

        try {
            int statusBarHeight = 38;

            try {
                Class<?> c = null;

                Object obj = null;

                Field field = null;

                int statusBarHeightId = 0;

                c = Class.forName("com.android.internal.R$dimen");

                obj = c.newInstance();

                field = c.getField("status_bar_height");

                // The field holds a resource id; it is read through its string form and parsed
                // back to an int before the pixel size is looked up.
                statusBarHeightId = Integer.parseInt(field.get(obj).toString());

                statusBarHeight = Resources.getSystem().getDimensionPixelSize(statusBarHeightId);

                statusBarHeight = px2dip(context, statusBarHeight);

            } catch (Exception e1) {

                e1.printStackTrace();

            }

            Utile.LogError(TAG, ", GetStatusBarHeight, status_bar_height: " + statusBarHeight);

            return statusBarHeight;
        } catch (Throwable e) {
            if (Utile.isDebug()) {
                Utile.LogError(TAG, ", GetStatusBarHeight, error: " + e.toString());
            }
            return 0;
        }
    }

    /**
     * Converts pixels to density-independent units and rounds to the nearest whole value. For
     * example, 75 px at density 2.0 gives 37.5 + 0.5 = 38.0, cast to 38, and 96 px at density 3.0
     * gives 32.5, cast to 32. The cast truncates, so the added 0.5 does the rounding for positive
     * inputs.
     */
    public static int px2dip(Context context, float pxValue) {

        float scale = context.getResources().getDisplayMetrics().density;

        return (int) (pxValue / scale + 0.5f);

    }

    /**
     * 获取屏幕密度
     * @see android.util.DisplayMetrics#density
     */
    public static float GetScreenDensity(@NonNull Context context)
    {
        // Returns DisplayMetrics.density, the factor from density-independent units to pixels, for
        // example 2.75; a zero or negative density and any failure both give 0.0, so callers can
        // treat 0 as unavailable.
        float density = 0.0F;

        try
        {
            DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
            density = displayMetrics.density;
            if (density > 0.0F)
            {
                return density;
            }
        }
        catch (Throwable e)
        {
            if (Utile.isDebug()) {
                Utile.LogError(TAG, ", GetScreenDensity, error: " + e.toString());
            }
        }

        return 0.0F;
    }

    /**
     * 发送邮件
     */
    public static void sendEmail(@NonNull String receiver, @NonNull String content, @NonNull Activity unityActivity)
    {
        // Opens a mailto: intent for the receiver with the content as body text; with
        // ACTION_SENDTO only apps that handle mailto links are offered. If none is installed,
        // startActivity throws ActivityNotFoundException into the catch, so outside debug mode the
        // call simply does nothing.
        try
        {
            Uri uri = Uri.parse("mailto:" + receiver);
            Intent Email = new Intent(Intent.ACTION_SENDTO,uri);
            Email.putExtra(Intent.EXTRA_TEXT, content);
            unityActivity.startActivity(Email);
        }
        catch (Throwable e)
        {
            if (Utile.isDebug()) {
                Utile.LogError(TAG, "sendEmail, error: " + e.toString());
            }
        }
    }

    /**
     * Opens the URL in one named browser activity. setClassName makes the intent explicit, so if
     * that package or class is absent, startActivity throws and the catch absorbs it, with no
     * fallback to another browser.
     */
    public static void OpenBrowser(@NonNull Activity unityActivity, @NonNull String targetUrl, @NonNull String browserPackage, @NonNull String browserClass)
    {
        try
        {
            Uri uri = Uri.parse(targetUrl);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.setClassName(browserPackage, browserClass);
            unityActivity.startActivity(intent);
        }
        catch (Throwable e)
        {
            if (Utile.isDebug()) {
                Utile.LogError(TAG, "OpenBrowser, error: " + e.toString());
            }
        }
    }

    /**
     * 拷贝文本内容到剪贴板
     */
    public static void CopyTextToClipboard(@NonNull final Activity activity, @NonNull final String copyText) {
        // The clipboard is set on the UI thread through runOnUiThread, with the fixed clip label
        // "data". The try here covers only the posting; anything the Runnable throws happens later
        // on the UI thread, outside this catch.
        try
        {
            activity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    ClipboardManager clipboardManager = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("data", copyText);
                    clipboardManager.setPrimaryClip(clip);
                }
            });
        } catch (Throwable e) {
            if (Utile.isDebug()) {
                Utile.LogError(TAG, "CopyTextToClipboard, error: " + e.toString());
            }
        }
    }

    /**
     * Reads the installed version code of the Google Play services package; 0 means it could not
     * be read, including when the package is not installed, because getPackageInfo then throws
     * NameNotFoundException into the catch.
     */
    public static int GetGooglePlayServicesVersionCode(@NonNull Activity unityActivity) {
        int googlePlayServicesVersionCode = 0;

        try
        {
            PackageManager packageManager = unityActivity.getPackageManager();
            String packageName = "com.google.android.gms";
            int flags = 0;
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, flags);
            googlePlayServicesVersionCode = packageInfo.versionCode;

        }
        catch (Throwable e)
        {
            if (Utile.isDebug()) {
                Utile.LogError(TAG, ", GetGooglePlayServicesVersionCode, error: " + e.toString());
            }
        }

        return googlePlayServicesVersionCode;
    }

    /**
     * Returns the user-visible release string, for example "13"; getAndroidVersionCode below
     * returns the API level as an int, for example 33, and getAndroidBuildVersion returns the
     * build ID string.
     */
    public static String getAndroidVersion(){
        String version = "";
        try {
            version = android.os.Build.VERSION.RELEASE;
            return version;
        } catch (Throwable e) {
            if (Utile.isDebug()) {
                Utile.LogError(TAG, ", getAndroidVersion, error: " + e.toString());
            }
            return version;
        }
    }

    public static int getAndroidVersionCode(){
        int version = 0;
        try {
            version = android.os.Build.VERSION.SDK_INT;
            return version;
        } catch (Throwable e) {
            if (Utile.isDebug()) {
                Utile.LogError(TAG, ", getAndroidVersionCode, error: " + e.toString());
            }
            return version;
        }
    }


    public static String getAndroidBuildVersion(){
        String buildVersion = "";
        try {
            buildVersion = android.os.Build.ID;
            return buildVersion;
        } catch (Throwable e) { 
            if (Utile.isDebug()) {
                Utile.LogError(TAG, ", getAndroidVersion, error: " + e.toString());
            }
            return buildVersion;
        }
    }

    /**
     * Reads versionName from this app's own PackageInfo; only NameNotFoundException is caught, and
     * it leads to an empty string.
     */
    public static String GetAPKVersionName(Activity activity) {
        try {
            PackageManager packageManager = activity.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(activity.getPackageName(), 0);
            return packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Reads the int versionCode field of this app's PackageInfo, or 0 when the package lookup
     * fails.
     */
    public static int GetAPKVersionCode(Activity activity) {
        try {
            PackageManager packageManager = activity.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(activity.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Sets one audio stream to a percentage of its maximum. percent is clamped to 0..100, then
     * scaled and rounded: 50% of a maximum of 15 gives 50 * 15 / 100 + 0.5 = 8.0, so index 8, and
     * 33% of 7 gives 2.81, so index 2. type picks the stream: 1 voice call, 2 system, 3 ring, 4
     * music, 5 alarm; any other value changes nothing. FLAG_PLAY_SOUND plays the feedback tone of
     * the change.
     */
    public static void ChangeSoundVolume(@NonNull Activity unityActivity, int type, int percent) {

        if (percent < 0){
            percent = 0;
        }

        if (percent > 100){
            percent = 100;
        }

        try {
            AudioManager amanager = (AudioManager) unityActivity.getSystemService(Context.AUDIO_SERVICE);

            switch (type)
            {
                case 1:
                    amanager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, (int)(percent * (float)amanager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL) / 100.0f + 0.5f), AudioManager.FLAG_PLAY_SOUND);
                    break;

                case 2:
                    amanager.setStreamVolume(AudioManager.STREAM_SYSTEM, (int)(percent * (float)amanager.getStreamMaxVolume(AudioManager.STREAM_SYSTEM) / 100.0f + 0.5f), AudioManager.FLAG_PLAY_SOUND);
                    break;

                case 3:
                    amanager.setStreamVolume(AudioManager.STREAM_RING, (int)(percent * (float)amanager.getStreamMaxVolume(AudioManager.STREAM_RING) / 100.0f + 0.5f), AudioManager.FLAG_PLAY_SOUND);
                    break;

                case 4:
                    amanager.setStreamVolume(AudioManager.STREAM_MUSIC, (int)(percent * (float)amanager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 100.0f + 0.5f), AudioManager.FLAG_PLAY_SOUND);
                    break;

                case 5:
                    amanager.setStreamVolume(AudioManager.STREAM_ALARM, (int)(percent * (float)amanager.getStreamMaxVolume(AudioManager.STREAM_ALARM) / 100.0f + 0.5f), AudioManager.FLAG_PLAY_SOUND);
                    break;
            }
        }
        catch (Throwable e)
        {
            if (Utile.isDebug())
            {
                Utile.LogError(TAG, "ChangeSoundVolume, Exception: " + e.toString());
            }
        }
    }

    /**
     * Returns the volume as a fraction of the stream maximum, from 0.0 to 1.0, not as a
     * percentage: index 8 of 15 gives 0.533. type uses the same 1 to 5 mapping as
     * ChangeSoundVolume. For any other type the starting values stay, so the result is -1 / 100 =
     * -0.01. Failures return 0.
     */
    public static float GetSoundVolume(@NonNull Activity unityActivity, int type)
    {
        float percent;

        try
        {
            AudioManager amanager = (AudioManager) unityActivity.getSystemService(Context.AUDIO_SERVICE);

            int volume = -1;

            int max_volume = 100;

            switch (type)
            {
                case 1:
                    volume = amanager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
                    max_volume = amanager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
                    break;

                case 2:
                    volume = amanager.getStreamVolume(AudioManager.STREAM_SYSTEM);
                    max_volume = amanager.getStreamMaxVolume(AudioManager.STREAM_SYSTEM);
                    break;

                case 3:
                    volume = amanager.getStreamVolume(AudioManager.STREAM_RING);
                    max_volume = amanager.getStreamMaxVolume(AudioManager.STREAM_RING);
                    break;

                case 4:
                    volume = amanager.getStreamVolume(AudioManager.STREAM_MUSIC);
                    max_volume = amanager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                    break;

                case 5:
                    volume = amanager.getStreamVolume(AudioManager.STREAM_ALARM);
                    max_volume = amanager.getStreamMaxVolume(AudioManager.STREAM_ALARM);
                    break;
            }

            // Guards the division, so a stream reporting a maximum of 0 reads as 0.
            if (max_volume > 0)
            {
                percent = volume / (float) max_volume;
            }
            else
            {
                percent = 0;
            }

            return percent;
        }
        catch (Throwable e)
        {
            if (Utile.isDebug())
            {
                Utile.LogError(TAG, "GetSoundVolume, Exception: " + e.toString());
            }
            percent = 0;
        }
        return  percent;
    }

    /*
     * 已更新的系统应用或非系统应用返回 true
     */
    public static boolean filterApp(ApplicationInfo info)
    {
        // An updated system app returns true here even though FLAG_SYSTEM is also set on it; the
        // second test is reached only for apps without the updated flag.
        if ((info.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0)
        {
            return true;
        }
        return (info.flags & ApplicationInfo.FLAG_SYSTEM) == 0;
    }

    /**
     * Created and registered once, by the first OnRegiesterBatteryInfoReceiver call, and reused by
     * later calls; nothing in this class unregisters it.
     */
    private static AndroidUtile.PowerConnectionReceiver mPowerConnectionReceiver;

    /**
     * Shared ACTION_BATTERY_CHANGED filter, created lazily by whichever battery method runs first.
     */
    private static IntentFilter mBatteryChangedIntentFilter;

    /**
     * Unity game object that receives OnReceiveBatteryInfo messages; it is empty until
     * registration, and while it is empty, incoming battery events are dropped.
     */
    private static String mBatteryInfoGameObjectName = "";

    /**
     * Reused for every message; each send overwrites all five keys, so nothing from an earlier
     * event survives.
     */
    private static JSONObject mBatteryInfoJson;

    /**
     * Last status and level sent to Unity, where UNKNOWN and -1 mean nothing has been sent yet;
     * each new event is compared with them to decide whether to send.
     */
    private static int tempBatteryStatus = BatteryManager.BATTERY_STATUS_UNKNOWN;

    private static int tempBatteryLevel = -1;

    /**
     * Reads the level from the sticky ACTION_BATTERY_CHANGED broadcast. registerReceiver with a
     * null receiver registers nothing and returns the last such broadcast, so the call can be
     * repeated freely. The raw EXTRA_LEVEL is returned, which is relative to EXTRA_SCALE rather
     * than a normalized percentage; 0 means unavailable.
     */
    public static int GetBatteryLevel(@NonNull Activity unityActivity)
    {
        int batteryLevel = 0;

        try
        {
            if (mBatteryChangedIntentFilter == null)
            {
                mBatteryChangedIntentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            }
            Intent batteryIntent = unityActivity.registerReceiver(null, mBatteryChangedIntentFilter);

            if (batteryIntent != null)
            {
                batteryLevel = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
            }
        }
        catch (Throwable e)
        {
            if (Utile.isDebug())
            {
                Utile.LogError(TAG, "GetBatteryLevel, Exception: " + e.toString());
            }
        }

        return batteryLevel;
    }

    /**
     * Counts both charging and full as charging, so a device at full charge on the charger gives
     * true; a missing broadcast or status gives false.
     */
    public static boolean GetBatteryChargingState(@NonNull Activity unityActivity)
    {
        boolean isCharging = false;

        try
        {
            if (mBatteryChangedIntentFilter == null)
            {
                mBatteryChangedIntentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            }

            Intent batteryIntent = unityActivity.registerReceiver(null, mBatteryChangedIntentFilter);

            if (batteryIntent != null)
            {
                int batteryStatus = batteryIntent.getIntExtra(BatteryManager.EXTRA_STATUS, 0);

                if ((batteryStatus == BatteryManager.BATTERY_STATUS_CHARGING) || (batteryStatus == BatteryManager.BATTERY_STATUS_FULL))
                {
                    isCharging = true;
                }
            }
        }
        catch (Throwable e)
        {
            if (Utile.isDebug())
            {
                Utile.LogError(TAG, "GetBatteryChargingState, Exception: " + e.toString());
            }
        }

        return isCharging;
    }

    /**
     * Registers the shared PowerConnectionReceiver only on the first call; later calls just change
     * the target game object, so only one Unity object receives battery messages at a time.
     * Because ACTION_BATTERY_CHANGED is sticky, registering delivers the current state straight
     * away, and it then passes through OnReceiveBatteryInfo.
     */
    public static void OnRegiesterBatteryInfoReceiver(@NonNull Context context, @NonNull String gameObjectName)
    {
        if (Utile.isDebug())
        {
            Utile.LogDebug(TAG, "OnRegiesterBatteryInfoReceiver, gameObjectName: " + gameObjectName);
        }

        try
        {
            if (mPowerConnectionReceiver == null)
            {
                mPowerConnectionReceiver = new AndroidUtile.PowerConnectionReceiver();
                if (mBatteryChangedIntentFilter == null)
                {
                    mBatteryChangedIntentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
                }
                context.registerReceiver(mPowerConnectionReceiver, mBatteryChangedIntentFilter);
            }

            mBatteryInfoGameObjectName = gameObjectName;
        }
        catch (Throwable e)
        {
            if (Utile.isDebug())
            {
                Utile.LogError(TAG, "OnRegiesterBatteryInfoReceiver, Exception: " + e.toString());
            }
        }
    }

    /**
     * Sends battery data to Unity only when something meaningful has changed. A message goes out
     * on the first event and on any status change. It also goes out when the level moves 5 points
     * or more from the last level sent, or when the level is 20 or 21 and differs from it. Trace
     * with a last sent level of 30: 27 is skipped, 25 is sent and becomes the new reference, and a
     * later drop from 24 to 21 is sent though it is only 3 points away.
     */
    public static void OnReceiveBatteryInfo(@NonNull Context context, @NonNull Intent batteryIntent)
    {
        if (mBatteryInfoGameObjectName != null && !mBatteryInfoGameObjectName.isEmpty())
        {
            try
            {
                int batteryStatus = batteryIntent.getIntExtra(BatteryManager.EXTRA_STATUS, 0);
                int batteryLevel = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);

                boolean sendDataMessage = false;

                // 判断充电状态
                if (tempBatteryStatus == BatteryManager.BATTERY_STATUS_UNKNOWN){
                    sendDataMessage = true;
                    // If the reported status is itself UNKNOWN, storing it keeps the first-event
                    // state, so the next event counts as a change again.
                    tempBatteryStatus = batteryStatus;

                } else {
                    if (tempBatteryStatus == batteryStatus){

                    } else {
                        sendDataMessage = true;
                        tempBatteryStatus = batteryStatus;
                    }
                }

                // 判断是否变化5个以上 或者达到20
                if (tempBatteryLevel == -1){
                    // 初次记录
                    sendDataMessage = true;
                    tempBatteryLevel = batteryLevel;
                } else {
                    // 记录电量
                    if (Math.abs(tempBatteryLevel - batteryLevel) < 5){
                        // 数据变化没有5%
                        if ((batteryLevel == 20) || (batteryLevel == 21)){
                            if (tempBatteryLevel == batteryLevel){

                            } else {
                                sendDataMessage = true;
                                tempBatteryLevel = batteryLevel;
                            }
                        }
                    } else {
                        // 数据变化大于5%
                        sendDataMessage = true;
                        // The stored level moves only when a message is sent, so small drifts add
                        // up: 29, 28, 27 and 26 are all measured against 30 until 25 reaches the
                        // threshold.
                        tempBatteryLevel = batteryLevel;
                    }
                }

                if (sendDataMessage){
                    try
                    {
                        if (mBatteryInfoJson == null)
                        {
                            mBatteryInfoJson = new JSONObject();
                        }
                        // Every value is stored as a string, and scale, health and plugged are
                        // read only when sending; the JSON looks like
                        // {"status":"2","level":"57","scale":"100","health":"2","plugged":"1"}.
                        mBatteryInfoJson.put("status", String.valueOf(batteryStatus));
                        mBatteryInfoJson.put("level", String.valueOf(batteryLevel));
                        int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, 0);
                        int health = batteryIntent.getIntExtra(BatteryManager.EXTRA_HEALTH, 0);
                        int plugged = batteryIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
                        mBatteryInfoJson.put("scale", String.valueOf(scale));
                        mBatteryInfoJson.put("health", String.valueOf(health));
                        mBatteryInfoJson.put("plugged", String.valueOf(plugged));
                    }
                    catch (Throwable e)
                    {
                        if (Utile.isDebug())
                        {
                            Utile.LogError(TAG, "OnReceiveBatteryInfo, Exception: " + e.toString());
                        }
                    }
                    // If the JSON object was never created, Unity receives an empty string rather
                    // than null.
                    String param = (mBatteryInfoJson != null) ? mBatteryInfoJson.toString() : null;
                    if (param == null)
                    {
                        param = "";
                    }
                    UnityPlayer.UnitySendMessage(mBatteryInfoGameObjectName, "OnReceiveBatteryInfo", param);
                }
            }
            catch (Throwable e)
            {
                if (Utile.isDebug())
                {
                    Utile.LogError(TAG, "OnReceiveBatteryInfo, Exception: " + e.toString());
                }
            }
        }
        else
        {
            if (Utile.isDebug())
            {
                Utile.LogWarn(TAG, "OnReceiveBatteryInfo, gameObjectName is null or empty");
            }
        }
    }

    /**
     * Log capture and formatting are done by Utile.getLogcat; both arguments are passed through
     * unchanged.
     */
    public static String GetLogcat(boolean disableSystemLog, String params) {

        return Utile.getLogcat(disableSystemLog, params);
    }

    /**
     * Acts only when target, game object and method are all non-empty; otherwise it returns with
     * no Unity message. How the check runs, its timing and what it reports are handled inside
     * InetAddressChecker.
     */
    public static void CheckInetAddressReachableAsync(@NonNull Context context, @NonNull String target, int timeout, @NonNull String gameObjectName, @NonNull String methodName)
    {
        if (target != null && !target.isEmpty())
        {
            if (gameObjectName != null && !gameObjectName.isEmpty())
            {
                if (methodName != null && !methodName.isEmpty())
                {
                    InetAddressChecker checker = new InetAddressChecker(context, target, timeout);
                    checker.SetUnityGameObjectName(gameObjectName);
                    checker.SetUnityGameObjectMethodName(methodName);
                    checker.check();
                }
            }
        }
    }

    /**
     * Runs the command on a new named thread and sends everything it wrote to standard output to
     * Unity, each line followed by "\n"; standard error is not read. If the command fails to
     * start, the result is empty and is still sent whenever both names are non-empty. Runtime.exec
     * splits the command on whitespace and uses no shell, so pipes and quotes reach the program as
     * literal arguments.
     */
    public static void RuntimeExecAsync(Context context, String command, String unityGameObjName, String unityMethodName)
    {
        Thread runtimeExecThread = new Thread()
        {
            public void run()
            {
                StringBuffer sb = new StringBuffer();

                Process process = null;

                try
                {
                    process = Runtime.getRuntime().exec(command);

                    BufferedReader br = new BufferedReader(new InputStreamReader(process.getInputStream()));

                    String line;

                    // The loop ends when the process closes its output; process.destroy afterwards
                    // ends the process if it is still running.
                    while ((line = br.readLine()) != null)
                    {
                        sb.append(line);
                        sb.append("\n");
                    }
                }
                catch (Throwable e)
                {
                    if (Utile.isDebug())
                    {
                        Utile.LogWarn(TAG, "RuntimeExecAsync, command: " + command + ", error: " + e.toString());
                    }
                }

                if (process != null)
                {
                    process.destroy();
                }

                String result = sb.toString();

                if (unityGameObjName != null && !unityGameObjName.isEmpty())
                {
                    if (unityMethodName != null && !unityMethodName.isEmpty())
                    {
                        UnityPlayer.UnitySendMessage(unityGameObjName, unityMethodName, result);
                    }
                }
            }
        };

        runtimeExecThread.setName(TAG + "-RuntimeExecAsync");

        runtimeExecThread.start();
    }

    /**
     * Overwritten by every call to ConnectLocalSocket or ConnectServerSocket, so it holds the name
     * most recently asked for.
     */
    static String SOCKET_ADDRESS = "perfsdkmon";
    /**
     * Client socket, created at class load and replaced by a fresh one in closeLocalSocket, since
     * a closed LocalSocket cannot be connected again.
     */
    static LocalSocket localSocket = new LocalSocket();
    /**
     * Server side: serverSocket holds the bound name and receiveSocket the single accepted
     * connection; ConnectServerSocket replaces both on each call.
     */
    static LocalServerSocket serverSocket = null;
    static LocalSocket receiveSocket = new LocalSocket();
    /**
     * Receive and send buffer size in bytes, set on each accepted connection.
     */
    static int LOCALSERVER_BUFFER_SIZE = 2048;

    /**
     * Connects the shared client socket to a named local socket in the abstract namespace that
     * LocalSocketAddress uses by default. If the socket is already connected, it returns true
     * without reconnecting, so a new address takes effect only after closeLocalSocket. Returns
     * false when nothing is listening on that name.
     */
    public static boolean ConnectLocalSocket(String socketAddress) {
        try {
            SOCKET_ADDRESS = socketAddress;
            if (localSocket.isConnected()) {
                return true;
            }
            localSocket.connect(new LocalSocketAddress(SOCKET_ADDRESS));

        } catch (IOException e) {

            if (Utile.isDebug())
            {
                Utile.LogError(TAG, "localSocket:ConnectLocalSocket,error" + e.toString());
            }
            return false;
        }

        return true;
    }

    /**
     * Writes the string's bytes in the platform default charset with no length prefix or
     * delimiter, so the reader must split messages itself; returns false when not connected or
     * when the write fails.
     */
    public static boolean writeLocalSocket(String outParam)   throws IOException {
        try {

            if (!localSocket.isConnected()) {
                return false;
            }
            localSocket.getOutputStream().write(outParam.getBytes());
        } catch (IOException e) {
            if (Utile.isDebug())
            {
                Utile.LogWarn(TAG, "localSocket:writeLocalSocket,error" + e.toString());
            }
            return false;
        }
        return true;
    }

    /**
     * Closing and replacing the socket lets the next ConnectLocalSocket call connect again.
     */
    public static void closeLocalSocket(String socketAddress) {

        try {
            if (localSocket != null) {
                localSocket.close();
                localSocket = new LocalSocket();
            }

        } catch (IOException e) {

        }
    }

    /**
     * Creates a listening local socket under the given name, then blocks the calling thread in
     * accept until one client connects, so it must not run on a thread that has to stay
     * responsive. Any previous server and connection are closed first. Returns false if the name
     * cannot be bound or accept fails.
     */
    public static boolean ConnectServerSocket(String socketAddress) {

        SOCKET_ADDRESS = socketAddress;

        try {
            // A server from an earlier call still holds the address.
            if (serverSocket != null) {
                // On the first call this branch is skipped, so the unconnected receiveSocket
                // created at class load is left as it is.
                receiveSocket.close();
                serverSocket.close();
            }
            // A LocalServerSocket binds the name when it is created, so this throws if another
            // socket already holds that name.
            serverSocket = new LocalServerSocket(SOCKET_ADDRESS);
        } catch (IOException e) {

            if (Utile.isDebug())
            {
                Utile.LogError(TAG, "localSocket:ConnectServerSocket2,error" + e.toString());
            }
            return false;
        }

        try {

            // accept returns the first client to connect; later clients get no connection unless
            // ConnectServerSocket runs again.
            receiveSocket = serverSocket.accept();
            receiveSocket.setReceiveBufferSize(LOCALSERVER_BUFFER_SIZE);
            receiveSocket.setSendBufferSize(LOCALSERVER_BUFFER_SIZE);

        } catch (IOException e) {
            if (Utile.isDebug())
            {
                Utile.LogError(TAG, "localSocket:ConnectServerSocket4,error" + e.toString());
            }
            return false;
        }
        return true;
    }

    public static String getTelModel(){
        String model = "";
        try {
            model = android.os.Build.MODEL;
        } catch (Throwable e) {
            if (Utile.isDebug()) {
                Utile.LogError(TAG, "localSocket:getTelModel,error" + e.toString());
            }
        }
        return model;
    }

    public static String getManufacturer(){
        String manufacturor = "";
        try {
            manufacturor = android.os.Build.MANUFACTURER;
        } catch (Throwable e) {
            if (Utile.isDebug()) {
                Utile.LogError(TAG, "localSocket:getManufacturer,error" + e.toString());
            }
        }
        return manufacturor;
    }

    /**
     * Returns the id of whichever thread calls it, cast to int, so it is the main thread's id only
     * when called from that thread.
     */
    public static int getMainThreadID(){
        int mainThreadID = 0;
        try {
            mainThreadID = (int)Thread.currentThread().getId();
        } catch (Throwable e) {
            if (Utile.isDebug()) {
                Utile.LogError(TAG, "localSocket:getMainThreadID,error" + e.toString());
            }
        }
        return mainThreadID;
    }

    /**
     * Lists the .mp4 files directly inside the folder at path and returns "name|duration&" for
     * each, for example "a.mp4|1500&b.mp4|32000&", with durations in milliseconds as
     * MediaMetadataRetriever reports them. The extension match is exact and case-sensitive, so
     * "clip.MP4" is skipped, and so is a name whose only dot is its first character. Empty files
     * and files that fail to open are left out silently. If path is not a readable folder,
     * listFiles returns null and the outer catch returns an empty string.
     */
    public static String getVideoDuration(Activity activity,String path) {

        String videoDurations = "";

        try {

            FilenameFilter imageFilter = new FilenameFilter() {

                public boolean accept(File dir, String name) {

                    return name.lastIndexOf('.') > 0 && name.substring(name.lastIndexOf('.')).equals(".mp4");

                }

            };


            File ImageFile = new File(path);

            File ImgList[] = ImageFile.listFiles(imageFilter);

            for (int i = 0; i < ImgList.length; i++) {

                try {

                    if (ImgList[i].isFile() && ImgList[i].length() > 0) {

                        MediaMetadataRetriever  retriever = new MediaMetadataRetriever();

                        retriever.setDataSource(ImgList[i].getAbsolutePath());

                        // extractMetadata returns null for a file without duration metadata, which
                        // then appears in the output as "name|null&".
                        String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                        retriever.release();

                        videoDurations += (ImgList[i].getName() + "|" + duration + "&");
                    }

                } catch (Throwable e) {

                }
            }
        } catch (Throwable e) {

            if (Utile.isDebug()) {

                Utile.LogError(TAG, "getVideoDuration,error save img" + e.toString());
            }

        }

        return videoDurations;
    }

    /**
     * Writes a thumbnail for a video and registers the video in the media store. It reads
     * duration, width and height, keeping 0, 640 and 640 for any value it cannot parse. It then
     * saves the first available frame as a JPEG at the video path plus ".jpg", for example
     * "clip.mp4.jpg". The media store insert is a separate block, so it still runs when the
     * thumbnail step fails.
     */
    public static void updateVideo(Activity activity, String path, String save_dir, String video_name){

        //需要保存的录屏路径

        String videoPath = path;

        int duration = 0;

        int width = 640;

        int height = 640;

        if(videoPath != null){

            //获取信息

            try {

                MediaMetadataRetriever retr = new MediaMetadataRetriever();

                retr.setDataSource(videoPath);

                // The three parses share one try, so the first value that is missing or not
                // numeric stops the rest: a missing width leaves both width and height at 640.
                // Integer.parseInt throws NumberFormatException for null as well.
                try{

                    duration = Integer.parseInt(retr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));

                    width = Integer.parseInt(retr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));

                    height = Integer.parseInt(retr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));

                }catch (NumberFormatException e){
                }



                //获取预览图

                Bitmap bitmap = retr.getFrameAtTime();
                retr.release();

                String thumbPath = videoPath+".jpg";

                File thumbFile = new File(thumbPath);

                // try-with-resources closes the stream even when compress fails; a null frame from
                // getFrameAtTime throws here, and only the thumbnail is lost.
                try (FileOutputStream out = new FileOutputStream(thumbFile)) {

                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);

                    out.flush();
                }

            } catch (Throwable e) {

                if (Utile.isDebug()) {

                    Utile.LogError(TAG, "updateVideo,error save img" + e.toString());

                }

            }

        }

        //保存到系统相册

        if(videoPath != null){

            try {

                // Registers the existing file in the external video collection, using the current
                // time for the taken, modified and added dates; the file itself is not copied or
                // moved.
                File file = new File(videoPath);

                ContentResolver localContentResolver = activity.getContentResolver();

                ContentValues localContentValues = getVideoContentValues(activity, file, System.currentTimeMillis(),duration,width,height);

                localContentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, localContentValues);

            } catch (Throwable e) {

                if (Utile.isDebug()) {

                    Utile.LogError(TAG, "updateVideo,save xiangce error" + e.toString());

                }

            }
        }

    }

    /**
     * Builds the media store row for a video. The MIME type is always video/mp4, and the raw
     * "_data" and "_size" columns carry the absolute path and the current length. Duration is
     * added only when positive, so a video read as 0 gets no duration column at all.
     */
    public static ContentValues getVideoContentValues(Context context, File file, long timeMillis,int duration,int width,int height) {

        ContentValues localContentValues = new ContentValues();

        localContentValues.put(MediaStore.Video.Media.TITLE, file.getName());

        localContentValues.put(MediaStore.Video.Media.DISPLAY_NAME, file.getName());

        localContentValues.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");

        localContentValues.put(MediaStore.Video.Media.DATE_TAKEN, Long.valueOf(timeMillis));

        localContentValues.put(MediaStore.Video.Media.DATE_MODIFIED, Long.valueOf(timeMillis));

        localContentValues.put(MediaStore.Video.Media.DATE_ADDED, Long.valueOf(timeMillis));

        localContentValues.put("_data", file.getAbsolutePath());

        localContentValues.put("_size", Long.valueOf(file.length()));

        if(duration>0) {

            localContentValues.put(MediaStore.Video.Media.DURATION, Long.valueOf(duration));

        }

        localContentValues.put(MediaStore.Video.Media.WIDTH,Long.valueOf(width));

        localContentValues.put(MediaStore.Video.Media.HEIGHT,Long.valueOf(height));

        return localContentValues;

    }

    /**
     * Adds an image row for the file, then broadcasts ACTION_MEDIA_SCANNER_SCAN_FILE for its file:
     * URI so the media scanner reads it too; a failed insert is logged, but the broadcast is still
     * sent.
     */
    public static void udpateMedia(Activity activity,String path) {
        try {
            File file = new File(path);

            ContentResolver localContentResolver = activity.getContentResolver();

            ContentValues localContentValues = getImageContentValues(activity, file, System.currentTimeMillis());

            try {
                localContentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, localContentValues);
            } catch (Throwable e) {
                if (Utile.isDebug()) {
                    Utile.LogError(TAG, "udpateMedia,insert error" + e.toString());
                }
            }

            // 广播通知媒体库更新哪个目录
            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            Uri contentUri = Uri.fromFile(file);
            mediaScanIntent.setData(contentUri);
            activity.sendBroadcast(mediaScanIntent);



        } catch (Throwable e) {
            if (Utile.isDebug()) {
                Utile.LogError(TAG, "updateVideo,error" + e.toString());
            }
        }
    }

    /**
     * Image counterpart of getVideoContentValues: the row is always labelled image/jpeg with
     * orientation 0, whatever the file holds.
     */
    public static ContentValues getImageContentValues(Context context, File file, long timeMillis) {
        ContentValues localContentValues = new ContentValues();
        localContentValues.put(MediaStore.Images.ImageColumns.TITLE, file.getName());
        localContentValues.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, file.getName());
        localContentValues.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/jpeg");
        localContentValues.put(MediaStore.Images.ImageColumns.DATE_TAKEN, Long.valueOf(timeMillis));
        localContentValues.put(MediaStore.Images.ImageColumns.DATE_MODIFIED, Long.valueOf(timeMillis));
        localContentValues.put(MediaStore.Images.ImageColumns.DATE_ADDED, Long.valueOf(timeMillis));
        localContentValues.put(MediaStore.Images.ImageColumns.ORIENTATION, Integer.valueOf(0));
        localContentValues.put("_data", file.getAbsolutePath());
        localContentValues.put("_size", Long.valueOf(file.length()));
        return localContentValues;
    }

    /**
     * Asks the package manager for size statistics through getPackageSizeInfo, found by
     * reflection, and answers by sending OnReceivePkgSize to the game object. The message holds
     * six sizes, each scaled by Utile.MB and rounded, in the order
     * cache|data|code|externalCache|externalData|externalCode. Any failure, in the lookup or in
     * the callback, sends an empty string instead. A null packageName sends nothing at all.
     */
    public static void GetPackageTotalSize(@NonNull Activity unityActivity, @NonNull String packageName, @NonNull final String gameObjectName)
    {
        if (gameObjectName != null && !gameObjectName.isEmpty())
        {
            if (packageName != null)
            {
                PackageManager pm = unityActivity.getPackageManager();
                try
                {
                    Method method = pm.getClass().getMethod("getPackageSizeInfo", String.class, IPackageStatsObserver.class);
                    // The stub is invoked later by the package manager, so the result always
                    // arrives as a Unity message and never as a return value of this method.
                    method.invoke(pm, packageName, new IPackageStatsObserver.Stub() {

                        @Override
                        public void onGetStatsCompleted(PackageStats pStats, boolean succeeded)
                        {
                            try
                            {
                                long cacheSize = Math.round(pStats.cacheSize * Utile.MB);
                                long dataSize = Math.round(pStats.dataSize * Utile.MB);
                                long codeSize = Math.round(pStats.codeSize * Utile.MB);
                                long externalCacheSize = Math.round(pStats.externalCacheSize * Utile.MB);
                                long externalDataSize = Math.round(pStats.externalDataSize * Utile.MB);
                                long externalCodeSize = Math.round(pStats.externalCodeSize * Utile.MB);
                                String result = cacheSize + "|" + dataSize + "|" + codeSize + "|" + externalCacheSize + "|" + externalDataSize + "|" + externalCodeSize;
                                UnityPlayer.UnitySendMessage(gameObjectName, "OnReceivePkgSize", result);
                            }
                            catch (Throwable e)
                            {
                                String result = "";
                                UnityPlayer.UnitySendMessage(gameObjectName, "OnReceivePkgSize", result);

                                if (Utile.isDebug())
                                {
                                    Utile.LogError(TAG, "GetPacakgeTotalSize:onGetStatsCompleted,error" + e.toString());
                                }
                            }
                        }

                    });
                }
                catch (Throwable e)
                {
                    String result = "";
                    UnityPlayer.UnitySendMessage(gameObjectName, "OnReceivePkgSize", result);

                    if (Utile.isDebug())
                    {
                        Utile.LogError(TAG, "GetPacakgeTotalSize,error" + e.toString());
                    }
                }
            }
        }
        else
        {
            if (Utile.isDebug())
            {
                Utile.LogWarn(TAG, "GetPacakgeTotalSize, gameObjectName is null or empty");
            }
        }
    }

    /**
     * The three connection checks read whatever state NetworkStateReceiver currently holds.
     */
    public static boolean IsWIFIConnected()
    {
        return NetworkStateReceiver.isWIFIConnected();
    }

    public static boolean IsMobileConnected()
    {
        return NetworkStateReceiver.isMobileConnected();
    }

    public static boolean IsVPNConnected()
    {
        return NetworkStateReceiver.isVPNConnected();
    }

    /**
     * One entry per registered game object and method pair, mirroring the listeners handed to
     * NetworkStateReceiver, so the same instance can be found again for removal.
     */
    private static List<NetworkStateChangedCallback> mNetworkStateChangedCallbackList = new ArrayList<>();

    /**
     * Ignores empty names and duplicate pairs, so each game object and method pair gets at most
     * one listener however often Unity registers it.
     */
    public static void RegisterNetworkStateChangedCallback(Context context, String gameObjectName, String methodName)
    {
        if (gameObjectName != null && !gameObjectName.isEmpty())
        {
            if (methodName != null && !methodName.isEmpty())
            {
                boolean isRegisted = false;
                for (int i = 0; i < mNetworkStateChangedCallbackList.size(); i++)
                {
                    NetworkStateChangedCallback networkStateChangedCallback = mNetworkStateChangedCallbackList.get(i);
                    if (networkStateChangedCallback.GetGameObjectName().contentEquals(gameObjectName) && networkStateChangedCallback.GetMethodName().contentEquals(methodName))
                    {
                        isRegisted = true;
                        break;
                    }
                }

                if (isRegisted)
                {
                    return;
                }

                NetworkStateChangedCallback networkStateChangedCallback = new NetworkStateChangedCallback(gameObjectName, methodName);

                mNetworkStateChangedCallbackList.add(networkStateChangedCallback);

                NetworkStateReceiver.AddListener(networkStateChangedCallback);
            }
        }
    }

    /**
     * Finds the first callback with a matching pair and removes it from both the list and
     * NetworkStateReceiver, so the exact instance given to AddListener is the one removed; an
     * unknown pair or an empty name does nothing.
     */
    public static void UnRegisterNetworkStateChangedCallback(Context context, String gameObjectName, String methodName)
    {
        if (gameObjectName != null && !gameObjectName.isEmpty())
        {
            if (methodName != null && !methodName.isEmpty())
            {
                NetworkStateChangedCallback networkStateChangedCallback = null;
                for (int i = 0; i < mNetworkStateChangedCallbackList.size(); i++)
                {
                    NetworkStateChangedCallback callback = mNetworkStateChangedCallbackList.get(i);
                    if (callback.GetGameObjectName().contentEquals(gameObjectName) && callback.GetMethodName().contentEquals(methodName))
                    {
                        networkStateChangedCallback = callback;
                        break;
                    }
                }

                if (networkStateChangedCallback == null)
                {
                    return;
                }

                mNetworkStateChangedCallbackList.remove(networkStateChangedCallback);

                NetworkStateReceiver.RemoveListener(networkStateChangedCallback);
            }
        }
    }

    /**
     * Sends a GET to url on a new named thread and passes the response body to methodName on
     * gameObjectName. Options come from parametersJson: "connectTimeout" as a string of
     * milliseconds, and "charsetName" for decoding, for example
     * {"connectTimeout":"5000","charsetName":"UTF-8"}. Redirects are not followed. As long as both
     * names are non-empty, the Unity message is sent even when the request fails, with an empty
     * result.
     */
    public static void HttpVerify(@NonNull Context context, @NonNull final String url, final String parametersJson, final String gameObjectName, @NonNull final String methodName)
    {
        if (url != null && !url.isEmpty())
        {
            Thread httpsVerifyThread = new Thread()
            {
                @Override
                public void run()
                {
                    String result = "";
                    int connectTimeout = 0;
                    String charsetName = "";
                    try
                    {
                        if (parametersJson != null && !parametersJson.isEmpty())
                        {
                            try
                            {
                                JSONObject jsonObject = new JSONObject(parametersJson);

                                Map<String, Object> objectMap = Utils.jsonToMap(jsonObject);

                                if (objectMap.containsKey("connectTimeout"))
                                {
                                    // Values are cast to String; if that cast or parseInt fails,
                                    // the catch skips the rest of the parsing, so a bad
                                    // connectTimeout also leaves charsetName unset while the
                                    // request still goes out.
                                    String v = (String) objectMap.get("connectTimeout");
                                    if (v != null && !v.isEmpty())
                                    {
                                        connectTimeout = Integer.parseInt(v);

                                        if (Utile.isDebug())
                                        {
                                            Utile.LogDebug(TAG, "HttpVerify, url: " + url + ", parametersJson, connectTimeout: " + connectTimeout);
                                        }
                                    }
                                }

                                if (objectMap.containsKey("charsetName"))
                                {
                                    String v = (String) objectMap.get("charsetName");
                                    if (v != null && !v.isEmpty())
                                    {
                                        charsetName = v;

                                        if (Utile.isDebug())
                                        {
                                            Utile.LogDebug(TAG, "HttpVerify, url: " + url + ", parametersJson, charsetName: " + charsetName);
                                        }
                                    }
                                }
                            }
                            catch (Throwable e)
                            {
                                if (Utile.isDebug())
                                {
                                    Utile.LogWarn(TAG, "HttpVerify, url: " + url + ", parametersJson Exception: " + e.toString());
                                }
                            }
                        }
                    }
                    catch (Throwable e)
                    {

                    }

                    HttpURLConnection httpURLConnection = null;

                    try
                    {
                        URL url1 = new URL(url);
                        httpURLConnection = (HttpURLConnection) url1.openConnection();

                        // A value of 0 or less keeps the connection's own default connect timeout.
                        if (connectTimeout > 0)
                        {
                            httpURLConnection.setConnectTimeout(connectTimeout);
                        }

                        httpURLConnection.setRequestMethod("GET");
                        httpURLConnection.setRequestProperty("Content-type", "application/json");
                        httpURLConnection.setInstanceFollowRedirects(false);
                        httpURLConnection.connect();

                        // The response code is only logged; the body is read whatever the code,
                        // and for error codes getInputStream throws inside
                        // getHttpConnectionResult, which leaves the result empty.
                        int responseCode = httpURLConnection.getResponseCode();
                        if (Utile.isDebug())
                        {
                            Utile.LogDebug(TAG, "HttpVerify, url: " + url + ", responseCode: " + responseCode);
                        }

                        result = getHttpConnectionResult(httpURLConnection, charsetName);
                    }
                    catch (Throwable e)
                    {
                        if (Utile.isDebug())
                        {
                            Utile.LogWarn(TAG, "HttpVerify, url: " + url + ", connection Exception: " + e.toString());
                        }
                    }

                    if (httpURLConnection != null)
                    {
                        try
                        {
                            httpURLConnection.disconnect();
                        }
                        catch (Throwable e)
                        {
                            if (Utile.isDebug())
                            {
                                Utile.LogWarn(TAG, "HttpVerify, url: " + url + ", disconnect Exception: " + e.toString());
                            }
                        }
                    }

                    if (Utile.isDebug())
                    {
                        Utile.LogDebug(TAG, "HttpVerify, url: " + url + ", result: " + result);
                    }

                    if (gameObjectName != null && !gameObjectName.isEmpty())
                    {
                        if (methodName != null && !methodName.isEmpty())
                        {
                            UnityPlayer.UnitySendMessage(gameObjectName, methodName, result);
                        }
                    }
                }
            };

            httpsVerifyThread.setName(TAG + "-HttpVerify");

            httpsVerifyThread.start();
        }
    }

    /**
     * Starts HttpsVerifyThread only when both url and parametersJson are non-empty; the request
     * and the Unity reply belong to that class, and with an empty parametersJson no reply is ever
     * sent.
     */
    public static void HttpsVerify(Context context, final String url, final String parametersJson, String gameObjectName, final String methodName, final String blacklistCheckKey)
    {
        if (url != null && !url.isEmpty())
        {
            if (parametersJson != null && !parametersJson.isEmpty())
            {
                Thread httpsVerifyThread = new HttpsVerifyThread(parametersJson, url, blacklistCheckKey, gameObjectName, methodName);
                httpsVerifyThread.setName(TAG + "-HttpsVerify");
                httpsVerifyThread.start();
            }
        }
    }

    /**
     * Reads the whole body line by line and appends "\n" after every line, so "ok" comes back as
     * "ok\n" and CRLF endings become LF. Without a charsetName the platform default charset is
     * used. A read error returns whatever was read before it, possibly an empty string.
     */
    public static String getHttpConnectionResult(HttpURLConnection httpURLConnection, String charsetName)
    {
        StringBuffer sb = new StringBuffer();

        try
        {
            InputStream inputStream = httpURLConnection.getInputStream();

            BufferedReader br;
            if (charsetName != null && !charsetName.isEmpty())
            {
                br = new BufferedReader(new InputStreamReader(inputStream, charsetName));
            }
            else
            {
                br = new BufferedReader(new InputStreamReader(inputStream));
            }

            String line;

            while ((line = br.readLine()) != null)
            {
                sb.append(line);
                sb.append("\n");
            }
        }
        catch (Throwable e)
        {
            if (Utile.isDebug())
            {
                Utile.LogWarn(TAG, "getHttpConnectionResult, read buffer error: " + e.toString());
            }
        }

        return sb.toString();
    }

    /**
     * From Android N, handing a file: URI to another app throws FileUriExposedException, so a
     * content URI is built through FileProvider with the authority packageName + ".fileprovider".
     * That provider must be declared in the manifest and must cover the file's folder, or
     * getUriForFile throws. Older versions get a plain file: URI.
     */
    public static Uri GetFileUri(Activity activity, File file) {
        Uri result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

            String authority = activity.getPackageName() + ".fileprovider";
            result = FileProvider.getUriForFile(activity, authority, file);
        } else {
            result = Uri.fromFile(file);
        }
        return result;
    }

    /**
     * The device temperature reported is the battery temperature in degrees Celsius from
     * GetBatteryTemp, which is -1 on failure.
     */
    public static float GetDeviceTemperature(Activity activity) {

        float temp = GetBatteryTemp(activity);

        return temp;
    }

    /**
     * Sensor type names treated as CPU sensors; a thermal zone is used only when its type file
     * matches one of these exactly.
     */
    static String[] CPUTypeTemplate = {"mtktscpu", "tsens_tz_sensor", "exynos", "cluster0"};

    /**
     * 通过读取文件获取CPU温度
     *
     * @return float类型CPU温度
     */
    public static float GetCpuTempByReadTempFile() {

        // Scans the thermal_zone folders for the first one whose type is listed in
        // CPUTypeTemplate, then reads that zone's temp file. Values above 150 are taken as
        // thousandths of a degree, so 45000 becomes 45.0, while 42 is used as it is. Returns -1
        // when no zone matches or any read fails.
        float temp = -1.0F;

        try {
            // 获得/sys/class/thermal/目录下文件名以thermal_zone开头并且后面是数字的所有文件
            File[] files = new File("/sys/class/thermal/").listFiles(new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    if (pathname.getName().matches("thermal_zone[0-9]+")) {
                        return true;
                    }
                    return false;
                }
            });

            String type = null;

            // 循环读取每个文件的内容(thermal_zone开头的目录里面有个type文件，里面记录了传感器的类型，而temp文件里面记录对应的温度)
            for (int i = 0; i < files.length; ++i) {
                // 获取type文件内容并读取
                BufferedReader br = new BufferedReader(new FileReader("/sys/class/thermal/thermal_zone" + i + "/type"));
                String typeInfo = br.readLine();
                br.close();
                if (typeInfo != null) {
                    type = typeInfo;
                }

                // 判断type是否为已知的CPU传感器类型，是的话读取其温度
                boolean findTemperatureInfo = false;
                for (int j = 0; j < CPUTypeTemplate.length; j++) {
                    if (type.equals(CPUTypeTemplate[j])) {

                        // 读取同一目录下的temp文件
                        br = new BufferedReader(new FileReader("/sys/class/thermal/thermal_zone" + i + "/temp"));
                        String temperatureInfo = br.readLine();
                        br.close();
                        if (null != temperatureInfo) {
                            // 小于0时舍弃
                            long data = Long.parseLong(temperatureInfo);
                            if (data >= 0) {
                                // 大于150时按千分之一度换算
                                if (data > 150) {
                                    temp = (float) data / 1000;
                                } else {
                                    temp = data;
                                }
                            }
                            // A negative reading also ends the search here, leaving the result at
                            // -1.
                            findTemperatureInfo = true;
                            break;
                        }
                    }
                }

                // 获取到了温度的话就不在检查了
                if(findTemperatureInfo) {
                    break;
                }

                br.close();
            }
        } catch (FileNotFoundException e) {
            if (Utile.isDebug())
            {
                Utile.LogWarn(TAG, "GetCpuTempByReadTempFile, FileNotFoundException " + e);
            }
        } catch (Exception e) {
            if (Utile.isDebug())
            {
                Utile.LogWarn(TAG, "GetCpuTempByReadTempFile, Exception " + e);
            }
        }
        return temp;
    }

    /**
     * The whole lookup is done by CPUTemperatureUtil; its value is returned unchanged.
     */
    public static float GetCpuTempByReadTempFile2()
    {
        float temp = CPUTemperatureUtil.getTemperature();
        return temp;
    }

    /**
     * Reads EXTRA_TEMPERATURE from the sticky battery broadcast, given in tenths of a degree
     * Celsius, so 315 becomes 31.5. A missing extra gives 0.0, and a null broadcast throws inside
     * the try and gives -1.
     */
    public static float GetBatteryTemp(@NonNull Activity unityActivity)
    {
        float temp;
        try {
            if (mBatteryChangedIntentFilter == null)
            {
                mBatteryChangedIntentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            }
            Intent batteryIntent = unityActivity.registerReceiver(null, mBatteryChangedIntentFilter);
            temp = batteryIntent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) / 10.0f;
        } catch (Throwable e) {
            temp = -1;
            if (Utile.isDebug()) {
                Utile.LogWarn(TAG, "GetBatteryTemp, Exception: " + e.toString());
            }
        }
        return temp;
    }

    /**
     * Reports whether this app may post notifications. From Android N it asks NotificationManager
     * directly. Earlier versions have no public call for this, so it calls checkOpNoThrow on
     * AppOpsManager by reflection with the OP_POST_NOTIFICATION op id and treats only MODE_ALLOWED
     * as true. Any failure returns false.
     */
    public static boolean GetNotificationStatus(@NonNull Activity unityActivity)
    {
        boolean result = false;

        try {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            {
                NotificationManager notificationManager = (NotificationManager) unityActivity.getSystemService(Context.NOTIFICATION_SERVICE);
                result = notificationManager.areNotificationsEnabled();
            }
            else
            {
                AppOpsManager appOps = (AppOpsManager) unityActivity.getSystemService(Context.APP_OPS_SERVICE);
                ApplicationInfo appInfo = unityActivity.getApplicationInfo();
                String pkg = unityActivity.getApplicationContext().getPackageName();
                int uid = appInfo.uid;

                Class<?> appOpsClass = null;
                try {
                    appOpsClass = Class.forName(AppOpsManager.class.getName());
                    Method checkOpNoThrowMethod = appOpsClass.getMethod("checkOpNoThrow", Integer.TYPE, Integer.TYPE, String.class);
                    Field opPostNotificationValue = appOpsClass.getDeclaredField("OP_POST_NOTIFICATION");

                    // The field is static, so the argument passed to get is ignored; the value
                    // read is the op id.
                    int value = (Integer) opPostNotificationValue.get(Integer.class);
                    result = (((Integer) checkOpNoThrowMethod.invoke(appOps, value, uid, pkg)) == AppOpsManager.MODE_ALLOWED);
                } catch (Exception e) {
                    if (Utile.isDebug())
                    {
                        Utile.LogWarn(TAG, "CheckNotification, Reflection Exception: " + e.toString());
                    }
                }
            }

        } catch (Exception e) {
            if (Utile.isDebug())
            {
                Utile.LogWarn(TAG, "CheckNotification, Exception: " + e.toString());
            }
        }

        return result;
    }

    /**
     * The memory dump text is written by Utile into the builder; if a step fails, whatever was
     * written before it is returned, possibly an empty string.
     */
    public static String DumpDeviceMemoryInfo(@NonNull Activity activity)
    {
        StringBuilder stringBuilder = new StringBuilder();

        try
        {
            ActivityManager activityManager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);

            Utile.DumpDeviceMemoryInfo(activityManager, stringBuilder);
        }
        catch (Throwable e)
        {

        }

        return stringBuilder.toString();
    }

    public static String DumpRuntimeMemoryInfo(@NonNull Activity activity)
    {
        StringBuilder stringBuilder = new StringBuilder();

        try {

            ActivityManager activityManager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);

            Utile.DumpRuntimeMemoryInfo(activityManager, stringBuilder);

        } catch (Throwable e) {

        }
        return stringBuilder.toString();
    }

    /**
     * Same pattern as the other dumps, except that the activity is also passed on to Utile.
     */
    public static String DumpProcessMemoryInfo(@NonNull Activity activity)
    {
        StringBuilder stringBuilder = new StringBuilder();
        try {
            ActivityManager activityManager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);

            Utile.DumpProcessMemoryInfo(activity, activityManager, stringBuilder);

        } catch (Throwable e) {

        }
        return stringBuilder.toString();
    }

    /**
     * Cached once true and never reset, so after a cutout has been found, later calls return true
     * without touching the UI thread.
     */
    static private boolean mHasDisplayCutoutAndroidP = false;

    /**
     * 检测刘海屏（Android P 及以上），在 UI 线程读取 DisplayCutout 并等待结果
     */
    public static boolean GetDisplayCutoutAndroidP(Activity activity)
    {
        // Posts a task to the decor view and blocks on a latch until the UI thread has read the
        // root window insets. It must not be called on the UI thread: the posted task cannot run
        // while that thread waits, and await has no timeout. Before Android P, or while the view
        // has no insets, it returns false. A false result is not cached, so the check runs again
        // on the next call.
        try
        {
            if (AndroidUtile.mHasDisplayCutoutAndroidP)
            {
                return true;
            }

            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            {
                final View decorView = activity.getWindow().getDecorView();

                if (decorView != null)
                {
                    final CountDownLatch latch = new CountDownLatch(1);

                    decorView.post(new Runnable() {

                        @Override
                        public void run()
                        {
                            try
                            {
                                WindowInsets windowInsets = decorView.getRootWindowInsets();

                                if (windowInsets != null)
                                {
                                    DisplayCutout displayCutout = windowInsets.getDisplayCutout();

                                    if (displayCutout != null)
                                    {
                                        List<Rect> rects = displayCutout.getBoundingRects();
                                        if (rects != null && rects.size() > 0)
                                        {
                                            AndroidUtile.mHasDisplayCutoutAndroidP = true;
                                        }
                                    }
                                }
                            }
                            catch (Throwable e)
                            {
                                try
                                {
                                    e.printStackTrace();
                                }
                                catch (Throwable e2)
                                {
                                    // Counts down before rethrowing, so the waiting caller is
                                    // released even if printing the stack trace itself fails.
                                    latch.countDown();
                                    throw e2;
                                }
                            }
                            latch.countDown();
                        }
                    });

                    latch.await();
                }

                return AndroidUtile.mHasDisplayCutoutAndroidP;
            }
        }
        catch (Throwable e)
        {
            if (Utile.isDebug())
            {
                Utile.LogWarn(TAG, "AndroidUtil,GetDisplayCutoutAndroidP Exception = " + e);
            }
        }

        return false;
    }

    /**
     * From Android P, one WebView data folder cannot be shared between processes of the same app.
     * Any process whose name differs from the package name therefore gets a suffix equal to its
     * process name. setDataDirectorySuffix must run before the first WebView is created in that
     * process; after that it throws IllegalStateException, which the catch logs.
     */
    public static void webviewSetPath(Context context){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            String processName = getProcessName(context);
            String packageName = context.getPackageName();
            if (!packageName.equals(processName)) {
                try {
                    WebView.setDataDirectorySuffix(processName);
                } catch (Exception e){
                    if (Utile.isDebug())
                    {
                        Utile.LogError(TAG, "webviewSetPath, Exception : " + e.toString());
                    }
                }

            }
        }
    }

    /**
     * Finds this process's name by matching its pid among the running app processes; returns null
     * for a null context or when no entry matches.
     */
    public static String getProcessName(Context context) {
        if (context == null) return null;
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo processInfo : manager.getRunningAppProcesses()) {
            if (processInfo.pid == android.os.Process.myPid()) {
                return processInfo.processName;
            }
        }
        return null;
    }

    /**
     * Saves the video path under "path" in the "__Muf_Live_Wallpaper__" preferences and in
     * MyVideoWallpaperService, then opens the system live wallpaper chooser preset to that
     * service. apply() updates the in-memory preferences at once and writes to disk in the
     * background. true means the chooser was started, not that the user applied the wallpaper.
     */
    public static boolean SetLiveWallpaper(Activity activity,String videoPath){
        if(Utile.isDebug())
        {
            Utile.LogDebug(TAG, "SetLiveWallpaper, activity: " + activity + "    videoPath:"+videoPath);
        }


        boolean flag = false;

        try{
            //动态壁纸是一个服务，所以需要组件名和包名
            ComponentName name =new ComponentName(activity.getPackageName(),MyVideoWallpaperService.class.getName());
            Intent intent = new Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
            intent.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT, name);
            SharedPreferences.Editor edit = activity.getSharedPreferences("__Muf_Live_Wallpaper__", Context.MODE_PRIVATE).edit();
            edit.putString("path",videoPath).apply();
            MyVideoWallpaperService.setVideoPath(videoPath);
            activity.startActivity(intent);
            flag = true;
        }catch (Throwable e){
            flag = false;
            if(Utile.isDebug())
            {
                Utile.LogError(TAG, "SetLiveWallpaper, Throwable: " + e.toString());
            }

        }

        return flag;
    }

    /**
     * Starts the intent from the UI thread; errors are logged only in debug mode, both when
     * posting fails and when startActivity fails inside the task.
     */
    public static void StartActivity(final Activity currentActivity, final Intent intent)
    {
        try
        {
            currentActivity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        currentActivity.startActivity(intent);
                    }
                    catch (Throwable e)
                    {
                        if (Utile.isDebug()) {
                            Utile.LogError(TAG, ", StartActivity, error: " + e.toString());
                        }
                    }
                }
            });

        }
        catch (Exception e)
        {
            if (Utile.isDebug()) {
                Utile.LogError(TAG, ", StartActivity, error: " + e.toString());
            }
        }
    }

    /**
     * Calls the static InitJava(Application, String, boolean) method of a class looked up by name
     * at run time, so that class need not be present. If it is absent, the ClassNotFoundException
     * is caught and the call does nothing.
     */
    public static void initGPM(Application application, String appId, boolean showCrashView) {
        try
        {
            Class<?> gpmCls = Class.forName("com.weltara.sdk.gsdk.crash.GPM");
            Method initMethod = gpmCls.getDeclaredMethod("InitJava", Application.class, String.class, boolean.class);
            initMethod.invoke(null, application, appId, showCrashView);
        }
        catch (Exception e)
        {
            if (Utile.isDebug())
            {
                Utile.LogError(TAG, "initGPM, Exception: " + e.toString());
            }
        }
    }

    // Receiving battery state info
    static class PowerConnectionReceiver extends BroadcastReceiver
    {
        /**
         * Every battery broadcast is passed on; deciding what reaches Unity is left to
         * OnReceiveBatteryInfo.
         */
        public void onReceive(Context context, Intent intent)
        {
            if (Utile.isDebug())
            {
                Utile.LogDebug(TAG, "PowerConnectionReceiver, onReceive, intent: " + intent);
            }

            AndroidUtile.OnReceiveBatteryInfo(context, intent);
        }
    }
}
