package com.privotix.unityplugin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;

import com.cynorix.msdk.MSDKManager;
import com.cynorix.msdk.account.MSDKAccountManager;
import com.cynorix.msdk.share.MSDKShareManager;
import com.google.firebase.FirebaseApp;
import com.privotix.unityplugin.ui.PromptDialog;
import com.weltara.sdk.DeviceInformation;
import com.weltara.sdk.SDKReportClient;
import com.weltara.sdk.permission.Permission;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

public class MobaGameUnityActivity extends UnityPlayerActivity implements Animation.AnimationListener {

	/**
	 * Outcome of CopySOToAppLibImpl. kError_None is success. OnCopySOError sorts every other value
	 * into either a restart or the storage prompt.
	 */
	private enum   eCopySOResult
	{
		kError_Invalid,
		kError_None,
		kError_WithoutExtracted,
		kError_OverrideInstall,
		kError_Logic_Copy,
		kError_Metadata_Copy,
		kError_Metadata_Delete,
		kError_BinaryPatch_MD5,
		kError_Logic_MD5,
		kError_Metadata_MD5,
		kError_Metadata_Invalid,
;

		/**
		 * Maps a number back to a constant by declaration position, so new constants must only be
		 * appended. Any number outside 0..10 yields kError_Invalid.
		 */
		public static eCopySOResult fromInt(int type) {
			try
			{
				eCopySOResult[] values = values();
				for (eCopySOResult c : values)
				{
					if (c.ordinal() == type)
					{
						return c;
					}
				}
			}
			catch (Throwable e)
			{
			}
			return kError_Invalid;
		}
	}

	public static final String UNITY_BLIT_TYPE_KEY = "_UNITY_BLIT_TYPE_";
	private static final String TAG = "MobaGameUnityActivity";
	private static String IL2CPP_SO_NAME = "liblogic";
	private static MobaGameUnityActivity mStaticActivity;

	private boolean mIsRestart = false;

	protected boolean mbIsCreateDelayHandle = false;
	protected Handler mkHandler = null;
	protected Handler mkFinishHandler;
	protected boolean mIsAliveSent = false;
	protected boolean mIsDestroySent = false;
	protected boolean mNeedRestartUnity = false;
	protected String mPersistentAssetsDataPath = "";
	protected String sExtractorPath = "";
	protected NetworkStateReceiver mNetworkStateReceiver = null;
	private boolean mIsNoSpaceErrorShown = false;
	private boolean m_bIsErrorDialogShown = false;
	private boolean m_bIsApplicationCrashed = false;
	private CopySOResult cpSo2AppLib = new CopySOResult(CopySOResult.eErrorCode.kInvalid, "");
	private Animation mAnimationFadeIn = null;
	private Animation mAnimationFadeOut = null;
	private View mViewSlpash = null;
	SharedPreferences mSharedPreferences = null;
	boolean bIsFirestResume = true;

	public static void SetDebug(boolean b)
	{
		if (b)
		{
			Log.d(TAG, "SetDebug: true");
		}
		DEBUG = b;
	}

