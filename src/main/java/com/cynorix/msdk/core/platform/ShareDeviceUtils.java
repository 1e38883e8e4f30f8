/*
 * Holds, in one process-wide instance, the device, advertising, install and account identifiers
 * the SDK reports. The init methods start the reads: the Google ad ID, the Google ASID through a
 * callback, and the install referrer on a new thread whose callback sends the first-install
 * events; they also create the install UUID. Results are kept in fields that the cache getters
 * return as "" instead of null. The DID and the account-token sign are stored through SPHelp under
 * keys suffixed with the "environment" app config value, so nothing is read or written while that
 * value is empty.
 */
package com.cynorix.msdk.core.platform;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.cynorix.msdk.core.bean.AccountTokenSign;
import com.cynorix.msdk.core.config.ABTestConfig;
import com.cynorix.msdk.core.config.AppConfigManager;
import com.cynorix.msdk.core.config.ClientExt;
import com.cynorix.msdk.core.config.SPHelp;
import com.cynorix.msdk.core.datareport.DataReportManager;
import com.cynorix.msdk.core.trace.MSDKTrace;
import com.cynorix.msdk.core.util.AndroidIdUtil;
import com.cynorix.msdk.core.util.BaseUtil;
import com.cynorix.msdk.core.util.DeviceSystemUtil;
import com.cynorix.msdk.core.util.FirebaseUtil;
import com.cynorix.msdk.core.util.GoogleAdIdUtil;
import com.cynorix.msdk.core.util.GoogleAsidReadCallback;
import com.cynorix.msdk.core.util.GoogleAsidUtil;
import com.cynorix.msdk.core.util.InstallReferrerInfoCallback;
import com.cynorix.msdk.core.util.InstallReferrerUtil;
import com.cynorix.msdk.core.util.PackageInfoUtil;
import com.cynorix.msdk.core.util.SystemMemoryUtil;
import com.google.gson.Gson;

import java.util.Locale;
import java.util.UUID;

import org.json.JSONObject;

public class ShareDeviceUtils {
	private static final String TAG = "ShareDeviceUtils";
	/**
	 * In-memory copy of the stored DID; "" counts as not loaded, so GetDid reads storage again.
	 */
	private String mCurrentDid = "";
	/**
	 * Created on first use by getSessionUUID and kept for the life of this instance.
	 */
	private String sessionUUID;

	/**
	 * Parsed account-token sign; null makes getATSObject read storage again, and
	 * clearAccountAndToken resets it to null.
	 */
	private AccountTokenSign mCurrentATSign;
	private static volatile ShareDeviceUtils mInstance = null;
	private String mGoogleAdid;
	private String mGoogleAsid;
	private String mFirebaseAppInstanceID;
	private String mInstallReferrer;
	private String mUserCreateCountry;
	/**
	 * Starts as "" and only changes through setDidEpoch, which ignores empty values.
	 */
	private String mCurrentDidEpoch = "";
	/**
	 * Set only by init(ParamsListener); it is told the ad ID once that read finishes.
	 */
	private ParamsListener mListener;
	/**
	 * The account ID and token mirror the cached sign: they are copied on load and on save, and
	 * cleared to "" by clearAccountAndToken.
	 */
	private String mCurrentAccountID = "";
	private String mCurrentAccountToken = "";
	/**
	 * The install UUID is kept in its own SharedPreferences file, read directly rather than
	 * through SPHelp.
	 */
	public static final String INSTALL_UUID_SP_NAME = "msdk_base_params";
	public static final String INSTALL_UUID_KEY = "__INSTALL_UUID__";

	private ShareDeviceUtils() {
	}

	/**
	 * Loading SingletonHolder creates the one instance; the null check only copies it into the
	 * volatile field.
	 */
	public static ShareDeviceUtils getInstance() {
		if(mInstance == null){
			mInstance = SingletonHolder.INSTANCE;
		}
		return mInstance;
	}

	private static class SingletonHolder {
		private static final ShareDeviceUtils INSTANCE = new ShareDeviceUtils();
	}

	public interface ParamsListener {
		void onAdidRead(String adid);
	}

