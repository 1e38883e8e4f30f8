/*
 * Checks the screenshot listener against a fake media store. A test sets the process importance,
 * creates a UnityPlayer, registers a callback object with a save path and starts listening. It
 * then inserts image rows, and each insert notifies content observers. addImage waits until the
 * listener has queried the provider. In the foreground, a name containing a keyword yields
 * OnScreenshot, while every new image yields OnMediaContentChanged; in the background, no
 * OnScreenshot arrives. StopListen and RemoveKeyword run in finally, so listeners and keywords do
 * not carry into later tests.
 */
package com.privotix.unityplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import com.unity3d.player.UnityMessages;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScreenshotManagerTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * Registering the provider under MediaStore.AUTHORITY makes the resolver's inserts and the
     * listener's queries land on this instance.
     */
    private final MediaStoreProvider media = Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);

    @Test
    public void aNewImageMatchingAKeywordIsReportedAndAnotherIsNot() throws Exception {
        // Importance is read from the shadow ActivityManager's process list, which is set before
        // listening starts.
        setImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
        new UnityPlayer(activity);
        // The save path is the activity's cache directory, passed in a JSON object.
        ScreenshotManager.SetCallback("ShotGO", "{\"savePath\":\"" + activity.getCacheDir() + "\"}");
        ScreenshotManager.AddKeyword("snap");
        ScreenshotManager.StartListen("");
        try {
            addImage("Pictures/Game/", "snap_0001.png");
            // "snap_0001.png" contains the keyword "snap"; the report and GetFilePath both give
            // this fixed text rather than a file path.
            assertEquals("please_use_unity_screenshot", UnityMessages.last("ShotGO", "OnScreenshot"));
            assertEquals("please_use_unity_screenshot", ScreenshotManager.GetFilePath());
            // The listener must close the cursor it queried; the provider keeps the latest one so
            // this can be checked.
            assertTrue(media.cursor.isClosed());

            addImage("DCIM/Camera/", "IMG_0002.jpg");
            // "IMG_0002.jpg" does not contain "snap", so OnScreenshot stays at 1, while
            // OnMediaContentChanged counts both inserts, giving 2.
            assertEquals(1, count("OnScreenshot"));
            assertEquals(2, count("OnMediaContentChanged"));
        } finally {
            ScreenshotManager.StopListen();
            ScreenshotManager.RemoveKeyword("snap");
        }
    }

    @Test
    public void nothingReachesUnityWhileTheGameIsInTheBackground() throws Exception {
        // IMPORTANCE_CACHED puts the process in the background; the assertion shows no
        // OnScreenshot was sent for the new image.
        setImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED);
        new UnityPlayer(activity);
        ScreenshotManager.SetCallback("ShotGO", "{\"savePath\":\"" + activity.getCacheDir() + "\"}");
        ScreenshotManager.StartListen("");
        try {
            addImage("Pictures/Screenshots/", "Screenshot_0003.png");
            assertNull(UnityMessages.last("ShotGO", "OnScreenshot"));
        } finally {
            ScreenshotManager.StopListen();
        }
    }

    private void setImportance(int importance) {
        // Replaces the shadow's process list with a single entry for this package, carrying the
        // chosen importance.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(activity.getPackageName(), 1, null);
        process.importance = importance;
        shadowOf(activity.getSystemService(ActivityManager.class)).setProcesses(List.of(process));
    }

    /** Adds the image row and waits until the listener has looked at it. */
    private void addImage(String relativePath, String name) throws InterruptedException {
        // Snapshots the query count; the loop below waits up to 100 × 20 ms for it to change,
        // idling the main looper so observer callbacks run.
        int queries = media.queries;
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.ImageColumns.RELATIVE_PATH, relativePath);
        values.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, name);
        // DATE_TAKEN is in milliseconds and DATE_ADDED in seconds, both set to the current time.
        values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, System.currentTimeMillis());
        values.put(MediaStore.Images.ImageColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
        activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        for (int i = 0; i < 100 && media.queries == queries; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // After the query, 200 ms more lets the listener finish handling the row before the
        // caller's assertions run.
        Thread.sleep(200);
    }

    private static int count(String method) {
        int count = 0;
        for (String[] message : UnityMessages.sent()) {
            // message[1] holds the Unity method name of each recorded message.
            count += message[1].equals(method) ? 1 : 0;
        }
        return count;
    }

    /** The device's media store: keeps the last image added and tells observers of each one. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Only the most recent insert is kept; every query answers with one row built from it, so
         * queries are expected only after an insert.
         */
        private ContentValues last;
        /**
         * Both are volatile because the listener may query from another thread while the test
         * thread polls them.
         */
        volatile int queries;
        volatile Cursor cursor;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            last = values;
            // Every insert returns the same row URI, uri + "/1"; notifyChange with no observer
            // argument reaches every registered observer.
            Uri row = Uri.withAppendedPath(uri, "1");
            getContext().getContentResolver().notifyChange(row, null);
            return row;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // The columns are exactly the requested projection, so a projection is required;
            // columns absent from the last insert come back null.
            MatrixCursor cursor = new MatrixCursor(projection);
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                row[i] = last.get(projection[i]);
            }
            cursor.addRow(row);
            queries++;
            this.cursor = cursor;
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