	/**
	 * Shown once per activity instance. Its button opens storage settings, and the next onResume
	 * restarts the app.
	 */
	public void ShowNoSpaceError(){
		if (mIsNoSpaceErrorShown){
			return;
		}
		mIsNoSpaceErrorShown = true;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				new PromptDialog(MobaGameUnityActivity.this)
				.setDialogType(4)
				.setAnimationEnable(true)
				.setContentText(R.string.SpaceTips)
				.setPositiveListener(R.string.button_ok, new PromptDialog.OnPositiveListener() {
					@Override
					public void onClick(PromptDialog dialog) {
						Intent intent = new Intent(Settings.ACTION_INTERNAL_STORAGE_SETTINGS);
						startActivity(intent);
						dialog.dismiss();
					}
				}).show();
			}
		});
	}

	/**
	 * Marks the app as crashed even when a dialog is already up, and lifecycle callbacks then skip
	 * their own work. An empty message gets a default text. Exit clears the shown flag and ends the
	 * activity and the process.
	 */
	protected void ShowErrorDialog(String msg)
	{
		m_bIsApplicationCrashed = true;
		if (m_bIsErrorDialogShown)
		{
			return;
		}
		if (msg == null || msg.isEmpty())
		{
			msg = "Please restart game";
		}
		m_bIsErrorDialogShown = true;
		final String showMsg = msg;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				new AlertDialog.Builder(MobaGameUnityActivity.this)
						.setTitle("oops")
						.setMessage(showMsg)
						.setPositiveButton("Exit", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								m_bIsErrorDialogShown = false;
								finish();
								android.os.Process.killProcess(android.os.Process.myPid());
							}
						}).show();
			}
		});
	}

	protected static List<GameActivityEventListener> m_vkGameActivityEventListener;
	/**
	 * Null is ignored and duplicates are kept. The list is static, so registrations outlive any
	 * single activity.
	 */
	public static void AddGameActivityEventListener(GameActivityEventListener value)
	{
		if (value == null)
		{
			return;
		}
		if (m_vkGameActivityEventListener == null)
		{
			m_vkGameActivityEventListener = new ArrayList<GameActivityEventListener>();
		}
		m_vkGameActivityEventListener.add(value);
	}

	private static String mUnityLogTAG = "UnityClass2";
	private static boolean DEBUG = false;
	private static TracRoute trac;
	public static String mDeepLinkUri = "";
	private static String mDeepLinkUrl = "";
	
	/**
	 * One-shot switch. When the preference holds "1", this sets the static UnityPlayer.blitType to
	 * 1 through reflection and clears the preference, so it applies to this launch only. A missing
	 * field is caught and logged.
	 */
	private void CheckBlitType(){
		try{
			if(!Utile.GetSharedPreferences(this, UNITY_BLIT_TYPE_KEY, "").equals("1"))
			{
				return;
			}
			Log.d(TAG, "Engine, CheckBlitType: 1");
			Field blitStype = UnityPlayer.class.getField("blitType");
			blitStype.set(null, 1);
			Utile.SetSharedPreferences(this, UNITY_BLIT_TYPE_KEY, "");
		}catch (Exception e) {
			Log.e(TAG, "CheckBlitType, Exception: " + e.toString());
		}
	}
	
	public static String GetSOPath()
	{
		return DynamicSOLoader.GetApplibPath(MobaGameUnityActivity.IL2CPP_SO_NAME);
	}

	public static boolean SetCPUArchitecture(int iArch)
	{
		if (Utile.isDebug()){Utile.LogDebug("SetCPUArchitecture " + iArch);}
		return DynamicSOLoader.SetCPUArchitecture(iArch);
	}	

	/**
	 * Relaunches the app through AndroidUtile.ReStartNew. Only the first call per instance acts;
	 * later calls are logged and ignored. Failures are reported, not thrown.
	 */
	private void restart(String tag)
	{
		if (tag == null)
		{
			tag = "null";
		}
		if (mIsRestart)
		{
			Log.w(TAG, "restart, from: " + tag + ", restart...");
			return;
		}
		mIsRestart = true;

		try
		{
			Intent startIntent = getIntent();
			if (startIntent != null)
			{
				startIntent.putExtra("__ACTIVITY_TAG_", -1);
			}
			Log.d(TAG, TAG + ", restart, from: " + tag + ", pid: " + android.os.Process.myPid() + ", tid: " + android.os.Process.myTid() + ", threadId: " + Thread.currentThread().getId());
			AndroidUtile.ReStartNew(this, 10);
		}
		catch (Throwable e)
		{
			String error = "restart, from: " + tag + ", Throwable: " + e.toString();
			Log.e(TAG, error);
			SDKReportClient.SendError(TAG + ", " + error);
		}
	}
	
	private boolean CopySOAndRenameUnityData()
	{	
		if (mStaticActivity == null)
		{
			return false;
		}
		if (Utile.isDebug()){Utile.LogDebug("CopySOToApplib Start ");}	
			
		eCopySOResult result = MobaGameUnityActivity.CopySOToAppLibImpl();
		if (Utile.isDebug()){Utile.LogDebug("CopySOToApplib end, result: " + result.toString());}
		if (result != eCopySOResult.kError_None)
		{
			OnCopySOError(result);
			return false;
		}
		return true;
	}

	/**
	 * Runs on a new thread. Hash-type failures delete the extractor marker and restart the app.
	 * Every other failure is treated as a storage problem and shows the no-space prompt.
	 */
	static private void OnCopySOError(final eCopySOResult result){
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (result == eCopySOResult.kError_OverrideInstall ||
						result == eCopySOResult.kError_BinaryPatch_MD5 ||
						result == eCopySOResult.kError_Logic_MD5 ||
						result == eCopySOResult.kError_Metadata_MD5 ||
						result == eCopySOResult.kError_Metadata_Invalid)
				{
					try {
						// onCreate kills the process while this marker is missing, so this
						// activity cannot start again until the marker is rewritten. File.delete
						// removes only a file or an empty directory.
						File extractorPathFile = new File(mStaticActivity.sExtractorPath);
						if (extractorPathFile.exists()) {
							Log.d(TAG, "OnCopySOError: delete ExtractorPath");
							extractorPathFile.delete();
						}
					} catch (Throwable e) {
					}
					mStaticActivity.restart("md5 check error");
				} else {
					Log.e(TAG, "OnCopySOError2: " + result.toString());
					mStaticActivity.ShowNoSpaceError();
				}
			}
		}).start();
	}
	
	/**
	 * Checks that the native logic library and global-metadata.dat match the hashes listed in
	 * Document/BinaryPatchMD5.xml. The steps run in this order: copy UnityData to UnityData_NEW,
	 * copy the library, read both hashes, then compare the hash recorded at the library's last
	 * copy, the metadata in UnityData, and the metadata in UnityData_NEW. Requires mStaticActivity
	 * to be set. kError_None is returned when no step set another code.
	 */
	public static eCopySOResult CopySOToAppLibImpl()
	{
		eCopySOResult eResult = eCopySOResult.kError_None;
		try
		{
			// RenameUnityData must succeed first, and its failure is reported as
			// kError_Metadata_Copy.
			if (!mStaticActivity.RenameUnityData("CopySOToAppLib"))
			{
				Log.e(TAG, "CopySOToAppLibImpl RenameUnityData fail");
				return eCopySOResult.kError_Metadata_Copy;
			}

			String sUnityData = mStaticActivity.mPersistentAssetsDataPath + "UnityData";
			String sUnityDataNew = mStaticActivity.mPersistentAssetsDataPath + "UnityData_NEW";

			boolean bResultOK = true;
			{
				Log.d(TAG, "CopySOToAppLib...");
				// A failed library copy stops here with kError_Logic_Copy, before any hash is
				// read.
				boolean ret = DynamicSOLoader.CopySOToApplib(IL2CPP_SO_NAME, mStaticActivity);
				Log.d(TAG, "CopySOToAppLib, ret: " + ret);
				if (!ret)
				{
					return eCopySOResult.kError_Logic_Copy;
				}
				bResultOK = ret;
			}

			String logicMD5 = "";
			String metadataMD5 = "";
			InputStream inputStream = null;
			try
			{
				final java.io.File patchXmlFile = new java.io.File(mStaticActivity.mPersistentAssetsDataPath, "Document/BinaryPatchMD5.xml");
				if (patchXmlFile != null && patchXmlFile.exists())
				{
					Log.d(TAG, "CopySOToAppLib, BinaryPatchMD5, filePath: " + patchXmlFile.getAbsolutePath());
					inputStream = new FileInputStream(patchXmlFile);
					XmlPullParser pullParser = Xml.newPullParser();
					pullParser.setInput(inputStream, "UTF-8");
					int eventType = pullParser.getEventType();
					while(eventType != XmlPullParser.END_DOCUMENT)
					{
						switch (eventType)
						{
							case XmlPullParser.START_TAG:
								//  获取标签名字
								String tagName = pullParser.getName();
								if (tagName.equals("root"))
								{

								}
								else if (tagName.equals("item"))
								{
									String bigName = pullParser.getAttributeValue(null, "name");
									Log.d(TAG, "CopySOToAppLib, BinaryPatchMD5, name: " + bigName);
									// The library entry is matched by its full relative name,
									// "comlibs" + platform folder + "liblogic.bytes". When items
									// repeat, the last match wins.
									if (bigName != null && bigName.contentEquals("comlibs" + DynamicSOLoader.GetPrefixFolderNameByPlatform() + IL2CPP_SO_NAME + ".bytes"))
									{
										logicMD5 = pullParser.getAttributeValue(null, "md5");
										Log.d(TAG, "CopySOToAppLib, BinaryPatchMD5, logicMD5: " + logicMD5 + ", name: " + bigName);
									}
									else if (bigName != null && bigName.contentEquals("UnityData/Managed/Metadata/global-metadata.dat"))
									{
										metadataMD5 = pullParser.getAttributeValue(null, "md5");
										Log.d(TAG, "CopySOToAppLib, BinaryPatchMD5, metadataMD5: " + metadataMD5 + ", name: " + bigName);
									}
								}
								break;
						}
						eventType = pullParser.next();
					}
					inputStream.close();
				}
			}
			catch (Throwable e)
			{
				Log.e(TAG, "CopySOToAppLib, BinaryPatchMD5, Throwable: " + e.toString());
			}

			// Closes the stream when parsing threw before the close above. Closing a file stream a
			// second time has no effect.
			if (inputStream != null)
			{
				try
				{
					inputStream.close();
				}
				catch (Throwable e)
				{
				}
				inputStream = null;
			}

			if (bResultOK)
			{
				bResultOK = false;
				try
				{
					// Both hashes must be present and non-empty. A missing or unparsable XML
					// leaves them as "" and yields kError_BinaryPatch_MD5.
					if (logicMD5 != null && !logicMD5.isEmpty() && metadataMD5 != null && !metadataMD5.isEmpty())
					{
						String log = "MobaGameUnityActivity, CopySOToAppLib, BinaryPatchMD5, logicMD5: " + logicMD5 + ", metadataMD5: " + metadataMD5;
						if (Utile.isDebug()){Utile.LogDebug(TAG, log);}
						bResultOK = true;
					}
					else
					{
						eResult = eCopySOResult.kError_BinaryPatch_MD5;
						String log = "MobaGameUnityActivity, CopySOToAppLib, BinaryPatchMD5, logicMD5 is null or empty or metadataMD5 is null or empty";
						Log.e(TAG, log);
						SDKReportClient.SendError(log);
					}
					String sLogicMD5 = logicMD5;
					String sMetadataMD5 = metadataMD5;
					if (bResultOK)
					{
						sLogicMD5 = sLogicMD5.toLowerCase();
						sMetadataMD5 = sMetadataMD5.toLowerCase();
					}
					if (bResultOK)
					{
						String currentLogicAppLibFullPath = DynamicSOLoader.GetApplibPath("liblogic");
						// The hash of the last copied library is stored under the MD5 of its full
						// path plus "_lastCopyFileMD5", so each library path keeps its own record.
						String lastFileMD5DataKey = Utile.MD5(currentLogicAppLibFullPath) + "_lastCopyFileMD5";
						String currentLogicMD5 = Utile.readFromFile(mStaticActivity, lastFileMD5DataKey);
						if (currentLogicMD5 != null)
						{
							currentLogicMD5 = currentLogicMD5.toLowerCase();
						}
						if (Utile.isDebug()){Log.d(TAG, "CopySOToAppLib, currentLogicMD5: " + currentLogicMD5 + ", currentLogicAppLibFullPath: " + currentLogicAppLibFullPath);}
						// A missing record counts as a mismatch. Both sides are lowercased first,
						// so hex letter case never causes a mismatch.
						if (currentLogicMD5 != null && currentLogicMD5.contentEquals(sLogicMD5))
						{

						}
						else
						{
							bResultOK = false;
							eResult = eCopySOResult.kError_Logic_MD5;
							String log = "MobaGameUnityActivity, CopySOToAppLib, currentLogicMD5: " + (currentLogicMD5 == null ? "null" : currentLogicMD5) + ", logicMD5: " + sLogicMD5;
							Log.e(TAG, log);
							SDKReportClient.SendError(log);
						}
					}

					if (bResultOK)
					{
						String currentMetadataPath = mStaticActivity.mPersistentAssetsDataPath + "UnityData/Managed/Metadata/global-metadata.dat";
						String currentMetadataMD5 = Utile.FileMD5(currentMetadataPath, null);
						if (currentMetadataMD5 != null)
						{
							currentMetadataMD5 = currentMetadataMD5.toLowerCase();
						}
						if (Utile.isDebug())
						{
							Log.d(TAG, "CopySOToAppLib, currentMetadataMD5: " + currentMetadataMD5);
						}
						if (currentMetadataMD5 != null && currentMetadataMD5.contentEquals(sMetadataMD5))
						{

						}
						else
						{
							bResultOK = false;
							eResult = eCopySOResult.kError_Metadata_MD5;
							String log = "MobaGameUnityActivity, CopySOToAppLib, currentMetadataMD5: " + (currentMetadataMD5 == null ? "null" : currentMetadataMD5) + ", metadataMD5: " + sMetadataMD5;
							Log.e(TAG, log);
							SDKReportClient.SendError(log);
						}
					}

					if (bResultOK)
					{
						String currentMetadataNEWPath = mStaticActivity.mPersistentAssetsDataPath + "UnityData_NEW/Managed/Metadata/global-metadata.dat";
						String currentMetadataNEWMD5 = Utile.FileMD5(currentMetadataNEWPath, null);
						if (currentMetadataNEWMD5 != null)
						{
							currentMetadataNEWMD5 = currentMetadataNEWMD5.toLowerCase();
						}
						if (Utile.isDebug())
						{
							Log.d(TAG, "CopySOToAppLib, currentMetadataNEWMD5: " + currentMetadataNEWMD5);
						}
						// Only UnityData_NEW is rebuilt here. When its metadata differs, the
						// directory is deleted and recopied from UnityData, and a failure of
						// either step ends the check with its own code.
						if (currentMetadataNEWMD5 != null && currentMetadataNEWMD5.contentEquals(sMetadataMD5))
						{

						}
						else
						{
							final File unityDataSrc = new File(sUnityData);
							final File unityDataDest = new File(sUnityDataNew);
							if (!Utile.tryDeleteDirectory("setupIL2CPP", unityDataDest))
							{
								return eCopySOResult.kError_Metadata_Delete;
							}

							if (!Utile.tryCopyDirectory("setupIL2CPP", unityDataSrc, unityDataDest))
							{
								return eCopySOResult.kError_Metadata_Copy;
							}
							else{
								String log = "MobaGameUnityActivity, CopySOToAppLib, copy global-metadata.dat, FROM: " + unityDataSrc.getAbsolutePath() + ", TO: " + unityDataDest.getAbsolutePath();
								Log.d(TAG, log);
								SDKReportClient.SendError(log);
							}
						}
					}
				}
				catch (Throwable e)
				{
					// A throwable here is only logged. The returned code is whatever was set
					// before it, which can still be kError_None.
					Log.e(TAG, "CopySOToAppLib, MD5, Throwable: " + e.toString());
				}
			}

			return eResult;
		}
		catch (Throwable e)
		{
			Log.e(TAG, "CopySOToAppLib, Throwable: " + e.toString());
			eResult = eCopySOResult.kError_Invalid;
			return eResult;
		}
		
	}

	/**
	 * Adds the splash view over the Unity content. The very first run uses the long fade-out and
	 * records "__is_first__", so later runs use the short one.
	 */
	void ShowSplashScreen()
	{
		if (Utile.isDebug()) {
			Log.d(TAG, "ShowSplashScreen");
		}
		LayoutInflater inflater = getLayoutInflater();
		View splashView = inflater.inflate(R.layout.splash_screen, null);

		int gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
		FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		layout.topMargin = 0;
		layout.gravity = gravity;
		addContentView(splashView, layout);

		mViewSlpash = findViewById(R.id.my_relative_layout_id);
		mViewSlpash.setAlpha(1f);
		mAnimationFadeIn = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in);
		mSharedPreferences = getSharedPreferences("loading_animation", Activity.MODE_PRIVATE);
		int isFirstRun = mSharedPreferences.getInt("__is_first__", 0);
		if(isFirstRun!=0){
			mAnimationFadeOut = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_out);
		}
		else
		{
			mAnimationFadeOut = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_out_long);
			SharedPreferences.Editor editor = mSharedPreferences.edit();
			editor.putInt("__is_first__",1);
			editor.apply();
		}
		mViewSlpash.startAnimation(mAnimationFadeIn);
		mAnimationFadeIn.setAnimationListener(this);
		mAnimationFadeOut.setAnimationListener(this);
		mViewSlpash.bringToFront();
	}

	@Override
    public void onCreate(Bundle savedInstanceState)
    {		
		try {
			AppInfo.Init(this.getApplication());
		}catch (Throwable ex) {
			Log.e(TAG, "AppInfo.Init error" + ex.toString());
		}
		AndroidUtile.initGPM(this.getApplication(), MobaGameUnityActivity.class.getCanonicalName(),true);

		// Must run before super.onCreate, where the base class sets up the Unity player, so the
		// blit type is already in place by then.
		CheckBlitType();
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate");
		//MUF 上报 onCreate
		DeviceInformation.Init(getApplicationContext(),this);
		HashMap<String, String> modeMap = new HashMap<String, String>();
		modeMap.put("className", MobaGameUnityActivity.class.toString());
		modeMap.put("methodName", "onCreate");
		modeMap.put("rank", "className,methodName");
		SDKReportClient.MUFSend("Java", modeMap);
		AndroidUtile.webviewSetPath(this);

		dismissSystemBar(false);
		try
		{
			FirebaseApp.initializeApp(this);
			performPushIntent(getIntent());
		}catch (Throwable ex) {
			Log.e(TAG, "FirebaseApp.Init error" + ex.toString());
		}

		PerformTikTokIntent(getIntent());
		// A process that may not restart is killed here, before anything else is set up.
		if (!Utile.canRestart(this))
		{
			Log.e(TAG, "onCreate, can not restart, finish...");
			killMe("onCreate-CanNotRestart");
			return;
		}

		ActivityInstanceManager.SetupEnvironment(this);

			
		// Must be set before CopySOAndRenameUnityData, which reads paths and calls methods through
		// this static reference.
		mStaticActivity = this;
		mPersistentAssetsDataPath = DeviceEnvironment.GetPersistentAssetsDataPath();
		mbIsCreateDelayHandle = false;
		mkFinishHandler = new Handler();
		FileUtile.SetAssetManager(getAssets());
		// Must run before the kZ7RESOURCE_COUNT checks below, which depend on the count it sets.
		CheckResources();
		try {
			SDKReportClient.Init(getSharedPreferences("LaunchLog", 0), getResources().getAssets().open("version/android/version.xml"), mUnityLogTAG);
		} catch (Throwable e1) {
			e1.printStackTrace();
		}

		boolean bCanStart = true;
		// With packed resources present, the extractor marker file must already exist. Otherwise
		// this activity was started too early and the process is killed.
		if (Utile.kZ7RESOURCE_COUNT > 0){
			sExtractorPath = DeviceEnvironment.GetPersistentAssetsDataPath() + "_extractor_2019_";
			File extractorInfoFile = new File(sExtractorPath);
			try {
				if (!extractorInfoFile.exists()) {
					bCanStart = false;
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}

		if (!bCanStart)
		{
			Log.e(TAG, "!!!Start unity activity too early!!!");
			killMe("onCreate-CanNotStartUnity");
			return;
		}

		if (Utile.kZ7RESOURCE_COUNT > 0)
		{
			// On failure, onCreate returns without loading IL2CPP, and OnCopySOError takes over on
			// its own thread.
			if (!CopySOAndRenameUnityData())
			{
				Log.e(TAG, "!!!CopySOAndRenameUnityData Fail ,Waitting!!!");
				return;
			}
		}
		setupIL2CPP();
		ParseDeeplink();
		MobaGameMainActivityWithExtractor.mDisableBackButton = false;
		if (getResources().getBoolean(R.bool.show_splash))
		{
			ShowSplashScreen();
		}
		setFullScreenWindowsAndroidP(this);
		if (Utile.isDebug()) {Utile.LogDebug(TAG, "onCreate, end");}	
    }

	/**
	 * Appends the words of the asset unity_commands.txt to the Unity command line. Every
	 * whitespace run collapses to one space: "-a\r\n\t-b  c" becomes "-a -b c", and with
	 * defaultValue "-x" the result is "-x -a -b c". A missing or empty asset returns defaultValue
	 * unchanged.
	 */
	private String appendCommandLineArgument(String defaultValue)
	{
		String commandlineArguments = "";
		InputStream inputStream = null;
		boolean shouldContinueCopy = true;
		ByteArrayOutputStream byteArrayOutputStream = null;
		try {
			inputStream = getResources().getAssets().open("unity_commands.txt");
			byte[] buffer = new byte[1024];
			int byteCount = 0;
			byteArrayOutputStream = new ByteArrayOutputStream();
			while ((byteCount = inputStream.read(buffer)) != -1) {
				if (shouldContinueCopy) {
					byteArrayOutputStream.write(buffer, 0, byteCount);
				}
			}
			if (shouldContinueCopy) {
				byteArrayOutputStream.flush();
				byte[] byteArray = byteArrayOutputStream.toByteArray();
				// ISO-8859-1 maps each byte to one char, so decoding never fails on any byte.
				String assetString = new String(byteArray, "ISO-8859-1");
				if (assetString != null && !assetString.isEmpty()) {
					String oneLine = assetString.replace("\r\n", " ").replace("\r", " ").replace("\n", " ").replace("\t", " ");
					String[] split = oneLine.split(" ");
					if (split != null && split.length > 0) {
						boolean bIsSpaceNeeded = false;
						for (int idx = 0; idx < split.length; ++idx) {
							String item = split[idx];
							if (item != null && !item.isEmpty()) {
								if (bIsSpaceNeeded) {
									commandlineArguments += " ";
								}
								commandlineArguments += item;
								bIsSpaceNeeded = true;
							}
						}
					}
				}
			}
		} catch (Throwable e) {
		}
		if (byteArrayOutputStream != null){
			try
			{
				byteArrayOutputStream.close();
				byteArrayOutputStream = null;
			}
			catch (Throwable e)
			{
				Log.e(TAG, "appendCommandLineArgument, close Throwable: " + e.toString());
			}
		}
		if (inputStream != null){
			try
			{
				inputStream.close();
				inputStream = null;
			}
			catch (Throwable e)
			{
				Log.e(TAG, "appendCommandLineArgument, close Throwable: " + e.toString());
			}
		}

		if (commandlineArguments == null || commandlineArguments.isEmpty()) {
			return defaultValue;
		}
		Log.d(TAG, "appendCommandLineArgument: " + commandlineArguments);

		if (defaultValue == null || defaultValue.isEmpty())
		{
			return commandlineArguments;
		}

		return defaultValue +  " " + commandlineArguments;
	}

	@Override
	protected String updateUnityCommandLineArguments(String cmdLine) {
		return appendCommandLineArgument(cmdLine);
	}

	/**
	 * The first file found wins, checked in the order 1, 2, 4, 8 parts. When none exists, the name
	 * and count are left unchanged.
	 */
	private void CheckResources()
	{
		if (FileUtile.IsFileExist("Resources.dat"))
		{
			Utile.Z7RESOURCE_NAME = "Resources.dat";
			Utile.kZ7RESOURCE_COUNT = 1;
		}
		else if (FileUtile.IsFileExist("Resources2-1.dat"))
		{
			Utile.Z7RESOURCE_NAME = "Resources2-1.dat";
			Utile.kZ7RESOURCE_COUNT = 2;
		}
		else if (FileUtile.IsFileExist("Resources4-1.dat"))
		{
			Utile.Z7RESOURCE_NAME = "Resources4-1.dat";
			Utile.kZ7RESOURCE_COUNT = 4;
		} else if (FileUtile.IsFileExist("Resources8-1.dat"))
		{
			Utile.Z7RESOURCE_NAME = "Resources8-1.dat";
			Utile.kZ7RESOURCE_COUNT = 8;
		}
	}
	
	/**
	 * Loads libil2cpp and runs its native setup. A missing library is taken as a Mono build and
	 * only reported. A non-zero setup result is also only reported; neither stops startup.
	 */
	public static void setupIL2CPP()
	{
		long ts = System.currentTimeMillis();
		int result = 0;
		try
		{
			System.loadLibrary("il2cpp");
			result  = NativeSetupIL2CPP();
		}
		catch (UnsatisfiedLinkError lre)
		{
			if (Utile.isDebug()) {Utile.LogDebug(TAG, "setupIL2CPP, This is Mono version");}
			SDKReportClient.SendError("This is Mono Version");
		}
		catch (Throwable e)
		{
			if (Utile.isDebug()) {Utile.LogError(TAG, "setupIL2CPP, Throwable: " + e.toString());}
			SDKReportClient.SendError("setupIL2CPP, Exception:" + e.toString());
		}
		Log.d(TAG, "setupIL2CPP, result: " + result + ", elapsed time: " + (System.currentTimeMillis() - ts) + " milliseconds");
		if (result != 0)
		{
			final String strResult = "NativeSetupIL2CPP Error:" + result;
			Log.e(TAG, "setupIL2CPP, This is NOT valid version 2");
			SDKReportClient.SendError(strResult);
		}
	}	
	
	
	/**
	 * Replaces UnityData_NEW with a fresh copy of UnityData. Returns false when UnityData or its
	 * global-metadata.dat is missing, or when all 10 copy attempts fail.
	 */
	protected boolean RenameUnityData(String from)
	{
		try
		{
			int i = 0;
			long st = System.currentTimeMillis();
			String baseDir = DeviceEnvironment.GetPersistentAssetsDataPath();
			String unityDataPath = new StringBuilder().append(baseDir).append("UnityData/").toString();
			File unityDataFile = new File(unityDataPath);
			if (!unityDataFile.exists() || !unityDataFile.isDirectory())
			{
				return false;
			}
			
			File source = new File(new StringBuilder().append(baseDir).append("UnityData/").append("Managed/Metadata/global-metadata.dat").toString());
			if (!source.exists())
			{
				return false;
			}
			long metadataLen = source.length();
			Log.i(TAG, "global-metadata length:" + metadataLen);
			long endtime = System.currentTimeMillis();
			String destPath = new StringBuilder().append(baseDir).append("UnityData_NEW").append("/").toString();
			File destFile = new File(destPath);
			boolean success = false;
			// Up to 10 delete attempts; the copy is tried regardless of the outcome
			for (i = 0; i < 10; i++)
			{
				try
				{
					st = System.currentTimeMillis();
					DirectoryUtil.DeleteDirectory(destFile);
					Log.d(TAG, "RenameUnityData, delete elapsed time: " + (System.currentTimeMillis() - st) + " milliseconds, FROM: " + destPath);
					break;
				}
				catch (Throwable e)
				{
					String err = TAG + ", RenameUnityData, DeleteDirectory, Throwable: " + e.toString();
					Log.e(TAG, err);
					SDKReportClient.SendError(err);
				}
			}
			for (i = 0; i < 10; i++)
			{
				try
				{
					st = System.currentTimeMillis();
					DirectoryUtil.CopyDirectory(unityDataFile, destFile);
					Log.d(TAG, "RenameUnityData, copy elapsed time: " + (System.currentTimeMillis() - st) + " milliseconds, FROM: " + unityDataPath + ", TO: " + destPath);
					success = true;
					break;
				}
				catch (Throwable e)
				{
					String errMsg = e.toString();
					String err = TAG + ", RenameUnityData, CopyDirectory i: " + (i + 1) + ", Throwable: " + errMsg;
					// On a full disk the report also carries the free space, which separates
					// storage failures from other copy errors.
					if (!TextUtils.isEmpty(errMsg) && errMsg.contains("No space left on device"))
					{
						err += " free:";
						err += AndroidUtile.GetFreeDiskSpace();
					}
					Log.e(TAG, err);
					SDKReportClient.SendError(err);
				}
			}
			// The lengths of the source and copied metadata are logged side by side so a partial
			// copy shows up.
			metadataLen = source.length();
			File destSource = new File(destFile.getAbsolutePath(), "/Managed/Metadata/global-metadata.dat");
			long dstLen = destSource.length();
			long et_total = System.currentTimeMillis();
			Log.d(TAG, "RenameUnityData, elapsed time: " + (et_total - endtime) + " milliseconds g-m-l:" + metadataLen + "_" + dstLen);
			return success;
		}
		catch (Throwable e)
		{
			String err = TAG + ", RenameUnityData, Throwable: " + e.toString();
			Log.e(TAG, err);
			SDKReportClient.SendError(err);
		}
		return false;
	}	
	
	@Override
	protected void onNewIntent(Intent intent){
		try
		{
			super.onNewIntent(intent);
			// After an error dialog, the intent is neither stored nor acted on.
			if (m_bIsApplicationCrashed){return;}
			setIntent(intent);
			if (Utile.isDebug()) {Utile.LogDebug(TAG, "onNewIntent, intent: " + intent.toString());}
			PerformTikTokIntent(intent);
			ParseDeeplink();

			int iTag = Utile.GetBuddleTag(this);
			Log.d(TAG, "onNewIntent, tag: " + iTag);
			// 3000: UNITY_RESTART
			if(iTag == 3000)
			{
				// The tag is reset before the delayed work, so a later intent does not repeat the
				// restart.
				Utile.ResetBuddleTag(this);
				// After 10 ms this notifies the extractor activity with tag 2000 and recopies the
				// IL2CPP assets when there are no packed resources. It then kills this process.
				mkFinishHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						Log.d(TAG, "onNewIntent, tag: MobaGameActivityTags.UNITY_RESTART");
						MobaGameMainActivity.SendTag2Activity(MobaGameUnityActivity.this, 2000, MobaGameMainActivityWithExtractor.class);
						if(Utile.kZ7RESOURCE_COUNT == 0)
						{
							if (DynamicSOLoader.CheckIfCopyUnityIL2CPPAssets(MobaGameUnityActivity.this, false))
							{
								Log.d(TAG, "onNewIntent, Copy comlibs & UnityData OK");
								long st = System.currentTimeMillis();
								DynamicSOLoader.CopyUnityIL2CPPLibResources(MobaGameUnityActivity.this);
								Log.d(TAG, "onNewIntent, CopyUnityIL2CPPLibResources, elapsed time: " + (System.currentTimeMillis() - st) + " milliseconds");
								RenameUnityData("onNewIntent-UNITY_RESTART");
							}
						}
						killMe("onNewIntent-UNITY_RESTART");
					}
				}, 10);
				// onDestroy clears this and sets mIsDestroySent.
				mNeedRestartUnity = true;
			}
			// 6000: UNITY_KILL
			else if(iTag == 6000)
			{
				runOnUiThread(new Runnable() {
					public void run() {
						Log.d(TAG, "onNewIntent, tag: MobaGameActivityTags.UNITY_KILL");
						killMe("onNewIntent-UNITY_KILL");
					}
				});
			}
			if (Utile.isDebug()) {Utile.LogDebug(TAG, "onNewIntent, end");}
			// getIntent() returns the new intent here, because setIntent ran above.
			performPushIntent(getIntent());
		}
		catch (Throwable e)
		{
			Log.e(TAG, "onNewIntent, Throwable:" + e.toString());
			SDKReportClient.SendError("Java onNewIntent Exception:" + e.toString());
			if (Utile.isDebug()){ShowErrorDialog(e.toString());}
		}
	}	
	
	@Override
	public void onStart() {
		try
		{
			super.onStart();
			if (m_bIsApplicationCrashed){return;}
			if (Utile.isDebug()) {Utile.LogDebug(TAG, "onStart");}			
		}
		catch (Throwable e)
		{
			Log.e(TAG, "onStart, Throwable:" + e.toString());
			if (Utile.isDebug()){ShowErrorDialog(e.toString());}
			SDKReportClient.SendError("Java onStart Exception:" + e.toString());
		}
		
	}	
	
	
	@Override
	public void onResume() {
		super.onResume();
		try
		{
			// A resume after the no-space prompt, such as coming back from storage settings,
			// restarts the app. bIsFirestResume keeps the first resume after onCreate from doing
			// so.
			if (mIsNoSpaceErrorShown && !bIsFirestResume)
			{
				restart("onResume-NoSpaceErrorShown");
				return;
			}

			bIsFirestResume = false;

			try
			{
				// The SDK hears about the resume before the crash check, matching onPause, which
				// also reports before that check.
				MSDKManager.getInstance().onApplicationPause(false);
			}
			catch (Throwable e)
			{
				if (DEBUG)
				{
					Log.e(TAG, "onResume, MSDKManager false, Throwable: " + e.toString());
				}
			}

			if (m_bIsApplicationCrashed){return;}
			if (Utile.isDebug()) {Utile.LogDebug(TAG, "onResume");}

			try
			{
				// Registered once per instance; onDestroy unregisters it.
				if (mNetworkStateReceiver == null)
				{
					mNetworkStateReceiver = new NetworkStateReceiver();
					IntentFilter filter = new IntentFilter();
					filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
					registerReceiver(mNetworkStateReceiver, filter);
				}
			}
			catch (Throwable e)
			{
				if (Utile.isDebug()) {Utile.LogError(TAG, "onResume, registerReceiver, Throwable: " + e.toString());}
			}
			delayHideSystemBar();

		}
		catch (Throwable e)
		{
			Log.e(TAG, "onResume, Throwable:" + e.toString());
			if (Utile.isDebug()){ShowErrorDialog(e.toString());}
			SDKReportClient.SendError("Java onResume Exception:" + e.toString());
		}
	}	
	
	@Override
	public void onPause() {
		try
		{
			super.onPause();

			try
			{
				MSDKManager.getInstance().onApplicationPause(true);
			}
			catch (Throwable e)
			{
				if (DEBUG)
				{
					Log.e(TAG, "onPause, MSDKManager false, Throwable: " + e.toString());
				}
			}

			if (m_bIsApplicationCrashed){return;}
			if (Utile.isDebug()) {Utile.LogDebug(TAG, "onPause");}	
		}
		catch (Throwable e)
		{
			Log.e(TAG, "onPause, Throwable:" + e.toString());
			if (Utile.isDebug()){ShowErrorDialog(e.toString());}
			SDKReportClient.SendError("Java onPause Exception:" + e.toString());
		}
	}	
	
	@Override
	public void onStop() {
		try
		{
			super.onStop();
			if (m_bIsApplicationCrashed){return;}
			if (Utile.isDebug()) {Utile.LogDebug(TAG, "onStop");}
		}
		catch (Throwable e)
		{
			Log.e(TAG, "onStop, Throwable:" + e.toString());
			if (Utile.isDebug()){ShowErrorDialog(e.toString());}
			SDKReportClient.SendError("Java onStop Exception:" + e.toString());
		}
	}

	@Override
	public void onDestroy() {
		try
		{
			super.onDestroy();
			if (Utile.isDebug()) {Utile.LogDebug(TAG, "onDestroy, mIsDestroySent: " + mIsDestroySent + ", mNeedRestartUnity: " + mNeedRestartUnity);}

			try{
				if (mNetworkStateReceiver != null)
				{
					unregisterReceiver(mNetworkStateReceiver);
				}
			}
			catch (Throwable e)
			{
				if (Utile.isDebug()) {Utile.LogError(TAG, "onDestroy, unregisterReceiver, Throwable: " + e.toString());}
			}
			// The receiver is released even after a crash; only the restart bookkeeping is skipped.
			if (m_bIsApplicationCrashed){return;}
			// Clears the restart request once and marks destroy as handled.
			if (!mIsDestroySent && mNeedRestartUnity)
			{
				mIsDestroySent = true;
				mNeedRestartUnity = false;
			}						
		}
		catch (Throwable e)
		{
			Log.e(TAG, "onDestroy, Throwable:" + e.toString());
			if (Utile.isDebug()){ShowErrorDialog(e.toString());}
			SDKReportClient.SendError("Java onDestroy Exception:" + e.toString());
		}		
	}	
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		try
		{
			super.onWindowFocusChanged(hasFocus);
			if (m_bIsApplicationCrashed){return;}
			if (Utile.isDebug()) {Utile.LogDebug(TAG, "onWindowFocusChanged, hasFocus: " + hasFocus);}
			if (hasFocus)
			{
				delayHideSystemBar();
			}			
		}
		catch (Throwable e)
		{
			Log.e(TAG, "onWindowFocusChanged, hasFocus: " + hasFocus + ", Throwable:" + e.toString());
			if (Utile.isDebug()){ShowErrorDialog(e.toString());}
			SDKReportClient.SendError("Java onWindowFocusChanged Exception:" + e.toString());
		}
	}	
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		try
		{
			super.onConfigurationChanged(newConfig);
			if (m_bIsApplicationCrashed){return;}
			if (Utile.isDebug()) {Utile.LogDebug(TAG, "onConfigurationChanged");}			
		}
		catch (Throwable e)
		{
			Log.e(TAG, "onConfigurationChanged, Throwable:" + e.toString());
			if (Utile.isDebug()){ShowErrorDialog(e.toString());}
			SDKReportClient.SendError("Java onConfigurationChanged Exception:" + e.toString());
		}	
	}	
	
	
	
	@Override
	public void onLowMemory() {
		try
		{
			super.onLowMemory();			
		}
		catch (Throwable e)
		{
			Log.e(TAG, "onLowMemory, Throwable:" + e.toString());
			if (Utile.isDebug()){ShowErrorDialog(e.toString());}
			SDKReportClient.SendError("Java onLowMemory Exception:" + e.toString());
		}
	}		
	
	/**
	 * At most one hide is pending at a time. It forces the bars hidden 2000 ms later and then
	 * allows the next one.
	 */
	protected void delayHideSystemBar()
	{
		if (m_bIsApplicationCrashed){return;}
		try
		{
			if (mbIsCreateDelayHandle)
			{
				return;
			}
			if (DEBUG)
			{
				Log.d(TAG, "delayHideSystemBar");
			}
			mbIsCreateDelayHandle = true;
			if (mkHandler == null)
			{
				mkHandler = new Handler();
			}
			mkHandler.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					dismissSystemBar(true);
					mbIsCreateDelayHandle = false;
				}
			}, 2000);
			
		}
		catch (Throwable ex)
		{
			Log.e(TAG, "delayHideSystemBar, Throwable:" + ex.toString());
			if (Utile.isDebug()){ShowErrorDialog(ex.toString());}
			SDKReportClient.SendError("Java delayHideSystemBar Exception:" + ex.toString());
		}
	}
	private int getSystemUiVisibility()
	{
		return View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
	}
	
	/**
	 * Needs API 19 or later, where the immersive sticky flag exists. A forced call first sets
	 * VISIBLE, so the full set is applied again even when the flags already match. Without force,
	 * a matching set is left alone.
	 */
	private void dismissSystemBar(boolean bForce)
	{
		if (AndroidUtile.getAndroidVersionCode() >= 19)
		{
			if (DEBUG)
			{
				Log.d(TAG, "dismissSystemBar, forceSet: " + bForce);
			}
			if (bForce)
			{
				getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
			}
			int currentVis = getWindow().getDecorView().getSystemUiVisibility();
			int newLayoutVis = getSystemUiVisibility();
			if (newLayoutVis == currentVis && !bForce)
			{
				return;
			}
			getWindow().getDecorView().setSystemUiVisibility(newLayoutVis);
		}
	}
	/**
	 * Reports, finishes the activity and kills its own process. Callers return right after it.
	 */
	protected void killMe(String info)
	{
		Log.d(TAG, "killMe, info: " + (info == null ? "" : info));
		HashMap<String, String> modeMap = new HashMap<String, String>();
		modeMap.put("className", MobaGameUnityActivity.class.toString());
		modeMap.put("methodName", "killMe");
		modeMap.put("rank", "className,methodName");
		SDKReportClient.MUFSend("Java", modeMap);
		finish();
		try
		{
			android.os.Process.killProcess(android.os.Process.myPid());
		}
		catch (Throwable e)
		{
			Log.e(TAG, "killMe, killProcess, Throwable: " + e.toString());
		}
	}

	/**
	 * The intent's data URI takes precedence, and the "__DEEP_LINK_TAG_" extra is used only when
	 * there is none. A notification bundle is passed on as the launch notification.
	 */
	private void ParseDeeplink(){
		Intent intent = getIntent();
		if (intent == null)
		{
			return;
		}

		Bundle ExtraBundle = intent.getBundleExtra("NotificationClickReceiver-bundle");
		if (ExtraBundle != null)
		{
			String notificationName = ExtraBundle.getString("name","");

			if (Utile.isDebug()){Utile.LogDebug("NotificationClickReceiver",TAG + ", ParseDeeplink, hasExtra: " +notificationName );}
			PushNotification.getInstance().setLaunchNotification(notificationName);
		}

		Uri deepLinkUri = intent.getData();
		if (deepLinkUri != null && deepLinkUri.toString().length() > 0)
		{
			mDeepLinkUri = deepLinkUri.toString();
			if (DEBUG)
			{
				Log.d(TAG, "deepLinkUri.getScheme:" + mDeepLinkUri);
			}
			SetDeepLinkUrl(mDeepLinkUri);
		}
		else
		{
			String deepLinkUrl = intent.getStringExtra("__DEEP_LINK_TAG_");
			if (deepLinkUrl != null && deepLinkUrl.length() > 0)
			{
				mDeepLinkUri = deepLinkUrl;
				if (DEBUG)
				{
					Log.d(TAG, "deepLinkUri.getStringExtra:" + mDeepLinkUri);
				}
				SetDeepLinkUrl(mDeepLinkUri);
			}
		}
	}
	
	/**
	 * All listeners run first, each guarded on its own. The account and share managers share one
	 * guard, so an exception in the first skips the second. The base class runs last.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		if (m_vkGameActivityEventListener != null)
		{
			for (int idx = 0; idx < m_vkGameActivityEventListener.size(); ++idx)
			{
				try
				{
					m_vkGameActivityEventListener.get(idx).onActivityResult(requestCode, resultCode, intent);
				}
				catch (Throwable e)
				{
					if (DEBUG)
					{
						Log.e(TAG, "onActivityResult, GameActivityEventListener, Throwable: " + e.toString());
					}
				}
			}
		}
		try
		{
			MSDKAccountManager.getInstance().onActivityResult(requestCode, resultCode, intent);
			MSDKShareManager.getInstance().onActivityResult(requestCode, resultCode, intent);
		}
		catch (Throwable e)
		{
			if (DEBUG)
			{
				Log.e(TAG, "onActivityResult, MSDKAccountManager, Throwable: " + e.toString());
			}
		}
		try
		{
			SDKImageHelper.onActivityResult(requestCode, resultCode, intent);
		}
		catch (Throwable e)
		{
			if (DEBUG)
			{
				Log.e(TAG, "onActivityResult, SDKImageHelper, Throwable: " + e.toString());
			}
		}
		try
		{
			Permission.onActivityResult(requestCode, resultCode, intent);
		}
		catch (Throwable e)
		{
			if (DEBUG)
			{
				Log.e(TAG, "onActivityResult, Permission, Throwable: " + e.toString());
			}
		}

		super.onActivityResult(requestCode, resultCode, intent);
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Here the base class runs first, and the Permission call at the end is not guarded.
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		if (m_vkGameActivityEventListener != null)
		{
			for (int idx = 0; idx < m_vkGameActivityEventListener.size(); ++idx)
			{
				try
				{
					m_vkGameActivityEventListener.get(idx).onRequestPermissionsResult(requestCode, permissions, grantResults);
				}
				catch (Throwable e)
				{
					if (DEBUG)
					{
						Log.e(TAG, "onRequestPermissionsResult, GameActivityEventListener, Throwable: " + e.toString());
					}
				}
			}
		}
		Permission.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	public static String GetDeepLinkUrl()
	{
		return mDeepLinkUrl;
	}
	
	public static void SetDeepLinkUrl(String deepLinkUrl)
	{
		if (deepLinkUrl != null)
		{
			if (Utile.isDebug()){Utile.LogDebug("AdjustHelper", TAG + ", SetDeepLinkUrl: " + deepLinkUrl);}
		}
		mDeepLinkUrl = deepLinkUrl;
	}

	/**
	 * Read-once: returns the stored URI and clears it, so a second call gets "" until a new link
	 * arrives. GetDeepLinkUrl does not clear its value.
	 */
	public static String getDeepLinkURI() {
		if (Utile.isDebug()){
			Utile.LogDebug("getDeepLinkURL():" + MobaGameUnityActivity.mDeepLinkUri);
		}
		String uriTmp = MobaGameUnityActivity.mDeepLinkUri;
		MobaGameUnityActivity.mDeepLinkUri = "";
		return uriTmp;
	}

	/**
	 * Only one trace runs at a time. Calls made while one is running are ignored until TraceStop
	 * clears it.
	 */
	public static void TraceRt(String addr, int size, String tag)
	{
		if(trac == null)
		{
			trac = new TracRoute();
			trac.UnityMessageObj = tag;
			trac.StartTrac(addr, size);
		}
	}

	public static void TraceStop(boolean forceStop)
	{
		if(trac != null)
		{
			trac.StopTrac(forceStop);
			trac = null;
		}
	}
	/**
	 * Returns "" when external storage is not mounted or any call throws.
	 */
	public static String getSDPath()
	{
		try {
			File sdDir = null;
			boolean sdCardExist = Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED);
			if(sdCardExist)
			{
				sdDir = Environment.getExternalStorageDirectory();
			}
			return sdDir.toString();
		}catch (Throwable e)
		{
			e.printStackTrace();
			return "";
		}

	}
	private native static int NativeSetupIL2CPP();
	/**
	 * Applies only on API 28 and later, where content is allowed into the short-edge display
	 * cutout.
	 */
	public static void setFullScreenWindowsAndroidP(Activity context) {
		try
		{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
				// Go fullscreen
				Window window = context.getWindow();
				WindowManager.LayoutParams layoutParams = window.getAttributes();
				// Let the content extend into the display cutout area
				layoutParams.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
				context.getWindow().setAttributes(layoutParams);

				window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
						| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
						| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
						| View.SYSTEM_UI_FLAG_FULLSCREEN);
				window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
				window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
			}
		}catch (Exception e)
		{
			if (DEBUG)
			{
				Log.e(TAG, "setFullScreenWindowsAndroidP, Exception : " + e.toString());
			}
		}
	}

	public static void StopSplashScreenFromCSharp()
	{
		if (mStaticActivity == null)
		{
			return;
		}
		mStaticActivity.StopSplashScreen();
	}

	/**
	 * Posted to the UI thread because it may be called from outside it. Clearing mViewSlpash makes
	 * onAnimationEnd ignore the cancelled fade-out.
	 */
	public void StopSplashScreen()
	{
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mViewSlpash != null && mAnimationFadeOut != null) {
					try{
						mAnimationFadeOut.cancel();
						mViewSlpash.setAlpha(0f);
						mViewSlpash.setVisibility(View.INVISIBLE);
						mViewSlpash = null;
					}catch (Exception e){
						Log.e("Native", e.toString());
						SDKReportClient.SendError("Java StopSplashScreen Exception:" + e.toString());
					}
				}
			}
		});
	}
	public void performPushIntent(Intent mIntent){
		try
		{
			Log.d("push", "performPushIntent_untiyactivity");
			if (mIntent != null) {
				MSDKManager.getInstance().PerformIntent(mIntent.getExtras());
			}
		}catch (Exception ex)
		{
			Log.e(TAG, "PerformPushIntent error" + ex.getMessage());
		}
	}
	public void PerformTikTokIntent(Intent intent){
		try{
			MSDKAccountManager.getInstance().performIntent(intent);
			MSDKShareManager.getInstance().handleShareResult(intent);
		} catch (Exception e){
			Log.e(TAG, "PerformTikTokIntent error" + e.getMessage());
		}
	}
	@Override
	public void onAnimationStart(Animation animation) {

	}

	/**
	 * The fade-in chains into the fade-out, and the end of the fade-out hides the splash. Once
	 * StopSplashScreen has run, both are ignored.
	 */
	@Override
	public void onAnimationEnd(Animation animation) {
		if (mViewSlpash == null){
			return;
		}
		if (animation == mAnimationFadeIn){
			mViewSlpash.startAnimation(mAnimationFadeOut);
		} else if (animation == mAnimationFadeOut) {
			mViewSlpash.setVisibility(View.INVISIBLE);
			mViewSlpash = null;
		}
	}

	@Override
	public void onAnimationRepeat(Animation animation) {

	}

	@Override
	public void onPointerCaptureChanged(boolean hasCapture) {

	}

	public static boolean CopySOToAppLib()
	{
		return true;
	}
}