	/**
	 * The two Firebase results are discarded; GetFirebaseId and GetFirebaseAppId read
	 * FirebaseUtil's cache methods instead. If init runs off the main thread, initGoogleAdid reads
	 * the ad ID inline, so the ASID, referrer and UUID steps wait for that read.
	 */
	public void init() {
		String gid = FirebaseUtil.getFirebaseId();// don't remove it!
		String appInstanceId = FirebaseUtil.getFirebaseAppId(); // don't remove it!
		initGoogleAdid();
		initGoogleAsid();
		// The install events go out once the referrer has been read (or its read has failed).
		initInstallReferrer();
		setInstallUUID();
	}
	
	public void init(ParamsListener listener) {
		// The listener must be stored before initGoogleAdid, because off the main thread that
		// method calls it before returning.
		mListener = listener;
		String gid = FirebaseUtil.getFirebaseId();// don't remove it!
		String appInstanceId = FirebaseUtil.getFirebaseAppId(); // don't remove it!
		initGoogleAdid();
		initGoogleAsid();
		initInstallReferrer();
		setInstallUUID();
	}

	public String GetOs() {
		return "Android";
	}

	public String GetSerial() {
		return "";
	}

	public String GetOaid() {
		return "";
	}

	public String GetIMEI() {
		return "";
	}

	/**
	 * Only a non-empty value is cached, so an empty result is looked up again on the next call.
	 * SaveDid updates this cache along with the stored DID.
	 */
	public String GetDid() {
		// A non-empty cache wins, so a value saved by SaveDid is returned without touching
		// storage.
		if (!TextUtils.isEmpty(mCurrentDid))
			return mCurrentDid;

		String result = "";
		String evn = (String) AppConfigManager.getAppConfig("environment");
		if (!TextUtils.isEmpty(evn)) {
			// For an environment value E the key is "sp_const_did_E", so each environment keeps
			// its own DID.
			result = SPHelp.getInstance(BaseUtil.getContext()).getStringValue("sp_const_did_" + evn);
		} else {
			Log.e(TAG, "GetDid error: evn empty!");
		}
		mCurrentDid = result;
		return result;
	}

	public void SaveDid(String did) {
		// An empty DID is ignored, so a stored DID can't be blanked through this method.
		if (TextUtils.isEmpty(did))
			return;

		String evn = (String) AppConfigManager.getAppConfig("environment");
		if (!TextUtils.isEmpty(evn)) {
			SPHelp.getInstance(BaseUtil.getContext()).setStringValue("sp_const_did_" + evn, did);
			// The cache is updated only when the write happened; with no environment both the
			// stored and cached DID stay unchanged.
			mCurrentDid = did;
		} else {
			Log.e(TAG, "SetDid error: evn empty!");
		}

	}

	public String GetAndroidId() {
		return AndroidIdUtil.getAndroidId();
	}

	/**
	 * The branch depends on the calling thread. On a non-main thread the Play ad ID is read inline
	 * and blocks the caller. On the main thread an AsyncTask does the read, and the result is
	 * stored later on the main thread. The trace always ends with success, whatever value came
	 * back.
	 */
	public void initGoogleAdid() {
		MSDKTrace.getInstance().startTrace("MSDKGetADID");
		if (Looper.myLooper() != Looper.getMainLooper()) {
			Log.d(TAG, formatString("GoogleAdId being read in the background"));
			String googleAdId = GoogleAdIdUtil.getPlayAdId();
			Log.d(TAG, formatString("GoogleAdId read " + googleAdId));
			MSDKTrace.getInstance().endTrace("MSDKGetADID", true);
			mGoogleAdid = googleAdId;
			if (mListener != null) {
				mListener.onAdidRead(googleAdId);
			}
		} else {
			// run in background thread
			new AsyncTask<Void, Void, String>() {
				@Override
				protected String doInBackground(Void... params) {
					String googleAdId = GoogleAdIdUtil.getPlayAdId();
					Log.d(TAG, formatString("GoogleAdId read " + googleAdId));
					return googleAdId;
				}

				@Override
				protected void onPostExecute(String result) {
					MSDKTrace.getInstance().endTrace("MSDKGetADID", true);
					mGoogleAdid = result;
					if (mListener != null) {
						mListener.onAdidRead(result);
					}
				}
			}.execute();
		}
	}

