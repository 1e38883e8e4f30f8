/*
 * Tests MobaGameUnityActivity under Robolectric. unity() builds the activity either from an intent
 * started by the launcher, taken through LaunchTest, or from a default intent tagged 400. Restart
 * and exit are followed through the "__ACTIVITY_TAG_" values on the intents the two activities
 * start for each other. Each intent is handed to the receiving controller with newIntent, and the
 * test then checks that activities are finishing and the process was killed. Other tests cover
 * orientation, the no-space prompt, the splash overlay, command-line words from an asset,
 * forwarding of activity and permission results, and the network receiver's lifetime.
 */
package com.privotix.unityplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.unity3d.player.UnityMessages;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The Unity host activity: its start, the tags it takes, and what it hands on. */
@RunWith(RobolectricTestRunner.class)
public class UnityActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void newProcess() throws Exception {
        // Runs before every test, so each test begins from the state LaunchTest sets up.
        LaunchTest.newProcessState();
    }

    private ActivityController<MobaGameUnityActivity> unity(Intent intent) {
        if (intent == null) {
            intent = new Intent(app, MobaGameUnityActivity.class).putExtra("__ACTIVITY_TAG_", 400);
        }
        // setup() carries the activity through create, start and resume before any test code
        // touches it.
        return Robolectric.buildActivity(MobaGameUnityActivity.class, intent).setup();
    }

    private static int tag(Intent intent) {
        // An intent without the tag reads as 0.
        return intent.getIntExtra("__ACTIVITY_TAG_", 0);
    }

    @Test
    public void mobaApplicationKeepsTheGameInLandscape() {
        ActivityController<MobaGameUnityActivity> unity = unity(null);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, unity.get().getRequestedOrientation());

        unity.get().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // After a request for portrait, one pause and resume cycle brings back sensor landscape.
        unity.pause().resume();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, unity.get().getRequestedOrientation());
    }

    @Test
    public void reStartEndsUnityAndTheLauncherStartsItAgain() throws Exception {
        ActivityController<MobaGameMainActivityWithExtractor> launcher = LaunchTest.launch(null);
        ActivityController<MobaGameUnityActivity> unity = unity(LaunchTest.unityStarted(5_000));

        AndroidUtile.ReStart(unity.get(), 0);
        Intent restart = LaunchTest.unityStarted(1_000);
        // ReStart makes Unity start itself with tag 3000. Delivering that intent makes it start
        // the launcher with tag 2000, finish, and kill the process.
        assertEquals(3000, tag(restart));
        unity.newIntent(restart);
        Intent toLauncher = LaunchTest.started(MobaGameMainActivityWithExtractor.class, 1_000);
        assertEquals(2000, tag(toLauncher));
        assertTrue(unity.get().isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));

        launcher.newIntent(toLauncher);
        // The launcher answers tag 2000 by starting Unity again with the ordinary tag 400.
        assertEquals(400, tag(LaunchTest.unityStarted(1_000)));
    }

    @Test
    public void exitGameEndsBothActivities() throws Exception {
        ActivityController<MobaGameMainActivityWithExtractor> launcher = LaunchTest.launch(null);
        ActivityController<MobaGameUnityActivity> unity = unity(LaunchTest.unityStarted(5_000));

        AndroidUtile.ExitGame(unity.get());
        Intent toUnity = LaunchTest.unityStarted(1_000);
        // ExitGame sends tag 6000 to Unity and tag 600 to the launcher. Once both are delivered
        // and the looper is drained, both activities finish and the process is killed.
        assertEquals(6000, tag(toUnity));
        Intent toLauncher = LaunchTest.started(MobaGameMainActivityWithExtractor.class, 1_000);
        assertEquals(600, tag(toLauncher));
        unity.newIntent(toUnity);
        launcher.newIntent(toLauncher);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(unity.get().isFinishing());
        assertTrue(launcher.get().isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void theNoSpacePromptOpensStorageSettingsAndTheReturnRestartsTheGame() throws Exception {
        ActivityController<MobaGameUnityActivity> unity = unity(null);
        unity.get().ShowNoSpaceError();
        shadowOf(Looper.getMainLooper()).idle();

        Dialog prompt = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.SpaceTips), ((TextView) prompt.findViewById(R.id.tvContent)).getText().toString());
        Button ok = prompt.findViewById(R.id.btnPositive);
        assertEquals("OK", ok.getText().toString());
        ok.performClick();
        // OK opens the internal storage settings screen and must also dismiss the prompt.
        assertEquals(Settings.ACTION_INTERNAL_STORAGE_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        assertTrue(!prompt.isShowing());

        unity.pause().resume();
        // The next resume after the prompt starts the launcher with tag 3000 and Unity with tag
        // 6000.
        assertEquals(3000, tag(LaunchTest.started(MobaGameMainActivityWithExtractor.class, 1_000)));
        assertEquals(6000, tag(LaunchTest.unityStarted(1_000)));
    }

    @Test
    public void theScriptsStopTheSplashOverlay() {
        View splash = unity(null).get().findViewById(R.id.my_relative_layout_id);
        assertEquals(View.VISIBLE, splash.getVisibility());

        MobaGameUnityActivity.StopSplashScreenFromCSharp();
        // StopSplashScreenFromCSharp is static and its effect is seen only after the main looper
        // is idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.INVISIBLE, splash.getVisibility());
    }

    @Test
    public void theWordsOfUnityCommandsTxtJoinTheCommandLine() throws Exception {
        LaunchTest.ship("unity_commands.txt", "-force-gles30\r\n\t-screen-quality  Fast\n");
        Intent intent = new Intent(app, MobaGameUnityActivity.class).putExtra("unity", "-logFile log.txt");

        // The asset text is split on any run of whitespace, including \r\n, \t and doubled spaces.
        // Its words are appended after the existing "unity" extra, joined by single spaces.
        assertEquals("-logFile log.txt -force-gles30 -screen-quality Fast", unity(intent).get().getIntent().getStringExtra("unity"));
    }

    @Test
    public void activityResultsReachTheGamesListenersAndPermission() {
        List<String> heard = new ArrayList<>();
        // The listener is registered statically before the activity is built, so that activity
        // forwards results to it.
        MobaGameUnityActivity.AddGameActivityEventListener(new GameActivityEventListener() {
            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent intent) {
                heard.add("result " + resultCode);
            }

            @Override
            public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
                heard.add("permissions " + permissions[0]);
            }
        });
        MobaGameUnityActivity activity = unity(null).get();
        // Setting the WRITE_SETTINGS op to MODE_ERRORED means the permission is not held, so the
        // request opens a settings screen for a result.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);

        PermissionManager.RequestWriteSettingPermission(activity);
        ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(screen.intent, Activity.RESULT_CANCELED, null);
        // The failure message is the permission name and a code joined by "|".
        assertEquals("android.permission.WRITE_SETTINGS|-1", UnityMessages.last("PermissionManagerPlugin", "RequestFailed"));

        PermissionManager.RequestUserPermissions(activity, "android.permission.CAMERA");
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // A grant result of 0 is PERMISSION_GRANTED, which yields RequestSuccess.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {0});
        assertEquals("android.permission.CAMERA|0", UnityMessages.last("PermissionManagerPlugin", "RequestSuccess"));
        // Both callbacks reached the game's listener, in the order they were delivered.
        assertEquals(Arrays.asList("result " + Activity.RESULT_CANCELED, "permissions android.permission.CAMERA"), heard);
    }

    @Test
    public void theNetworkReceiverListensWhileTheActivityLives() {
        ActivityController<MobaGameUnityActivity> unity = unity(null);
        // Exactly one connectivity receiver is registered once setup is done, and none remains
        // after destroy.
        assertEquals(1, networkReceivers());

        unity.pause().stop().destroy();
        assertEquals(0, networkReceivers());
    }

    private long networkReceivers() {
        // Filtering by receiver class and action keeps other registered receivers out of the
        // count.
        return shadowOf(app).getRegisteredReceivers().stream()
                .filter(w -> w.broadcastReceiver instanceof NetworkStateReceiver && w.intentFilter.hasAction("android.net.conn.CONNECTIVITY_CHANGE"))
                .count();
    }
}
