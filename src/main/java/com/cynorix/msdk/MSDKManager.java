/*
 * Singleton entry point that a Unity game calls to start and drive the SDK. The init method runs a
 * fixed sequence: DID request setup, tracing, data reporting, network keys, local config and
 * device IDs, logging, network probes, a delayed config download, heartbeat, push, a delayed DID
 * check and a delayed help-desk setup. Only after that sequence finishes does it mark itself
 * inited and replay any push click that arrived earlier. Results go back to Unity through
 * UnityBridge.UnitySendMessage, aimed at the "MSDKManager" object with fixed callback method
 * names. The purchase, push and help-desk modules are reached by reflection, and failures in them
 * are swallowed, so the app runs without them.
 */
package com.cynorix.msdk;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.cynorix.msdk.bean.InitAccountResult;
import com.cynorix.msdk.bean.MSDKDidAccount;
import com.cynorix.msdk.bean.ModuleInitResult;
import com.cynorix.msdk.bean.PushItemResult;
import com.cynorix.msdk.bean.PushResult;
import com.cynorix.msdk.core.config.AIHelpConfig;
import com.cynorix.msdk.core.config.AppConfigManager;
import com.cynorix.msdk.core.datareport.DataReportManager;
import com.cynorix.msdk.core.heartbeat.HeartbeatManager;
import com.cynorix.msdk.core.network.Callback;
import com.cynorix.msdk.core.network.NetworkCheckManager;
import com.cynorix.msdk.core.network.NetworkManager;
import com.cynorix.msdk.core.network.NetworkPingUtils;
import com.cynorix.msdk.core.platform.ShareDeviceUtils;
import com.cynorix.msdk.core.trace.MSDKTrace;
import com.cynorix.msdk.core.util.BaseUtil;
import com.cynorix.msdk.core.xlog.XLogger;

