/*
 * Sends HTTP GET requests to a "/ping" path to check whether servers can be reached: the
 * configured API domain, an IPv4 and an IPv6 address taken from NetworkManager, and a list of
 * probes read from app config. Results come back through Callback objects and are only logged,
 * except the IPv4 and IPv6 pings in msdkPing, which also set NetworkManager's readiness flags.
 * API_DOMAIN is static state shared by both entry points and is filled from app config on first
 * use. checkNetworkStatus sends nothing and only logs whether each host looks like a web URL.
 */
package com.cynorix.msdk.core.network;

import android.text.TextUtils;
import android.util.Patterns;

import com.cynorix.msdk.core.config.AppConfigManager;
import com.cynorix.msdk.core.config.PingProbeConfig;
import com.cynorix.msdk.core.util.BaseUtil;
import com.cynorix.msdk.core.xlog.CustomLog;
import com.cynorix.msdk.core.xlog.XLogger;

import java.util.ArrayList;
import java.util.HashMap;

public class NetworkPingUtils {
	private static final String TAG = "NetworkPingUtils";

	/**
	 * Cached API domain; the empty string means it has not been loaded yet, and msdkPing or
	 * msdkPingProbes loads it from the "domain" app config entry.
	 */
	private static String API_DOMAIN ="";
	private static final String API_PING = "/ping";

	/**
	 * 域名ping，ip ping, ipv6 ping
	 */
	public static void msdkPing() {
		// The outer catch takes any Throwable, so an error, including one from the config lookup,
		// is logged instead of reaching the caller.
		try {
			if(TextUtils.isEmpty(API_DOMAIN)){
				// String.valueOf turns a null config value into the text "null", which is not
				// empty, so later calls do not look it up again.
				API_DOMAIN = String.valueOf(AppConfigManager.getAppConfig("domain"));
			}

			// Each of the three pings has its own try, so an exception while starting one does not
			// stop the ones after it.
			try {
				XLogger.d(new CustomLog(CustomLog.CL_PING,"start ping"));
				//域名ping
				NetworkManager.getInstance().requestGet(new HashMap<String, String>(), API_DOMAIN, API_PING, new Callback() {
					@Override
					public void onSuccess(int responseCode, String responseMessage, String data, String msdkError, int callCounter, String networkInfo) {
						BaseUtil.MSDKLogD(TAG, "ping domain success:" + API_DOMAIN + API_PING);
						XLogger.d(new CustomLog(CustomLog.CL_PING,"ping domain success:"));
					}

					@Override
					public void onFailed(int responseCode, String responseMessage, String data, String msdkError) {
						BaseUtil.MSDKLogD(TAG, "ping domain failed:" + API_DOMAIN + API_PING);
						XLogger.d(new CustomLog(CustomLog.CL_PING,"ping domain failed:"));
					}
				});
			} catch (Exception e) {
				BaseUtil.MSDKLogD(TAG, "msdkPing: " + e);
				XLogger.d(new CustomLog(CustomLog.CL_PING,"domain ping error:" + e));
			}

			try {
				//ip ping
				final IPHost ipHost = NetworkManager.getInstance().getIPHostForDomain();
				HashMap<String, String> header = new HashMap<>();
				header.put("Host", ipHost.host);
				XLogger.d(new CustomLog(CustomLog.CL_PING,"start ping ip"));
				NetworkManager.getInstance().requestGetForPing("http://", ipHost.ip + API_PING, header, new Callback() {
					@Override
					public void onSuccess(int responseCode, String responseMessage, String data, String msdkError, int callCounter, String networkInfo) {
						BaseUtil.MSDKLogD(TAG, "onSuccess: ping ip:" + "http://" + ipHost.ip + API_PING);
						XLogger.d(new CustomLog(CustomLog.CL_PING,"ping ip success:"));
						// A successful IPv4 ping sets the readiness flag to true and a failed one
						// sets it to false, so the flag reflects the latest result.
						NetworkManager.setIsIPV4Ready(true);
					}

					@Override
					public void onFailed(int responseCode, String responseMessage, String data, String msdkError) {
						BaseUtil.MSDKLogD(TAG, "onFailed: ping ip:" + "http://" + ipHost.ip + API_PING);
						XLogger.d(new CustomLog(CustomLog.CL_PING,"ping ip failed:"));
						NetworkManager.setIsIPV4Ready(false);
					}
				});
			} catch (Exception e) {
				BaseUtil.MSDKLogD(TAG, "msdkPing: " + e);
				XLogger.d(new CustomLog(CustomLog.CL_PING_V6,"ping error" + e));
			}

			try {
				//ipv6 ping
				final IPv6Host ipv6Host = NetworkManager.getInstance().getIPv6HostForDomain();
				HashMap<String, String> header = new HashMap<>();
				header.put("Host",ipv6Host.host);

				XLogger.d(new CustomLog(CustomLog.CL_PING_V6,"start ping ipv6"));
				NetworkManager.getInstance().requestGetForPing("http://", "[" + ipv6Host.ip + "]" + API_PING, header, new Callback() {
					@Override
					public void onSuccess(int responseCode, String responseMessage, String data, String msdkError, int callCounter, String networkInfo) {
						BaseUtil.MSDKLogD(TAG, "onSuccess: ping ipv6:" + "http://[" + ipv6Host.ip + "]" + API_PING);
						XLogger.d(new CustomLog(CustomLog.CL_PING_V6,"ping ipv6 success:"));
						// This sets the IPv6 readiness flag in the same way that the IPv4 callback
						// sets the IPv4 flag.
						NetworkManager.setIsIPV6Ready(true);
					}

					@Override
					public void onFailed(int responseCode, String responseMessage, String data, String msdkError) {
						BaseUtil.MSDKLogD(TAG, "onFailed: ping ipv6:" + "http://[" + ipv6Host.ip + "]" + API_PING);
						XLogger.d(new CustomLog(CustomLog.CL_PING_V6,"ping ipv6 failed:"));
						NetworkManager.setIsIPV6Ready(false);
					}
				});
			}  catch (Exception e) {
				BaseUtil.MSDKLogD(TAG, "msdkPingv6: " + e);
				XLogger.d(new CustomLog(CustomLog.CL_PING_V6,"ping error" + e));
			}
		}catch (Throwable e){
			BaseUtil.MSDKLogD(TAG, "msdkPing: " + e.getMessage());
			XLogger.d(new CustomLog(CustomLog.CL_PING,"ping error" + e.getMessage()));
		}
	}


