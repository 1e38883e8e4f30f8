// Stand-in for the Npth crash SDK (com.bytedance.crash): the SDK's entry points. init installs a
// default uncaught-exception handler that assembles each Java crash the filter lets through and
// hands it to the registered CrashUploadHandler, then to the handler that was there before. Game
// exceptions are assembled and handed on the same way on the SDK's own thread. With the ANR switch
// and either ANR monitor on, a watchdog reports the main thread's stack as an ANR once the main
// thread has not run a posted check for 5 seconds (once per stall). Native crashes can't happen on
// the JVM, so the native switch is only logged.
package com.bytedance.crash;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.bytedance.crash.entity.b;
import com.bytedance.crash.runtime.ConfigManager;
import com.bytedance.crash.runtime.assembly.d;
import com.bytedance.crash.runtime.n;
import com.bytedance.crash.upload.f;
import com.bytedance.crash.util.y;

import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public final class Npth {
    private static final String TAG = "npth";
    private static final long ANR_TIMEOUT_MS = 5000;
    private static final ConfigManager configManager = new ConfigManager();
    private static volatile ICrashFilter crashFilter;
    private static boolean newAnrMonitor;
    private static boolean anrCheck;

    private Npth() {
    }

    public static void init(Context context, ICommonParams params, boolean javaCrash, boolean nativeCrash, boolean anrCrash) {
        NpthBus.init(context, params);
        if (javaCrash) {
            final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {
                try {
                    ICrashFilter filter = crashFilter;
                    if (filter == null || filter.onJavaCrashFilter(throwable, thread)) {
                        b crash = d.getInstance().assemblyCrash(CrashType.JAVA, b.wrapJava(throwable, thread));
                        f.getInstance().upload(CrashType.JAVA, crash.getJson());
                    }
                } catch (Throwable e) {
                    y.e(e);
                }
                if (previous != null) {
                    previous.uncaughtException(thread, throwable);
                }
            });
        }
        if (anrCrash && (anrCheck || newAnrMonitor)) {
            startAnrWatchdog();
        }
        Log.i(TAG, "init java=" + javaCrash + " native=" + nativeCrash + " (no native crashes on the JVM) anr=" + anrCrash
                + " anrCheck=" + anrCheck + " newAnrMonitor=" + newAnrMonitor);
    }

    private static void startAnrWatchdog() {
        final Handler main = new Handler(Looper.getMainLooper());
        Thread watchdog = new Thread(() -> {
            boolean reported = false;
            try {
                while (true) {
                    CountDownLatch answered = new CountDownLatch(1);
                    main.post(answered::countDown);
                    if (answered.await(ANR_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
                        reported = false;
                        Thread.sleep(ANR_TIMEOUT_MS / 5);
                    } else if (!reported) {
                        reported = true;
                        reportAnr();
                    }
                }
            } catch (InterruptedException e) {
                Log.i(TAG, "ANR watchdog stopped");
            }
        }, "npth-anr");
        watchdog.setDaemon(true);
        watchdog.start();
    }

    private static void reportAnr() {
        StringBuilder stack = new StringBuilder();
        for (StackTraceElement element : Looper.getMainLooper().getThread().getStackTrace()) {
            stack.append("\tat ").append(element).append('\n');
        }
        try {
            b anr = b.wrapGame(NpthBus.getApplicationContext(), "ANR", "main thread blocked for " + ANR_TIMEOUT_MS + " ms", stack.toString());
            f.getInstance().upload(CrashType.ANR, d.getInstance().assemblyCrash(CrashType.ANR, anr).getJson());
        } catch (Throwable e) {
            y.e(e);
        }
    }

    public static ConfigManager getConfigManager() {
        return configManager;
    }

    public static void setCrashFilter(ICrashFilter filter) {
        crashFilter = filter;
    }

    public static void addAttachUserData(AttachUserData userData, CrashType type) {
        d.getInstance().addUserData(userData, type);
    }

    public static void addTags(Map<String, String> tags) {
        d.getInstance().addTags(tags);
    }

    public static void setScriptStackCallback(IScriptCallback callback) {
        d.getInstance().setScriptStackCallback(callback);
    }

    public static void registerSdk(int aid, String version) {
        d.getInstance().putSdk(String.valueOf(aid), version);
    }

    public static void registerLibUuid(String libName, String uuid) {
        d.getInstance().putLibUuid(libName, uuid);
    }

    public static void setOpenNewAnrMonitor(boolean open) {
        newAnrMonitor = open;
    }

    public static void setANRCheckEnable(boolean enable) {
        anrCheck = enable;
    }

    public static void reportGameException(final String title, final String message, final String stack) {
        n.getDefaultHandler().post(() -> {
            try {
                b crash = b.wrapGame(NpthBus.getApplicationContext(), title, message, stack);
                f.getInstance().uploadGame(d.getInstance().assemblyCrash(CrashType.GAME, crash).getJson());
            } catch (Throwable e) {
                y.e(e);
            }
        });
    }
}