import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class MSDKManager {
	/**
	 * These module names are the literal strings Unity receives through postModuleInitResult, so
	 * changing a value changes what the receiving side must match.
	 */
	public final static String MSDK_MODULE_ACCOUNT = "MSDK_MOUDLE_ACCOUNT";
	public final static String MSDK_MODULE_DATA_REPORT = "MSDK_MOUDLE_DATA_REPORT";
	public final static String MSDK_MODULE_DATA_AIHELP = "MSDK_MOUDLE_DATA_AIHELP";
	public final static String MSDK_MODULE_DATA_GPM = "MSDK_MOUDLE_DATA_GPM";

	private static final String TAG = "MSDKManager_Android";
	/**
	 * Becomes true after the first setUserInfo call that does not throw, so retryPurchase runs at
	 * most once per process.
	 */
	private boolean isSetUserInfo = false;
	/**
	 * Must be set before init, because lazyGetDID and isNeedLazyGetDid read it to decide whether
	 * an account ID and token are needed along with the DID.
	 */
	public boolean isInitDidAccount = false;

	/**
	 * Becomes true only when every step of init finishes without throwing. PerformIntent reads it
	 * to choose between dispatching a push click now and buffering it.
	 */
	private boolean isInited = false;
	/**
	 * Together with task_id and custom_extend, this holds a push click that came in before init
	 * finished. checkPushClickEvent consumes the three fields.
	 */
	private String push_event_desc = "";
	private String task_id = "";
	private String custom_extend = "";
	/**
	 * In-memory copy of the latest clicked push item as JSON. It is mirrored to app config under
	 * LAST_PUSH_ITEM_CLICKED so it survives a restart.
	 */
	private String lastPushItem = "";
	private final ExecutorService pauseExecutor = Executors.newSingleThreadExecutor();
	/**
	 * Storage key for the saved push item, shared by savePushItemClicked and loadPushItemClicked.
	 */
	public static String LAST_PUSH_ITEM_CLICKED = "last_push_item_clicked";

	/**
	 * Name of the Unity object that receives every callback sent by this class.
	 */
	private static final String MSDK_UNITY_GB_MANAGER = "MSDKManager";
	private static final String MSDK_UNITY_METHOD_PING_RESULT = "CallBackPingResult";

	private static final String MSDK_UNITY_METHOD_CALLBACK_DID = "OnCallbackDid";
	private static final String MSDK_UNITY_METHOD_GET_DID_ACCOUNT = "OnCallbackInitDidAccount";
	private static final String MSDK_UNITY_METHOD_PARALLEL_DID_ACCOUNT = "OnCallbackRequestDidAccount";
	private static final String MSDK_UNITY_METHOD_MODULE_INIT = "OnCallbackModuleInit";

	private static final String MSDK_UNITY_METHOD_PUSH_CLICK = "OnCallbackPushModule";

	//HolderClass
	private static class MSDKManagerHolder{
		/**
		 * The holder idiom defers building the instance until the first getInstance call, and JVM
		 * class initialisation makes that creation happen only once.
		 */
		private static MSDKManager INSTANCE = new MSDKManager();
	}

	private MSDKManager() {
		// A failure to load either native library is logged, not thrown, so the instance is still
		// created even when the XLog native code is unavailable.
		try {
			//load c++_shared
			System.loadLibrary("c++_shared");

			//load xlog
			System.loadLibrary("marsxlog");
		} catch (Throwable throwable) {
			BaseUtil.MSDKLogE(TAG, "loadLibrary, XLog'so, Throwable: " + throwable.toString());
		}
	}


	public static MSDKManager getInstance() {
		return MSDKManagerHolder.INSTANCE;
	}

	/**
	 * Reflectively obtained module instances are cached in static fields, so later calls reuse
	 * them instead of looking them up again.
	 */
	private static Object pushManagerObject;
	private static Object aiHelpManagerObject;

	/**
	 * The flag is set before init because lazyGetDID, which init calls, branches on it.
	 */
	public void initWithAccount() {
		Log.i(TAG, "initWithAccount: ");
		isInitDidAccount = true;
		init();
	}

	public void requestParallel() {
		BaseUtil.MSDKLogD(TAG, "requestParallel");
		DidManager.getInstance().startParallelRetry();
	}

	/**
	 * A throw in any step skips all later steps and leaves isInited false, so push clicks keep
	 * being buffered and the module-ready message is never sent. The order matters: initNetwork
	 * reads the stored DID before initLocals registers the device-ID callback, and
	 * checkPushClickEvent runs only after isInited is set.
	 */
	public void init() {
		try {
			Log.d(TAG, "MSDK>>>>INIT>>>>>");
			DidManager.getInstance().initParallelRequest();

			MSDKTrace.getInstance().initTraceLog();

			DataReportManager.getInstance().init();

			initNetwork();

			initLocals();

			// Runs after initLocals so that the two local config files have already been loaded.
			AppConfigManager.checkMSDKEnvironment();

			initXLog();

			NetworkPingUtils.msdkPing();
			NetworkPingUtils.msdkPingProbes();
			NetworkCheckManager.getInstance().init();

			// Returns at once; the download itself starts 5 seconds later on its own thread.
			updateAppConfig();

			startHeartService();

			initPushManager();

			lazyGetDID();

			initAIHelp();

			// Tells Unity the data report module is ready. This is sent only when every earlier
			// step succeeded.
			getInstance().postModuleInitResult(MSDK_MODULE_DATA_REPORT, true);
			BaseUtil.MSDKLogD(TAG, "isInited set to true");
			isInited = true;
			checkPushClickEvent();
		} catch (Throwable throwable) {
			BaseUtil.MSDKLogE(TAG, "MSDK init, Throwable " + throwable.toString());
		}
	}

	//本地配置以及账号、设备信息
	public void initLocals() {
		AppConfigManager.GetLocalAppConfig("MSDKApp-Info.json");
		AppConfigManager.GetLocalAppConfig("MSDKApp-Config.json");
		ShareDeviceUtils.getInstance().init(input -> {
			//初始化did管理器
			DidManager.getInstance().init();

			//did相关初始化
			String didStr = ShareDeviceUtils.getInstance().GetDid();
			// With no stored DID a new one is requested. Otherwise the stored device IDs are
			// compared against the current ones.
			if (TextUtils.isEmpty(didStr)) {
				DidManager.getInstance().getDid();
			} else {
				// When compareDidDeviceInfo returns false for the four current device IDs, the DID
				// is uploaded again.
				if (!DidManager.getInstance().compareDidDeviceInfo(ShareDeviceUtils.getInstance().GetGoogleAdId(),
						ShareDeviceUtils.getInstance().GetGoogleAsId(),
						ShareDeviceUtils.getInstance().GetDrmId(),
						ShareDeviceUtils.getInstance().GetAndroidId())) {
					DidManager.getInstance().uploadDid();
				}
			}

			//初始化第三方
			ThirdModuleManager.initAnalyticsAndCrashlytics();
		});

		//application状态监听
		ApplicationState.getInstance().init();

		//各种回调信息
		String did = ShareDeviceUtils.getInstance().GetDid();
		// An empty DID is not posted, so Unity only gets OnCallbackDid when a value exists.
		if (!TextUtils.isEmpty(did)) {
			postDid(did);
		}
	}

	/**
	 * A lighter start that sets the activity, the trace log and the crash config only. It does not
	 * run init and does not set isInited.
	 */
	public void initForCrashlytics(Activity activity) {
		BaseUtil.setDefaultActivity(activity);
		MSDKTrace.getInstance().initTraceLog();
		AppConfigManager.GetLocalAppConfigForCrashlytics();
	}

	/**
	 * The activity must be set before init, because the help-desk thread started by initAIHelp
	 * returns without doing anything when no default activity exists.
	 */
	public void init(Activity activity) {
		Log.i(TAG, "init: ");
		BaseUtil.setDefaultActivity(activity);
		init();
	}

	public void onApplicationPause(final boolean pause) {
		BaseUtil.MSDKLogD(TAG, "application pause: " + pause);

		// The calls run in order on one background thread, so the caller never blocks on the state
		// change and a quick pause and resume are applied as made.
		try {
			pauseExecutor.execute(new Runnable() {
				@Override
				public void run() {
					ApplicationState.getInstance().applicationPause(pause);
				}
			});

		} catch (Throwable e1) {
			BaseUtil.MSDKLogE(TAG, "onApplicationPause, Throwable: " + e1.toString());
		}
	}

	/**
	 * Unlike onApplicationPause, this runs on the caller's thread, so it is not ordered after
	 * pause changes still waiting on pauseExecutor.
	 */
	public void onApplicationQuit() {
		BaseUtil.MSDKLogD(TAG, "application quit");
		ApplicationState.getInstance().applicationQuit();
	}

	/**
	 * An empty or null event name is dropped with a log, and errors thrown by the report manager
	 * are logged, not passed to the caller.
	 */
	public void trackEvent(String eventName, String eventDes) {
		if (TextUtils.isEmpty(eventName)) {
			BaseUtil.MSDKLogE(TAG, "trackEvent eventName is null or empty");
			return;
		}
		
		try {
			DataReportManager.getInstance().trackEvent(eventName, eventDes);
		} catch (Throwable throwable) {
			BaseUtil.MSDKLogE(TAG, "MSDKManager trackEvent error, Throwable: " + throwable.toString());
		}
	}

	/**
	 * 设置预置事件开关
	 */
	public void setPreEventEnable(boolean enable) {
		// Unlike its neighbours, this call has no try block, so an exception from the report
		// manager reaches the caller.
		DataReportManager.getInstance().setPreEventsEnable(enable);
	}

	/**
	 * 数据上报flush接口
	 */
	public void flushRecords() {
		try {
			BaseUtil.MSDKLogD(TAG, "DataReport flush Records");
			DataReportManager.getInstance().flushRecords();
		} catch (Throwable throwable) {
			BaseUtil.MSDKLogE(TAG, "MSDKManager flushRecords error, Throwable: " + throwable.toString());
		}
	}

	/**
	 * Sends the same name and description pair to AnalyticsHelper rather than to
	 * DataReportManager.
	 */
	public void trackAttributionEvent(String eventName, String eventDes) {
		if (TextUtils.isEmpty(eventName)) {
			BaseUtil.MSDKLogE(TAG, "trackAttributionEvent eventName is null or empty");
			return;
		}

		try {
			AnalyticsHelper.trackEvent(eventName, eventDes);
		} catch (Throwable throwable) {
			BaseUtil.MSDKLogE(TAG, "MSDKManager trackAttributionEvent error, Throwable: " + throwable.toString());
		}
	}

	/**
	 * Returns "" when reading the DID throws.
	 */
	public String getDid() {
		String did = "";

		try {
			did = ShareDeviceUtils.getInstance().GetDid();
		} catch (Throwable throwable) {
			BaseUtil.MSDKLogE(TAG, "MSDKManager getDid error, Throwable: " + throwable.toString());
		}

		return did;
	}


	public String getInitAccountID(){
		return DidManager.getInstance().getInitAccountID();
	}

	public String getInitAccountToken(){
		return DidManager.getInstance().getInitAccountToken();
	}

	/**
	 * A null or empty map is ignored. Any of the eight keys that is absent becomes "". The
	 * country, when present, is also pushed to ShareDeviceUtils before the user info is stored.
	 */
	public void setUserInfo(HashMap<String, String> userInfoMap) {
		if (userInfoMap == null || userInfoMap.isEmpty()) {
			return;
		}

		String accountId = "";
		String roleId = "";
		String zoneId = "";
		String level = "";
		String userCreateTime = "";
		String currentDiamond = "";
		String gameLanguage = "";
		String userCreateCountry = "";

		if (userInfoMap.containsKey("accountId")) {
			accountId = userInfoMap.get("accountId");
		}

		if (userInfoMap.containsKey("roleId")) {
			roleId = userInfoMap.get("roleId");
		}

		if (userInfoMap.containsKey("zoneId")) {
			zoneId = userInfoMap.get("zoneId");
		}

		if (userInfoMap.containsKey("level")) {
			level = userInfoMap.get("level");
		}

		if (userInfoMap.containsKey("userCreateTime")) {
			userCreateTime = userInfoMap.get("userCreateTime");
		}

		if (userInfoMap.containsKey("currentDiamond")) {
			currentDiamond = userInfoMap.get("currentDiamond");
		}

		if (userInfoMap.containsKey("gameLanguage")) {
			gameLanguage = userInfoMap.get("gameLanguage");
		}

		if (userInfoMap.containsKey("userCreateCountry")) {
			userCreateCountry = userInfoMap.get("userCreateCountry");
			ShareDeviceUtils.getInstance().setUserCreateCountry(userCreateCountry);
		}

		try {
			MSDKUserInfoManager.getInstance().setUserInfo2(accountId, roleId, zoneId, level, userCreateTime,
					currentDiamond, gameLanguage, userCreateCountry);

			BaseUtil.MSDKLogD(TAG, "retryPurchase");
			// The flag is set only after setUserInfo2 succeeds. If it throws, the purchase retry
			// is tried again on the next call.
			if (!isSetUserInfo) {
				retryPurchase();
				isSetUserInfo = true;
			}
		} catch (Throwable throwable) {
			BaseUtil.MSDKLogE(TAG, "MSDKManager setUserInfo error, Throwable: " + throwable.toString());
		}
	}

	/**
	 * Calls the static instance() of the purchase class by reflection, then retryPurchase() on the
	 * result. A missing class or method, or any other throw, is silently ignored.
	 */
	private void retryPurchase() {
		try {

			Class clazz = Class.forName("com.cynorix.msdk.iap.InAppPurchaseManager");
			if (clazz != null) {
				Method method = clazz.getDeclaredMethod("instance");
				if (method != null) {
					Object object = null;
					object = method.invoke(clazz);

					if (object != null) {
						method = clazz.getMethod("retryPurchase");
						if (method != null) {
							method.invoke(object);
						}
					}
				}
			}
		} catch (Throwable e) {

		}
	}

	public void updateClientVersion(String clientVersion) {
		if (TextUtils.isEmpty(clientVersion)) {
			BaseUtil.MSDKLogE(TAG, "updateClientVersion clientVersion is null or empty");
			return;
		}

		try {
			MSDKUserInfoManager.getInstance().setClientVersion(clientVersion);
		} catch (Throwable throwable) {
			BaseUtil.MSDKLogE(TAG, "MSDKManager updateClientVersion error, Throwable: " + throwable.toString());
		}
	}

	/**
	 * Sends an attribution event when building the info throws and another when the result is
	 * empty. A throw leaves callbackInfo as "", so both events fire and "" is returned.
	 */
	public String getCallbackInfo() {
		String callbackInfo = "";

		try {
			callbackInfo = CallbackInfoHelper.getInstance().generateCallbackInfo();
		} catch (Throwable throwable) {
			BaseUtil.MSDKLogE(TAG, "MSDKManager getCallbackInfo error, Throwable: " + throwable.toString());
			trackAttributionEvent("msdk_callback_info", "{\"msg\":\"native get callback info error\"}");
		}

		if (TextUtils.isEmpty(callbackInfo)) {
			trackAttributionEvent("msdk_callback_info", "{\"msg\":\"callback info is empty\"}");
		}

		return callbackInfo;
	}

	//Map转JSON，除rank外的值做URL编码
	private String MapToJson(HashMap<String, String> map) {
		String jsonString = "";

		try {
			if (map != null && !map.isEmpty()) {
				JSONObject jsonObject = new JSONObject();
				Iterator<String> iterator = map.keySet().iterator();

				String key = null;
				String value = null;
				while (iterator.hasNext()) {
					try {
						key = String.valueOf(iterator.next());
						// String.valueOf turns a null value into the text "null" before encoding.
						value = String.valueOf(map.get(key));

						if (!key.contentEquals("rank")) {
							// URLEncoder writes spaces as "+" and a literal plus as "%2B", so
							// replacing "+" afterwards changes only spaces. For example, "a b+c"
							// becomes "a+b%2Bc" and then "a%20b%2Bc".
							String newString = URLEncoder.encode(value);
							if (newString != null) {
								newString = newString.replace("+", "%20");
								value = newString;
							}
						}
						jsonObject.put(key, value);
					} catch (Throwable throwable) {
						BaseUtil.MSDKLogE("JsonUtil", "MapToJson, JSONString  Throwable: " + throwable.toString());
					}
				}
				jsonString = jsonObject.toString();
			}
		} catch (Throwable throwable) {
			BaseUtil.MSDKLogE("JsonUtil", "MapToJson, Throwable: " + throwable.toString());
		}

		if (jsonString == null) {
			jsonString = "";
		}

		return jsonString;
	}

	/**
	 * Waits 5 seconds on a new thread, then requests the remote config. Any exception, including
	 * one from a missing config value, is swallowed.
	 */
	public void updateAppConfig() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Thread.sleep(5*1000);
					UpdateLocalAppConfig("MSDKApp-Config.json");
				} catch (Exception e) {

				}
			}
		}).start();
	}

	/**
	 * Account mode with parallel requests enabled starts the parallel retry and returns. Account
	 * mode without it calls getDidJava when a DID is stored, then schedules the delayed check.
	 * Without account mode, only the delayed check is scheduled.
	 */
	public void lazyGetDID() {
		//并发did请求
		if(isInitDidAccount) {
			if (AppConfigManager.isEnableParallelRequest()) {
				DidManager.getInstance().startParallelRetry();
			} else {
				//Java环境获取did请求
				String did = getDid();
				if (!TextUtils.isEmpty(did)) {
					DidManager.getInstance().getDidJava();
				}
			}
		}


		// This is the same condition as the first branch, so the delayed IP check is skipped only
		// when the parallel retry has already started.
		if ((AppConfigManager.isEnableParallelRequest() && isInitDidAccount)) return;
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Thread.sleep(2*1000);
					// Runs 2 seconds after init and asks for a DID from IP only when
					// isNeedLazyGetDid still reports something missing at that moment.
					if (isNeedLazyGetDid()) {
						BaseUtil.MSDKLogD(TAG, "lazyGetDID From IP");

						BaseUtil.MSDKLogD(TAG, "isNeedLazyGetDid true");
						DidManager.getInstance().getDidFromIP();
					} else {
						BaseUtil.MSDKLogD(TAG, "lazyGetDID did is " + getDid());
					}
				} catch (Exception e) {
					BaseUtil.MSDKLogE(TAG, "lazyGetDID error " + e);
				}
			}
		}).start();
	}

	/**
	 * In account mode the DID, account ID and token must all be non-empty, so a stored DID with an
	 * empty token still returns true. Outside account mode, only an empty DID returns true.
	 */
	public boolean isNeedLazyGetDid() {
		if(isInitDidAccount && (TextUtils.isEmpty(getDid()) || TextUtils.isEmpty(getInitAccountID()) || TextUtils.isEmpty(getInitAccountToken()))){
			return true;
		} else if(!isInitDidAccount && TextUtils.isEmpty(getDid())) {
			return true;
		}
		return false;
	}

	/**
	 * The version last stored under "<configFileName>_version" is sent so the server can reply
	 * with a newer config. store_id and region_id must be present as Integers, or the cast or
	 * unboxing throws before the request is sent.
	 */
	public void UpdateLocalAppConfig(String configFileName) {
		XLogger.d("update_config", "start request");
		BaseUtil.MSDKLogD(TAG, "通过本地版本号去请求获取更新配置文件：" + configFileName);
		MSDKTrace.getInstance().startTrace("MSDKGetConfig");
		final String VERSION_CONFIG = configFileName + "_version";

		final String domain = (String) AppConfigManager.getAppConfig("domain");
		Map<String, Object> paramsMap = new HashMap<String, Object>();

		final int store_id = (Integer) AppConfigManager.getAppConfig("store_id");
		final int region_id = (Integer) AppConfigManager.getAppConfig("region_id");
		final String lastversion = AppConfigManager.getAppStringValue(VERSION_CONFIG);

		BaseUtil.MSDKLogD(TAG, "UpdateLocalAppConfig version:" + lastversion);

		paramsMap.put("store_id", store_id);
		paramsMap.put("region_id", region_id);
		paramsMap.put("config_version", lastversion);
		paramsMap.put("config_name", configFileName);

		NetworkManager.getInstance().requestPost(paramsMap, domain, "/config/v1/encrypt-download", false,
				new Callback() {
					@Override
					public void onSuccess(int code, String msg, String response, String transactionID,
										  int errorCode, String get_url) {
						XLogger.d("update_config", "success", get_url);
						MSDKTrace.getInstance().endTrace("MSDKGetConfig", true);

						BaseUtil.MSDKLogD(TAG, "data=" + response);
						// A non-zero code, an empty body or a body of 10 characters or fewer means
						// no new config. That case is still reported as success.
						if(code == 0 && !TextUtils.isEmpty(response) && response.length() > 10) {
							try {
									boolean isBString = BaseUtil.isEncrptConfigFileString(response);
									if (isBString) {
										response = AppConfigManager.decodeFileString(response);
										BaseUtil.MSDKLogD(TAG, "is base64 decode success:" + response);
									} else {
										BaseUtil.MSDKLogD(TAG, "is not base64");
									}

									// The config is stored before its version is parsed. If
									// parsing fails, the config stays stored and is still applied,
									// but the version key keeps its old value, so the next request
									// sends the old version.
									AppConfigManager.setAppStringValue(configFileName, response);

								try {
									JSONObject ver_obj = new JSONObject(response);
									String version = ver_obj.getString("version");
									if (!TextUtils.isEmpty(version)) {
										AppConfigManager.setAppStringValue(VERSION_CONFIG, version);
									}

									trackEventUpdateConfig(true, transactionID, msg);

								} catch (Exception e) {
									BaseUtil.MSDKLogD(TAG, "UpdateLocalAppConfig version error:" + e.toString());
									trackEventUpdateConfig(false, transactionID, e.toString());
								}

								// Runs after the inner try block, so the downloaded config is
								// applied whether or not the version could be read.
								AppConfigManager.configActionImmediately();
							} catch (Exception e) {
								trackEventUpdateConfig(false, transactionID, e.toString());
							}
						} else {
							trackEventUpdateConfig(true, transactionID, msg);//如果没有新的配置文件返回真
						}
					}

					@Override
					public void onFailed(int code, String msg, String transactionID, String get_url) {
						trackEventUpdateConfig(false, transactionID, msg);
						MSDKTrace.getInstance().endTrace("MSDKGetConfig", false);
						XLogger.e("update_config", "failed:msg:" + msg + " reqId:" + transactionID, get_url);
					}
				});
	}

	/**
	 * With all three keys present, the network is initialised with the payment key. With only the
	 * game and data report keys, the two-key form is used. If either of those two is missing, the
	 * network is not initialised at all. The IP domains are set up in every case.
	 */
	public void initNetwork() {
		try {
			String game_id = (String) AppConfigManager.getAppConfig("app_name");
			String data_report_sign_key = (String) AppConfigManager.getAppConfig("msdk_key");
			String payment_sign_key = (String) AppConfigManager.getAppConfig("payment_sign_key");
			String did = getDid();

			if (TextUtils.isEmpty(game_id) || TextUtils.isEmpty(data_report_sign_key)
					|| TextUtils.isEmpty(payment_sign_key)) {
				if (!TextUtils.isEmpty(game_id) && !TextUtils.isEmpty(data_report_sign_key)) {
					NetworkManager.getInstance().init(game_id, data_report_sign_key);
				}
			} else {
				NetworkManager.getInstance().init(game_id, data_report_sign_key, payment_sign_key);
			}

			// A DID is set only when one is already stored; on a first run it is usually still
			// empty here.
			if (!TextUtils.isEmpty(did))
				NetworkManager.getInstance().setDid(did);

			BaseUtil.MSDKLogD(TAG, "MSDKManager initNetwork()");

			NetworkManager.getInstance().initIPDomain();
			NetworkManager.getInstance().initIPv6Domain();
		} catch (Exception e) {
			BaseUtil.MSDKLogE(TAG, "MSDKManager initNetwork error：" + e.toString());
		}
	}

	/**
	 * Success is reported as code 1 with an empty message. Failure is reported as code 0 with the
	 * message and request ID joined, for example "timeout reqID=abc".
	 */
	private void trackEventUpdateConfig(boolean success, String requestId, String resultMsg) {
		try {
			JSONObject params = new JSONObject();
			params.put("config_result_code", success ? 1 : 0);
			params.put("config_result_message", success ? "" : resultMsg + " reqID=" + requestId);

			trackEvent("__get_configuration_event__", params.toString());
		} catch (Exception e) {

		}
	}

	private void startHeartService() {
		// The heartbeat interval is read once, when init runs.
		int interval = AppConfigManager.config_heartbeat_interval;
		HeartbeatManager.getInstance().startHeartbeat(interval);
	}

	private void initXLog() {
		XLogger.getInstance().initXLog();
	}

	//初始化MSDK推送模块
	public static void initPushManager() {
		try {

			Class clazz = Class.forName("com.cynorix.msdk.push.MSDKPushManager");
			if (pushManagerObject == null) {
				Method method = null;
				method = clazz.getDeclaredMethod("getInstance");
				if (method != null) {
					pushManagerObject = method.invoke(clazz);
				}

				if (pushManagerObject == null) {
					pushManagerObject = clazz.newInstance();
				}
			}

			if (pushManagerObject != null) {
				Method method = clazz.getMethod("init");
				if (method != null) {
					method.invoke(pushManagerObject);
				}
			}

		} catch (Throwable e) {

		}
	}

	/**
	 * Reads the task ID and two optional extras from the bundle; a missing task ID means nothing
	 * happens. Once inited, the click is tracked and sent to Unity right away. Before that, it is
	 * buffered for checkPushClickEvent and saved for loadPushItemClicked, and nothing is sent to
	 * Unity.
	 */
	public void PerformIntent(Bundle bundle) {
		if (bundle != null) {
			try {
				String taskID = bundle.getString("msdk_task_id");
				String diyParams = bundle.getString("msdk_diy_params");
				String customExtend = bundle.getString("msdk_custom_extend");

				if (TextUtils.isEmpty(diyParams)) {
					diyParams = "";
				}

				if (TextUtils.isEmpty(customExtend)) {
					customExtend = "";
				}
				BaseUtil.MSDKLogD(TAG, "taskID" + taskID + " diyParams=" + diyParams + " customExtend=" + customExtend);

				if (!TextUtils.isEmpty(taskID)) {
					BaseUtil.MSDKLogD(TAG, "PerformIntent msdk_task_id=" + taskID);

					// The event description is a JSON object holding the task ID, the diy params
					// and the custom extend, with empty strings in place of absent extras.
					String eventDesc = new JSONObject().put("msdk_task_id", taskID).put("msdk_diy_params", diyParams).put("msdk_custom_extend", customExtend).toString();
					BaseUtil.MSDKLogD(TAG, "eventDesc=" + eventDesc);

					if (isInited) {
						BaseUtil.MSDKLogD(TAG, "isInited check: true");
						pushClickEvent(eventDesc);
						postPushItemClick(taskID, customExtend);
					} else {
						BaseUtil.MSDKLogD(TAG, "isInited check: false");
						this.push_event_desc = eventDesc;
						this.task_id = taskID;
						this.custom_extend = customExtend;
						savePushItemClicked(taskID, customExtend);
					}
				}
			} catch (Exception e) {

			}
		}
	}

	/**
	 * Tracks the click buffered before init and saves it again. It then sets the fields to null,
	 * which TextUtils.isEmpty treats as empty, so a repeat call does nothing.
	 */
	private void checkPushClickEvent() {
		if (!TextUtils.isEmpty(this.push_event_desc)) {
			BaseUtil.MSDKLogD(TAG, "checkPushClickEvent true");
			getInstance().trackEvent("__push_click__", this.push_event_desc);
			savePushItemClicked(this.task_id, this.custom_extend);
			this.push_event_desc = null;
			this.task_id = null;
			this.custom_extend = null;
		} else {
			BaseUtil.MSDKLogD(TAG, "checkPushClickEvent false");
		}

	}

	private void pushClickEvent(String eventDesc) {
		BaseUtil.MSDKLogD(TAG, "pushClickEvent eventDesc=" + eventDesc);
		getInstance().trackEvent("__push_click__", eventDesc);

	}

	/**
	 * After 3 seconds, it needs both an AI help config and a default activity, and quietly stops
	 * if either is missing. It then gets or creates the help-desk manager by reflection, like
	 * initPushManager, and calls init with the activity, app key, domain and app ID.
	 */
	private static void initAIHelp() {
		BaseUtil.MSDKLogD(TAG, "InitAIHelp");
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Thread.sleep(3*1000);
					AIHelpConfig aiHelpConfig = AppConfigManager.getAiHelpConfig();
					Activity activity = BaseUtil.getDefaultActivity();

					if (aiHelpConfig == null) {
						return;
					}

					if (activity == null) {
						return;
					}

					try {
						Class clazz = Class.forName("com.cynorix.msdk.elva.MSDKElvaManager");
						if (clazz != null) {
							if (aiHelpManagerObject == null) {
								Method method = null;
								method = clazz.getDeclaredMethod("getInstance");
								if (method != null) {
									aiHelpManagerObject = method.invoke(clazz);
								}

								if (aiHelpManagerObject == null) {
									aiHelpManagerObject = clazz.newInstance();
								}
							}

							if (aiHelpManagerObject != null) {
								Method method = clazz.getMethod("init", new Class[]{Activity.class, String.class, String.class, String.class});
								if (method != null) {
									method.invoke(aiHelpManagerObject, BaseUtil.getDefaultActivity(), aiHelpConfig.getAIHelpAppKey(),
											aiHelpConfig.getAIHelpAppDomain(), aiHelpConfig.getAIHelpAppID());
								}
							}
						}
					} catch (Throwable e) {
						e.printStackTrace();
					}
				} catch (Exception e) {
				}
			}
		}).start();

	}


	/**
	 * Serialises the module name and success flag and sends them to Unity's OnCallbackModuleInit.
	 */
	public void postModuleInitResult(String moudle, boolean success) {
		ModuleInitResult result = new ModuleInitResult(moudle, success);
		String resultStr = result.toJson();
		UnityBridge.UnitySendMessage(MSDK_UNITY_GB_MANAGER, MSDK_UNITY_METHOD_MODULE_INIT, resultStr);
	}

	/**
	 * An empty task ID sends nothing. Otherwise the item is wrapped as a "CallbackClickPushItem"
	 * result and sent to OnCallbackPushModule.
	 */
	public void postPushItemClick(String msdkTaskId, String msdkCustomExtend) {
		if (TextUtils.isEmpty(msdkTaskId)) return;
		PushItemResult item = new PushItemResult(msdkTaskId, msdkCustomExtend);

		String eventDesc = new PushResult("CallbackClickPushItem", item).toJson();
		BaseUtil.MSDKLogD("postPushItemClick:" , eventDesc);
		UnityBridge.UnitySendMessage(MSDK_UNITY_GB_MANAGER, MSDK_UNITY_METHOD_PUSH_CLICK, eventDesc);
	}

	public void setMSDKLogEnable(boolean logEnable) {
		BaseUtil.setShowLog(logEnable);
	}

	/**
	 * Overwrites both the memory copy and the stored copy, so only the latest click is kept.
	 */
	public void savePushItemClicked(String msdkTaskId, String msdkCustomExtend) {
		PushItemResult item = new PushItemResult(msdkTaskId, msdkCustomExtend);
		lastPushItem = item.toJson();
		BaseUtil.MSDKLogE(TAG, "savePushItemClicked:lastPushItem:" + lastPushItem);
		AppConfigManager.setAppStringValue(LAST_PUSH_ITEM_CLICKED, lastPushItem);
	}

	/**
	 * Each result is returned only once. The memory copy is checked first, then the stored copy,
	 * and whichever is found is cleared. A click saved before init is returned by the first call,
	 * and the next call gets "". A value stored during an earlier run is returned when memory is
	 * empty.
	 */
	public String loadPushItemClicked() {
		BaseUtil.MSDKLogE(TAG, "loadPushItemClicked():" + this.lastPushItem);

		try {
			if (!TextUtils.isEmpty(this.lastPushItem)) {
				String str = this.lastPushItem;
				this.lastPushItem = "";
				AppConfigManager.setAppStringValue(LAST_PUSH_ITEM_CLICKED, "");
				return str;
			}

			String lastPushItemClicked = AppConfigManager.getAppStringValue(LAST_PUSH_ITEM_CLICKED);
			if (!TextUtils.isEmpty(lastPushItemClicked)) {
				AppConfigManager.setAppStringValue(LAST_PUSH_ITEM_CLICKED, "");
				return lastPushItemClicked;
			}

		} catch (Exception e) {
		}

		return "";
	}

	/**
	 * An empty account ID sends nothing to Unity.
	 */
	public void postInitDidAccount(String accountId, String accountToken, String extend) {
		if (TextUtils.isEmpty(accountId)) return;
		InitAccountResult initAccount = new InitAccountResult(accountId, accountToken, extend);
		String result = initAccount.toJson();
		BaseUtil.MSDKLogD("postInitDidAccount:", result);
		UnityBridge.UnitySendMessage(MSDK_UNITY_GB_MANAGER, MSDK_UNITY_METHOD_GET_DID_ACCOUNT, result);
	}

	public void postDidAccount(String did, String accountId, String accountToken) {
		MSDKDidAccount result = new MSDKDidAccount(did, accountId, accountToken);
		String resultStr = result.toJson();
		BaseUtil.MSDKLogD("postDidAccount:", resultStr);
		UnityBridge.UnitySendMessage(MSDK_UNITY_GB_MANAGER, MSDK_UNITY_METHOD_PARALLEL_DID_ACCOUNT, resultStr);
	}

	/**
	 * Sends the raw DID string, not JSON, to Unity's OnCallbackDid.
	 */
	public void postDid(String did) {
		BaseUtil.MSDKLogD("postDid:", did);
		UnityBridge.UnitySendMessage(MSDK_UNITY_GB_MANAGER, MSDK_UNITY_METHOD_CALLBACK_DID, did);
	}

	public void networkCheck(String[] hostList, int limitSec, String transactionId, NetworkCheckManager.NetworkCheckCallback networkCheckCallback) {
		NetworkCheckManager.getInstance().checkNetworkStatus(hostList, limitSec, transactionId, networkCheckCallback);
	}

	/**
	 * Sends each network check result to Unity's CallBackPingResult.
	 */
	public void networkCheck(String[] hostList, int limitSec, String transactionId) {
		networkCheck(hostList, limitSec, transactionId, result -> UnityBridge.UnitySendMessage(MSDK_UNITY_GB_MANAGER, MSDK_UNITY_METHOD_PING_RESULT, result));
	}
}