	public String GetGoogleAdId() {
		// Until a read or setGoogleAdId stores a value, this returns "", just as
		// GetGoogleAdidCache does.
		if (mGoogleAdid != null) {
			return mGoogleAdid;
		}
		return "";
	}

	public void initGoogleAsid() {
		MSDKTrace.getInstance().startTrace("MSDKGetASID");
		// Only the success callback stores a value; failure or cancel leaves the previous ASID and
		// ends the trace as failed.
		GoogleAsidUtil.getPlayAsid(new GoogleAsidReadCallback() {

			@Override
			public void onGoogleAsidReadSuccess(String asid) {
				mGoogleAsid = asid;
				Log.w(TAG, " ASID = " + asid);

				Log.w(TAG, " ASID Finished");
				MSDKTrace.getInstance().endTrace("MSDKGetASID", true);
			}

			@Override
			public void onGoogleAsidReadFailed(Exception e) {
				MSDKTrace.getInstance().endTrace("MSDKGetASID", false);
			}

			@Override
			public void onGoogleAsidReadCancel() {
				MSDKTrace.getInstance().endTrace("MSDKGetASID", false);
			}
		});

	}

	/**
	 * These setters overwrite whatever a read stored, and a read that finishes later overwrites
	 * them in turn.
	 */
	public void setGoogleAsId(String asId) {
        this.mGoogleAsid = asId;
    }

    public void setGoogleAdId(String adId) {
		this.mGoogleAdid = adId;
    }
	public String GetGoogleAsId() {
		if (mGoogleAsid != null) {
			return mGoogleAsid;
		}
		return "";
	}

	public String GetGoogleAdidCache() {
		if (mGoogleAdid != null) {
			return mGoogleAdid;
		}
		return "";
	}

	public String GetGoogleAsidCache() {
		if (mGoogleAsid != null) {
			return mGoogleAsid;
		}
		return "";
	}

	public String GetClientRandomId( ) {
		// Returns a random type-4 UUID string, or "" if generation throws.
		try {
			return UUID.randomUUID().toString();
		}catch (Throwable e){
		}
		return "";
	}

	public String GetPackageName() {
		return PackageInfoUtil.getPackageName();
	}

	public String GetPackageSh1() {
		return PackageInfoUtil.getPackageSh1();
	}

	public int GetSystemMemory() {
		return SystemMemoryUtil.getSystemMemory();
	}

	public int GetSystemDisk() {
		return SystemMemoryUtil.getSystemDiskMemory();
	}

	public String GetFirebaseId() {
		return FirebaseUtil.getFirebaseIdCache();
	}

	public String GetFirebaseAppId() {
		return FirebaseUtil.getFirebaseAppIdCache();
	}

	public String formatString(String text,  Object... args) {
		// Locale.US keeps number formatting the same whatever the device locale; text is used as
		// the format pattern.
		return String.format(Locale.US, text, args);
	}

	public String GetHardwareInfo() {
		return "";
	}

	public String GetOsVersion() {
		return DeviceSystemUtil.getSystemVersion();
	}

	public String GetSystemLanguage() {
		return DeviceSystemUtil.getSystemLanguage();
	}

	public String GetManufacture() {
		return DeviceSystemUtil.getDeviceManufacturer();
	}

	public String GetBrand() {
		return DeviceSystemUtil.getDeviceBrand();
	}

	public String GetDeviceModel() {
		return DeviceSystemUtil.getSystemModel();
	}

	public String GetScreenWidth() {
		// Width is the smaller display side and height the larger, so rotation doesn't swap them:
		// a 2400×1080 landscape reading gives width 1080 and height 2400.
		return String.valueOf(Math.min(DeviceSystemUtil.getDisplayWidth(), DeviceSystemUtil.getDisplayHeight()));
	}

	public String GetScreenHeight() {
		return String.valueOf(Math.max(DeviceSystemUtil.getDisplayHeight(), DeviceSystemUtil.getDisplayWidth()));
	}

	public String GetCpuType() {
		return DeviceSystemUtil.getCpuType();
	}

	public String GetCpuCores() {
		return String.valueOf(DeviceSystemUtil.getCpuCores());
	}

