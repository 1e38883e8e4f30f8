/*
 * Runs each added 7z extraction as a SevenZipTask on a cached thread pool, so tasks run in
 * parallel on reused or new threads. A task calls back into deliver with an event constant.
 * deliver snapshots the handler and callback and posts the matching callback method to the
 * handler's Looper. setHandlerCallback should be called before any task is added, because events
 * sent while no callback is set are dropped.
 */
package com.privotix.sevenzip;

import android.content.res.AssetManager;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Extracts 7z archives on background threads, one task per archive, all at once. Each task's
 * events go to the callback set by setHandlerCallback, on its Looper.
 */
public class SevenZipManager {
    /**
     * Event codes passed from SevenZipTask to deliver; EVENT_SUCCEEDED is matched only by the
     * switch's default branch.
     */
    static final int EVENT_START = 0;
    static final int EVENT_TOTAL = 1;
    static final int EVENT_PROGRESS = 2;
    static final int EVENT_FAILED = 3;
    static final int EVENT_SUCCEEDED = 4;

    private static SevenZipManager mInstance = null;

    private final ExecutorService mExecutor = Executors.newCachedThreadPool();
    private Handler mHandler = null;
    private ISevenZipTaskCallback mCallback = null;

    public static synchronized SevenZipManager getInstance() {
        if (mInstance == null) {
            mInstance = new SevenZipManager();
        }
        return mInstance;
    }

    public synchronized void setHandlerCallback(Looper looper, ISevenZipTaskCallback callback) {
        mHandler = new Handler(looper);
        mCallback = callback;
    }

    /**
     * Extracts the asset into outDir. mem is the decoding memory the caller sets aside for this
     * archive; commons-compress sizes its own buffers, so it is not used.
     */
    public void addAssetTask(int id, AssetManager assets, String asset, String outDir, long mem) {
        start(new SevenZipTask(id, assets, asset, outDir));
    }

    /** As addAssetTask, for an archive file on disk. */
    public void addFileTask(int id, String path, String outDir, long mem) {
        start(new SevenZipTask(id, null, path, outDir));
    }

    private void start(final SevenZipTask task) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                task.run(SevenZipManager.this);
            }
        });
    }

    void deliver(final int event, final SevenZipTask task) {
        final Handler handler;
        final ISevenZipTaskCallback callback;
        // Reading both fields under the same lock that setHandlerCallback holds keeps them from
        // one call, so a non-null callback always comes with its handler.
        synchronized (this) {
            handler = mHandler;
            callback = mCallback;
        }
        if (callback == null) {
            // Events raised while no callback is set are dropped, not queued.
            return;
        }
        Runnable call = new Runnable() {
            @Override
            public void run() {
                switch (event) {
                    case EVENT_START: callback.onSevenZipTaskStart(task); break;
                    case EVENT_TOTAL: callback.onSevenZipTaskSetTotalFileCount(task); break;
                    case EVENT_PROGRESS: callback.onSevenZipTaskSetProgress(task); break;
                    case EVENT_FAILED: callback.onSevenZipTaskFailed(task); break;
                    default: callback.onSevenZipTaskSucceeded(task); break;
                }
            }
        };
        // The call runs later on the Looper's thread; posts from one task's thread to one handler
        // run in the order they were posted.
        handler.post(call);
    }
}
