/*
 * Finds and caches a writable directory for persistent data on the device, probing each candidate
 * by creating and deleting a temporary file. The chosen path is kept in a static field for the
 * process and in the app's shared preferences under a fixed key, so later launches try the saved
 * path first. It also reports whether external storage is mounted and declares two native queries.
 */
package com.privotix.unityplugin;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import java.io.File;

public class DeviceEnvironment
{
    /**
     * Empty means not yet resolved; GetPersistentDataPath fills it once and returns it on every
     * later call.
     */
    private static String mPersistentDataPath = "";

    /**
     * True only when the state is MEDIA_MOUNTED; read-only or removed storage gives false.
     */
    public static boolean checkSDCardStatus()
    {
        boolean bRet = false;
        String sdStatus = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(sdStatus)) {
            bRet = true;
        }
        return bRet;
    }

    /**
     * Returns false for null or empty input; otherwise true when deleting any leftover probe file,
     * creating it and deleting it again all complete without throwing.
     */
    public static boolean IsPathWriteable(String filePath) {
        boolean bSuccess = false;
        if (filePath != null && !filePath.isEmpty()) {
            try {
                // Probe the directory by creating and removing a temporary file
                File file = new File(filePath, "____x_y_z____");
                if (file.exists()) {
                    file.delete();
                }

                file.createNewFile();
                file.delete();
                bSuccess = true;
            } catch (Throwable e) {
                if (Utile.isDebug()) {
                    Utile.LogError("Native", e.toString());
                }
            }
        }

        return bSuccess;
    }

    /**
     * Writes only when preferences, key and value are all non-null and non-empty; apply() stores
     * asynchronously, and errors are only logged in debug builds.
     */
    private static void SavePersistentDataPathToSharedPreferences(SharedPreferences sharedPrefs, String prefKey, String value) {
        if (sharedPrefs != null && prefKey != null && value != null && !prefKey.isEmpty() && !value.isEmpty()) {
            try {
                sharedPrefs.edit().putString(prefKey, value).apply();
            } catch (Throwable e) {
                if (Utile.isDebug()) {
                    Utile.LogError("Native", e.toString());
                }
            }

        }
    }

    public static String GetPersistentDataPath() {
        if (!mPersistentDataPath.isEmpty()) {
            return mPersistentDataPath;
        } else {
            // Stays null if getting the activity or its preferences throws; the save helper then
            // skips writing.
            SharedPreferences sharedPrefs = null;

            // Prefer the saved path, then external files dir, then internal files dir
            try {
                sharedPrefs = ActivityInstanceManager.GetCurrentActivity().getSharedPreferences("DeviceSettings", Context.MODE_PRIVATE);
                String strPath = sharedPrefs.getString("__x__PersistPath_x__KEY__", "");
                if (!strPath.isEmpty() && IsPathWriteable(strPath)) {
                    mPersistentDataPath = strPath;
                    return strPath;
                }
            } catch (Throwable e) {
                if (Utile.isDebug()) {
                    Utile.LogError("Native", e.toString());
                }
            }

            // getExternalFilesDir can return null when external storage is unavailable; the
            // resulting exception is caught and the internal files directory is used instead.
            try {
                String strPath = ActivityInstanceManager.GetCurrentActivity().getExternalFilesDir("").getAbsolutePath();
                if (!strPath.isEmpty() && IsPathWriteable(strPath)) {
                    mPersistentDataPath = strPath;
                    SavePersistentDataPathToSharedPreferences(sharedPrefs, "__x__PersistPath_x__KEY__", strPath);
                    return mPersistentDataPath;
                }
            } catch (Throwable e) {
                if (Utile.isDebug()) {
                    Utile.LogError("Native", e.toString());
                }
            }

            // Last resort: it is not probed for writability and not inside a try, so an exception
            // here reaches the caller.
            String strPath = ActivityInstanceManager.GetCurrentActivity().getFilesDir().getAbsolutePath();
            mPersistentDataPath = strPath;
            SavePersistentDataPathToSharedPreferences(sharedPrefs, "__x__PersistPath_x__KEY__", strPath);
            return strPath;
        }
    }

    /**
     * Appends a fixed subfolder with a trailing slash, e.g. a base of /data/x/files gives
     * /data/x/files/dragon2019/assets/.
     */
    public static String GetPersistentAssetsDataPath()
    {
        String strPath = GetPersistentDataPath();
        return strPath +"/dragon2019/assets/";
    }

    /**
     * Resolved from a loaded native library when first called; if no library provides it, an
     * UnsatisfiedLinkError is thrown.
     */
    public static native int NativeGetCPUArchitecture();

    public static native int NativeGetIL2CPPVersion();
}
