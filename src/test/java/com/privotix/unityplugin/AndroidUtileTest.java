/*
 * Drives the static AndroidUtile calls the game's scripts use, through Robolectric shadows and,
 * where Robolectric has nothing, the JVM host's own files, shell and sockets. Each test sets the
 * shadowed service or static field a call reads, makes the call, and checks the value returned,
 * the intent started or the UnityMessages entry sent. Calls that answer Unity from another thread
 * are read through message, which idles the main looper while it polls. Static caches in
 * AndroidUtile and Utile are cleared by reflection wherever a test needs a first read.
 */
package com.privotix.unityplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.NotificationManager;
import android.app.WallpaperManager;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageStats;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Process;
import android.provider.MediaStore;
import android.webkit.WebViewFactory;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.unity3d.player.UnityMessages;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.Channels;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/** The calls the game's scripts make on AndroidUtile, each through to what it reads or starts. */
@RunWith(RobolectricTestRunner.class)
public class AndroidUtileTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private Activity activity;

    @Before
    public void newProcess() throws Exception {
        // Resets process-wide state before the activity is built, so one test's statics and
        // messages do not leak into the next.
        LaunchTest.newProcessState();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** The text of the next message to object.method, waiting up to ten seconds. */
    private static String message(String object, String method) throws InterruptedException {
        // A thousand rounds of 10 ms give the ten-second limit. Idling the main looper each round
        // lets work posted there run. The method returns null if nothing came.
        for (int i = 0; i < 1000 && UnityMessages.last(object, method) == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return UnityMessages.last(object, method);
    }

    @Test
    public void storagePathsStatFsTextsAndDiskSpace() {
        String data = AndroidUtile.GetDataPath();
        String sd = AndroidUtile.GetSDPath();
        assertEquals(Environment.getDataDirectory().getPath(), data);
        assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath(), AndroidUtile.GetSDAbsolutePath());
        // 4096-byte blocks: /data holds 1 GiB, 512 MiB of it free
        ShadowStatFs.registerStats(data, 262144, 131072, 131072);
        ShadowStatFs.registerStats(sd, 1024, 256, 256);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        // Data volume: 131072 free blocks of 4096 bytes make 536870912 available, and 262144
        // blocks make 1073741824 in total. Its state part is expected to be empty.
        assertEquals("state:|path:" + data + "|absolutePath:" + AndroidUtile.GetDataAbsolutePath()
                + "|availableBytes:536870912|totalBytes:1073741824", AndroidUtile.GetDataStatFs());
        // SD volume: 256 blocks of 4096 bytes make 1048576 available, and 1024 blocks make 4194304
        // in total. Its path and absolute path are the same.
        assertEquals("state:mounted|path:" + sd + "|absolutePath:" + sd + "|availableBytes:1048576|totalBytes:4194304", AndroidUtile.GetSDStatFs());
        // The disk-space calls report the data volume in MiB: 1073741824 bytes is 1024 and
        // 536870912 is 512.
        assertEquals(1024, AndroidUtile.GetTotalDiskSpace());
        assertEquals(512, AndroidUtile.GetFreeDiskSpace());
    }

    @Test
    public void memoryOfTheDeviceTheRuntimeAndTheProcess() {
        ActivityManager am = activity.getSystemService(ActivityManager.class);
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        info.availMem = 768L << 20;
        info.totalMem = 4096L << 20;
        shadowOf(am).setMemoryInfo(info);
        shadowOf(am).setMemoryClass(256);

        // GetTelPhoneDevice gives available memory in bytes, while GetFreeMemory and
        // GetTotalMemory give MiB; 768 << 20 is 805306368 bytes.
        assertEquals(768L << 20, AndroidUtile.GetTelPhoneDevice(activity));
        assertEquals(768, AndroidUtile.GetFreeMemory(activity));
        assertEquals(4096, AndroidUtile.GetTotalMemory(activity));
        assertTrue(AndroidUtile.DumpDeviceMemoryInfo(activity).startsWith("availMem:805306368|totalMem:4294967296|"));
        assertTrue(AndroidUtile.DumpRuntimeMemoryInfo(activity).contains("|memoryClassMB:256|"));
        // Robolectric's activity service holds no process memory: the calls give their fallbacks.
        assertEquals(-1.0f, AndroidUtile.GetMemory(activity), 0f);
        assertEquals("", AndroidUtile.DumpProcessMemoryInfo(activity));
    }

    @Test
    public void cpuNameAbiCoresFrequenciesAndTemperatures() throws Exception {
        // Clearing the cached CPU name makes GetCPU read it anew in this test.
        ReflectionHelpers.setStaticField(Utile.class, "mCPU", null);
        ShadowBuild.setHardware("qcom");
        ShadowBuild.setSupportedAbis(new String[] {"arm64-v8a", "armeabi-v7a"});
        // The JVM host's /proc and /sys stand for the device's.
        String hardware = Files.readAllLines(new File("/proc/cpuinfo").toPath()).stream()
                .filter(line -> line.toLowerCase().contains("hardware")).findFirst().orElse("");
        // Expected as the first hardware line of cpuinfo, an ampersand, then Build.HARDWARE.
        assertEquals(hardware + "&qcom", AndroidUtile.GetCPU(activity));
        assertEquals("arm64-v8a", AndroidUtile.GetABI(activity));

        // Cores are counted as the host's cpuN folders.
        int cores = new File("/sys/devices/system/cpu").list((dir, name) -> name.matches("cpu[0-9]+")).length;
        assertEquals(cores, AndroidUtile.getNumberOfCPUCores());
        File max0 = new File("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq");
        // Where the host has no max-frequency file, the call is expected to give 1600000.
        int freq0 = max0.exists() ? Integer.parseInt(new String(Files.readAllBytes(max0.toPath())).trim()) : 1600000;
        assertEquals(freq0, AndroidUtile.getMaxCpuFreq());
        // The all-core maximum must be at least core 0's and never under 1000000.
        assertTrue(AndroidUtile.GetMaxCpusFreq() >= (max0.exists() ? Math.max(freq0, 1000000) : 1000000));
        // One frequency per core.
        assertEquals(cores, AndroidUtile.GetCpusAllCoreFreq().length);
        for (float cpu : new float[] {AndroidUtile.GetCpuTempByReadTempFile(), AndroidUtile.GetCpuTempByReadTempFile2()}) {
            assertTrue(cpu == -1f || cpu >= 0f && cpu <= 150f); // -1 where the host has no sensor file
        }

        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_TEMPERATURE, 315));
        // The battery reports tenths of a degree, so 315 gives 31.5.
        assertEquals(31.5f, AndroidUtile.GetDeviceTemperature(activity), 0.001f);
    }

    /**
     * Scale 100 makes the level a percentage; health is good and the device unplugged.
     */
    private static Intent battery(int level, int status) {
        return new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_STATUS, status).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_GOOD).putExtra(BatteryManager.EXTRA_PLUGGED, 0);
    }

    @Test
    public void batteryLevelChargingStateAndTheMessagesAfterBroadcasts() {
        // Clears the receiver and the cached status and level, so the first broadcast counts as a
        // change.
        ReflectionHelpers.setStaticField(AndroidUtile.class, "mPowerConnectionReceiver", null);
        ReflectionHelpers.setStaticField(AndroidUtile.class, "tempBatteryStatus", BatteryManager.BATTERY_STATUS_UNKNOWN);
        ReflectionHelpers.setStaticField(AndroidUtile.class, "tempBatteryLevel", -1);
        // With no receiver registered, the level and charging state come from the sticky broadcast
        // alone.
        app.sendStickyBroadcast(battery(57, BatteryManager.BATTERY_STATUS_CHARGING));
        assertEquals(57, AndroidUtile.GetBatteryLevel(activity));
        assertTrue(AndroidUtile.GetBatteryChargingState(activity));

        // From here, battery changes go to BatteryGO.OnReceiveBatteryInfo as JSON.
        AndroidUtile.OnRegiesterBatteryInfoReceiver(app, "BatteryGO");
        app.sendStickyBroadcast(battery(55, BatteryManager.BATTERY_STATUS_DISCHARGING));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(AndroidUtile.GetBatteryChargingState(activity));
        // Status 3 and health 2 are Android's discharging and good constants, sent as strings
        // along with the scale and plug state.
        assertEquals("{\"status\":\"3\",\"level\":\"55\",\"scale\":\"100\",\"health\":\"2\",\"plugged\":\"0\"}",
                UnityMessages.last("BatteryGO", "OnReceiveBatteryInfo"));
        // a change under five points is not sent; reaching 20 is
        app.sendStickyBroadcast(battery(52, BatteryManager.BATTERY_STATUS_DISCHARGING));
        app.sendStickyBroadcast(battery(20, BatteryManager.BATTERY_STATUS_DISCHARGING));
        shadowOf(Looper.getMainLooper()).idle();
        // sent() counts every message this process sent, so two means the broadcast at 52 added
        // none.
        assertEquals(2, UnityMessages.sent().size());
        assertTrue(UnityMessages.last("BatteryGO", "OnReceiveBatteryInfo").contains("\"level\":\"20\""));
    }

    @Test
    public void languageCountryAndroidVersionModelManufacturerAndApkVersion() {
        Locale before = Locale.getDefault();
        // The locale is JVM-wide, so it is restored in finally before later tests read it.
        Locale.setDefault(new Locale("pt", "BR"));
        try {
            assertEquals("pt", AndroidUtile.getCurrentLanguage());
            assertEquals("BR", AndroidUtile.getCountry());
        } finally {
            Locale.setDefault(before);
        }
        ShadowBuild.setVersionRelease("15");
        ShadowBuild.setModel("Pixel 9");
        ShadowBuild.setManufacturer("Google");
        assertEquals("15", AndroidUtile.getAndroidVersion());
        // Only the release string is set here; the code 35 comes from the SDK level the run uses.
        assertEquals(35, AndroidUtile.getAndroidVersionCode());
        assertEquals("Pixel 9", AndroidUtile.getTelModel());
        assertEquals("Google", AndroidUtile.getManufacturer());
        assertEquals("1.0", AndroidUtile.GetAPKVersionName(activity));
        assertEquals(1, AndroidUtile.GetAPKVersionCode(activity));
    }

    @Test
    @Config(qualifiers = "w640dp-h360dp-land-xxhdpi")
    public void screenSizeDensityStatusBarAndCutout() throws Exception {
        // 640dp by 360dp at xxhdpi's density of 3.0 give 1920 by 1080 pixels.
        assertEquals(1920, AndroidUtile.GetScreenWidth(activity));
        assertEquals(1080, AndroidUtile.GetScreenHeight(activity));
        assertEquals(3.0f, AndroidUtile.GetScreenDensity(activity), 0f);
        assertEquals(24, AndroidUtile.GetStatusBarHeight(activity)); // the framework's 24dp
        // The scripts ask from their own thread; the answer is read on the UI thread.
        ReflectionHelpers.setStaticField(AndroidUtile.class, "mHasDisplayCutoutAndroidP", false);
        // The call runs on its own thread, as the scripts make it, while this thread idles the
        // main looper for the UI work it waits on.
        FutureTask<Boolean> cutout = new FutureTask<>(() -> AndroidUtile.GetDisplayCutoutAndroidP(activity));
        new Thread(cutout).start();
        for (int i = 0; i < 1000 && !cutout.isDone(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        // Expected false for Robolectric's display.
        assertFalse(cutout.get(1, TimeUnit.SECONDS));
    }

    @Test
    public void reStartNewTagsTheLauncherAndTheUnityActivity() throws Exception {
        // ReStartNew is expected to start the launcher activity tagged 3000 and the Unity activity
        // tagged 6000, each within a second.
        AndroidUtile.ReStartNew(activity, 0);
        assertEquals(3000, LaunchTest.started(MobaGameMainActivityWithExtractor.class, 1_000).getIntExtra(Utile.ACTIVITY_TAG, 0));
        assertEquals(6000, LaunchTest.unityStarted(1_000).getIntExtra(Utile.ACTIVITY_TAG, 0));
    }

    @Test
    public void startActivityEmailBrowserAndClipboard() {
        // The start is posted to the main looper, which is idled before the started intent is
        // read.
        AndroidUtile.StartActivity(activity, new Intent("com.renmerio.city.SHARE"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("com.renmerio.city.SHARE", shadowOf(activity).getNextStartedActivity().getAction());

        // Expected as a mailto SENDTO intent with the text as its extra.
        AndroidUtile.sendEmail("help@example.com", "hello", activity);
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:help@example.com", mail.getDataString());
        assertEquals("hello", mail.getStringExtra(Intent.EXTRA_TEXT));

        // The package and class given become the intent's explicit component.
        AndroidUtile.OpenBrowser(activity, "https://example.com/news", "com.android.chrome", "com.google.android.apps.chrome.Main");
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://example.com/news", browser.getDataString());
        assertEquals(new ComponentName("com.android.chrome", "com.google.android.apps.chrome.Main"), browser.getComponent());

        // Also done on the main looper, which is idled before the clip is read.
        AndroidUtile.CopyTextToClipboard(activity, "invite 42");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("invite 42", activity.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void wakeLockHoldsTheScreenOnUntilUnLock() {
        ReflectionHelpers.setStaticField(Utile.class, "mWakeLock", null);
        // Called twice, so the one UNLock that follows must still release the lock the second call
        // leaves held.
        AndroidUtile.WakeLock(activity);
        AndroidUtile.WakeLock(activity);
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        AndroidUtile.UNLock();
        assertFalse(lock.isHeld());
    }

    @Test
    public void soundVolumeIsSetAndReadAsAShareOfTheStreamsMaximum() {
        AudioManager audio = activity.getSystemService(AudioManager.class);
        // 60 percent of the stream maximum of 15 is 9, and GetSoundVolume gives 9 over 15, which
        // is 0.6. The test reads STREAM_MUSIC after passing 4.
        AndroidUtile.ChangeSoundVolume(activity, 4, 60);
        assertEquals(9, audio.getStreamVolume(AudioManager.STREAM_MUSIC)); // 60% of 15
        assertEquals(0.6f, AndroidUtile.GetSoundVolume(activity, 4), 0.001f);
        // 150 percent is held at the maximum, so the share reads back as 1.
        AndroidUtile.ChangeSoundVolume(activity, 5, 150);
        assertEquals(1f, AndroidUtile.GetSoundVolume(activity, 5), 0f);
    }

    @Test
    public void runtimeExecSendsTheOutputAndLogcatNeedsTheDevicesLogcat() throws Exception {
        // The command runs in the host's shell, and its output, newline included, goes to
        // ShellGO.OnExec.
        AndroidUtile.RuntimeExecAsync(app, "echo ready", "ShellGO", "OnExec");
        assertEquals("ready\n", message("ShellGO", "OnExec"));
        // logcat is the device's program; the JVM host has none and the call gives ""
        assertEquals("", AndroidUtile.GetLogcat(true, "-s Game"));
    }

    @Test
    public void httpVerifyAndHttpsVerifySendTheBodyToUnity() throws Exception {
        HttpHandler handler = exchange -> {
            // A non-ASCII character checks that charsetName makes the body decode as UTF-8.
            byte[] body = "verified ✓".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        };
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", handler);
        http.start();
        // The certificate, made here, names "localhost" only; the device trusts it.
        File store = new File(app.getCacheDir(), "server.p12");
        // keytool makes a self-signed RSA key pair in a PKCS12 store; an exit code of 0 means it
        // succeeded.
        java.lang.Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore", store.getPath(),
                "-storepass", "secret", "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost", "-alias", "server").start();
        assertEquals(0, keytool.waitFor());
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keys.load(in, "secret".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "secret".toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // The same store serves as key and trust material, so the client trusts the server's own
        // certificate.
        tmf.init(keys);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", handler);
        // The JVM-wide defaults are kept so that finally can put them back for other tests.
        SSLSocketFactory factory = HttpsURLConnection.getDefaultSSLSocketFactory();
        HostnameVerifier verifier = HttpsURLConnection.getDefaultHostnameVerifier();
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
        // As Android's default verifier: the name must be one the certificate gives.
        HttpsURLConnection.setDefaultHostnameVerifier((name, session) -> {
            try {
                // Type 2 in a subject alternative name entry is a DNS name, so only names the
                // certificate lists pass.
                return ((X509Certificate) session.getPeerCertificates()[0]).getSubjectAlternativeNames().contains(Arrays.asList(2, name));
            } catch (Exception e) {
                return false;
            }
        });
        https.start();
        try {
            // Each body is expected with a newline after it.
            AndroidUtile.HttpVerify(app, "http://127.0.0.1:" + http.getAddress().getPort() + "/", "{\"connectTimeout\":\"5000\",\"charsetName\":\"UTF-8\"}", "NetGO", "OnHttp");
            assertEquals("verified ✓\n", message("NetGO", "OnHttp"));
            String url = "https://127.0.0.1:" + https.getAddress().getPort() + "/";
            AndroidUtile.HttpsVerify(app, url, "{\"charsetName\":\"UTF-8\"}", "NetGO", "OnHttps", "localhost");
            assertEquals("verified ✓\n", message("NetGO", "OnHttps"));
            // A name the certificate lacks gives an empty message, not a missing one.
            AndroidUtile.HttpsVerify(app, url, "{}", "NetGO", "OnHttpsOther", "other.example");
            assertEquals("", message("NetGO", "OnHttpsOther"));
        } finally {
            HttpsURLConnection.setDefaultSSLSocketFactory(factory);
            HttpsURLConnection.setDefaultHostnameVerifier(verifier);
            http.stop(0);
            https.stop(0);
        }
    }

    /** The device's local sockets, which Robolectric lacks, on the JDK's: a name is a file in the temporary folder. */
    @Implements(className = "android.net.LocalSocketImpl", isInAndroidSdk = false)
    public static class ShadowLocalSocketImpl {
        private SocketChannel channel;
        private ServerSocketChannel server;

        /**
         * Maps a local socket name to a file of that name in the temporary folder, so both ends
         * meet at one path.
         */
        private static UnixDomainSocketAddress address(LocalSocketAddress address) {
            return UnixDomainSocketAddress.of(new File(System.getProperty("java.io.tmpdir"), address.getName()).toPath());
        }

        /**
         * create and listen do nothing, because opening and binding a channel already do their
         * work.
         */
        @Implementation
        protected void create(int type) {
        }

        @Implementation
        protected void connect(LocalSocketAddress address, int timeout) throws IOException {
            // Each impl holds at most one client channel and one server channel, and close shuts
            // whichever is set.
            channel = SocketChannel.open(address(address));
        }

        @Implementation
        protected void bind(LocalSocketAddress address) throws IOException {
            // Binding creates the socket file, so each test needs a name that is new, hence the
            // nanoTime suffix below.
            server = ServerSocketChannel.open(StandardProtocolFamily.UNIX).bind(address(address));
        }

        @Implementation
        protected void listen(int backlog) {
        }

        /**
         * accept puts the accepted channel into the shadow of the peer impl passed in, and that
         * peer's streams then use it.
         */
        @Implementation
        protected void accept(@ClassName("android.net.LocalSocketImpl") Object socket) throws IOException {
            ((ShadowLocalSocketImpl) Shadow.extract(socket)).channel = server.accept();
        }

        @Implementation
        protected InputStream getInputStream() {
            return Channels.newInputStream(channel);
        }

        @Implementation
        protected OutputStream getOutputStream() {
            return Channels.newOutputStream(channel);
        }

        @Implementation
        protected void close() throws IOException {
            // Either channel can be null, depending on whether this impl connected or bound.
            for (Closeable open : new Closeable[] {channel, server}) {
                if (open != null) {
                    open.close();
                }
            }
        }
    }

    @Test
    @Config(shadows = ShadowLocalSocketImpl.class)
    public void localSocketConnectsWritesAndCloses() throws Exception {
        String name = "perfsdkmon-" + System.nanoTime();
        // A fresh LocalSocket, made under the shadow, replaces AndroidUtile's static one.
        ReflectionHelpers.setStaticField(AndroidUtile.class, "localSocket", new LocalSocket());
        LocalServerSocket server = new LocalServerSocket(name);
        try {
            // Each round connects, writes, reads and closes; the second round shows a closed
            // socket can connect again.
            for (String text : new String[] {"fps:60", "fps:30"}) { // once more after a close
                assertTrue(AndroidUtile.ConnectLocalSocket(name));
                LocalSocket peer = server.accept();
                assertTrue(AndroidUtile.writeLocalSocket(text));
                byte[] read = new byte[6];
                // Both texts are six bytes, so one read of six takes the whole write.
                assertEquals(6, peer.getInputStream().read(read));
                assertEquals(text, new String(read, StandardCharsets.UTF_8));
                AndroidUtile.closeLocalSocket(name);
                // After closing, a write is expected to fail and return false.
                assertFalse(AndroidUtile.writeLocalSocket(text));
            }
        } finally {
            server.close();
            // A Unix domain socket leaves its file behind, so the file is deleted here.
            new File(System.getProperty("java.io.tmpdir"), name).delete();
        }
    }

    @Test
    public void videoDurationsThumbnailAndMediaStoreEntries() throws Exception {
        File dir = new File(app.getFilesDir(), "Record");
        dir.mkdirs();
        File video = new File(dir, "clip.mp4");
        Files.write(video.toPath(), new byte[] {1});
        Files.write(new File(dir, "clip.txt").toPath(), new byte[] {1});
        // The empty mp4 and the text file are expected to be left out of the listing.
        new File(dir, "empty.mp4").createNewFile();
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "1500");
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "1280");
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "720");
        // The frame at time 1 is what updateVideo can turn into the thumbnail.
        ShadowMediaMetadataRetriever.addFrame(video.getPath(), 1, Bitmap.createBitmap(16, 9, Bitmap.Config.ARGB_8888));
        // Each entry is expected as name, a bar, the duration in ms, then an ampersand.
        assertEquals("clip.mp4|1500&", AndroidUtile.getVideoDuration(activity, dir.getPath()));

        // Expected to write a .jpg thumbnail beside the video and insert the video's duration,
        // size and path into the media store.
        AndroidUtile.updateVideo(activity, video.getPath(), dir.getPath(), "clip");
        assertTrue(new File(video.getPath() + ".jpg").length() > 0);
        // Robolectric's media provider refuses _data as Android 10 does, after the resolver took each entry.
        ShadowContentResolver.InsertStatement videoEntry = shadowOf(activity.getContentResolver()).getInsertStatements().get(0);
        assertEquals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, videoEntry.getUri());
        assertEquals("1500 1280 720 " + video.getPath(), videoEntry.getContentValues().getAsString(MediaStore.Video.Media.DURATION) + " "
                + videoEntry.getContentValues().getAsString(MediaStore.Video.Media.WIDTH) + " "
                + videoEntry.getContentValues().getAsString(MediaStore.Video.Media.HEIGHT) + " " + videoEntry.getContentValues().getAsString("_data"));

        // The image entry is the second insert statement, after the video's.
        AndroidUtile.udpateMedia(activity, video.getPath() + ".jpg");
        ShadowContentResolver.InsertStatement imageEntry = shadowOf(activity.getContentResolver()).getInsertStatements().get(1);
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imageEntry.getUri());
        assertEquals(video.getPath() + ".jpg", imageEntry.getContentValues().getAsString("_data"));
        // The refused insert still lets the scan broadcast go out for the file.
        Intent scan = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.fromFile(new File(video.getPath() + ".jpg")), scan.getData());
    }

    @Test
    public void packageTotalSizeGoesToUnityInMegabytes() throws Exception {
        PackageStats stats = new PackageStats(app.getPackageName());
        // Sizes are whole MiB, so the message shows 2, 30, 100 and 5; the fields left unset show
        // as 0.
        stats.cacheSize = 2L << 20;
        stats.dataSize = 30L << 20;
        stats.codeSize = 100L << 20;
        stats.externalDataSize = 5L << 20;
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
        shadowOf(app.getPackageManager()).addPackage(info, stats);
        AndroidUtile.GetPackageTotalSize(activity, app.getPackageName(), "PkgGO");
        assertEquals("2|30|100|0|5|0", message("PkgGO", "OnReceivePkgSize"));
    }

    @Test
    public void notificationStatusFileUriWebViewSuffixAndLiveWallpaper() {
        NotificationManager notifications = activity.getSystemService(NotificationManager.class);
        // The shadow's enabled flag is flipped both ways to show the call reads it each time.
        shadowOf(notifications).setNotificationsEnabled(false);
        assertFalse(AndroidUtile.GetNotificationStatus(activity));
        shadowOf(notifications).setNotificationsEnabled(true);
        assertTrue(AndroidUtile.GetNotificationStatus(activity));

        // The space in the file name comes out as %20 in the content URI.
        assertEquals("content://com.renmerio.city.fileprovider/cache/shots/a%20b.png",
                AndroidUtile.GetFileUri(activity, new File(app.getCacheDir(), "shots/a b.png")).toString());

        // the Unity activity's own process gets its own WebView data folder
        String unityProcess = app.getPackageName() + ":UnityKillsMe";
        // The process list names the current pid, so webviewSetPath finds this process's name.
        shadowOf(activity.getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(
                new ActivityManager.RunningAppProcessInfo(unityProcess, Process.myPid(), null)));
        AndroidUtile.webviewSetPath(activity);
        // The WebView data suffix is expected to be the full process name.
        assertEquals(unityProcess, ReflectionHelpers.callStaticMethod(WebViewFactory.class, "getDataDirectorySuffix"));

        // The path is kept in shared preferences, and the live-wallpaper chooser opens on this
        // app's video wallpaper service.
        assertTrue(AndroidUtile.SetLiveWallpaper(activity, "/sdcard/bg.mp4"));
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, pick.getAction());
        assertEquals(new ComponentName(app, MyVideoWallpaperService.class), pick.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT));
        assertEquals("/sdcard/bg.mp4", app.getSharedPreferences("__Muf_Live_Wallpaper__", Context.MODE_PRIVATE).getString("path", null));
    }
}
