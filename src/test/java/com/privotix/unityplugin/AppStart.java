/*
 * Launches the app as a tap on its icon would and prints what appears, asserting nothing. The
 * launcher activity is built from the package's launch intent, and the main looper is advanced
 * until the launcher starts MobaGameUnityActivity, which is then built from that same intent. The
 * SDK init and the splash stop, which the game's scripts would trigger, are then called by hand.
 * The report server listens on the port given in the shipped version.xml, so the app's reports
 * reach it. Both servers are closed at the end of a full run.
 */
package com.privotix.unityplugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cynorix.msdk.MSDKManager;
import com.cynorix.msdk.MSDKTestSupport;
import com.cynorix.msdk.server.MSDKServer;
import com.unity3d.player.UnityMessages;
import com.weltara.sdk.ReportServer;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start (README): the app as a tap on its icon starts it, with the shipped assets, the report
 * and MSDK servers' stand-ins on 127.0.0.1. Prints what each screen shows and every message sent
 * to Unity. Not a test of its own: run it with
 * mvn -B -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String version;
        try (InputStream in = app.getAssets().open("version/android/version.xml")) {
            version = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // The port is read from the reportport attribute of the same version.xml the app reads, so
        // the report server listens where the app will send.
        Matcher port = Pattern.compile("reportport=\"(\\d+)\"").matcher(version);
        port.find();
        ReportServer report = new ReportServer(Integer.parseInt(port.group(1)));
        MSDKServer msdk = new MSDKServer(0);
        System.out.println("== " + app.getClass().getName() + " created; report server on port " + report.getPort() + ", MSDK server at " + msdk.url());

        Intent tap = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        System.out.println("== tap on the icon: " + tap);
        // setup() takes the activity through create, start, resume and visible, so anything its
        // onCreate posts waits on the main looper.
        Activity launcher = Robolectric.buildActivity(MobaGameMainActivityWithExtractor.class, tap).setup().get();
        Intent handOver = null;
        // The hand-over happens asynchronously, so the main looper is advanced 50 ms at a time and
        // each started intent is checked until one targets MobaGameUnityActivity, giving up after
        // 60 seconds of wall-clock time.
        for (long end = System.currentTimeMillis() + 60_000; handOver == null && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // getNextStartedActivity hands out started intents one by one, so intents for other
            // activities are passed over and dropped.
            Intent started = shadowOf(app).getNextStartedActivity();
            if (started != null && MobaGameUnityActivity.class.getName().equals(started.getComponent().getClassName())) {
                handOver = started;
            }
        }
        System.out.println("== the launcher shows:");
        print(launcher.getWindow().getDecorView(), "  ");
        // Only the most recent dialog is printed, and only if it is still showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== over it, a dialog:");
            print(dialog.getWindow().getDecorView(), "  ");
        }
        if (handOver == null) {
            System.out.println("== the launcher did not hand over to the Unity activity");
            return;
        }
        // The tag prints as -1 when the intent carries no __ACTIVITY_TAG_ extra.
        System.out.println("== hand-over: " + handOver + ", tag " + handOver.getIntExtra("__ACTIVITY_TAG_", -1));
        // The Unity activity is built from the launcher's own intent, so it sees the extras the
        // launcher set.
        Activity unity = Robolectric.buildActivity(MobaGameUnityActivity.class, handOver).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        System.out.println("== the Unity activity shows:");
        print(unity.getWindow().getDecorView(), "  ");

        System.out.println("== the game's scripts start the SDK and stop the splash");
        // The same config object is handed to MSDKTestSupport.loadCachedConfig and stored on the
        // server under the same file name, so both places hold one config when init runs.
        JSONObject config = MSDKTestSupport.serverConfig(msdk, null);
        MSDKTestSupport.loadCachedConfig("MSDKApp-Config.json", config);
        msdk.configs.put("MSDKApp-Config.json", config);
        MSDKManager.getInstance().init(unity);
        // Init threads are joined first. Then 20 rounds of 100 ms of looper time plus a 50 ms real
        // sleep let their posted callbacks, and any later background work, reach the main thread
        // before the splash is stopped.
        MSDKTestSupport.joinInitThreads();
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        // Called directly, as the game's C# code would call it, and the following idle runs any
        // main-looper work this queued.
        MobaGameUnityActivity.StopSplashScreenFromCSharp();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("== the Unity activity shows:");
        print(unity.getWindow().getDecorView(), "  ");
        System.out.println("== messages sent to Unity:");
        // Each recorded message is printed with its parts joined by " | ".
        for (String[] message : UnityMessages.sent()) {
            System.out.println("  " + String.join(" | ", message));
        }
        msdk.stop();
        report.close();
    }

    /** One line a view: class, id, what it shows; hidden views are marked. */
    private static void print(View view, String indent) {
        StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName());
        if (view.getId() != View.NO_ID) {
            try {
                // An id with no resource entry throws NotFoundException and is printed as its
                // number instead.
                line.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
            } catch (Resources.NotFoundException e) {
                line.append(" #").append(view.getId());
            }
        }
        if (view instanceof TextView) {
            line.append(" \"").append(((TextView) view).getText()).append('"');
        }
        // A view counts as hidden when it is INVISIBLE or GONE or fully transparent. Each child is
        // judged on its own flags, so the children of a hidden parent are not marked.
        if (view.getVisibility() != View.VISIBLE || view.getAlpha() == 0f) {
            line.append(" (hidden)");
        }
        System.out.println(line);
        // Recursion is depth-first and adds two spaces per level, so the output reads as the view
        // tree.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
