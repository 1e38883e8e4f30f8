/*
 * Entry activity that holds back game start until a set of wait flags clears, then hands off to
 * MobaGameUnityActivity with a numeric tag, or ends the process when a tag asks for it.
 * LoadDexFromAPK can load extra code on a worker thread, with an 8000 ms watchdog. Each finished
 * step calls CheckNextLoadStep, which runs LoadAllPreFinished once the dex, extraction, percent
 * and splash flags are all false. New intents are routed by tag in onNewIntentCompleted, after
 * first waiting out a running dex load, and a focus gain posts a one-shot start runnable with a
 * 500 ms delay. Once ShowErrorDialog sets m_bIsApplicationCrashed, the lifecycle and routing
 * methods return early.
 */
package com.privotix.unityplugin;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.View;

import com.privotix.unityplugin.ui.PromptDialog;
import com.weltara.sdk.SDKReportClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class MobaGameMainActivity extends Activity
{
    public static final String TAG = "MobaGameMainActivity";
    protected Handler mkFinishHandler = null;
    /**
     * Created in LoadAllPreFinished and used to delay mUnityStartRunable after a focus gain; every
     * path that cancels the runnable goes through it. It is null until LoadAllPreFinished has run,
     * so those paths check it first.
     */
    protected Handler mkFocusTimeout = null;
    protected boolean mHasFocus = false;  //onWindowFocusChanged 其实是代表app是否获得窗口焦点
    /**
     * Built at most once by createUnityStartRunable and set back to null when it runs or in
     * killMe, so null means no start is pending or armed.
     */
    protected Runnable mUnityStartRunable = null;
    /**
     * Stays 0 until GetThemeStyle runs in onCreate; ChechBackGroundTransparent applies it with
     * setTheme.
     */
    protected int mThemeStyle = 0;
    /**
     * True from LoadDexFromAPK until onLoadDexCompleted or LoadAllPreFinished clears it; the dex
     * thread's completion, the watchdog and the onNewIntent waiter all read it.
     */
    private boolean mIsLoadingDex = false;
    private Thread mLoadingDexThread = null;
    private Thread mAsyncNewIntentThread = null;

    /**
     * CheckNextLoadStep checks these four flags together, and startup goes on only when all are
     * false. mNeedWaitDexLoad is cleared by onLoadDexCompleted or the watchdog; this class never
     * sets the three protected ones true.
     */
    private boolean mNeedWaitDexLoad = false;
    protected boolean mNeedWaitExtrat = false;
    protected boolean mNeedWaitPercentFinished = false;
    protected boolean mNeedWaitSplashFinished = false;
    /**
     * Set only by ShowErrorDialog and never cleared. Once it is true, the guarded methods return
     * at their first line and killMe does nothing, so the dialog's Exit button must end the
     * process itself.
     */
    protected boolean m_bIsApplicationCrashed = false;
    /**
     * Stops a second error dialog from stacking while one is up; cleared when Exit is pressed.
     */
    private boolean m_bIsErrorDialogShown = false;
    /**
     * Makes ShowNoSpaceError one-shot; nothing here resets it.
     */
    protected boolean m_bIsNoSpaceErrorShown = false;

    /**
     * Gate set when a delayed start is posted after a focus gain. While it is true,
     * onWindowFocusChanged ignores every change, including updates to mHasFocus. It is cleared
     * when the runnable runs or when onNewIntent cancels it.
     */
    private boolean mIsFocusProcessing = false;

    /**
     * Process-wide and starts empty; replaced only when an intent carries a data URI, so an intent
     * without one leaves the earlier URL in place.
     */
    private static String mDeepLinkUrl = "";

    /**
     * Only logs when true and changes no state; the debug gates elsewhere read Utile.isDebug
     * instead.
     */
    public static void SetDebug(boolean isDbg)
    {
        if(isDbg)
        {
            Log.d(TAG, "SetDebug: true");
        }
    }
    /**
     * Stores the fullscreen no-title black theme in mThemeStyle as well as returning it. onCreate
     * relies on that side effect, because ChechBackGroundTransparent reads the field right after.
     */
    protected int GetThemeStyle()
    {
        mThemeStyle = android.R.style.Theme_Black_NoTitleBar_Fullscreen;
        return mThemeStyle;
    }

    /**
     * Marks the app crashed before anything else, so every guarded method stops even when a dialog
     * is already shown. In release builds the caller's message is replaced by fixed text; in debug
     * a null or empty msg falls back to that same text.
     */
    protected void ShowErrorDialog(final String msg) {

        m_bIsApplicationCrashed = true;
        if(m_bIsErrorDialogShown)
            return;
        String errorMsg = "Please restart game";
        if (msg != null && !msg.isEmpty())
            errorMsg = msg;
        final String showMsg = Utile.isDebug() ? errorMsg : "Please restart game";
        m_bIsErrorDialogShown = true;
        // The flags are set on the calling thread, but the dialog is built on the UI thread.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                new AlertDialog.Builder(MobaGameMainActivity.this)
                        .setTitle("oops").setMessage(showMsg)
                        .setPositiveButton("Exit", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                m_bIsErrorDialogShown = false;
                                // killMe skips its work once the crash flag is set, so Exit ends
                                // the activity and the process itself.
                                finish();
                                android.os.Process.killProcess(android.os.Process.myPid());
                            }
                        }).show();
            }
        });
    }

    /**
     * One-shot: the flag is set before the UI post, so repeated calls show the dialog once.
     */
    public void ShowNoSpaceError() {
        if (m_bIsNoSpaceErrorShown)
            return;
        m_bIsNoSpaceErrorShown = true;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SDKReportClient.SendError("Show No space left error!!!");
                new PromptDialog(MobaGameMainActivity.this)
                        .setDialogType(4).setAnimationEnable(true)
                        .setContentText(R.string.SpaceTips)
                        .setPositiveListener(R.string.button_ok, new PromptDialog.OnPositiveListener() {
                            @Override
                            public void onClick(PromptDialog dialog) {
                                //执行点击确定按钮后的操作
                                Intent intent = new Intent(Settings.ACTION_INTERNAL_STORAGE_SETTINGS);
                                MobaGameMainActivity.this.startActivity(intent);
                                dialog.dismiss();
                                killMe("ShowNoSpaceError");
                            }
                        })
                        .show();
            }
        });
    }

    // 判断否需要导入dex
    protected boolean NeedImportDex()
    {
        // The base answer is false, which sends LoadDexFromAPK straight to onLoadDexCompleted with
        // no worker thread and no watchdog.
        return false;
    }

    protected boolean CheckNeedReExtractResources()
    {
        // Returning true stops every start path before it hands off to Unity; with false here,
        // those checks never stop it.
        return false;
    }

    /**
     * Decides on each call whether to wait for extra code. With NeedImportDex false it completes
     * at once. Otherwise it starts one worker thread plus an 8000 ms watchdog; mLoadingDexThread
     * guards this, so a repeat call while a thread exists starts nothing new.
     */
    protected void LoadDexFromAPK(final String from) {
        mIsLoadingDex = NeedImportDex();
        Log.d(TAG, "LoadDexFromAPK, info: " + (from == null ? "" : from) + ", is loading dex: " + mIsLoadingDex);
        if(mIsLoadingDex)
        {
            mNeedWaitDexLoad = true;
            if(mLoadingDexThread == null) {
                try {
                    mLoadingDexThread = new Thread(new Runnable() {

                        @Override
                        public void run()
                        {
                            try {
                                // Every failure, Errors included, is caught, so the thread still
                                // posts its completion back to the main thread.
                                AddtionDexLoader.Load(MobaGameMainActivity.this, "AdditionDex.apk");
                                if (Utile.isDebug()){
                                    Log.d(TAG, "LoadDexFromAPK, AddtionDexLoader Load Completed");
                                }
                            }catch (Throwable e) {
                                if (Utile.isDebug()){
                                    Log.e(TAG, "LoadDexFromAPK, AddtionDexLoader Load Throwable: " + e.toString());
                                }
                            }

                            // Completion is posted to the main looper so the flags and
                            // CheckNextLoadStep are touched on the same thread as the lifecycle
                            // callbacks.
                            Handler handler = new Handler(Looper.getMainLooper());
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // After the watchdog has gone on without the dex, startup
                                    // has already finished; a late completion starts nothing.
                                    if (mIsLoadingDex)
                                        onLoadDexCompleted("DexLoadCompleted");
                                }
                            });
                        }
                    }, "MobaGameMainActivity-AsyncLoadingDex");
                    mLoadingDexThread.start();

                    // Watchdog: if the load is still running after 8000 ms, the dex wait is
                    // dropped and startup goes on without it. The load thread keeps running, and
                    // when it ends it calls onLoadDexCompleted only if startup has not finished.
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if(mIsLoadingDex)
                            {
                                Log.e(TAG, "LoadDexFromAPK, loading for too long time");
                                SDKReportClient.SendError("LoadDexFromAPK, loading for too long time");
                                mNeedWaitDexLoad = false;
                                CheckNextLoadStep("LoadDexFromAPK-LongTime");
                            }
                        }
                    }, 8000);
                } catch (Throwable e) {
                    if (Utile.isDebug()){
                        Log.e(TAG, "LoadDexFromAPK, start Thread Throwable: " + e.toString());
                    }

                    // 启动失败就直接调用 onLoadDexCompleted
                    onLoadDexCompleted("Thread-Throwable");
                }
            }
        }
        else
        {
            onLoadDexCompleted("NoNeedDex");
        }

        if (Utile.isDebug()){
            Log.d(TAG, "LoadDexFromAPK, end");
        }
    }

    /**
     * Starts no loading itself: it checks the app replacing state, applies the theme and immersive
     * bars, and sets the WebView path. GetThemeStyle must come before ChechBackGroundTransparent,
     * because the latter applies mThemeStyle.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        Utile.checkAppReplacingState(this, true);

        GetThemeStyle();
        ChechBackGroundTransparent();

        AndroidUtile.webviewSetPath(this);
    }

    /**
     * Final startup step, reached through CheckNextLoadStep when all wait flags are false. It
     * creates the handlers, records the deep link and launch extras from the current intent, then
     * either ends the process for tag 600, or arms the focus start runnable, trims extra tasks and
     * sends tag 400 with the current intent to MobaGameUnityActivity.
     */
    private void LoadAllPreFinished(String from)
    {
        if (m_bIsApplicationCrashed)
            return;

        try {
            Log.d(TAG, "LoadAllPreFinished, info: " + (from == null ? "" : from));
            // Clearing this also tells a dex thread still running past the watchdog that its late
            // completion must not start anything again.
            mIsLoadingDex = false;
            mLoadingDexThread = null;

            // new Handler() binds to the calling thread's looper; the paths shown reach here on
            // the main thread.
            mkFinishHandler = new Handler();
            mkFocusTimeout = new Handler();

            ParseDeeplink();

            int tag = Utile.GetBuddleTag(this);
            if (Utile.isDebug()){
                Log.d(TAG, "LoadAllPreFinished, tag: " + tag);
            }
            if(tag == 600)
            {
                Log.d(TAG, "LoadAllPreFinished, tag: MobaGameActivityTags.MAIN_KILL");
                killMe("LoadAllPreFinished-MAIN_KILL");  //停止自己
            }
            else
            {
                Log.d(TAG, "LoadAllPreFinished, tag: MobaGameActivityTags.MAIN_START_UNITY");
                createUnityStartRunable("LoadAllPreFinished");

                finishAndRemoveNoAvailableTask();

                // The hand-off moves the current intent's data URI into the new intent, so that
                // URI is not read from this intent again.
                SendTag2ActivityWithIntent(this, 400, MobaGameUnityActivity.class, getIntent());
            }
        } catch (Throwable e) {
            Log.e(TAG, "LoadAllPreFinished, Throwable:" + e.toString());

            ShowErrorDialog(e.toString());
        }
    }

    /**
     * Clears both dex flags and re-checks. Other pending waits still hold startup back, and
     * whichever step clears the last flag must call CheckNextLoadStep itself.
     */
    private void onLoadDexCompleted(String from)
    {
        mNeedWaitDexLoad = false;
        mIsLoadingDex = false;
        Log.d(TAG, "----"+ "onLoadDexCompleted" +"----, info: " + (from == null ? "" : from));

        CheckNextLoadStep("onLoadDexCompleted-" + (from == null ? "" : from));
    }

    /**
     * Single gate for startup: each call re-evaluates all four flags and calls LoadAllPreFinished
     * every time they are all false. Example: the dex finishing while mNeedWaitSplashFinished is
     * true only logs, and startup waits for a later call made after the splash flag clears.
     */
    protected void CheckNextLoadStep(String from)
    {
        if(!mNeedWaitDexLoad && !mNeedWaitExtrat && !mNeedWaitSplashFinished && !mNeedWaitPercentFinished)
        {
            Log.d(TAG, "CheckNextLoadStep, LoadAllPreFinished, info: " + from);
            LoadAllPreFinished(from);
        }
        else
        {
            if (mNeedWaitPercentFinished)
                Log.d(TAG, "CheckNextLoadStep, info: " + from + ", mNeedWaitPercentFinished is true");
            if(mNeedWaitDexLoad)
                Log.d(TAG, "CheckNextLoadStep, info: " + from + ", mNeedWaitDexLoad is true");
            if(mNeedWaitExtrat)
                Log.d(TAG, "CheckNextLoadStep, info: " + from  + ", mNeedWaitExtrat is true");
            if(mNeedWaitSplashFinished)
                Log.d(TAG, "CheckNextLoadStep, info: " + from  + ", mNeedWaitSplashFinished is true");
        }
    }

    /**
     * Replaces the activity's intent, cancels any pending focus start, then routes the intent
     * through onNewIntentCompleted, waiting first if a dex load is running.
     */
    @Override
    protected void onNewIntent(final Intent intent) {
        if (m_bIsApplicationCrashed)
            return;


        try {
            super.onNewIntent(intent);
            // Without setIntent, getIntent would keep returning the launch intent, and
            // ParseDeeplink and the hand-off in onNewIntentCompleted would read stale data.
            setIntent(intent);
            ChechBackGroundTransparent();

            if (Utile.isDebug()){
                Log.d(TAG, "onNewIntent, begin, is loading dex: " + mIsLoadingDex);
            }

            if (mkFocusTimeout != null && mUnityStartRunable != null)
            {
                try {
                    Log.d(TAG, "onNewIntent, removeCallbacks");
                    mkFocusTimeout.removeCallbacks(mUnityStartRunable);
                    // The removed runnable would have cleared the focus gate; clear it here.
                    mIsFocusProcessing = false;
                } catch (Throwable e) {
                    Log.e(TAG, "onNewIntent, removeCallbacks, Throwable: " + e.toString());
                }
            }

            if (mIsLoadingDex)
            {
                // Only one waiting thread at a time; onNewIntentCompleted clears the field.
                if (mAsyncNewIntentThread == null) {
                    try {
                        mAsyncNewIntentThread = new Thread(new Runnable() {

                            @Override
                            public void run()
                            {
                                // Polls every 100 ms for at most 500 rounds, about 50 seconds,
                                // then posts the routing to the main thread whether or not the
                                // load has finished. An interrupted sleep still counts as a round.
                                int count = 0;
                                while (mIsLoadingDex && count < 500)
                                {
                                    Log.d(TAG, "onNewIntent, waiting for AddtionDexLoader Load Complete...");
                                    try {
                                        Thread.sleep(100);
                                    }catch (Throwable e) {
                                        if (Utile.isDebug()){
                                            Log.e(TAG, "onNewIntent, sleep Throwable: " + e.toString());
                                        }
                                    }
                                    ++count;
                                }

                                Handler handler = new Handler(Looper.getMainLooper());
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        onNewIntentCompleted(intent);
                                    }
                                });
                            }
                        }, "MobaGameMainActivity-AsyncNewIntent");
                        mAsyncNewIntentThread.start();
                    } catch (Throwable e) {
                        Log.e(TAG, "onNewIntent, start Thread Throwable: " + e.toString());

                        // 启动失败就直接调用 onNewIntentCompleted
                        onNewIntentCompleted(intent);
                    }
                }
            }
            else {
                onNewIntentCompleted(intent);
            }

            if (Utile.isDebug()){
                Log.d(TAG, "onNewIntent, end");
            }
        } catch (Throwable e) {
            Log.e(TAG, "onNewIntent Throwable:" + e.toString());

            ShowErrorDialog(e.toString());

            SDKReportClient.SendError("onNewIntent"+e.toString());

        }
    }

    /**
     * Routes an intent by the tag Utile.GetBuddleTag reads from it. Tag 0, tag 2000 and any
     * unmatched tag relaunch Unity with tag 400. Tag 600 ends the process. Tags 30001 to 30099
     * handle a push notification and send tag 700.
     */
    protected void onNewIntentCompleted(final Intent intent)
    {
        if (m_bIsApplicationCrashed)
            return;


        try {
            if (Utile.isDebug()){
                Log.d(TAG, "onNewIntentCompleted, begin");
            }

            // Cleared first, so the next onNewIntent during a dex load can start a new waiter even
            // when this call returns early.
            mAsyncNewIntentThread = null;

            ParseDeeplink();

            PushNotification.getInstance().init(this);

            int tag =  Utile.GetBuddleTag(intent);
            Log.d(TAG, "onNewIntentCompleted, tag: " + tag);

            // Tag 0 skips the re-extract check that 2000 and the fallback branch make. When a
            // re-extract is pending, those branches return without arming the start runnable, so
            // nothing here relaunches Unity.
            if(tag == 0 || tag == 2000) {
                if (tag == 2000) {
                    Log.d(TAG, "onNewIntentCompleted, tag: MobaGameActivityTags.UNITY_DESTROYED");

                    if (CheckNeedReExtractResources()) {

                        Log.d(TAG, "onNewIntentCompleted, 1, CheckNeedReExtractResources...");
                        return;
                    }
                }

                createUnityStartRunable("onNewIntentCompleted1");

                finishAndRemoveNoAvailableTask();

                SendTag2ActivityWithIntent(this, 400, MobaGameUnityActivity.class, getIntent());
            }
            else if (tag == 600) {
                Log.d(TAG, "onNewIntentCompleted, tag: MobaGameActivityTags.MAIN_KILL");

                // runOnUiThread runs killMe at once when already on the UI thread and posts it
                // otherwise.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        killMe("onNewIntentCompleted-MAIN_KILL");
                    }
                });

            }
            else if (tag > 30000 && tag < 30100)
            {
                if (Utile.isDebug()) {
                    Log.d(TAG, "onNewIntentCompleted, tag: MobaGameActivityTags.MAIN_ALIVE_PUSH");
                }

                PushNoticationProcess(intent);
                // SendTag2Activity passes no old intent, so no deep link or notification name is
                // carried over.
                SendTag2Activity(this, 700, MobaGameUnityActivity.class);
            }
            else
            {
                if (CheckNeedReExtractResources()) {

                    Log.d(TAG, "onNewIntentCompleted, 2, CheckNeedReExtractResources...");
                    return;
                }

                createUnityStartRunable("onNewIntentCompleted2");

                finishAndRemoveNoAvailableTask();

                SendTag2ActivityWithIntent(this, 400, MobaGameUnityActivity.class, getIntent());
            }

            if (Utile.isDebug()){
                Log.d(TAG, "onNewIntentCompleted, end");
            }

        } catch (Throwable e) {
            Log.e(TAG, "onNewIntentCompleted, Throwable:" + e.toString());

            ShowErrorDialog(e.toString());

            SDKReportClient.SendError("onNewIntentCompleted"+e.toString());
        }
    }

    /**
     * Builds the start runnable only when none exists, so repeated calls keep the first one.
     * onWindowFocusChanged posts it; it is never run here.
     */
    protected void createUnityStartRunable(final String from)
    {
        if (m_bIsApplicationCrashed)
            return;


        try {
            if (mUnityStartRunable == null)
            {
                Log.d(TAG, "createUnityStartRunable, from: " + from);
                mUnityStartRunable = new Runnable() {
                    @Override
                    public void run() {
                        // The runnable first unregisters and clears itself, so each armed instance
                        // runs once. A later focus gain finds the field null and posts nothing
                        // until this method builds a new one.
                        if (mUnityStartRunable != null) {
                            try {
                                Log.d(TAG, "createUnityStartRunable, removeCallbacks");
                                mkFocusTimeout.removeCallbacks(mUnityStartRunable);
                                mUnityStartRunable = null;
                            } catch (Throwable e) {
                                Log.e(TAG, "createUnityStartRunable, removeCallbacks, Throwable: " + e.toString());
                            }
                        }

                        Log.d(TAG, "createUnityStartRunable, run...");
                        int tag =  Utile.GetBuddleTag(MobaGameMainActivity.this);
                        if (tag == 600) {
                            Log.w(TAG, "createUnityStartRunable, run, tag: MobaGameActivityTags.MAIN_KILL");
                            killMe("createUnityStartRunable-MAIN_KILL"); //停止自己

                            return;
                        }

                        // While the post was pending, the focus gate kept onWindowFocusChanged
                        // from writing mHasFocus. The gate is lifted here so the next focus change
                        // is handled again.
                        boolean hasFocus = mHasFocus;
                        Log.d(TAG, "createUnityStartRunable, run, hasFocus: " + hasFocus);

                        mIsFocusProcessing = false;
                        // Without focus nothing starts. With focus, Utile.canRestart decides
                        // between handing off to Unity and ending the process.
                        if (hasFocus){
                            boolean canRestart = Utile.canRestart(MobaGameMainActivity.this);
                            Log.d(TAG, "createUnityStartRunable, run, canRestart: " + canRestart);
                            if(canRestart) {
                                if (CheckNeedReExtractResources()) {

                                    Log.d(TAG, "createUnityStartRunable, run, CheckNeedReExtractResources...");
                                    return;
                                }

                                finishAndRemoveNoAvailableTask();

                                SendTag2ActivityWithIntent(MobaGameMainActivity.this, 400,
                                        MobaGameUnityActivity.class, getIntent());
                            }
                            else {
                                killMe("createUnityStartRunable-hasFocus-canNotRestart");
                            }
                        }
                    }
                };
            }
        } catch (Throwable e) {
            Log.e(TAG, "createUnityStartRunable, Throwable:" + e.toString());

            ShowErrorDialog(e.toString());

            SDKReportClient.SendError("createUnityStartRunable"+e.toString());
        }
    }

    @Override
    public void onStart() {
        // When crashed, only super runs, since Android requires the super call in every lifecycle
        // callback. Otherwise failures are caught, shown and reported instead of crashing the
        // activity.
        if (m_bIsApplicationCrashed) {
            super.onStart();
            return;
        }

        try {
            super.onStart();
            if (Utile.isDebug()){
                Log.d(TAG, "onStart");
            }
        } catch (Throwable e) {
            Log.e(TAG, "onStart, Throwable:" + e.toString());

            ShowErrorDialog(e.toString());

            SDKReportClient.SendError("onStart"+e.toString());
        }
    }

    @Override
    public void onResume() {

        if (m_bIsApplicationCrashed) {
            super.onResume();
            return;
        }

        try {
            super.onResume();
            if (Utile.isDebug()){
                Log.d(TAG, "onResume");
            }

            // Re-applies the theme and immersive bars on every resume.
            ChechBackGroundTransparent();
        } catch (Throwable e) {
            Log.e(TAG, "onResume, Throwable:" + e.toString());

            ShowErrorDialog(e.toString());

            SDKReportClient.SendError("onResume"+e.toString());
        }
    }

    @Override
    public void onPause() {
        if (m_bIsApplicationCrashed) {
            super.onPause();
            return;
        }

        try {
            super.onPause();
            if (Utile.isDebug()){
                Log.d(TAG, "onPause");
            }
        } catch (Throwable e) {
            Log.e(TAG, "onPause, Throwable:" + e.toString());

            ShowErrorDialog(e.toString());

            SDKReportClient.SendError("onPause"+e.toString());
        }
    }

    @Override
    protected void onDestroy()
    {
        if (m_bIsApplicationCrashed) {
            super.onDestroy();
            return;
        }

        try {
            super.onDestroy();

            if (Utile.isDebug()) {
                Log.d(TAG, "onDestroy");
            }
        }catch (Throwable e) {
            Log.e(TAG, "onDestroy, Throwable:" + e.toString());

            ShowErrorDialog(e.toString());

            SDKReportClient.SendError("onDestroy"+e.toString());
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (m_bIsApplicationCrashed)
            return;

        try {
            super.onWindowFocusChanged(hasFocus);
            Log.d(TAG, "onWindowFocusChanged, hasFocus: " + hasFocus + ", mIsFocusProcessing: " + mIsFocusProcessing);
            // While a start is pending, every focus change is ignored, so a brief focus loss
            // inside the 500 ms window does not cancel it.
            if(mIsFocusProcessing) {
                return;
            }

            mHasFocus = hasFocus;
            // A focus loss only records false. A focus gain, unless extraction is pending,
            // re-applies the bars and reschedules the start; removing it first keeps one copy
            // queued. Example: focus at t=0 posts for t=500, and the gate drops further changes
            // until then.
            if (hasFocus && !mNeedWaitExtrat ) {
                ChechBackGroundTransparent();
                if (mkFocusTimeout != null && mUnityStartRunable != null) {
                    try {
                        Log.d(TAG, "onWindowFocusChanged, removeCallbacks, mHasFocus: " + mHasFocus);
                        mkFocusTimeout.removeCallbacks(mUnityStartRunable);
                        mIsFocusProcessing = true;
                        mkFocusTimeout.postDelayed(mUnityStartRunable, 500);
                    } catch (Throwable e) {
                        Log.e(TAG, "onWindowFocusChanged, removeCallbacks, Throwable: " + e.toString());
                    }
                }
            }
        } catch (Throwable e) {
            // Unlike the lifecycle callbacks, a failure here shows the dialog, and so sets the
            // crash flag, only in debug builds.
            Log.e(TAG, "onWindowFocusChanged, Throwable:" + e.toString());

            if(Utile.isDebug())
            {
                ShowErrorDialog(e.toString());
            }

            SDKReportClient.SendError("onWindowFocusChanged"+e.toString());
        }
    }

    // immersive sticky fullscreen flags (hide status and navigation bars)
    private int getSystemUiVisibility()
    {
        // With IMMERSIVE_STICKY, a swipe shows the hidden bars briefly and they hide again with no
        // app code.
        return View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
    }

    /**
     * Called from onCreate, onNewIntent, onResume and each handled focus gain; it re-applies the
     * stored theme and forces the immersive flags.
     */
    protected void ChechBackGroundTransparent() {

        if (m_bIsApplicationCrashed)
            return;

        try {
            setTheme(mThemeStyle);
            dismissSystemBar(true);
        } catch (Throwable e) {
            Log.e(TAG, "ChechBackGroundTransparent, Throwable:" + e.toString());

            if(Utile.isDebug())
            {
                ShowErrorDialog(e.toString());
            }

            SDKReportClient.SendError("ChechBackGroundTransparent"+e.toString());
        }
    }

    /**
     * Skipped below API 19, where immersive sticky mode is not available. With force, the flags
     * are first cleared to 0 and then set again, so the desired value is written even when it
     * already matches.
     */
    private void dismissSystemBar(boolean force) {
        if (m_bIsApplicationCrashed)
            return;

        try {
            if (AndroidUtile.getAndroidVersionCode() < 19) {
                return;
            }

            Log.d(TAG, "dismissSystemBar, forceSet: " + force);

            if (force) {
                getWindow().getDecorView().setSystemUiVisibility(0);
            }

            int currentVisibility = getWindow().getDecorView().getSystemUiVisibility();
            int desiredVisibility = getSystemUiVisibility();
            if (desiredVisibility != currentVisibility || force) {
                getWindow().getDecorView().setSystemUiVisibility(desiredVisibility);
            }
        } catch (Throwable e) {
            Log.e(TAG, "dismissSystemBar, Throwable:" + e.toString());

            if(Utile.isDebug())
            {
                ShowErrorDialog(e.toString());
            }

            SDKReportClient.SendError("dismissSystemBar"+e.toString());
        }
    }

    /**
     * Each push tag has its own try, so a failure there is only logged, and only in debug builds.
     * The outer handler shows the error dialog only in debug and always reports.
     */
    protected void PushNoticationProcess(Intent pIntent) {

        if (m_bIsApplicationCrashed)
            return;

        try {
            int tag = Utile.GetBuddleTag(pIntent);
            if (tag == 30001) {
                if (Utile.isDebug())
                    Log.d(TAG, "PushNoticationProcess, MobaGameActivityTags.MAIN_ALIVE_PUSH");

                try {
                    Bundle metadata = pIntent.getExtras();
                    if(metadata != null) {
                        // Copies every non-null extra as its toString form; a key that fails is
                        // skipped and the rest are still copied.
                        HashMap<String, String> values = new HashMap<String, String>();

                        Set<String> ids = metadata.keySet();
                        for (String key : ids) {
                            try {
                                Object d = metadata.get(key);
                                if (d != null)
                                    values.put(key, d.toString());
                            } catch (Throwable e) {
                                if (Utile.isDebug())
                                    Log.e(TAG, "PushNoticationProcess, MobaGameActivityTags.MAIN_ALIVE_PUSH, metaData, Throwable: " + e.toString());
                            }
                        }

                        PushNotification.getInstance().createPushNotifacation(values);
                    }
                    else
                    {
                        if (Utile.isDebug())
                            Log.w(TAG, "PushNoticationProcess, MobaGameActivityTags.MAIN_ALIVE_PUSH, Bundle is null");
                    }

                } catch (Throwable e) {
                    if (Utile.isDebug())
                        Log.e(TAG, "PushNoticationProcess, MobaGameActivityTags.MAIN_ALIVE_PUSH, error: " + e.toString());
                }

            } else if (tag == 30002) {
                if (Utile.isDebug())
                    Log.d(TAG, "PushNoticationProcess, MobaGameActivityTags.MAIN_ALIVE_PUSH_REMOVE");

                try {
                    Bundle metadata = pIntent.getExtras();
                    if(metadata != null) {
                        // The removal key is the PushName string extra; a missing key gives null,
                        // which is passed on unchanged.
                        String uid = metadata.getString("PushName");
                        PushNotification.getInstance().removePushNotifacation(uid);
                    }
                    else
                    {
                        if (Utile.isDebug())
                            Log.w(TAG, "PushNoticationProcess, MobaGameActivityTags.MAIN_ALIVE_PUSH_REMOVE, Bundle is null");
                    }
                } catch (Throwable e) {
                    if (Utile.isDebug())
                        Log.e(TAG, "PushNoticationProcess, MobaGameActivityTags.MAIN_ALIVE_PUSH_REMOVE, Throwable: " + e.toString());
                }
            } else if (tag == 30003) {
                if (Utile.isDebug())
                    Log.d(TAG, "PushNoticationProcess, MobaGameActivityTags.MAIN_ALIVE_PUSH_REMOVE_ALL");

                try {
                    PushNotification.getInstance().removeAllNotifacation();
                } catch (Throwable e) {
                    if (Utile.isDebug())
                        Log.e(TAG, "PushNoticationProcess, MobaGameActivityTags.MAIN_ALIVE_PUSH_REMOVE_ALL, Throwable: " + e.toString());
                }
            }
        } catch (Throwable e) {
            if(Utile.isDebug()) {
                Log.e(TAG, "PushNoticationProcess exception:" + e.toString());
                ShowErrorDialog(e.toString());
            }

            SDKReportClient.SendError("PushNoticationProcess"+e.toString());
        }
    }

    /**
     * Does nothing once the crash flag is set. Otherwise it reports the call, runs Utile.onExit,
     * marks the intent, cancels the pending start, finishes the activity and kills this process; a
     * failing killProcess is only logged.
     */
    protected void killMe(String from) {

        Log.d(TAG, "killMe, info: " + (from == null ? "" : from));
        if (m_bIsApplicationCrashed)
            return;

        HashMap<String,String> hashMapForMUFLog = new HashMap<String, String>();
        hashMapForMUFLog.put("className","" + MobaGameMainActivity.class.toString());
        hashMapForMUFLog.put("methodName","killMe");
        hashMapForMUFLog.put("rank","className,methodName");
        SDKReportClient.MUFSend("Java",hashMapForMUFLog);

        try {
            Utile.onExit(this);

            Intent intent = getIntent();
            if (intent != null) {
                // Overwrites any value under __ACTIVITY_TAG_, the key SendTag2ActivityWithIntent
                // writes, with -1.
                intent.putExtra("__ACTIVITY_TAG_", -1);
            }
            if (mkFocusTimeout != null && mUnityStartRunable != null) {
                Log.d(TAG, "killMe: removeCallbacks");
                mkFocusTimeout.removeCallbacks(mUnityStartRunable);
            }
            mUnityStartRunable = null;

            finish();

            try {
                android.os.Process.killProcess(android.os.Process.myPid());
            } catch (Throwable e) {
                Log.e(TAG, "killMe, killProcess, Throwable: " + e.toString());
            }
        } catch (Throwable e) {
            Log.e(TAG, "killMe, Throwable:" + e.toString());

            if(Utile.isDebug()) {
                ShowErrorDialog(e.toString());
            }

            SDKReportClient.SendError("killMe"+e.toString());
        }
    }

    /**
     * Collects this app's tasks whose original activity belongs to this package and finishes all
     * but the last in getAppTasks order. Example: three matching tasks at indices 0, 1 and 2
     * finish 0 and 1 and keep 2; a single match finishes none, since the loop stops at size minus
     * one.
     */
    protected void finishAndRemoveNoAvailableTask(){

        if (m_bIsApplicationCrashed)
            return;

        try {
            ActivityManager am = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
            List<ActivityManager.AppTask> taskList = am.getAppTasks();
            List<ActivityManager.AppTask> removeTaskList = null;

            Iterator<ActivityManager.AppTask> iterator = taskList.iterator();
            while (iterator.hasNext()){
                ActivityManager.AppTask task = iterator.next();
                ComponentName componentName = task.getTaskInfo().origActivity;
                // Tasks with no original activity are never removed.
                if (componentName != null) {
                    String origActivity = componentName.getPackageName();
                    if(origActivity.equals(getPackageName())){
                        if (removeTaskList == null) {
                            removeTaskList = new ArrayList<>();
                        }
                        removeTaskList.add(task);
                    }
                }
            }

            // keep the last task of this package, finish the others
            if (removeTaskList != null) {
                for (int i = 0; i < removeTaskList.size() - 1; i++) {
                    try{
                        removeTaskList.get(i).finishAndRemoveTask();
                    }catch (Throwable ee) {
                        if(Utile.isDebug() )
                            Log.e(TAG, "finishAndRemoveNoAvailableTask, finishAndRemoveTask, Throwable: " + ee.toString());
                    }
                }
            }

        }catch (Throwable e) {
            // The outer failure is only logged in debug builds; the nested handler runs only if
            // that logging itself throws.
            try {
                if (Utile.isDebug())
                    Log.e(TAG, "finishAndRemoveNoAvailableTask, Throwable: " + e.toString());
            } catch (Throwable ee) {
                if(Utile.isDebug()) {
                    Log.e(TAG, "finishAndRemoveNoAvailableTask exception:" + ee.toString());
                    ShowErrorDialog(ee.toString());
                }

                SDKReportClient.SendError("finishAndRemoveNoAvailableTask"+ee.toString());
            }
        }

    }

    /**
     * Reads the current intent into shared state. Its data URI becomes the deep-link URL, a
     * notification-click bundle sets the launch notification name, and all extras become a JSON
     * string of keys to toString values. Launch extras become an empty string when there are no
     * extras or the JSON build fails.
     */
    private void ParseDeeplink(){
        Intent intent = getIntent();
        if (intent != null) {

            Uri data = intent.getData();
            if (data != null) {
                SetDeepLinkUrl(data.toString());
            }

            Bundle deepLinkBundle = intent.getBundleExtra("NotificationClickReceiver-bundle");
            if (deepLinkBundle != null) {

                String notificationName = deepLinkBundle.getString("name", "");
                if (Utile.isDebug()) {
                    Utile.LogDebug("NotificationClickReceiver", "MobaGameMainActivity, ParseDeeplink, hasExtra: " + notificationName);
                }
                PushNotification.getInstance().setLaunchNotification(notificationName);
            }

            String launchExtras = "";
            Bundle extras = intent.getExtras();
            if (extras != null) {
                Set<String> hs = extras.keySet();
                if(hs.size()> 0) {
                    Map<String, String> extrasMap = new HashMap<>();
                    Iterator<String> iterator = hs.iterator();
                    while (iterator.hasNext()) {
                        String key = iterator.next();
                        if (Utile.isDebug()) {
                            Log.d(TAG, "ParseDeeplink, extras, key: " + key + ", value: " + extras.get(key));
                        }
                        try{
                            // A null extra makes toString throw; the catch drops just that key.
                            Object oo = extras.get(key);
                            extrasMap.put(key, oo.toString());
                        }catch (Throwable e) {
                            if (Utile.isDebug()) {
                                Utile.LogError(TAG, "ParseDeeplink, extras, Throwable: " + e.toString());
                            }
                        }
                    }

                    try {
                        // Example: extras {a=1, b=true} become a JSON object whose values are the
                        // strings "1" and "true".
                        JSONObject  jsonObject =new JSONObject(extrasMap);
                        launchExtras = jsonObject.toString();
                    }catch (Throwable e) {
                        if (Utile.isDebug()) {
                            Utile.LogError(TAG, "ParseDeeplink, extras, JSONObject, Throwable: " + e.toString());
                        }
                    }
                }
            }
            PushNotification.getInstance().setLaunchExtras(launchExtras);
        }
    }

    public static String GetDeepLinkUrl()
    {
        return mDeepLinkUrl;
    }

    /**
     * A null url is stored unchanged; only the log is skipped.
     */
    public static void SetDeepLinkUrl(final String url)
    {
        if(url != null) {
            Utile.LogDebug("AdjustHelper", "MobaGameMainActivity, SetDeepLinkUrl: " + url);
        }
        mDeepLinkUrl = url;
    }

    public static void SendTag2Activity(Activity a, int tag, Class<?> cls)
    {
        SendTag2ActivityWithIntent(a, tag, cls, null);
    }

    /**
     * Starts cls in a new task with SINGLE_TOP, so an instance already at the top receives the
     * intent through onNewIntent. Failures, including a missing activity, are swallowed and logged
     * only in debug builds.
     */
    public static void SendTag2ActivityWithIntent(Activity a, int tag, Class<?> cls, Intent oldIntent)
    {
        try {
            Intent intent = new Intent(a, cls);

            int mask = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP;
            intent.addFlags(mask);
            intent.putExtra("__ACTIVITY_TAG_", tag);
            if(oldIntent != null) {
                // The URI is moved, not copied: the old intent's data is cleared so it is not read
                // again, and the target receives it as the __DEEP_LINK_TAG_ string extra.
                Uri uri = oldIntent.getData();
                oldIntent.setData(null);
                if(uri != null) {
                    intent.putExtra("__DEEP_LINK_TAG_", uri.toString());
                }

                // The notification name is recorded in PushNotification here, not put on the new
                // intent.
                Bundle deepLinkBundle = oldIntent.getBundleExtra("NotificationClickReceiver-bundle");
                if (deepLinkBundle != null) {
                    String notificationName = deepLinkBundle.getString("name", "");
                    if (Utile.isDebug()) {
                        Utile.LogDebug("NotificationClickReceiver", "SendTag2ActivityWithIntent, hasExtra: " + notificationName);
                    }
                    PushNotification.getInstance().setLaunchNotification(notificationName);
                }
            }
            a.startActivity(intent);

        }catch (Throwable e) {
            if (Utile.isDebug()) {
                Utile.LogError("SendTag2ActivityWithIntent, Throwable: " + e.toString());
            }
        }
    }
}