	public String GetNetworkType() {
		return DeviceSystemUtil.getNetworkType();
	}

	public String GetCarrier() {
		return DeviceSystemUtil.getCarrier();
	}

	public String GetReadWritePath() {
		return DeviceSystemUtil.getReadWritePath();
	}

	public String GetZoneOffset() {
		return DeviceSystemUtil.getZoneOffset();
	}

	public String GetAppVersion() {
		return DeviceSystemUtil.getAppVersion();
	}

	public String GetEmulatorType() {
		return DeviceSystemUtil.IsEmulatorX86();
	}

	public String GetDrmId() {
		return DeviceSystemUtil.getDrmId();
	}

	public String GetProxyStatus() {
		return DeviceSystemUtil.getNetworkProxyStatus();
	}

	public String GetIsRoot() {
		return DeviceSystemUtil.getIsRoot();
	}

	public String GetMac() {
		return "";
	}

	public String GetFirebaseAppInstanceID() {
		if (mFirebaseAppInstanceID != null) {
			return mFirebaseAppInstanceID;
		}
		return "";
	}

	public void setFirebaseAppInstanceID(String firebaseAppInstanceID) {
		this.mFirebaseAppInstanceID = firebaseAppInstanceID;
	}

	public String GetClientExt() {
		// Serializes a ClientExt with the Firebase app instance ID and the A/B test config;
		// returns "" if building or serializing throws.
		String clientExtJson = "";
		try {
			ClientExt clientExt = new ClientExt();
			clientExt.setFirebaseAppInstanceID(this.GetFirebaseAppInstanceID());
			clientExt.setAbTestConfig(AppConfigManager.getAbTestConfig() == null ? null : AppConfigManager.getAbTestConfig());
			clientExtJson = clientExt.toJsonString();
		} catch (Exception e) {
			BaseUtil.MSDKLogE(TAG, e.getMessage());
		}
		return clientExtJson;
	}

	public JSONObject GetClientExtJsonObject() {
		// Builds the JSON by hand and adds userCreateCountry and epoch, which GetClientExt does
		// not include. "ab_info" appears only when an A/B test config exists. An exception returns
		// the object as filled up to that point.
		JSONObject clientExtJson = new JSONObject();
		try {
			ClientExt clientExt = new ClientExt();
			clientExt.setFirebaseAppInstanceID(this.GetFirebaseAppInstanceID());
			clientExt.setAbTestConfig(AppConfigManager.getAbTestConfig() == null ? null : AppConfigManager.getAbTestConfig());
			clientExtJson.put("firebase_app_instance_id", this.GetFirebaseAppInstanceID());
			clientExtJson.put("userCreateCountry", this.getUserCreateCountry());
			clientExtJson.put("epoch", this.getDidEpoch());

			if (clientExt.getAbTestConfig() != null) {
				JSONObject abTestJson = new JSONObject();
				ABTestConfig abTestConfig = clientExt.getAbTestConfig();
				abTestJson.put("status", abTestConfig.getAbtStatus());
				abTestJson.put("eid", abTestConfig.getAbtID());
				abTestJson.put("st", abTestConfig.getAbtStartTime());
				abTestJson.put("subid", abTestConfig.getAbtSubID());
				abTestJson.put("days", abTestConfig.getAbtDays());
				abTestJson.put("et", abTestConfig.getAbtEndTime());
				clientExtJson.put("ab_info", abTestJson);
			}

		} catch (Exception e) {
			BaseUtil.MSDKLogE(TAG, e.getMessage());
		}
		return clientExtJson;
	}

	public void initInstallReferrer() {
		// Runs on a new thread so the referrer connection never starts on the caller's thread.
		// Both outcomes call sendInstallEvent; failure first stores "{}", so the referrer event
		// still carries valid JSON.
		Thread thread = new Thread(() -> InstallReferrerUtil.startConnection(new InstallReferrerInfoCallback() {
			@Override
			public void onInstallReferrerReadSuccess(String installReferrer) {
				mInstallReferrer = installReferrer;
				sendInstallEvent();
			}

			@Override
			public void onInstallReferrerReadFailed() {
				mInstallReferrer = "{}";
				sendInstallEvent();
			}
		}));
		thread.start();
	}

