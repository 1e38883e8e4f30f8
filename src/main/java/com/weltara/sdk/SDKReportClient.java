/*
 * The server address, tag and install UUID are static state shared by every caller. Send either
 * parks a (type, text) pair in mPending or builds the byte body and queues an HTTP POST on the
 * single-thread executor. Init fills that state from the XML and then drains mPending through
 * Send, so early reports go out before later ones and in the order they were made. Init and Send
 * both lock the class, so no report can slip into mPending after the drain.
 */
package com.weltara.sdk;

import android.content.SharedPreferences;
import android.util.Log;
import android.util.Xml;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Sends the Java layer's reports to the report server that version.xml names (root attributes
 * reportip and reportport), one HTTP POST each, with the body "type|tag|installUUID|text". The sends run
 * on one background thread, in call order. Reports made before Init wait and go out once Init has
 * read the server.
 */
public class SDKReportClient {
    private static final String TAG = "SDKReportClient";

    /**
     * With one worker thread, posts leave in the order Send queued them, and a slow server holds
     * up every later report instead of running them side by side.
     */
    private static final ExecutorService mSender = Executors.newSingleThreadExecutor();
    /**
     * Holds {type, text} pairs made while mReportIP is null; it grows without limit until Init
     * reads a server and is only touched under the class lock.
     */
    private static final List<String[]> mPending = new ArrayList<>();
    private static String mReportIP = null;
    private static int mReportPort = 0;
    private static String mTag = "";
    private static String mInstallUUID = "";

    /**
     * tag names the sender (the activity's log tag); the install UUID comes from the LaunchLog
     * preferences that AppInfo.Init fills. A version.xml without a readable server keeps the
     * server read before; with none yet, reports keep waiting.
     */
    public static synchronized void Init(SharedPreferences sharedPreferences, InputStream versionXml, String tag) {
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(versionXml, "UTF-8");
            // Every root start tag is read, so if several appear the last readable one wins. The
            // port is parsed before the IP is assigned, so a missing or non-numeric reportport
            // throws and leaves both fields as they were.
            for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next()) {
                if (eventType == XmlPullParser.START_TAG && parser.getName().equals("root")) {
                    int port = Integer.parseInt(parser.getAttributeValue(null, "reportport"));
                    mReportIP = parser.getAttributeValue(null, "reportip");
                    mReportPort = port;
                }
            }
            versionXml.close();
        } catch (Throwable e) {
            Log.e(TAG, "Init, version.xml, Throwable: " + e.toString());
        }
        // This is reached after a parse failure too. A server from an earlier Init keeps reports
        // flowing, while with none the reports stay queued and tag and UUID are not set.
        if (mReportIP == null) {
            return;
        }

        mTag = tag;
        mInstallUUID = sharedPreferences.getString("__Install_UUID__", "");
        // Send takes the same class lock again, which Java's reentrant locks allow; with mReportIP
        // now set, each pending report is queued for posting instead of being parked again.
        for (String[] report : mPending) {
            Send(report[0], report[1]);
        }
        mPending.clear();
    }

    public static void SendError(String error) {
        Send("Error", error);
    }

    public static void SendLog(String log) {
        Send("Log", log);
    }

    /**
     * A MUF record: the map as JSON; its "rank" entry names the order of the other keys.
     */
    public static void MUFSend(String type, Map<String, String> data) {
        // The type gets the MUF- prefix, so a type Login goes out as MUF-Login with the map's JSON
        // text as the report text.
        Send("MUF-" + type, new JSONObject(data).toString());
    }

    private static synchronized void Send(String type, String text) {
        if (mReportIP == null) {
            mPending.add(new String[]{type, text});
            return;
        }

        // The address is copied under the lock, so the queued runnable posts to the server known
        // when Send ran even if a later Init changes it.
        final String ip = mReportIP;
        final int port = mReportPort;
        // The body is built now, so tag and UUID are those set when the report was made. For
        // example, type Log, tag Game, UUID u1 and text hi give "Log|Game|u1|hi". The text is not
        // escaped, so only the first three | are separators.
        final byte[] report = (type + "|" + mTag + "|" + mInstallUUID + "|" + text).getBytes(StandardCharsets.UTF_8);
        mSender.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The request is plain http to the host and port read from the XML, at path
                    // /report.
                    HttpURLConnection connection = (HttpURLConnection) new URL("http", ip, port, "/report").openConnection();
                    connection.setDoOutput(true);
                    connection.setRequestMethod("POST");
                    OutputStream out = connection.getOutputStream();
                    out.write(report);
                    out.close();
                    // A non-200 status is only logged. The report is not retried, and no failure
                    // ever reaches the caller of Send.
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        Log.e(TAG, "Send, response: " + connection.getResponseCode());
                    }
                    connection.disconnect();
                } catch (Throwable e) {
                    Log.e(TAG, "Send, Throwable: " + e.toString());
                }
            }
        });
    }
}