	/**
	 * Pings every probe listed in the ping probe config, and only does so when that config is
	 * valid.
	 */
	public static void msdkPingProbes(){
		try {
			if(TextUtils.isEmpty(API_DOMAIN)){
				API_DOMAIN = String.valueOf(AppConfigManager.getAppConfig("domain"));
			}
			BaseUtil.MSDKLogD(TAG,"msdkPingProbes");
			PingProbeConfig pingProbeConfig = AppConfigManager.getPingProbeConfig();
			// An invalid config sends no requests at all.
			if(!pingProbeConfig.isValid()){
				return;
			}

		 	ArrayList<PingProbe> pingProbes =  pingProbeConfig.getPingProbes();
			// Probes are started in list order; pingProbe has no catch of its own, so an exception
			// from one probe skips the remaining ones and is logged by the outer catch.
			for(int i=0;i<pingProbes.size();i++){
				pingProbe(pingProbes.get(i));
			}

		}catch (Throwable e){
			BaseUtil.MSDKLogD(TAG, "msdkPing: " + e.getMessage());
			XLogger.d(new CustomLog(CustomLog.CL_PING_PRPBE,"ping probe error" + e.getMessage()));
		}
	}

	/**
	 * Chooses the request by the probe's type string: "ipv6", "ipv4" or "domain"; any other type,
	 * including null, sends nothing because equals is called on the literal.
	 */
	public static void pingProbe(PingProbe pingProbe){
		BaseUtil.MSDKLogD(TAG,"pingProbe:"+pingProbe.toString());
		HashMap<String, String> header = new HashMap<>();
		// The Host header is sent only by the ipv4 and ipv6 branches; the domain branch passes a
		// new empty map.
		header.put("Host",pingProbe.host);

		XLogger.d(new CustomLog(CustomLog.CL_PING_PRPBE,"start ping probe"));
		// Kept in a final local so the callbacks can use it when they build their log text.
		final String pingTarget = pingProbe.target;
		if("ipv6".equals(pingProbe.type)){
			//ipv6 ping
			NetworkManager.getInstance().requestGetForPing("http://", "[" + pingTarget + "]" + API_PING, header, new Callback() {
				@Override
				public void onSuccess(int responseCode, String responseMessage, String data, String msdkError, int callCounter, String networkInfo) {
					BaseUtil.MSDKLogD(TAG, "onSuccess: ping probe:" + "http://[" + pingTarget + "]" + API_PING);
					XLogger.d(new CustomLog(CustomLog.CL_PING_PRPBE,"ping probe ipv6 success:"));
				}

				@Override
				public void onFailed(int responseCode, String responseMessage, String data, String msdkError) {
					BaseUtil.MSDKLogD(TAG, "onFailed: ping probe:" + "http://[" + pingTarget + "]" + API_PING);
					XLogger.d(new CustomLog(CustomLog.CL_PING_PRPBE,"ping probe ipv6 failed:"));
				}
			});
		}else if("ipv4".equals(pingProbe.type)){
			//ipv4 ping
			NetworkManager.getInstance().requestGetForPing("http://", pingTarget + API_PING, header, new Callback() {
				@Override
				public void onSuccess(int responseCode, String responseMessage, String data, String msdkError, int callCounter, String networkInfo) {
					BaseUtil.MSDKLogD(TAG, "onSuccess: ping probe:" + "http://" + pingTarget + API_PING);
					XLogger.d(new CustomLog(CustomLog.CL_PING_PRPBE,"ping probe ipv4 success:"));
				}

				@Override
				public void onFailed(int responseCode, String responseMessage, String data, String msdkError) {
					BaseUtil.MSDKLogD(TAG, "onFailed: ping probe:" + "http://" + pingTarget + API_PING);
					XLogger.d(new CustomLog(CustomLog.CL_PING_PRPBE,"ping probe ipv4 failed:"));
				}
			});
		}else if("domain".equals(pingProbe.type)){
			//domain ping
			NetworkManager.getInstance().requestGet(new HashMap<String, String>(), pingProbe.target, API_PING, new Callback() {
				@Override
				public void onSuccess(int responseCode, String responseMessage, String data, String msdkError, int callCounter, String networkInfo) {
					BaseUtil.MSDKLogD(TAG, "onSuccess: ping probe:" + pingProbe.target + API_PING);
					XLogger.d(new CustomLog(CustomLog.CL_PING_PRPBE,"ping probe domain success:"));
				}

				@Override
				public void onFailed(int responseCode, String responseMessage, String data, String msdkError) {
					BaseUtil.MSDKLogD(TAG, "onFailed: ping probe:" + pingProbe.target + API_PING);
					XLogger.d(new CustomLog(CustomLog.CL_PING_PRPBE,"ping probe domain failed:"));
				}
			});
		}
	}

	/**
	 * A null or empty array does nothing; for each host the method only logs whether it is
	 * non-empty and matches Android's Patterns.WEB_URL, so an empty or null host is logged as not
	 * matching.
	 */
	public static void checkNetworkStatus(String[] hosts, int httpTime, String extra) {
		if (hosts != null && hosts.length > 0) {
			for (String host : hosts) {
				if (!TextUtils.isEmpty(host) && Patterns.WEB_URL.matcher(host).matches()) {
					BaseUtil.MSDKLogD(TAG, "checkNetworkStatus: matches:" + host);
				} else {
					BaseUtil.MSDKLogD(TAG, "checkNetworkStatus: not matches:" + host);
				}
			}
		}
	}
}
