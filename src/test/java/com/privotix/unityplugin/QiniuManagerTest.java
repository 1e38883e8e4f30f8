/*
 * Drives the upload plugin end to end against a local upload server. Each test calls init to point
 * QiniuManager at that server and register the Unity callback object, passes an upload request map
 * to Upload, then polls the main looper until an OnComplete message is recorded. A successful
 * upload is checked against the server's stored copy and the last OnProgress value. A request
 * missing a field must send no message and must not stop the next one. A malformed token must give
 * a "failed" result, and SetCancelled(true) must give exactly "cancelled" with nothing stored.
 */
package com.privotix.unityplugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.qiniu.server.QiniuUploadServer;
import com.unity3d.player.UnityMessages;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class QiniuManagerTest {
    /** Only the first Init takes effect, so every test here uploads to this one server. */
    private static QiniuUploadServer server;

    @Test
    public void anUploadReachesTheServerWithProgressAndCompletion() throws Exception {
        File file = init();
        QiniuManager.Upload(upload(file, "replays/1.bin", token("replays")));
        String result = waitForComplete();
        // Only the prefix is checked; the empty slot between the two commas is part of the
        // expected text.
        assertTrue(result, result.startsWith("complete, , key: replays/1.bin"));
        // The last progress report must be the string "1.0", so the final report covers the whole
        // file.
        assertEquals("1.0", UnityMessages.last("QiniuGO", "OnProgress"));
        // The bytes the server stored under bucket "replays" and this key must equal the local
        // file, which holds "replay data" in UTF-8.
        assertArrayEquals(Files.readAllBytes(file.toPath()), Files.readAllBytes(server.getFile("replays", "replays/1.bin").toPath()));
    }

    @Test
    public void anUploadWithAFieldMissingSendsNothingAndBlocksNoLaterUpload() throws Exception {
        File file = init();
        HashMap<String, String> noToken = upload(file, "replays/2.bin", token("replays"));
        // Only Token is removed; FilePath, Bucket and Key stay, so exactly one field is missing.
        noToken.remove("Token");
        QiniuManager.Upload(noToken);
        // Draining the main looper first means any message posted to it is already recorded when
        // the list is checked for emptiness.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(UnityMessages.sent().isEmpty());

        // The key of the rejected request is reused, so this passes only if that request left
        // nothing behind that blocks or collides with a new upload.
        QiniuManager.Upload(upload(file, "replays/2.bin", token("replays")));
        assertTrue(waitForComplete().startsWith("complete"));
    }

    @Test
    public void aRefusedOrCancelledUploadIsReported() throws Exception {
        File file = init();
        // "not-a-token" lacks the accessKey:sign:policy shape that token() builds.
        QiniuManager.Upload(upload(file, "replays/3.bin", "not-a-token"));
        assertTrue(waitForComplete().startsWith("failed"));
        ShadowLog.clear();

        QiniuManager.Upload(upload(file, "replays/4.bin", token("replays")));
        // Cancellation is set straight after Upload, before the looper is idled, and the result
        // must be exactly "cancelled".
        QiniuManager.SetCancelled(true);
        assertEquals("cancelled", waitForComplete());
        assertFalse(server.getFile("replays", "replays/4.bin").exists());
    }

    /** As the game's scripts start: Init with the upload host, then the callbacks. */
    private static File init() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The server is created once and shared by all tests; port 0 lets the system pick a free
        // port, which getHost then reports for the config.
        if (server == null) {
            server = new QiniuUploadServer(0, Files.createTempDirectory("qiniu").toFile());
        }
        HashMap<String, String> config = new HashMap<>();
        config.put("upHost", server.getHost());
        config.put("connectTimeout", "5");
        QiniuManager.Init(activity, config);
        // Maps the plugin's "complete" and "progress" events to the Unity method names the
        // assertions read back from UnityMessages.
        QiniuManager.RegisterCallback("QiniuGO", new HashMap<>(Map.of("complete", "OnComplete", "progress", "OnProgress")));
        // The source file is rewritten in the activity's cache directory on every init, so each
        // test uploads the same content.
        File file = new File(activity.getCacheDir(), "replay.bin");
        Files.write(file.toPath(), "replay data".getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private static HashMap<String, String> upload(File file, String key, String token) {
        // Map.of is immutable, so the map is copied into a HashMap that a test can remove keys
        // from.
        return new HashMap<>(Map.of("FilePath", file.getPath(), "Bucket", "replays", "Token", token, "Key", key));
    }

    /** An upload token for the bucket: "accessKey:sign:putPolicy". */
    private static String token(String bucket) {
        // The deadline is in Unix seconds, one hour ahead: a clock of 5000 ms gives 5 + 3600 =
        // 3605.
        String policy = "{\"scope\":\"" + bucket + "\",\"deadline\":" + (System.currentTimeMillis() / 1000 + 3600) + "}";
        // The policy JSON is base64url-encoded and appended after the fixed access key and
        // signature text.
        return "ak:sign:" + Base64.getUrlEncoder().encodeToString(policy.getBytes(StandardCharsets.UTF_8));
    }

    private static String waitForComplete() throws InterruptedException {
        // Polls at most 200 times at 50 ms, about 10 seconds, idling the main looper each round so
        // callbacks posted to it run.
        for (int i = 0; i < 200 && UnityMessages.last("QiniuGO", "OnComplete") == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        String result = UnityMessages.last("QiniuGO", "OnComplete");
        // Fails the test if no completion arrived within the polling limit.
        assertNotNull(result);
        return result;
    }
}
