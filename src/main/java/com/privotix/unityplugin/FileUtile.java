/*
 * Reads bundled assets through a static AssetManager and extracts zip assets to disk for a Unity
 * game. SetAssetManager must be called first; until then every asset method returns its empty
 * result and extraction reports code 1. UnzipResToFolder shows one shared spinner dialog, extracts
 * on a background thread and posts a result code to a main-looper handler. That handler closes the
 * dialog once every running extraction has reported and forwards the code to a Unity object
 * method. The other helpers open an asset, read its size or bytes and swallow errors, logging them
 * only in debug builds.
 */
package com.privotix.unityplugin;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.res.AssetManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class FileUtile {
    /**
     * Shared by all extractions; created by the first call while none is showing and dismissed by
     * the last handler to finish.
     */
    private static ProgressDialog mProgressDialog = null;
    // Extractions still running; the shared dialog closes when the last one reports.
    private static int mUnzipCount = 0;

    private static final String TAG = "MobaGame-FileUtile";

    private static AssetManager mAssetManager = null;

    /**
     * Extracts a zip asset into desFolder on a background thread. When the thread finishes, Unity
     * receives a message on the main thread: empty on success, else the failure code.
     */
    public static void UnzipResToFolder(
            final Activity activity, final String filePath, final String desFolder,
            final String UnityGameObjectName,
            final String UnityFunctionName) {

        // If a dialog already exists from an extraction still running, it is reused rather than a
        // second one being shown.
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(activity);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

            mProgressDialog.setIndeterminate(false);
            mProgressDialog.setCancelable(true);
            mProgressDialog.show();
        }
        // Incremented on the caller's thread and decremented in handleMessage on the main looper;
        // e.g. two overlapping calls raise it to 2, the first result drops it to 1 and leaves the
        // dialog up, the second drops it to 0 and dismisses it.
        mUnzipCount++;

        // Each call makes its own handler, so every extraction reports to its own target.
        final Handler handler = new Handler(activity.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (--mUnzipCount == 0 && mProgressDialog != null){
                    mProgressDialog.dismiss();
                    mProgressDialog = null;
                }
                // Unity receives an empty string for code 0 and the decimal code otherwise, e.g.
                // "3" after an exception.
                UnityPlayer.UnitySendMessage(UnityGameObjectName, UnityFunctionName, msg.what == 0 ? "" : String.valueOf(msg.what));
            }
        };

        new Thread() {
            public void run() {
                try {
                    // If setting it fails, extraction continues at the current priority.
                    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                } catch (Throwable ex) {
                }

                if (mAssetManager == null) {
                    Log.e("Native", "mAssetManager is nil");
                    handler.sendEmptyMessage(1);
                    return;
                }

                // try-with-resources closes the raw asset stream even if extraction throws part
                // way through.
                try (InputStream inputStream = mAssetManager.open(filePath)) {
                    if (inputStream == null) {
                        Log.e("Native", "Cant open " + filePath);
                        handler.sendEmptyMessage(2);
                        return;
                    }

                    BufferedInputStream inputBuffer = new BufferedInputStream(inputStream);
                    ZipInputStream inputZip = new ZipInputStream(inputBuffer);
                    ZipEntry zipEntry = inputZip.getNextEntry();
                    byte data[] = new byte[4096];

                    // Entries are handled in archive order; each name is joined to desFolder with
                    // the platform separator, so nested names recreate their folders under it.
                    while (zipEntry != null) {
                        String fileName = zipEntry.getName();
                        String desFilePath = desFolder + File.separator + fileName;
                        File zipOutputFile = new File(desFilePath);
                        // Names ending in a slash are directory entries: only the folder is
                        // created and there is no data to copy.
                        if ( fileName.endsWith("/") ) {
                            zipOutputFile.mkdirs();
                            zipEntry = inputZip.getNextEntry();
                            continue;
                        }

                        // Parent folders are created here because a file entry may come before, or
                        // without, its own directory entry.
                        File fileParent = zipOutputFile.getParentFile();
                        if (fileParent != null) {
                            fileParent.mkdirs();
                        }

                        try (FileOutputStream outZipBuffer = new FileOutputStream(zipOutputFile)) {
                            // Copies in 4096-byte chunks; read returns -1 at the end of the
                            // current entry, not of the whole archive, and an existing file at
                            // that path is overwritten.
                            for (int c = inputZip.read(data); c != -1; c = inputZip.read(data)) {
                                outZipBuffer.write(data, 0, c);
                            }

                            outZipBuffer.flush();
                        }

                        zipEntry = inputZip.getNextEntry();
                    }

                    inputBuffer.close();
                    inputZip.closeEntry();
                    inputZip.close();

                    // The message code is 0 on success, 1 with no asset manager, 2 for a null
                    // stream and 3 for any exception. handleMessage sends Unity any other code
                    // than 0.
                    handler.sendEmptyMessage(0);
                } catch (Throwable ex) {
                    // Any failure, including an I/O error part way through the archive, ends the
                    // run with code 3; files already written stay on disk.
                    Log.v("AssetsHandler.unZip EX", ex.toString());
                    handler.sendEmptyMessage(3);
                }
            }
        }.start();
    }

    /**
     * Must be set before the other methods here are used; the static field is shared by every
     * caller and by the extraction threads.
     */
    public static void SetAssetManager(AssetManager assetMgr) {
        mAssetManager = assetMgr;
    }

    /**
     * Returns 0 without an asset manager or when the asset cannot be opened; otherwise the byte
     * count that available() reports on the freshly opened stream.
     */
    public static int GetFileSize(String fileName) {
        if (mAssetManager == null) {
            return 0;
        }

        InputStream inputStream = null;
        int fileSize = 0;

        try {
            inputStream = mAssetManager.open(fileName);
        } catch (Throwable e) {
            inputStream = null;
        }

        if(inputStream != null) {
            try {
                fileSize = inputStream.available();
            } catch (Throwable e1) {
                if(Utile.isDebug()) {
                    Utile.LogError(TAG, "GetFileSize, available Throwable: " + e1.toString());
                }
            }

            try {
                inputStream.close();
            } catch (Throwable e2) {
                if(Utile.isDebug()) {
                    Utile.LogError(TAG, "GetFileSize, close Throwable: " + e2.toString());
                }
            }
        }

        return fileSize;
    }

    /**
     * True only when the asset opens and available() reports more than zero bytes, so a
     * zero-length asset counts as missing.
     */
    public static boolean IsFileExist(String fileName) {
        if (mAssetManager == null) {
            return false;
        }

        InputStream inputStream = null;
        boolean bExist = false;

        try {
            inputStream = mAssetManager.open(fileName);
        } catch (Throwable e) {
            inputStream = null;
        }

        if(inputStream != null) {
            try {
                int fileSize = inputStream.available();
                if(fileSize > 0) {
                    bExist = true;
                }
            } catch (Throwable e1) {
                if(Utile.isDebug()) {
                    Utile.LogError(TAG, "IsFileExist, available Throwable: " + e1.toString());
                }
            }

            try {
                inputStream.close();
            } catch (Throwable e2) {
                if(Utile.isDebug()) {
                    Utile.LogError(TAG, "IsFileExist, close Throwable: " + e2.toString());
                }
            }
        }

        return bExist;
    }

    public static void ListAllFiles(String fileName) {
        if (mAssetManager == null) {
            return;
        }

        try {
            mAssetManager.list(fileName);
        } catch (Throwable e1) {
            if(Utile.isDebug()) {
                Utile.LogError(TAG, "ListAllFiles, Throwable: " + e1.toString());
            }
        }
    }

    /**
     * Returns null without an asset manager, when opening fails or when available() reports zero;
     * otherwise an array sized by available() and filled by one read call.
     */
    public static byte[] ReadFile(String fileName) {
        if (mAssetManager == null) {
            return null;
        }

        InputStream inputStream = null;
        byte[] data = null;

        try {
            inputStream = mAssetManager.open(fileName);
        } catch (Throwable e) {
            inputStream = null;
        }

        if(inputStream != null) {
            int fileSize = 0;

            try {
                fileSize = inputStream.available();
            } catch (Throwable e1) {
                if(Utile.isDebug()) {
                    Utile.LogError(TAG, "ReadFile, available Throwable: " + e1.toString());
                }
            }

            try {
                if(fileSize > 0) {
                    data = new byte[fileSize];
                    inputStream.read(data);
                }
            } catch (Throwable e2) {
                if(Utile.isDebug()) {
                    Utile.LogError(TAG, "ReadFile, read Throwable: " + e2.toString());
                }
            }

            try {
                inputStream.close();
            } catch (Throwable e3) {
                if(Utile.isDebug()) {
                    Utile.LogError(TAG, "ReadFile, close Throwable: " + e3.toString());
                }
            }
        }

        return data;
    }

    /**
     * Delegates to DirectoryUtil.DeleteDirectory; any Throwable it raises is caught and logged
     * only in debug builds, so the caller never sees a failure.
     */
    public static void DeleteFolder(String folderName) {
        try {
            DirectoryUtil.DeleteDirectory(new File(folderName));
        } catch (Throwable e1) {
            if(Utile.isDebug()) {
                Utile.LogError(TAG, "DeleteFolder, Throwable: " + e1.toString());
            }
        }
    }
}
