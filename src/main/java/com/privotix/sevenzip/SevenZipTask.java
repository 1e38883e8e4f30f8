/*
 * Runs one 7z extraction for SevenZipManager and reports on it through manager.deliver. It sends
 * EVENT_START once, then EVENT_TOTAL and EVENT_PROGRESS from the extractor's callbacks, and
 * finally EVENT_SUCCEEDED, or EVENT_FAILED once the retries are used up. The progress and error
 * fields are volatile because the running thread writes them while another thread may poll the
 * getters. mRetryCount only grows, so a second call to run starts with its retries already spent.
 */
package com.privotix.sevenzip;

import android.content.res.AssetManager;

import com.privotix.unityplugin.IExtractCallback;
import com.privotix.unityplugin.Utils;
import com.privotix.unityplugin.Z7Extractor;

import java.io.File;

/**
 * One archive to extract: an asset (copied to a temporary file first, since 7z is read by seeking)
 * or a file. A failed run is tried again, up to getMaxRetryCount more times.
 */
public class SevenZipTask {
    /**
     * With 2, a task runs at most three times: the first try plus two retries.
     */
    private static final int MAX_RETRY_COUNT = 2;

    private final int mId;
    private final AssetManager mAssets;
    private final String mFilePath;
    private final String mOutDir;
    private volatile int mTotalFileCount = 0;
    private volatile int mCurrentFileCount = 0;
    private volatile int mErrorCode = 0;
    private volatile String mErrorMsg = null;
    private volatile int mRetryCount = 0;

    /** assets null: filePath is a file, else an asset of assets. */
    SevenZipTask(int id, AssetManager assets, String filePath, String outDir) {
        mId = id;
        mAssets = assets;
        mFilePath = filePath;
        mOutDir = outDir;
    }

    public int getId() {
        return mId;
    }

    public String getFilePath() {
        return mFilePath;
    }

    public int getTotalFileCount() {
        return mTotalFileCount;
    }

    public int getCurrentFileCount() {
        return mCurrentFileCount;
    }

    /** 0, or Z7Extractor.ERROR_OPEN / ERROR_EXTRACT of the last run. */
    public int getErrorCode() {
        return mErrorCode;
    }

    public String getErrorMsg() {
        return mErrorMsg;
    }

    public int getRetryCount() {
        return mRetryCount;
    }

    public int getMaxRetryCount() {
        return MAX_RETRY_COUNT;
    }

    void run(final SevenZipManager manager) {
        manager.deliver(SevenZipManager.EVENT_START, this);
        // Trace: the first try fails with mRetryCount 0, so it becomes 1; the second fails and it
        // becomes 2; the third fails, 2 >= 2 holds, and EVENT_FAILED is delivered.
        while (true) {
            mErrorCode = 0;
            mErrorMsg = null;
            // Reset on each attempt so progress counts restart from zero; mTotalFileCount is not
            // cleared, and only onGetFileNum sets it again once the archive opens.
            mCurrentFileCount = 0;
            extract(manager);
            // extract reports only through mErrorCode, which stays 0 unless the copy step or
            // onError sets it.
            if (mErrorCode == 0) {
                manager.deliver(SevenZipManager.EVENT_SUCCEEDED, this);
                return;
            }
            if (mRetryCount >= MAX_RETRY_COUNT) {
                manager.deliver(SevenZipManager.EVENT_FAILED, this);
                return;
            }
            ++mRetryCount;
        }
    }

    private void extract(final SevenZipManager manager) {
        // For an asset, this path is replaced by a temp file in the default temp directory, which
        // receives the copy.
        File archive = new File(mFilePath);
        if (mAssets != null) {
            try {
                archive = File.createTempFile("sevenzip", ".7z");
            } catch (Throwable e) {
                mErrorCode = Z7Extractor.ERROR_OPEN;
                mErrorMsg = "temporary file: " + e;
                return;
            }
            if (!Utils.CopyAsset(mAssets, mFilePath, archive.getParent(), archive.getName())) {
                mErrorCode = Z7Extractor.ERROR_OPEN;
                mErrorMsg = mFilePath + ": not copied";
                // The partial temp file is removed so a failed copy leaves nothing behind before
                // the retry.
                archive.delete();
                return;
            }
        }
        // Blocks until the whole archive is done; the callbacks below run on this thread and fill
        // the fields that run reads afterwards.
        Z7Extractor.JavaExtractFile(archive.getPath(), mOutDir, new IExtractCallback() {
            public void onStart() {
            }

            public void onGetFileNum(int fileNum) {
                mTotalFileCount = fileNum;
                manager.deliver(SevenZipManager.EVENT_TOTAL, SevenZipTask.this);
            }

            public void onProgress(String fileName, long size) {
                ++mCurrentFileCount;
                manager.deliver(SevenZipManager.EVENT_PROGRESS, SevenZipTask.this);
            }

            public void onError(int errorCode, String message) {
                mErrorCode = errorCode;
                mErrorMsg = message;
            }

            public void onSucceed() {
            }
        });
        // The temp copy is deleted after every attempt, so each retry copies the asset again.
        if (mAssets != null) {
            archive.delete();
        }
    }
}
