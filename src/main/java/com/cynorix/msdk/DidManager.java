/*
 * Runs the did requests and keeps their shared state: the account id and token, the running
 * parallel round, and the device ids last saved under a key per environment. A single request goes
 * through requestDid, by domain or by address. Account mode can instead run parallel rounds
 * through startParallelRetry and sendParallel, retried on one daemon thread, while uploadDid only
 * refreshes the ids kept for the stored did. Every route checks the reply with parseAnswer, and
 * saveAnswer stores the did, epoch, ids and account before anything is posted. init should run
 * before a request so the account fields hold the cached account.
 */
package com.cynorix.msdk;

import android.text.TextUtils;

import com.cynorix.msdk.core.bean.AccountTokenSign;
import com.cynorix.msdk.core.config.AppConfigManager;
import com.cynorix.msdk.core.config.ParallelRequestConfig;
import com.cynorix.msdk.core.config.ParallelTarget;
import com.cynorix.msdk.core.config.SPHelp;
import com.cynorix.msdk.core.network.Callback;
import com.cynorix.msdk.core.network.IPHost;
import com.cynorix.msdk.core.network.IPv6Host;
import com.cynorix.msdk.core.network.NetworkManager;
import com.cynorix.msdk.core.platform.ShareDeviceUtils;
import com.cynorix.msdk.core.trace.MSDKTrace;
import com.cynorix.msdk.core.util.BaseUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

/**
 * The device id (did) the MSDK server gives this install and, in account mode, the account id and
 * token it gives with it. An answer is saved through ShareDeviceUtils, posted to the game through
 * MSDKManager, and then the modules that need the did start (ThirdModuleManager.onGetDidCallback).
 * The device ids sent with the last answered request are kept, so that a change of them is seen
 * and uploaded.
 */
public class DidManager {
    private static final String TAG = "DidManager";

    /** Gives the did of the posted device ids (a new one for unknown ids), and the account. */
    private static final String API_DID = "/did";
    /** Updates the device ids the server keeps for a did. */
    private static final String API_DID_UPLOAD = "/did/upload";

    /**
     * Prefix of the preference key for the saved ids; deviceInfoKey appends the environment to it.
     */
    private static final String SP_DID_DEVICE_INFO = "sp_const_did_device_";

    /**
     * Volatile because network callbacks write these fields and other threads read them; they hold
     * empty strings rather than null.
     */
    private volatile String initAccountID = "";
    private volatile String initAccountToken = "";

    /** The running parallel request: set once it is answered, given up or replaced. */
    private AtomicBoolean parallelDone;