	public String GetInstallReferrerJson() {
		BaseUtil.MSDKLogD(TAG, "GetInstallReferrerJson: " + mInstallReferrer);
		// Returns "{}" while the referrer is null or empty, for example before the read has
		// finished.
		if (!TextUtils.isEmpty(mInstallReferrer)) {
			return mInstallReferrer;
		}
		return "{}";
	}

	public void setUserCreateCountry(String userCreateCountry) {
		this.mUserCreateCountry = userCreateCountry;
	}

	public String getUserCreateCountry() {
		return this.mUserCreateCountry == null ? "" : this.mUserCreateCountry;
	}

	public void setDidEpoch(String didEpoch) {
		if (!TextUtils.isEmpty(didEpoch)) {
			Log.d(TAG, "ShareDeviceUtils.setDidEpoch:" + didEpoch);
			this.mCurrentDidEpoch = didEpoch;
		}
	}

	public String getDidEpoch() {
		return this.mCurrentDidEpoch == null ? "" : this.mCurrentDidEpoch;
	}
	
	/**
	 * The install events fire only once, for the first call that finds __FIRST_TIME__ empty. The
	 * referrer payload is "{}" when the referrer could not be read.
	 */
	public void sendInstallEvent() {
		BaseUtil.MSDKLogD(TAG, "sendInstallEvent:" + mInstallReferrer);
		String first = AppConfigManager.getAppStringValue("__FIRST_TIME__");
		if (TextUtils.isEmpty(first)) {
			BaseUtil.MSDKLogD(TAG, "is first app install");
			// The flag is written before the events are tracked, so a later call sees it set and
			// reports "not first".
			AppConfigManager.setAppStringValue("__FIRST_TIME__", "true");
			DataReportManager.getInstance().trackEvent("__install_event__", "");
			DataReportManager.getInstance().trackEvent("__install_referrer__", GetInstallReferrerJson());
		} else {
			BaseUtil.MSDKLogD(TAG, "is not first app install");
		}
	}

	public AccountTokenSign getATSObject() {
		AccountTokenSign result = null;
		try {
			// A cached sign is returned without reading storage.
			if (mCurrentATSign != null) {
				BaseUtil.MSDKLogD(TAG, "getATSObject cache return:" + mCurrentATSign);
				return mCurrentATSign;
			}

			String evn = (String) AppConfigManager.getAppConfig("environment");
			if (!TextUtils.isEmpty(evn)) {
				// Reads the JSON stored by saveATSJson. If the entry is missing or was blanked by
				// clearAccountAndToken, Gson yields null, getAccountID throws, and the catch
				// returns null with the cache still null.
				String strObject = SPHelp.getInstance(BaseUtil.getContext()).getStringValue("sp_const_ats_" + evn);
				Gson gson = new Gson();
				mCurrentATSign = gson.fromJson(strObject, AccountTokenSign.class);
				result = mCurrentATSign;
				// Loading a sign also refreshes the account ID and token mirrors.
				setCurrentAccountID(mCurrentATSign.getAccountID());
				setCurrentAccountToken(mCurrentATSign.getAccountToken());
			} else {
				Log.e(TAG, "getATSObject error: evn empty!");
			}
		} catch (Exception e) {
			// on error return null
			result = null;
		}
		return result;
	}

	public String getAccountTokenSign() {
		String result = "";
		try {
			AccountTokenSign ATSign = getATSObject();
			if (ATSign != null) {
				// Reads the sign string field directly; "" when no sign can be loaded.
				result = ATSign.accountTokenSign;
			}
		} catch (Exception e) {
			// on error return empty
		}
		return result;
	}

	public String getATSCache() {
		BaseUtil.MSDKLogD(TAG, "getATSCache...");

		AccountTokenSign ATSObject = getATSObject();
		if (ATSObject != null) {
			// Returns AccountTokenSign's own toString, not the stored JSON.
			return ATSObject.toString();
		}
		return "";
	}

