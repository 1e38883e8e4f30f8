/*
 * Checks on a background thread whether the host of a configured address is reachable, and reports
 * the outcome once, either to a Java callback or as JSON to a Unity object method. It first
 * resolves the host and tries InetAddress.isReachable; if that reports false, it falls back to an
 * HTTP request to the full address on an active network, accepting only status 200. The timeout is
 * capped at 4500 ms and split in half between the two probes. One instance runs one check at a
 * time: mThread marks a check in progress and is cleared when the thread ends.
 */
package com.privotix.unityplugin;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Process;

import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class InetAddressChecker
{
    private static final String TAG = "InetAddressChecker";
    private Context mContext=null;
    private String mAddress = null;
    private InetAddress mInetAddress = null;
    /**
     * In milliseconds; the constructor caps it at 4500, and each probe gets half.
     */
    private int mTimeout = 4500;
    /**
     * Non-null while a check runs; check() returns at once in that case, so overlapping calls are
     * dropped without a result.
     */
    private Thread mThread = null;
    private String mGameObjectName = "";
    private String mGameObjectMethodName = "";

    private InetAddressCheckerCallback mInetAddressCheckerCallback = null;

    public interface InetAddressCheckerCallback {
        void onNotify(boolean isReachable);
    }

    public void SetUnityGameObjectName(String gameObjectName) {
        mGameObjectName = gameObjectName;
    }

    public void SetUnityGameObjectMethodName(String methodName) {
        mGameObjectMethodName = methodName;
    }

    /**
     * A null argument leaves any earlier callback in place; the callback is cleared after its
     * first use.
     */
    public void SetJavaCallback(InetAddressCheckerCallback callback) {
        if(callback != null)
        {
            mInetAddressCheckerCallback = callback;
        }
    }

    public InetAddressChecker(Context context, String address, int timeout)
    {
        mContext = context;
        mAddress = address;
        mTimeout = timeout;

        // Example: a timeout of 6000 becomes 4500, giving each probe 2250 ms; smaller values are
        // kept as given.
        if(timeout > 4500) {
            mTimeout = 4500;
        }
    }

    public void check() {
        // With no address nothing runs and no result is ever delivered.
        if(mAddress == null || mAddress.isEmpty()) {
            return;
        }

        if(mThread != null) {
            return;
        }

        mThread = new Thread() {
            @Override
            public void run() {
                try {
                    Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                } catch (Throwable e) {
                    if(Utile.isDebug()) {
                        String msg = "check";
                        msg += ", setThreadPriority Throwable: " + e.toString();
                        Utile.LogWarn(TAG, msg);
                    }
                }

                try {
                    String address = mAddress.replace("http://", "").replace("https://", "").split("/")[0];
                    mInetAddress = InetAddress.getByName(address);
                    String strInetAddress = mInetAddress.getHostName() + "(" + mInetAddress.getHostAddress() + ")";

                    // The HTTP fallback runs only when this probe reports false.
                    boolean isReachable = mInetAddress.isReachable(mTimeout / 2);
                    if(!isReachable) {
                        isReachable = isOnline();
                    }

                    if(isReachable) {
                        if(Utile.isDebug()) {
                            String msg = "check";
                            msg += ": " + strInetAddress + ", Reachable: " + isReachable;
                            Utile.LogDebug(TAG, msg);
                        }
                    } else {
                        if(Utile.isDebug()) {
                            String msg = "check";
                            msg += ": " + strInetAddress + ", Reachable: " + isReachable;
                            Utile.LogWarn(TAG, msg);
                        }
                    }

                    // result true means no exception occurred, independent of isReachable.
                    OnCheckResult(true, "", isReachable);
                } catch (Throwable e) {
                    if(Utile.isDebug()) {
                        String msg = "check";
                        msg += ", address: " + mAddress + ", Throwable: " + e.toString();
                        Utile.LogError(TAG, msg);
                    }

                    // Any exception, such as a failed name lookup, reports result false with the
                    // exception text and isReachable false.
                    OnCheckResult(false, e.toString(), false);
                }

                // Cleared only after the result is delivered, so a callback that calls check()
                // again on this instance is ignored.
                mThread = null;
            }
        };

        mThread.setName("InetAddressChecker");
        mThread.start();
    }

    /**
     * Returns true only when an active connected network exists and an HTTP request to the full
     * address returns 200; every other outcome, including redirects and exceptions, gives false.
     */
    boolean isOnline() {
        try {
            ConnectivityManager cm = (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            if (netInfo != null && netInfo.isConnected()) {
                HttpURLConnection urlc = null;
                try {
                    // Uses mAddress unchanged, so an address without a scheme throws
                    // MalformedURLException and yields false.
                    URL url = new URL(mAddress);
                    urlc = (HttpURLConnection) url.openConnection();
                    urlc.setConnectTimeout(mTimeout / 2);
                    urlc.connect();

                    boolean isOK = false;
                    int responseCode = urlc.getResponseCode();
                    if(Utile.isDebug()) {
                        String msg = "isOnline";
                        msg += ", address: " + mAddress + ", responseCode: " + responseCode;
                        Utile.LogDebug(TAG, msg);
                    }

                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        isOK = true;
                    }

                    urlc.disconnect();
                    if(isOK) {
                        return true;
                    }
                } catch (MalformedURLException e1) {
                    if(Utile.isDebug()) {
                        String msg = "isOnline";
                        msg += ", address: " + mAddress + ", error: " + e1.toString();
                        Utile.LogError(TAG, msg);
                    }
                } catch (IOException e) {
                    if(Utile.isDebug()) {
                        String msg = "isOnline";
                        msg += ", address: " + mAddress + ", error: " + e.toString();
                        Utile.LogError(TAG, msg);
                    }
                } catch (Throwable e) {
                    if(Utile.isDebug()) {
                        String msg = "isOnline";
                        msg += ", address: " + mAddress + ", error: " + e.toString();
                        Utile.LogError(TAG, msg);
                    }
                } finally {
                    if (urlc != null) {
                        urlc.disconnect();
                    }
                }
            }
        } catch (Throwable e) {
            if(Utile.isDebug()) {
                String msg = "isOnline";
                msg += ", address: " + mAddress + ", Throwable: " + e.toString();
                Utile.LogError(TAG, msg);
            }
        }

        return false;
    }

    /**
     * Runs on the checker thread. The host fields are added whenever mInetAddress was set,
     * including on the exception path after a successful lookup.
     */
    void OnCheckResult(boolean result, String errorMsg, boolean isReachable) {
        String resultMsg = "";
        Map<String, String> map = new HashMap<String, String>();

        if(mInetAddress != null) {
            try {
                map.put("hostAddress", mInetAddress.getHostAddress());
                map.put("hostName", mInetAddress.getHostName());
            } catch (Throwable e) {
                if(Utile.isDebug()) {
                    String msg = "OnCheckResult";
                    msg += ", address: " + mAddress + ", ad, Throwable: " + e.toString();
                    Utile.LogError(TAG, msg);
                }
            }
        }

        // A Java callback takes precedence over notifying Unity
        if(mInetAddressCheckerCallback != null) {
            // Called on the checker thread, not the main thread; the callback is then dropped so
            // later checks report to Unity.
            mInetAddressCheckerCallback.onNotify(isReachable);
            mInetAddressCheckerCallback = null;
            return;
        }

        // Unity receives a flat JSON object of strings, e.g. result "true", errorMsg "" and
        // isReachable "false" when the host resolved but neither probe succeeded.
        String resultStr = result ? "true" : "false";
        try {
            map.put("result", resultStr);
            map.put("errorMsg", errorMsg);

            String isReachableStr = isReachable ? "true" : "false";
            map.put("isReachable", isReachableStr);
        } catch (Throwable e) {
            if(Utile.isDebug()) {
                String msg = "OnCheckResult";
                msg += ", address: " + mAddress + ", result, Throwable: " + e.toString();
                Utile.LogError(TAG, msg);
            }
        }

        try {
            JSONObject jsonObject = new JSONObject(map);
            resultMsg = jsonObject.toString();
        } catch (Throwable e) {
            if(Utile.isDebug()) {
                String msg = "OnCheckResult";
                msg += ", address: " + mAddress + ", json, Throwable: " + e.toString();
                Utile.LogError(TAG, msg);
            }
        }

        if(Utile.isDebug()) {
            String msg = "OnCheckResult";
            msg += ", address: " + mAddress + ", msg: " + resultMsg;
            Utile.LogDebug(TAG, msg);
        }

        // Without both a Unity object name and a method name the result is only logged.
        if(mGameObjectName == null || mGameObjectName.isEmpty()) {
            return;
        }

        if(mGameObjectMethodName == null || mGameObjectMethodName.isEmpty()) {
            return;
        }

        UnityPlayer.UnitySendMessage(mGameObjectName, mGameObjectMethodName , resultMsg);
    }
}