    /**
     * One daemon thread runs the delayed retry rounds, so pending retries never keep the process
     * alive.
     */
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "msdk-did");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Holder class: the instance is created on the first getInstance call, and class
     * initialisation makes that creation thread-safe.
     */
    private static class SingletonHolder {
        private static final DidManager INSTANCE = new DidManager();
    }

    public static DidManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Ends a parallel request still running from an earlier init.
     */
    public synchronized void initParallelRequest() {
        // Setting the old flag makes that round's late answers fail compareAndSet and its
        // scheduled retry skip, so the earlier round can no longer post a did.
        if (parallelDone != null) {
            parallelDone.set(true);
        }
        parallelDone = null;
    }

    /**
     * Loads the account kept from an earlier answer (none when the account cache is off).
     */
    public void init() {
        // A missing cached account, or missing fields in it, become empty strings, so the getters
        // never return null.
        AccountTokenSign ats = ShareDeviceUtils.getInstance().getATSObject();
        initAccountID = ats == null || ats.getAccountID() == null ? "" : ats.getAccountID();
        initAccountToken = ats == null || ats.getAccountToken() == null ? "" : ats.getAccountToken();
    }

    public String getInitAccountID() {
        return initAccountID;
    }

    public String getInitAccountToken() {
        return initAccountToken;
    }

    /**
     * Asks the server for the did through the domain.
     */
    public void getDid() {
        requestDid((String) AppConfigManager.getAppConfig("domain"), null);
    }

    /**
     * The did request made from Java (this build has no native client): the stored did and the
     * account mode go with it, so in account mode it also brings the account id and token.
     */
    public void getDidJava() {
        getDid();
    }

    /**
     * Asks again through one of the domain's addresses, with the domain as the Host header: IPv4
     * when the last IPv4 ping succeeded, else IPv6 when that one did, else through the domain.
     */
    public void getDidFromIP() {
        // Each address family is used only when its ready flag is set and an address is known;
        // IPv4 wins when both are available.
        IPHost ipHost = NetworkManager.isIPV4Ready() ? NetworkManager.getInstance().getIPHostForDomain() : null;
        IPv6Host ipv6Host = NetworkManager.isIPV6Ready() ? NetworkManager.getInstance().getIPv6HostForDomain() : null;
        if (ipHost != null) {
            requestDid("http://" + ipHost.ip, ipHost.host);
        } else if (ipv6Host != null) {
            // An IPv6 literal goes in brackets, as URLs require, and the domain goes in the Host
            // header.
            requestDid("http://[" + ipv6Host.ip + "]", ipv6Host.host);
        } else {
            getDid();
        }
    }

    /**
     * True when the ids match the ones sent with the last answered request.
     */
    public boolean compareDidDeviceInfo(String gaid, String asid, String drmId, String androidId) {
        // The stored string was written through the same deviceInfo builder, so equal ids give an
        // equal string; with nothing stored, the result is false.
        String stored = SPHelp.getInstance(BaseUtil.getContext()).getStringValue(deviceInfoKey());
        return deviceInfo(gaid, asid, drmId, androidId).toString().equals(stored);
    }

    /**
     * Sends the stored did with the device's ids as they are now.
     */
    public void uploadDid() {
        // Built before the request, so the ids saved on success are exactly the ids that were
        // sent.
        final Map<String, Object> params = didParams(false);
        NetworkManager.getInstance().requestPost(params, (String) AppConfigManager.getAppConfig("domain"), API_DID_UPLOAD, false,
                new Callback() {
                    @Override
                    public void onSuccess(int code, String msg, String data, String transactionID, int httpCode, String url) {
                        JSONObject answer = parseAnswer(code, data);
                        if (answer == null) {
                            BaseUtil.MSDKLogE(TAG, "uploadDid refused: " + code + " " + msg);
                            return;
                        }
                        // Only the ids and the epoch are refreshed; the did itself is not replaced
                        // here.
                        saveDeviceInfo(params);
                        ShareDeviceUtils.getInstance().setDidEpoch(answer.optString("epoch"));
                        BaseUtil.MSDKLogD(TAG, "uploadDid success");
                    }

                    @Override
                    public void onFailed(int code, String msg, String transactionID, String url) {
                        BaseUtil.MSDKLogE(TAG, "uploadDid failed: " + code + " " + msg);
                    }
                });
    }

    /**
     * Account mode: sends the did request to every target of the parallel_request config at once.
     * The first answer is taken and posted as OnCallbackRequestDidAccount; when none answers, all
     * are asked again every interval_time seconds, for at most heartbeat_time seconds.
     */
    public synchronized void startParallelRetry() {
        final ParallelRequestConfig config = AppConfigManager.getParallelRequestConfig();
        if (config == null || !config.isValid()) {
            BaseUtil.MSDKLogE(TAG, "startParallelRetry: no parallel_request config");
            return;
        }
        // Ends any earlier round first, so that round's later answers and retries are ignored.
        initParallelRequest();
        // One flag for this call: all of its retry rounds share it with their callbacks.
        final AtomicBoolean done = new AtomicBoolean(false);
        parallelDone = done;
        // The deadline is fixed once for all retries; for example, heartbeat_time 30 gives now
        // plus 30000 ms.
        final long deadline = System.currentTimeMillis() + config.getParallelHeartBeatTime() * 1000L;
        sendParallel(config, done, deadline);
    }

    private void sendParallel(final ParallelRequestConfig config, final AtomicBoolean done, final long deadline) {
        // Params are rebuilt for each round, so a retry sends the ids current at that time; all
        // targets of one round share the same map.
        final Map<String, Object> params = didParams(true);
        // Counts every named target across all groups, so the round knows when its last request
        // has failed.
        int count = 0;
        for (ParallelTarget target : config.getParallelTargets()) {
            count += target.targets.size();
        }
        final AtomicInteger pending = new AtomicInteger(count);
        for (ParallelTarget target : config.getParallelTargets()) {
            String base = "ipv4".equals(target.type) ? "http://" + target.host
                    : "ipv6".equals(target.type) ? "http://[" + target.host + "]" : target.host;
            for (String name : target.targets) {
                // Each target name is sent as the path, after a slash.
                NetworkManager.getInstance().requestPost(params, base, "/" + name, false, new Callback() {
                    @Override
                    public void onSuccess(int code, String msg, String data, String transactionID, int httpCode, String url) {
                        JSONObject answer = parseAnswer(code, data);
                        // A refused answer, or a valid one that arrives after another target has
                        // already won, counts as a failure for this round; only the first valid
                        // answer passes compareAndSet.
                        if (answer == null || !done.compareAndSet(false, true)) {
                            failed();
                            return;
                        }
                        BaseUtil.MSDKLogD(TAG, "parallel did answered by " + url);
                        // saveAnswer runs before posting, so the account fields posted below
                        // already hold any account that came in this answer.
                        String did = saveAnswer(answer, params);
                        MSDKManager.getInstance().postDid(did);
                        MSDKManager.getInstance().postDidAccount(did, initAccountID, initAccountToken);
                        ThirdModuleManager.onGetDidCallback();
                    }

                    @Override
                    public void onFailed(int code, String msg, String transactionID, String url) {
                        BaseUtil.MSDKLogD(TAG, "parallel did failed at " + url + ": " + msg);
                        failed();
                    }

                    private void failed() {
                        // Only the last request of the round to finish acts here, and only when no
                        // target has answered.
                        if (pending.decrementAndGet() > 0 || done.get()) {
                            return;
                        }
                        long delay = config.getParallelIntervalTime() * 1000L;
                        // Gives up when the next round would start after the deadline; for
                        // example, with an interval of 5 s and 3 s left, now plus 5000 passes the
                        // deadline, so done is set instead.
                        if (System.currentTimeMillis() + delay > deadline) {
                            done.set(true);
                            BaseUtil.MSDKLogE(TAG, "parallel did: no target answered, given up");
                            return;
                        }
                        scheduler.schedule(() -> {
                            // Checked again when the task runs, since the round may have been
                            // answered or replaced during the delay.
                            if (!done.get()) {
                                sendParallel(config, done, deadline);
                            }
                        }, delay, TimeUnit.MILLISECONDS);
                    }
                });
            }
        }
    }

    /** host: the Host header when domain is one of the domain's addresses, else null. */
    private void requestDid(String domain, String host) {
        // Read once, so the answer is handled in the same mode the request was sent in.
        final boolean account = MSDKManager.getInstance().isInitDidAccount;
        final Map<String, Object> params = didParams(account);
        Map<String, String> headers = new HashMap<>();
        // Set only for requests sent to an address, so the server still sees the domain name.
        if (host != null) {
            headers.put("Host", host);
        }
        // Traces the whole request; every path through the callbacks ends the trace, and it counts
        // as a success only for a valid answer.
        MSDKTrace.getInstance().startTrace("MSDKGetDid");
        NetworkManager.getInstance().requestPost(params, domain, API_DID, false, headers, new Callback() {
            @Override
            public void onSuccess(int code, String msg, String data, String transactionID, int httpCode, String url) {
                JSONObject answer = parseAnswer(code, data);
                MSDKTrace.getInstance().endTrace("MSDKGetDid", answer != null);
                if (answer == null) {
                    BaseUtil.MSDKLogE(TAG, "did refused: " + code + " " + msg);
                    return;
                }
                String did = saveAnswer(answer, params);
                MSDKManager.getInstance().postDid(did);
                // postInitDidAccount is given the account fields as saveAnswer left them, with an
                // empty third argument.
                if (account) {
                    MSDKManager.getInstance().postInitDidAccount(initAccountID, initAccountToken, "");
                }
                ThirdModuleManager.onGetDidCallback();
            }

            @Override
            public void onFailed(int code, String msg, String transactionID, String url) {
                MSDKTrace.getInstance().endTrace("MSDKGetDid", false);
                BaseUtil.MSDKLogE(TAG, "did request failed: " + code + " " + msg + " " + url);
            }
        });
    }

    /**
     * The answer's data when the server took the request and named a did; else null.
     */
    private static JSONObject parseAnswer(int code, String data) {
        try {
            JSONObject answer = new JSONObject(data);
            // A nonzero code, or a did that is missing or empty, rejects the answer; data that
            // does not parse also gives null through the catch.
            return code == 0 && !TextUtils.isEmpty(answer.optString("did")) ? answer : null;
        } catch (Exception e) {
            return null;
        }
    }

    private String saveAnswer(JSONObject answer, Map<String, Object> params) {
        String did = answer.optString("did");
        // The did, the epoch and the sent ids are stored, and the network layer is given the did,
        // before any account handling.
        ShareDeviceUtils.getInstance().SaveDid(did);
        ShareDeviceUtils.getInstance().setDidEpoch(answer.optString("epoch"));
        NetworkManager.getInstance().setDid(did);
        saveDeviceInfo(params);

        String accountID = answer.optString("account_id");
        // The account is replaced only when the answer names an account id; otherwise the earlier
        // account fields stay.
        if (!TextUtils.isEmpty(accountID)) {
            AccountTokenSign ats = new AccountTokenSign();
            ats.accountID = accountID;
            ats.accountToken = answer.optString("account_token");
            ats.accountTokenSign = answer.optString("account_token_sign");
            initAccountID = ats.accountID;
            initAccountToken = ats.accountToken;
            ShareDeviceUtils.getInstance().saveATSJson(ats);
        }
        return did;
    }

    /**
     * The stored did, the device's ids and whether the account is wanted too.
     */
    private static Map<String, Object> didParams(boolean account) {
        ShareDeviceUtils device = ShareDeviceUtils.getInstance();
        Map<String, Object> params = new HashMap<>();
        params.put("did", device.GetDid());
        params.put("gaid", device.GetGoogleAdId());
        params.put("asid", device.GetGoogleAsId());
        params.put("drm_id", device.GetDrmId());
        params.put("android_id", device.GetAndroidId());
        params.put("install_id", device.getInstallUUID());
        // Tells the server whether to return the account with the did: requestDid takes this from
        // the account mode, sendParallel always sends true and uploadDid sends false.
        params.put("account", account);
        return params;
    }

    private static JSONObject deviceInfo(Object gaid, Object asid, Object drmId, Object androidId) {
        JSONObject info = new JSONObject();
        try {
            // A failed put is only logged, and the keys put before it stay in the object.
            info.put("gaid", gaid).put("asid", asid).put("drm_id", drmId).put("android_id", androidId);
        } catch (Exception e) {
            BaseUtil.MSDKLogE(TAG, "deviceInfo: " + e);
        }
        return info;
    }

    private static void saveDeviceInfo(Map<String, Object> params) {
        // Saves the ids from the params that were sent, not a fresh read of the device.
        JSONObject info = deviceInfo(params.get("gaid"), params.get("asid"), params.get("drm_id"), params.get("android_id"));
        SPHelp.getInstance(BaseUtil.getContext()).setStringValue(deviceInfoKey(), info.toString());
    }

    /**
     * Per environment, as the did itself is kept.
     */
    private static String deviceInfoKey() {
        // For example, environment test gives sp_const_did_device_test, so each environment keeps
        // its own ids.
        return SP_DID_DEVICE_INFO + AppConfigManager.getAppConfig("environment");
    }
}