	public void saveATSJson(AccountTokenSign aTS) {
		// if ATS off, do not save
		if (!AppConfigManager.isATSValid())
			return;

		if (aTS == null || AppConfigManager.getATSConfig() == null)
			return;

		BaseUtil.MSDKLogD(TAG, "saveATSJson:" + aTS);

		// The cache and mirrors are updated before the environment check, so with no environment
		// the values live only in memory until the process ends.
		mCurrentATSign = aTS;
		setCurrentAccountID(mCurrentATSign.getAccountID());
		setCurrentAccountToken(mCurrentATSign.getAccountToken());

		String evn = (String) AppConfigManager.getAppConfig("environment");
		if (!TextUtils.isEmpty(evn)) {
			String aTSJson = aTS.toJson();
			SPHelp.getInstance(BaseUtil.getContext()).setStringValue("sp_const_ats_" + evn, aTSJson);
		} else {
			Log.e(TAG, "saveAccountID error: evn empty!");
		}
	}

	public String getCurrentAccountToken() {
		return mCurrentAccountToken;
	}

	public void setCurrentAccountToken(String accountToken) {
		this.mCurrentAccountToken = accountToken;
	}

	public String getCurrentAccountID() {
		return mCurrentAccountID;
	}

	public void setCurrentAccountID(String accountID) {
		this.mCurrentAccountID = accountID;
	}

	public void clearAccountAndToken() {
		BaseUtil.MSDKLogD(TAG, "clearAccountAndToken...");

		String evn = (String) AppConfigManager.getAppConfig("environment");
		if (!TextUtils.isEmpty(evn)) {
			// Blanks the stored entry rather than removing it; getATSObject then treats it as
			// absent.
			SPHelp.getInstance(BaseUtil.getContext()).setStringValue("sp_const_ats_" + evn, "");
			mCurrentATSign = null;
			BaseUtil.MSDKLogD(TAG, "clearAccountAndToken success!");
		} else {
			BaseUtil.MSDKLogE(TAG, "clearAccountAndToken failed: evn empty!");
		}

		// The mirrors are cleared even when the environment is empty, but then the cached sign
		// stays and getATSObject still returns it.
		mCurrentAccountID = "";
		mCurrentAccountToken = "";
	}

	// corrupts the stored account ID and token
	public void mockModifyAccountAndToken() {
		BaseUtil.MSDKLogD(TAG, "mockModifyAccountAndToken...");
		// getATSObject returns the cached instance, so the suffix "error" is written into the
		// cache itself. It is persisted only if saveATSJson's ATS checks pass.
		AccountTokenSign ats = ShareDeviceUtils.getInstance().getATSObject();
		if (ats != null) {
			ats.accountID = ats.accountID + "error";
			ats.accountToken = ats.accountToken + "error";
			ShareDeviceUtils.getInstance().saveATSJson(ats);
		}
	}

	public boolean checkATSValid() {
		boolean result = false;
		try {
			AccountTokenSign ATSObject = ShareDeviceUtils.getInstance().getATSObject();
			// True only when a sign can be loaded and its own isValid check passes; any exception
			// gives false.
			if (ATSObject != null && ATSObject.isValid()) {
				result = true;
			}
		} catch (Exception e) {
			// on error return false
		}
		return result;
	}

	public String getInstallUUID() {
		SharedPreferences sp = BaseUtil.getContext().getSharedPreferences(INSTALL_UUID_SP_NAME, Context.MODE_PRIVATE);
		// Returns "" until setInstallUUID has stored a value.
		String uuid = sp.getString(INSTALL_UUID_KEY, "");
		return uuid;
	}

	public void setInstallUUID() {
		SharedPreferences sp = BaseUtil.getContext().getSharedPreferences(INSTALL_UUID_SP_NAME, Context.MODE_PRIVATE);
		String uuid = sp.getString(INSTALL_UUID_KEY, "");
		// The UUID is written only when none exists, so it stays the same across launches until
		// the app data is cleared. apply() writes to disk asynchronously, but getInstallUUID sees
		// the value at once.
		if (TextUtils.isEmpty(uuid)) {
			sp.edit().putString(INSTALL_UUID_KEY, GetClientRandomId()).apply();
		}
	}

	public String getSessionUUID() {
	    // Created once and then reused, so every caller in this process gets the same session ID.
	    if(TextUtils.isEmpty(sessionUUID)){
			sessionUUID = GetClientRandomId();
		}
	    return sessionUUID;
    }
}
