/*
 * Decides at launch whether the game's packed resources must be copied or unpacked into the
 * persistent assets folder, does that work, and then loads the game through the inherited
 * LoadDexFromAPK. onCreate first repairs on-disk state: it promotes ".new" files and removes the
 * _extractor_ and copy-XML flag files when realversion.xml, liblogic.bytes or global-metadata.dat
 * are missing, the CPU architecture does not match, or the stored launch version differs. It then
 * copies assets directly (when the APK has no Resources*.dat), starts the game, or calls
 * ExtractAll. ExtractAll queues one SevenZipManager task per archive part plus libResources.so;
 * the task callbacks feed counters that CheckAllExtractFinished turns into flag files, a stored
 * version and a 100% progress value, which a main-looper runnable shows before calling
 * CheckNextLoadStep. Plain fields carry this state between the UI thread, background threads and
 * task callbacks, with locks only around the counters and the task map.
 */
package com.privotix.unityplugin;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.drawable.ClipDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Xml;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.privotix.sevenzip.ISevenZipTaskCallback;
import com.privotix.sevenzip.SevenZipManager;
import com.privotix.sevenzip.SevenZipTask;
import com.weltara.sdk.DeviceInformation;
import com.weltara.sdk.SDKReportClient;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.xmlpull.v1.XmlPullParser;

/**
 * Implements the view Animation listener, whose callbacks here are all empty, and
 * ISevenZipTaskCallback, whose callbacks drive extraction progress and completion.
 */
public class MobaGameMainActivityWithExtractor extends MobaGameMainActivity implements
        Animation.AnimationListener, ISevenZipTaskCallback {

	/**
	 * Public and static, so other code can change it; while true, dispatchKeyEvent consumes every
	 * BACK key event before the activity sees it.
	 */
	public static boolean mDisableBackButton = true;

	/**
	 * Tag handed to SDKReportClient.Init in onCreate.
	 */
	private static String mUnityLogTAG = "JavaClass2";

	/**
	 * Both fade animations are loaded by ShowSplashScreen and registered with this activity as
	 * listener.
	 */
	private Animation mAnimationFadeIn = null;
	private Animation mAnimationFadeOut = null;
	private View mViewSlpash = null;
	private int mImageIndex = 0;
	private ClipDrawable mProgressBar = null;
	private TextView mProgressBarLabel = null;
	/**
	 * Reset to 0 by ExtractAll and set to 100 when extraction or copying completes.
	 */
	private int mTargetPercent = 0;
	/**
	 * Set true by the progress runnable once the displayed percent reaches 100; cleared whenever a
	 * new extraction starts or one finishes.
	 */
	private boolean mIsPercentChecked = false;
	/**
	 * Read by ShowSplashScreen: when true and the splash is disabled, it only clears this flag
	 * instead of moving to the next load step, leaving the pending copy or extraction to continue.
	 */
	private boolean mNeedExtratDataAndShowLoadingAnimation = false;
	/**
	 * Re-entry guard: ExtractAll, SetExtractorFinished, OnExtractorFinished and checkStartUnity
	 * all return early depending on it, so it must be true before work starts and false once it
	 * ends.
	 */
	private boolean mIsExtracting = false;
	/**
	 * Set only by killMe; afterwards checkStartUnity does nothing.
	 */
	private boolean mIsKilled = false;
	/**
	 * Start time in milliseconds, used to log how long each archive part took to succeed.
	 */
	private long mBeginExtractTime = 0;
	private long mEndExtractTime = 0;
	/**
	 * Number of tasks queued by ExtractAll, including the libResources.so task when one is added;
	 * completion is declared when succeeded plus failed reaches this value.
	 */
	private int mResourceTotalCount = 0;
	/**
	 * Incremented under mExtractSucceededLock and mExtractFailedLock respectively, because the
	 * task callbacks may arrive off the UI thread.
	 */
	private int mResourceSucceededCount = 0;
	private int mResourceFailedCount = 0;

	private Handler mHandler;
	/**
	 * The handler and runnable animate the extraction progress bar every 50 ms; a non-null handler
	 * means the extract screen is already running, which makes showExtractScreen return early.
	 */
	private Handler mExtractHandler = null;
	private Runnable mExtractRunnable = null;
	private ClipDrawable mExtractProgressBar = null;
	private TextView mExtractProgressBarLabel = null;
	/**
	 * Real percent comes from extracted file counts and is capped at 99 until
	 * CheckAllExtractFinished sets it to 100; fake percent advances each tick so the bar keeps
	 * moving.
	 */
	private int mExtractRealPercent = 0;
	private int mExtractFakePercent = 0;
	/**
	 * Empty until CheckNeedDeleteExtractorFlag fills it; ExtractAll, CheckAllExtractFinished,
	 * CheckCanStartUnity and the failure probe all build paths from this field rather than asking
	 * DeviceEnvironment again.
	 */
	private String mPersistentAssetsDataPath = "";
	/**
	 * Set false when the il2cpp native library cannot be loaded; CheckCanStartUnity then reports
	 * nothing to extract.
	 */
	private boolean bIl2cpp= true;
	/**
	 * Prevents a second cleaning thread while one is still deleting the dragon2017 folders.
	 */
	private boolean mIsCleaningUnity4 = false;
	/**
	 * Paths of the two flag files, both under the persistent assets path; they are assigned in
	 * onCreate before any check that reads them.
	 */
	private String mExtractorPath = "";
	private String mExtratorPath_XML = "";

	/**
	 * Replaces path with path + ".new" when the ".new" file exists, e.g. liblogic.bytes.new
	 * becomes liblogic.bytes. The current file is first moved aside to ".tem" and deleted, or
	 * deleted in place if the move fails, so the final rename has a free target name. Without a
	 * ".new" file nothing changes and only a debug line is logged. Errors from either step are
	 * reported but never thrown to the caller.
	 */
	protected void RenameFile(String path){
		String tempPath = path+".new";
		File oldFile=new File(path);
		File newFile = new File(tempPath);
		if(newFile.exists()){
			try {
				// A missing current file is not an error: the ".new" file is still renamed into
				// place below.
				if(oldFile.exists()){
					tempPath = path+".tem";
					File temFile = new File(tempPath);
					if(oldFile.renameTo(temFile))
						temFile.delete();
					else
						oldFile.delete();
				} else {
					if(Utile.isDebug())
						Utile.LogDebug("MobaGameMainActivity", "don't have " + path);
				}
			} catch (Throwable e) {
				if(Utile.isDebug())
					Utile.LogDebug("MobaGameMainActivity", "rename failed:" + e.toString());
				SDKReportClient.SendError("RenameFile 1:" + e.toString());
			}
			try{
				// File.renameTo reports failure through its return value, which is not checked
				// here, so only thrown errors reach the report below.
				newFile.renameTo(oldFile);
			} catch (Throwable e) {
				if(Utile.isDebug())
					Utile.LogDebug("MobaGameMainActivity", "rename failed2 :" + e.toString());
				SDKReportClient.SendError("RenameFile 2:" + e.toString());
			}
		} else {
			if(Utile.isDebug())
				Utile.LogDebug("MobaGameMainActivity", "don't have " + tempPath);
		}
	}

	/**
	 * Removes the dragon2017 folders under both the persistent data path and the activity's files
	 * directory when either exists. The deletion runs on a low-priority background thread after a
	 * 500 ms pause so it does not compete with the launch work on the UI thread. Each folder is
	 * deleted in its own try block, so a failure on the first still lets the second be attempted.
	 */
	protected void TryToDeleteUnity4() {
		if (mIsCleaningUnity4)
			return;

		// Both locations are checked because either one alone is enough to start the cleaning; any
		// exception while checking counts as "not present".
		boolean hasUnityData = false;
		try {
			String path = DeviceEnvironment.GetPersistentDataPath() + "/dragon2017";
			if (new File(path).exists()) {
				hasUnityData = true;
			}
		} catch (Throwable e) {
		}
		try {
			// GetCurrentActivity can fail here; the surrounding catch turns that into "not
			// present".
			String path = ActivityInstanceManager.GetCurrentActivity().getFilesDir().getAbsolutePath() + "/dragon2017";
			if (new File(path).exists()) {
				hasUnityData = true;
			}
		} catch (Throwable e) {
		}

		// No old data at all: no thread is created and the cleaning flag stays false.
		if (!hasUnityData)
			return;

		try {
			Thread checkThread = new Thread(new Runnable() {
				public void run() {
					try {
						android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
					} catch (Throwable e) {}

					try {
						Thread.sleep(500);
					} catch (Throwable e) {}

					try {
						long t1 = System.currentTimeMillis();
						String path = DeviceEnvironment.GetPersistentDataPath() + "/dragon2017";
						File file = new File(path);
						try {
							DirectoryUtil.DeleteDirectory(file);
						} catch (Throwable e) {
							Log.d("MobaGameMainActivity", "TryToDeleteUnity4, DeleteDirectory: " + path + " Throwable: " + e.toString());
						}
						long t2 = System.currentTimeMillis();
						long elapsed = t2 - t1;
						Log.d("MobaGameMainActivity", "TryToDeleteUnity4, elapsed time: " + elapsed + " milliseconds, folder: " + path);
					} catch (Throwable e) {
						e.printStackTrace();
					}

					try {
						long t1 = System.currentTimeMillis();
						String path = ActivityInstanceManager.GetCurrentActivity().getFilesDir().getAbsolutePath() + "/dragon2017";
						File file = new File(path);
						try {
							DirectoryUtil.DeleteDirectory(file);
						} catch (Throwable e) {
							Log.d("MobaGameMainActivity", "TryToDeleteUnity4, DeleteDirectory: " + path + " Throwable2: " + e.toString());
						}
						long t2 = System.currentTimeMillis();
						long elapsed = t2 - t1;
						Log.d("MobaGameMainActivity", "TryToDeleteUnity4, elapsed time: " + elapsed + " milliseconds, folder2: " + path);
					} catch (Throwable e) {
						e.printStackTrace();
					}

					// Cleared by the worker when both deletions have been tried, allowing a later
					// call to clean again.
					mIsCleaningUnity4 = false;
				}
			});
			checkThread.start();
			mIsCleaningUnity4 = true;
		} catch (Throwable e) {
			if (Utile.isDebug())
				Utile.LogError("MobaGameMainActivity", "TryToDeleteUnity4, Throwable: " + e.toString());
		}
	}


	/**
	 * Reason passed to __DeleteExtractorFile__; it only selects the log line, and every value
	 * leads to the same deletions.
	 */
	private enum DeleteExtractorType{
		DELETE_EXTRACTOR_TYPE_NO_RealVersion,
		DELETE_EXTRACTOR_TYPE_NO_Any_SOFile,
		DELETE_EXTRACTOR_TYPE_NO_MetaData,
		DELETE_EXTRACTOR_TYPE_Archit_Not_Match,
	}



	/**
	 * Deletes the copy-XML flag and the _extractor_ flag, each by renaming it to a "_temp" name
	 * and deleting that, or deleting it in place when the rename fails. Without these flags
	 * onCreate copies or extracts again: a missing copy-XML flag triggers the direct asset copy
	 * when no Resources*.dat exists, and a missing _extractor_ flag makes CanStartUnity false and
	 * calls ExtractAll. Each actual deletion is also reported through SDKReportClient.
	 */
	protected void __DeleteExtractorFile__(DeleteExtractorType type) {
		if (type == DeleteExtractorType.DELETE_EXTRACTOR_TYPE_NO_RealVersion) {
			Log.d("MobaGameMainActivity","Delete By no realversion.xml");
		} else if (type == DeleteExtractorType.DELETE_EXTRACTOR_TYPE_Archit_Not_Match) {
			Log.d("MobaGameMainActivity","Delete By Archit not match");
		} else if (type == DeleteExtractorType.DELETE_EXTRACTOR_TYPE_NO_MetaData){
			Log.d("MobaGameMainActivity","Delete By no meta data");
		} else if (type == DeleteExtractorType.DELETE_EXTRACTOR_TYPE_NO_Any_SOFile){
			Log.d("MobaGameMainActivity","Delete By no any so file");
		}

		try
		{
			// mExtratorPath_XML and mExtractorPath must already be set; onCreate assigns both
			// before any caller runs.
			File fxml = new File(mExtratorPath_XML);
			if(fxml.exists())
			{
				Log.d("MobaGameMainActivity", "__DeleteExtractorFile__, xml: " + mExtratorPath_XML);
				SDKReportClient.SendError("Delete ExtractorXML Flag");
				File fxml_temp = new File(mExtratorPath_XML + "_temp");
				if(fxml.renameTo(fxml_temp))
					fxml_temp.delete();
				else
					fxml.delete();
			}
			File f = new File(mExtractorPath);
			if(f.exists())
			{
				Log.d("MobaGameMainActivity", "__DeleteExtractorFile__, _extractor_: " + mExtractorPath);
				SDKReportClient.SendError("Delete Extractor Flag");
				File f_temp = new File(mExtractorPath + "_temp");
				if(f.renameTo(f_temp))
					f_temp.delete();
				else
					f.delete();
			}

		} catch(Throwable e) {
			Log.e("MobaGameMainActivity", "__DeleteExtractorFile__, Throwable: " + e.toString());
		}
	}
	/**
	 * Returns false both when the file is absent and when checking it throws.
	 */
	private boolean IsFileExist(final String path) {
		File f = new File(path);
		boolean ret = false;
		try {
			if(f.exists())
				ret = true;
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return ret;
	}
	/**
	 * Invalidates the extraction flags when the unpacked output is incomplete: neither ABI's
	 * liblogic.bytes exists, or global-metadata.dat is missing. Only the first missing item is
	 * acted on, because each branch returns after deleting. It runs after
	 * CheckNeedDeleteExtractorFlag, so freshly promoted ".new" files already count as present. The
	 * local path variable hides the field of the same name.
	 */
	protected void CheckIsFileDeleteed() {
		String mPersistentAssetsDataPath = DeviceEnvironment.GetPersistentAssetsDataPath();
		String pathArm32 =  mPersistentAssetsDataPath + "comlibs/armeabi-v7a/liblogic.bytes";
		String pathArm64 =  mPersistentAssetsDataPath + "comlibs/arm64-v8a/liblogic.bytes";
		if(!IsFileExist(pathArm32) && !IsFileExist(pathArm64))
		{
			__DeleteExtractorFile__(DeleteExtractorType.DELETE_EXTRACTOR_TYPE_NO_Any_SOFile);
			return;
		}
		String metatPath = mPersistentAssetsDataPath + "UnityData/Managed/Metadata/global-metadata.dat";
		if(!IsFileExist(metatPath))
		{
			__DeleteExtractorFile__(DeleteExtractorType.DELETE_EXTRACTOR_TYPE_NO_MetaData);
			return;
		}
	}
	/**
	 * Validates the extracted data in a fixed order. A missing persistent realversion.xml deletes
	 * the flags and returns before anything else; otherwise pending ".new" files are promoted, the
	 * architecture-specific liblogic.bytes is checked, and the launch version is compared. A
	 * version change deletes the extracted folders and the flags; an architecture mismatch alone
	 * deletes only the flags. Any exception is logged and reported, leaving the files untouched.
	 */
	protected void CheckNeedDeleteExtractorFlag() {
		try {
			Log.v("MobaGameMainActivity", "check need delete extract tag...");
			// This is where the shared persistent path field gets its value; later methods rely on
			// this assignment having run.
			mPersistentAssetsDataPath = DeviceEnvironment.GetPersistentAssetsDataPath();
			File f = new File(mExtractorPath);
			File fxml = new File(mExtratorPath_XML);
			String pathRealVersion =  mPersistentAssetsDataPath + "version/android/realversion.xml";
			File f2 = new File(pathRealVersion);
			boolean isArchMismatch = false;
			if(!f2.exists()) {
				Log.v("MobaGameMainActivity", "can not find realversion.xml at path: " + pathRealVersion);
				__DeleteExtractorFile__(DeleteExtractorType.DELETE_EXTRACTOR_TYPE_NO_RealVersion);
				return;
			}

			String pathArm32 =  mPersistentAssetsDataPath + "comlibs/armeabi-v7a/liblogic.bytes";
			String pathArm64 =  mPersistentAssetsDataPath + "comlibs/arm64-v8a/liblogic.bytes";

			String metatPath = mPersistentAssetsDataPath + "UnityData/Managed/Metadata/global-metadata.dat";
			//先重命名
			RenameFile(pathArm32);
			// Promotion must happen before the architecture check below, otherwise a waiting
			// ".new" library would be reported as missing.
			RenameFile(pathArm64);
			RenameFile(metatPath);

			// Stays 0 when the native query throws, and 0 matches neither branch below, so no
			// architecture check is made.
			int CPUArchitecture =0;
			try {
				CPUArchitecture = DeviceEnvironment.NativeGetCPUArchitecture();
			}
			catch (Throwable e) {
				Log.e("MobaGameMainActivity", e.toString());
			}
			Log.v("MobaGameMainActivity", "CPUArchitecture: " + CPUArchitecture);
			// The code treats 2 as 32-bit ARM and 3 as 64-bit ARM, going by which library folder
			// each branch expects. The check only applies when a flag file exists, i.e. when a
			// previous copy or extraction claims to be complete.
			if(CPUArchitecture == 2) // arm32
			{
				if( f.exists() || fxml.exists() )
				{
					File so = new File(pathArm32);
					if(!so.exists())
					{
						Log.v("MobaGameMainActivity", "Can't find armeabi-v7a");
						//is 64 bit file;
						SDKReportClient.SendError("32 Bit Replace 64 bit");
						isArchMismatch = true;
					}
				}
			}
			else if(CPUArchitecture == 3) //64
			{
				if( f.exists() || fxml.exists() )
				{
					File so = new File(pathArm64);
					if(!so.exists())
					{
						Log.v("MobaGameMainActivity", "Can't find arm64-v8a");
						//is 32 bit file
						SDKReportClient.SendError("64 Bit Replace 32 bit");
						isArchMismatch = true;
					}
				}
			}

			// CheckVersionNeedDeleteExtractorFlag also returns true on a first launch with no
			// stored version, so that launch clears any extracted folders as well. A mismatch
			// stores the new version only under __CheckOverrideInstall__, so this branch repeats
			// on each launch until a finished copy or extraction writes __LastLaunchVersion__.
			if(CheckVersionNeedDeleteExtractorFlag()) {
				DeleteExtractFolders();
				__DeleteExtractorFile__(DeleteExtractorType.DELETE_EXTRACTOR_TYPE_Archit_Not_Match);
			} else {
				if (isArchMismatch) {
					__DeleteExtractorFile__(DeleteExtractorType.DELETE_EXTRACTOR_TYPE_Archit_Not_Match);
				}
			}

		} catch (Throwable e) {
			Log.e("MobaGameMainActivity", "CheckNeedDeleteExtractorFlag, Throwable: " + e.toString());
			SDKReportClient.SendError("CheckNeedDeleteExtractorFlag Exception 1:"+e.toString());
		}
	}
	/**
	 * Reads the realversion attribute of the first "root" element in the APK's bundled
	 * realversion.xml, not the persistent copy. It returns null when that element lacks the
	 * attribute, and "" when no root element is found or parsing fails.
	 */
	private String GetRealversion()
	{
		try {
            XmlPullParser parser = Xml.newPullParser();
            InputStream input = getResources().getAssets().open("version/android/realversion.xml");

            parser.setInput(input, "UTF-8");

            int eventType = parser.getEventType();

            while (eventType != XmlPullParser.END_DOCUMENT) {

                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        String name = parser.getName();
                        if (name.equals("root")) {
                            String attributes = null;
                            attributes = parser.getAttributeValue(null, "realversion");
                            Log.d("MobaGameMainActivity", "CheckVersionNeedDeleteExtractorFlag, currentVersion:" + attributes );
                            // The stream is closed before the early return, because the loop is
                            // not wrapped in a finally block.
                            input.close();
                            return attributes;
                           }
                        break;
                }
                eventType = parser.next();
            }
            input.close();
            } catch (Exception e) {
            	Log.d("MobaGameMainActivity", "GetRealversion, Exception:"+e.toString() );
            }
            return "";
	}
	/**
	 * Returns true when extracted data must be rebuilt for the current APK version: either no
	 * version was stored yet, in which case the current one is saved, or the stored one differs. A
	 * null current version makes contentEquals throw, which is caught and gives false. Example:
	 * stored "1.2" and current "1.3" gives true and writes "1.3" to __CheckOverrideInstall__ only.
	 */
	private boolean CheckVersionNeedDeleteExtractorFlag()
	{
		try{
            String currentVersion = GetRealversion();
            String OldVersion = Utile.GetSharedPreferences(this, "__LastLaunchVersion__", "");
            if (OldVersion == null || OldVersion.isEmpty()) {
                Utile.SetSharedPreferences(this, "__LastLaunchVersion__", currentVersion);
                return true;
            }
            if (!currentVersion.contentEquals(OldVersion)) {
                Utile.SetSharedPreferences(this, "__CheckOverrideInstall__", currentVersion);
                return true;
            }
		}catch(Exception e){
			Log.d("MobaGameMainActivity", "CheckVersionNeedDeleteExtractorFlag, Exception:"+e.toString() );
		}
		return false;
	}
	/**
	 * Removes the unpacked liblogic.bytes for three ABIs, the persistent realversion.xml and the
	 * three UnityData directories. Because realversion.xml goes too, the next
	 * CheckNeedDeleteExtractorFlag takes its early "no realversion" path and deletes the flags as
	 * well. The local path variable hides the field.
	 */
	private void DeleteExtractFolders(){
		String mPersistentAssetsDataPath = DeviceEnvironment.GetPersistentAssetsDataPath();

		String pathArm32 =  mPersistentAssetsDataPath + "comlibs/armeabi-v7a/liblogic.bytes";
		Utile.tryDeleteFile("DeleteExtractFolders", pathArm32);
		String pathArm64 =  mPersistentAssetsDataPath + "comlibs/arm64-v8a/liblogic.bytes";
		Utile.tryDeleteFile("DeleteExtractFolders", pathArm64);
		String pathX86 =  mPersistentAssetsDataPath + "comlibs/x86/liblogic.bytes";
		Utile.tryDeleteFile("DeleteExtractFolders", pathX86);

		String pathRealversion =  mPersistentAssetsDataPath + "version/android/realversion.xml";
		Utile.tryDeleteFile("DeleteExtractFolders", pathRealversion);

		String pathUnityData =  mPersistentAssetsDataPath + "UnityData/";
		Utile.tryDeleteDirectory("DeleteExtractFolders", pathUnityData);

		String pathUnityData_NEW =  mPersistentAssetsDataPath + "UnityData_NEW/";
		Utile.tryDeleteDirectory("DeleteExtractFolders",pathUnityData_NEW);

		pathUnityData_NEW =  mPersistentAssetsDataPath + "UnityData_NEW_Backup/";
		Utile.tryDeleteDirectory("DeleteExtractFolders",pathUnityData_NEW);
	}
	/**
	 * Creates the persistent data root and its dragon2019/assets subfolders when absent; any
	 * failure is only reported, and launch continues.
	 */
	private void CreateAssetsFolders() {
		try {
			File assets = new File(DeviceEnvironment.GetPersistentDataPath());
			if (!assets.exists())
				assets.mkdirs();

			assets = new File(DeviceEnvironment.GetPersistentDataPath() + "/dragon2019");
			if (!assets.exists())
				assets.mkdirs();

			assets = new File(DeviceEnvironment.GetPersistentDataPath() + "/dragon2019/assets");
			if (!assets.exists())
				assets.mkdirs();
		} catch (Throwable e) {
			SDKReportClient.SendError("Exception 2 : " + e.toString());
		}
	}

	/**
	 * Runs the launch decision on the UI thread. App info and the performance monitor are set up
	 * before super.onCreate; reporting is then initialised with the bundled version.xml. The
	 * IL2CPP library is loaded to detect the scripting backend, and stored files are checked and
	 * repaired. The method then chooses between a direct asset copy, an immediate start through
	 * LoadDexFromAPK, or ExtractAll.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try{
			AppInfo.Init(getApplication());
		}catch (Throwable e){
			Log.e("MobaGameMainActivity", "AppInfo.Init error" + e.toString());
		}
		AndroidUtile.initGPM(getApplication(), MobaGameUnityActivity.class.getCanonicalName(), false);

		// super.onCreate runs after AppInfo and the monitor are initialised, so those are ready
		// for the parent's setup.
		super.onCreate(savedInstanceState);

		//设备信息初始化
		DeviceInformation.Init(getApplicationContext(),this);

		try{
			// The launching intent's extras are passed to the push handler; later intents arrive
			// through onNewIntent.
			this.performPushIntent(this.getIntent());
		}catch (Throwable e){
			Log.e("MobaGameMainActivity", "performPushIntent error" + e.toString());
		}
		{
			// "rank" lists the order of the keys in this report map.
			HashMap<String, String> data = new HashMap<String, String>();
			data.put("className", MobaGameMainActivityWithExtractor.class.toString());
			data.put("methodName", "onCreate");
			data.put("rank", "className,methodName");
			SDKReportClient.MUFSend("Java", data);
		}

		try {
			SDKReportClient.Init(getSharedPreferences("LaunchLog", 0),getResources().getAssets().open("version/android/version.xml"), mUnityLogTAG);
			SDKReportClient.SendLog("Enter Application");
		} catch (Throwable e){
			e.printStackTrace();
		}
		if(Utile.isDebug())
			Utile.LogDebug("MobaGameMainActivity", "MobaGameMainActivityWithExtractor created");

		// These fields are inherited; the waits are reset here so that only the branch taken below
		// turns them back on.
		mNeedWaitSplashFinished = true;
		mNeedExtratDataAndShowLoadingAnimation = false;
		mIsExtracting = false;
		mResourceTotalCount = 0;
		mResourceSucceededCount = 0;
		mResourceFailedCount = 0;

		int Il2cppVersion = 0;
		try {
			// A failed load, typically UnsatisfiedLinkError, marks the build as Mono; bIl2cpp
			// stays false and CheckCanStartUnity later skips the extraction checks.
			System.loadLibrary("il2cpp");
			Il2cppVersion = DeviceEnvironment.NativeGetIL2CPPVersion();
		} catch (Throwable e) {
			if(Utile.isDebug())
				Utile.LogError("MobaGameMainActivity", "onCreate, This is MONO version");
			bIl2cpp = false;
			SDKReportClient.SendError("JavaActivity LoadIL2CPP Error:" + e.toString());
		}
		if(Utile.isDebug())	
			Utile.LogDebug("MobaGameMainActivity", "onCreate, DeviceEnvironment.NativeGetIL2CPPVersion: " + Il2cppVersion);
 
		try {
			mNeedWaitExtrat = false;
			mNeedWaitPercentFinished = false;
			ActivityInstanceManager.SetupEnvironment(this);
			FileUtile.SetAssetManager(this.getAssets());

			// Must run first in this block: it sets Utile.kZ7RESOURCE_COUNT and Z7RESOURCE_NAME,
			// which the branch below and ExtractAll read.
			CheckResources();

			// Both flag files sit directly under the persistent assets path; they must be set
			// before the check calls below, which read them.
			mExtractorPath = DeviceEnvironment.GetPersistentAssetsDataPath() + "_extractor_" + "2019" + "_";
			mExtratorPath_XML = DeviceEnvironment.GetPersistentAssetsDataPath() + "_Copy_XML_" + "V1" + "_";

			CreateAssetsFolders();

			// Order matters: this call promotes ".new" files and may delete flags;
			// CheckIsFileDeleteed then checks the promoted files; only after both does the branch
			// below test the flag files.
			CheckNeedDeleteExtractorFlag();

			CheckIsFileDeleteed();

			TryToDeleteUnity4();

			boolean CanStartUnity = false;

			// A count of 0 means CheckResources found no Resources*.dat asset, so assets are
			// copied instead of unpacked from archive parts.
			if (Utile.kZ7RESOURCE_COUNT == 0) {
				SDKReportClient.SendError("Resources.dat NOT EXIST");
				String mPersistentAssetsDataPath = DeviceEnvironment.GetPersistentAssetsDataPath();
				String pathRealVersion =  mPersistentAssetsDataPath + "version/android/realversion.xml";
				File f2 = new File(pathRealVersion);
				File fxml = new File(mExtratorPath_XML);
				// The copy is skipped only when both the persistent realversion.xml and the
				// copy-XML flag exist.
				if(!f2.exists() || !fxml.exists())
				{
					if (Utile.isDebug())
						Log.e("MobaGameMainActivity", "Don't have xml, copy");
					
					// When libResources.so is available, copying runs on a background thread
					// behind the splash screen, and libResources.so is unpacked afterwards by
					// SetExtractorFinished.
					final File libFile = DynamicSOLoader.GetLibFile(this, "libResources.so");
					if(libFile != null){
						mNeedWaitSplashFinished = true;
						mNeedWaitExtrat = true;
						mNeedExtratDataAndShowLoadingAnimation = true;
						// SetExtractorFinished and OnExtractorFinished return at once unless this
						// is true, so it must be set before the worker starts.
						mIsExtracting = true;
						mIsPercentChecked = false;
						// No progress screen runs on this path, so nothing would end a percent wait.
						mNeedWaitPercentFinished = false;

						ShowSplashScreen("onCreate-libResources.so");
						try {
							Thread checkThread = new Thread(new Runnable() {
								public void run() {
									try {
										android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
									} catch (Throwable e) {}
									try {
										Thread.sleep(500);
									} catch (Exception e) {}

									// On success the waits are cleared and SetExtractorFinished
									// continues the chain; on failure only the no-space error is
									// shown and extraction state stays set.
									if(CopyUnityIL2CPPAssets("onCreate-run")) {
										mNeedWaitExtrat = false;
										mNeedWaitSplashFinished = false;
										SetExtractorFinished();
									} else {
										ShowNoSpaceError();
									}
								}
							});
							checkThread.start();
						} catch (Exception e) {
							Log.e("MobaGameMainActivity", "onCreate, Exception22: " + e.toString());
						}
			
						// Returning here skips the CanStartUnity decision; the game is loaded
						// later by OnExtractorFinished through LoadDexFromAPK.
						return;	
					} else {
						// Without libResources.so the copy runs synchronously on the UI thread,
						// and the launch version is stored right after the library copy.
						// CanStartUnity is set true even after a failed copy shows the no-space
						// error.
						if(CopyUnityIL2CPPAssets("onCreate")){
							long t1 = System.currentTimeMillis();
							DynamicSOLoader.CopyUnityIL2CPPLibResources(this);  
                            Utile.SetSharedPreferences(this, "__LastLaunchVersion__", GetRealversion());
							long t2 = System.currentTimeMillis();
							long time = (t2 - t1);
							Log.d("MobaGameMainActivity", "onCreate, CopyUnityIL2CPPLibResources, elapsed time: " + time + " milliseconds");
						} else {
							ShowNoSpaceError();
						}
						CanStartUnity = true;
					}
				}else{
					CanStartUnity = true;
				}

			} else {
				//已存在Resources2-1.dat之类
				File f = new File(mExtractorPath);

				try {
					if (f.exists())
					{
						if(Utile.isDebug())
							Utile.LogDebug("MobaGameMainActivity", "Don't need unzip Resources, because already did!");
						CanStartUnity = true;
					}
				} catch (Throwable e) {
				    try {
				        Log.e("MobaGameMainActivity", "onCreate, Exception: " + e.toString());
    				} catch (Throwable e2) {
    				    throw e2;
    				}
				    CanStartUnity = true;
				}
			}

			if(CanStartUnity) {
				mNeedWaitSplashFinished = false;
				LoadDexFromAPK("onCreate-canStartUnity");
			} else {
				// Extraction path: the inherited percent wait is turned on so the next step waits
				// for the progress bar to reach 100.
				mNeedWaitPercentFinished = true;
				ExtractAll("Extract With oncreate", true);
			}
		}catch (UnsatisfiedLinkError e0){
			if(Utile.isDebug())
				Utile.LogWarn("MobaGameMainActivity", "This is MONO version");
			SDKReportClient.SendError("onCreate 3:"+e0.toString());
			LoadDexFromAPK("onCreate-mono");
		}catch (Throwable e) {
			String exceptionMsg = e.toString();
			Log.e("MobaGameMainActivity", "onCreate, Throwable: " + exceptionMsg);
			SDKReportClient.SendError("onCreate 2:"+exceptionMsg);
			ShowErrorDialog(exceptionMsg);
		}
	}

	/**
	 * Copies the bundled libraries and UnityData through DynamicSOLoader, then copies
	 * realversion.xml to the persistent folder. It returns true only when both copies succeed; str
	 * only labels the log lines. The copy-XML flag is written last, so an interrupted copy leaves
	 * no flag and onCreate copies again next launch. A failure to write the flag is reported, but
	 * the method still returns true.
	 */
	private boolean CopyUnityIL2CPPAssets(String str) {
		if(str == null)
			str = "";
		try {
			long t1 = System.currentTimeMillis();
			if(DynamicSOLoader.CheckIfCopyUnityIL2CPPAssets(this, true))
			{
				Log.d("MobaGameMainActivity", "CopyUnityIL2CPPAssets, info: " + str + ", Copy comlibs & UnityData OK");

				String persistentAssetsDataPath = DeviceEnvironment.GetPersistentAssetsDataPath();
				if(Utils.CopyAsset(this.getAssets(), "version/android/realversion.xml", persistentAssetsDataPath + "version/android", "realversion.xml")) {
					try
					{
						File fxml = new File(mExtratorPath_XML);
						if (!fxml.exists())
						{
							// The flag is a one-byte file; only its existence is checked
							// elsewhere.
							fxml.createNewFile();
							FileOutputStream outputStream = new FileOutputStream(fxml, true);
							outputStream.write(1);
							outputStream.flush();
							outputStream.close();
						}
					} catch (Throwable e) {
						Log.e("MobaGameMainActivity", "CopyUnityIL2CPPAssets, info: " + str + ", Throwable 1: " + e.toString());
						SDKReportClient.SendError("CopyUnityIL2CPPAssets, info: " + str + ", Throwable 1: " + e.toString());
					}
				} else {
					Log.e("MobaGameMainActivity", "CopyUnityIL2CPPAssets, info: " + str + ", Copy realversion failed");
					SDKReportClient.SendError("CopyUnityIL2CPPAssets, info: " + str + ", Copy realversion failed");
					return false;
				}
			} else {
				Log.e("MobaGameMainActivity", "CopyUnityIL2CPPAssets, info: " + str + ", Copy comlibs & UnityData failed");
				SDKReportClient.SendError("CopyUnityIL2CPPAssets, info: " + str + ", Copy comlibs & UnityData failed");
				return false;
			}
			long t2 = System.currentTimeMillis();
			long time = (t2 - t1);
			Log.d("MobaGameMainActivity", "CopyUnityIL2CPPAssets, info: " + str + ", elapsed time: " + time + " milliseconds");
			return true;
		} catch (Throwable e) {
			Log.e("MobaGameMainActivity", "CopyUnityIL2CPPAssets, info: " + str + ", Throwable: " + e.toString());
			SDKReportClient.SendError("CopyUnityIL2CPPAssets, info: " + str + ", Throwable: " + e.toString());
			return false;
		}
	}

	/**
	 * Picks the first resource archive present in the assets and records how many parts it has:
	 * Resources.dat is 1 part, Resources2-1.dat 2 parts, Resources4-1.dat 4 and Resources8-1.dat
	 * 8. The stored name is always the first part, from which ExtractAll derives the others. When
	 * none is present both statics are left as they were.
	 */
	private void CheckResources() {
		if (FileUtile.IsFileExist("Resources.dat")) {
			Utile.kZ7RESOURCE_COUNT = 1;
			Utile.Z7RESOURCE_NAME = "Resources.dat";
		} else if (FileUtile.IsFileExist("Resources2-1.dat")) {
			Utile.kZ7RESOURCE_COUNT = 2;
			Utile.Z7RESOURCE_NAME = "Resources2-1.dat";
		} else if (FileUtile.IsFileExist("Resources4-1.dat")) {
			Utile.kZ7RESOURCE_COUNT = 4;
			Utile.Z7RESOURCE_NAME = "Resources4-1.dat";
		} else if (FileUtile.IsFileExist("Resources8-1.dat")) {
			Utile.kZ7RESOURCE_COUNT = 8;
			Utile.Z7RESOURCE_NAME = "Resources8-1.dat";
		}
	}

	/**
	 * Starts unpacking every archive part and libResources.so into the persistent assets folder
	 * through SevenZipManager. It resets all progress state and shows the extract screen, and the
	 * task callbacks on this activity finish the job. isNew is not read.
	 */
	private void ExtractAll(String info, boolean isNew){
        if (info == null || info.isEmpty())
            info = "Extract With";

        // A second call during an extraction is ignored, so at most one set of tasks is queued at
        // a time.
        if (mIsExtracting) {
            Log.w("MobaGameMainActivity", "extractAll, info: " + info + ", extracting...");
            return;
        }

        try {
            // Any earlier progress runnable is cancelled and the handler cleared, because
            // showExtractScreen does nothing while mExtractHandler is non-null.
            if (mExtractHandler != null && mExtractRunnable != null) {
                Log.w("MobaGameMainActivity", "extractAll, info: " + info + ", ExtractHandler is not null");
                mExtractHandler.removeCallbacks(mExtractRunnable);
            }
            mExtractHandler = null;
            mExtractRunnable = null;
        } catch (Throwable e) {}

		showExtractScreen();
		mNeedWaitExtrat = true;
		mNeedExtratDataAndShowLoadingAnimation = true;
		mIsExtracting = true;
		mExtractRealPercent = 0;
		mExtractFakePercent = 0;
		mResourceTotalCount = 0;
		mResourceSucceededCount = 0;
		mResourceFailedCount = 0;
		mTargetPercent = 0;
		mIsPercentChecked = false;
		mNeedWaitPercentFinished = true;

		LoadDexFromAPK("ExtractAll");

		//reset...
		Utile.SetSharedPreferences(this, "__Extracted_Result__", "", true);

		mBeginExtractTime = System.currentTimeMillis();

        // 16 MiB, split evenly between the parts and handed to each task as its memory argument: 4
        // parts give 4194304 each.
        long memory = 16777216L;

		if(Utile.kZ7RESOURCE_COUNT > 0) {
			memory = (16777216L / Utile.kZ7RESOURCE_COUNT);
		}

		// Registers this activity, with the current thread's Looper, as the receiver of the task
		// callbacks.
		SevenZipManager.getInstance().setHandlerCallback(Looper.myLooper(), this);

		// Part names come from replacing "<count>-1" with "<count>-<i>": with 4 parts,
		// Resources4-1.dat yields Resources4-1.dat to Resources4-4.dat. For the single
		// Resources.dat there is no "1-1" to replace, so its name is used unchanged.
		String startStr = Utile.kZ7RESOURCE_COUNT +"-1";

		try {
			for (int i = 1; i <= Utile.kZ7RESOURCE_COUNT; i++) {
				mResourceTotalCount++;
				String name = Utile.Z7RESOURCE_NAME.replace(startStr, Utile.kZ7RESOURCE_COUNT + "-" + i);
				try {
					float v = FileUtile.GetFileSize(name) * 1.0f / 1024 / 1024;
					double unzipSize = Math.ceil(v);
				} catch (Throwable e) {
					Log.e("MobaGameMainActivity", info + ", Extract Resources.dat GetFileSize, Throwable: " + e.toString());
				}

				// Task ids run from 1 to the part count, and the destination is the shared
				// persistent path field.
				SevenZipManager.getInstance().addAssetTask(i, this.getAssets(), name, mPersistentAssetsDataPath, memory);
			}

		} catch (Throwable e) {
			String msg = info + ", Extract Resources.dat, Throwable: " + e.toString();
			Log.e("MobaGameMainActivity", msg);
			SDKReportClient.SendError(msg);
		}

		// libResources.so is also unpacked as an archive. It is taken from the native library
		// folder, or else copied out of the APK, first through a jar URL and then through ZipFile.
		try{
			ApplicationInfo applicationInfo = getApplicationContext().getApplicationInfo();
			if(applicationInfo != null){
				if (applicationInfo.nativeLibraryDir != null && !applicationInfo.nativeLibraryDir.isEmpty()) {
					File libFile = new File(applicationInfo.nativeLibraryDir, "libResources.so");
					if(!libFile.exists()) {
						Log.d("MobaGameMainActivity", "libResources.so, file not exists: ");
						// zip 解压so方式
						String name = extractFromJarFile();
						if (TextUtils.isEmpty(name)) {
							name = extractFromZipFile();
						}

						if(!TextUtils.isEmpty(name)) {
							libFile = new File(name);
						}
					}
					if(libFile.exists()){
						Log.d("MobaGameMainActivity", "libResources.so, file exists: ");
						try {
							float v = libFile.length() * 1.0f / 1024 / 1024;
							double unzipSize = Math.ceil(v);
						} catch (Throwable e) {
							Log.e("MobaGameMainActivity", info + ", Extract libResources.so GetFileSize, Throwable: " + e.toString());
						}

						// The library task takes the next id after the parts, e.g. id 5 after 4
						// parts, and is counted in the total that CheckAllExtractFinished waits
						// for.
						mResourceTotalCount++;

						SevenZipManager.getInstance().addFileTask(mResourceTotalCount,
								libFile.getAbsolutePath(),
								mPersistentAssetsDataPath,
								memory);

					}else{
						Log.d("MobaGameMainActivity", info + ", " + "libResources.so" + " is not exists in path: " + libFile.getAbsolutePath());
					}
				} else {
					String msg = info + ", " + "Extract libResources.so, nativeLibraryDir is null or empty";
					Log.e("MobaGameMainActivity", msg);
					SDKReportClient.SendError(msg);
				}
			} else {
				String msg = info + ", " + "Extract libResources.so, applicationInfo is null";
				Log.e("MobaGameMainActivity", msg);
				SDKReportClient.SendError(msg);
			}
		} catch (Throwable e) {
			String msg = info + ", Extract libResources.so, Throwable: " + e.toString();
			Log.e("MobaGameMainActivity", msg);
			SDKReportClient.SendError(msg);
		}
	}


	/**
	 * Finds the path of libResources.so by calling the class loader's findLibrary("Resources")
	 * through reflection. Up to API 29 that path is returned as is. On newer versions a path
	 * containing "!" points inside a split APK, and when that APK's install root no longer exists
	 * the path is rebuilt under the folder above nativeLibraryDir. Returns null when findLibrary
	 * gives null; after an exception it returns whatever value the path had reached.
	 */
	private String getResourcesPath() {
		String res = null;
		try {
			ClassLoader loader = MobaGameMainActivityWithExtractor.class.getClassLoader();
			Method method = loader.getClass().getMethod("findLibrary", String.class);
			method.setAccessible(true);
			res = (String)method.invoke(loader, "Resources");
			if(res == null){
				Log.e("MobaGameMainActivity","MobaGameMainActivity, getResourcesPath, path is null");
				return null;
			}
			if(Build.VERSION.SDK_INT <= 29){
				return res;
			}else if (!res.contains("!")){
				String msg = "MobaGameMainActivity, getResourcesPath, ! not found in path. " + res;
				Log.e("MobaGameMainActivity", msg);
				SDKReportClient.SendError(msg);
				return res;
			}
			//the library path lies inside a split apk: <install root>/split_config.<abi>.apk!/lib/...
			int idx = res.lastIndexOf("/split_config.");
			if(idx < 0){
				String msg = "MobaGameMainActivity, getResourcesPath, /split_config. not found in path";
				Log.e("MobaGameMainActivity", msg);
				SDKReportClient.SendError(msg);
				return res;
			}
			String installRoot = res.substring(0, idx);
			if(new File(installRoot).exists()){
				String msg = "MobaGameMainActivity, getResourcesPath, install Root:" + installRoot;
				Log.e("MobaGameMainActivity", msg);
				return res;
			}
			//get install path
			String nativeLibraryDir = this.getApplicationInfo().nativeLibraryDir;
			// Example: nativeLibraryDir "<root>/lib/arm64" gives installPath "<root>", and the
			// part from "/split_config." onward is appended to it. The rebuilt path is kept only
			// when the APK before "!/lib/" exists; otherwise the reported path is restored.
			if(nativeLibraryDir != null && !nativeLibraryDir.contains(installRoot)){
				//there is two layers
			    //nativeLibraryDir is : <install path>/lib/<abi>
				String installPath = new File(nativeLibraryDir).getParentFile().getParentFile().getAbsolutePath();
				String newPath = installPath + res.substring(idx);
				String oldPath = res;
				res = newPath;
				Log.d("MobaGameMainActivity", "getResourcesPath, new path:" + newPath);
				idx = newPath.lastIndexOf("!/lib/");
				String checkPath = newPath.substring(0, idx);
				if(new File(checkPath).exists()){
					Log.e("MobaGameMainActivity", "MobaGameMainActivity, getResourcesPath, done");
				}else{
					String msg = "MobaGameMainActivity, getResourcesPath, new path not exists. " + newPath;
					Log.e("MobaGameMainActivity", msg);
					SDKReportClient.SendError(msg);
					res = oldPath;
				}
			}
		}catch (Exception e){
			String msg = "getResourcesPath, Exception:" + e;
			Log.d("MobaGameMainActivity", msg);
			SDKReportClient.SendError(msg);
		}
		return res;
	}

	/**
	 * Copies libResources.so out of the APK with ZipFile: the APK path is the part of the library
	 * path before the last "!", and the first entry whose name ends with libResources.so is
	 * written through writeStream2Dat. Returns the written file's path, or null when no path, no
	 * APK, no entry or no copy results.
	 */
	private String extractFromZipFile(){
		ZipEntry soEntry = null;
		String res = null;
		String path = null;
		try{
			String fullpath =  getResourcesPath();
			// A null path from getResourcesPath or one without "!" throws here; the catch leaves
			// path null and the method returns null.
			path = fullpath.substring(0, fullpath.lastIndexOf("!"));
		}catch (Exception e){
			String msg = "MobaGameMainActivity, extractFromZipFile, find apk, Exception: " + e.toString();
			Log.e("MobaGameMainActivity", msg);
			SDKReportClient.SendError(msg);
		}

		if(TextUtils.isEmpty(path)){
			return null;
		}

		ZipFile zipFile = null;
		try {
			zipFile = new ZipFile(path);
			Enumeration<?> entries = zipFile.entries();
			if (entries != null) {
				while (entries.hasMoreElements()) {
					ZipEntry zipEntry = (ZipEntry) entries.nextElement();
					if (zipEntry.getName().endsWith("libResources.so")) {
						soEntry = zipEntry;
						break;
					}
				}
			} else {
				return null;
			}
		}catch (Exception e){
			String msg = "MobaGameMainActivity, extractFromZipFile, find Resources Exception: " + e.toString();
			Log.e("MobaGameMainActivity", msg);
			SDKReportClient.SendError(msg);
		}
		// The zip is closed on every return path after it has been opened.
		if(soEntry == null){
			try { if (zipFile != null) zipFile.close(); } catch (Exception e) {}
			return null;
		}

		try{
			InputStream is = zipFile.getInputStream(soEntry);
			res = writeStream2Dat(is, "extractFromZipFile");
			if(TextUtils.isEmpty(res)){
				res = null;
			}
		}catch (Exception e){
			String msg = "MobaGameMainActivity, extractFromZipFile, find Resources Exception: " + e.toString();
			Log.e("MobaGameMainActivity", msg);
			SDKReportClient.SendError(msg);
		}
		try { zipFile.close(); } catch (Exception e) {}
		return res;
	}

	/**
	 * Reads libResources.so through a jar: URL built from the library path, whose "apk!/entry"
	 * form names the entry inside the APK. Returns the written file's path, or null when the
	 * stream cannot be opened or the copy fails.
	 */
	private String extractFromJarFile(){
		String res = null;
		try{
			String urlStr = "jar:file://" + getResourcesPath();
			InputStream is = null;
			try{
				URL url = new URL(urlStr);
				URLConnection urlConnection = url.openConnection();
				is = urlConnection.getInputStream();
			}catch (Exception e){
				String msg = "MobaGameMainActivity, extractFromJarFile, OpenInputStream, Exception: " + e.toString();
				Log.e("MobaGameMainActivity", msg);
				SDKReportClient.SendError(msg);
			}

			// A failed open leaves is null, which writeStream2Dat turns into a null result.
			res = writeStream2Dat(is, "extractFromJarFile");
			if(TextUtils.isEmpty(res)){
				res = null;
			}
		}catch (Exception e){
			String msg = "MobaGameMainActivity, extractFromJarFile, a, Exception: " + e.toString();
			Log.e("MobaGameMainActivity", msg);
			SDKReportClient.SendError(msg);
		}
		return res;
	}

	/**
	 * Writes the stream to DynamicSOLoader's app library path for "libResources" and returns that
	 * path only after the whole stream is copied. Any existing target is deleted first, so the
	 * file never keeps older content. On a copy error null is returned and the partly written file
	 * stays. All streams, including the caller's, are closed here.
	 */
	private String writeStream2Dat(InputStream is, String info){
		String res = null;
		if(is == null){
			return null;
		}
		String path = DynamicSOLoader.GetApplibPath(this,"libResources");
		File target = new File(path);
		if(target.exists()){
			target.delete();
		}

		BufferedOutputStream output = null;
		BufferedInputStream input = null;
		try {
			input = new BufferedInputStream(is);
			output = new BufferedOutputStream(new FileOutputStream(target));
			byte data[] = new byte[8 * 1024];
			int count;
			while ((count = input.read(data)) != -1) {
				output.write(data, 0, count);
			}
			output.flush();
			res = path;
		} catch (Exception e) {
			String msg = "MobaGameMainActivity, "
					+ String.format("writeStream2Dat, from:%s, Exception:%s", info, e.toString());
			Log.e("MobaGameMainActivity", msg);
			SDKReportClient.SendError(msg);
		}

		if (output != null) {
			try {
				output.close();
			} catch (Exception e) {
				Log.e("MobaGameMainActivity", String.format("writeStream2Dat, from:%s, close bos, Exception:%s", info, e.toString()));
			}
		}
		if (input != null) {
			try {
				input.close();
			} catch (Exception e) {
				Log.e("MobaGameMainActivity", String.format("writeStream2Dat, from:%s, close bis, Exception:%s", info, e.toString()));
			}
		}
		if (is != null) {
			try {
				is.close();
			} catch (Exception e) {
				Log.e("MobaGameMainActivity", String.format("writeStream2Dat, from:%s, close is, Exception:%s", info, e.toString()));
			}
		}

		return res;
	}

	/**
	 * Separate locks for the failure and success counters, which are updated from task callbacks.
	 */
	private ReentrantLock mExtractFailedLock = new ReentrantLock();
	private ReentrantLock mExtractSucceededLock = new ReentrantLock();

	/**
	 * Called after every task outcome; it acts only when succeeded plus failed reaches
	 * mResourceTotalCount, e.g. 4 of 5 returns and the fifth proceeds. Any failure shows the
	 * no-space error and writes nothing. Otherwise the UI thread copies realversion.xml, rewrites
	 * the _extractor_ flag, records the result, version and unzip time, and writes onceflag.dat. A
	 * background thread then clears the extraction state and sets the real percent to 100, which
	 * lets the progress runnable finish.
	 */
	private void CheckAllExtractFinished() {
		mExtractSucceededLock.lock();
		// Each counter is copied under its own lock, so the sum below uses a consistent value of
		// each.
		int succeededCount = mResourceSucceededCount;
		mExtractSucceededLock.unlock();
		mExtractFailedLock.lock();
		int failedCount = mResourceFailedCount;
		mExtractFailedLock.unlock();
		if (Utile.isDebug())
			Log.d("MobaGameMainActivity", "CheckAllExtractFinished, "+ succeededCount +" + "+ failedCount + "/" + mResourceTotalCount);

		if( (succeededCount + failedCount) < mResourceTotalCount)
			return;

		if(failedCount > 0) {
			ShowNoSpaceError();
			return;
		}

        try
        {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try
                    {
                        boolean isFinishFailed = false;
                        if (!Utils.CopyAsset(MobaGameMainActivityWithExtractor.this.getAssets(), "version/android/realversion.xml", mPersistentAssetsDataPath + "version/android", "realversion.xml")) {
                            isFinishFailed = true;
                            ShowNoSpaceError();
                        }
                        try {
                            // The flag is deleted and recreated as a fresh one-byte file;
                            // CheckCanStartUnity and onCreate only test its existence.
                            File f = new File(mExtractorPath);
                            try {
                                if (f.exists()) {
                                    f.delete();
                                }
                            } catch (Throwable throwable) {
                            }
                            f.createNewFile();

                            FileOutputStream outputStream = new FileOutputStream(f, true);
                            outputStream.write(1);
                            outputStream.flush();
                            outputStream.close();

                            if (com.privotix.unityplugin.Utile.isDebug()) {
                                Log.d("MobaGameMainActivity", "Extract Stop, write _extractor_: " + mExtractorPath);
                            }
                        } catch (Throwable ee) {
                            String msg = "MobaGameMainActivity, CheckAllExtractFinished, write extrator Throwable: " + ee.toString();
                            Log.e("MobaGameMainActivity", msg);
                            SDKReportClient.SendError(msg);
                            ShowNoSpaceError();
                            isFinishFailed = true;
                        }

                        // When realversion.xml or the flag could not be written, the flag is
                        // removed again, so the next launch extracts instead of starting on
                        // incomplete data.
                        if (isFinishFailed) {
                            try {
                                File f = new File(mExtractorPath);
                                if (f.exists()) {
                                    f.delete();
                                }
                            } catch (Throwable throwable) {
                            }
                            return;
                        }

                        // "0" marks a finished extraction; ExtractAll resets this key to "" when
                        // the next extraction starts.
                        Utile.SetSharedPreferences(MobaGameMainActivityWithExtractor.this, "__Extracted_Result__", "0", true);

                        // Storing the APK's version here is what ends the repeated version-change
                        // cleanup in CheckNeedDeleteExtractorFlag.
                        Utile.SetSharedPreferences(MobaGameMainActivityWithExtractor.this, "__LastLaunchVersion__", GetRealversion());

                        try {
                            File fonceflag = new File(mPersistentAssetsDataPath + "/onceflag.dat");
                            if (fonceflag.exists())
                            {
                                fonceflag.delete();
                            }

                            fonceflag.createNewFile();
                            FileOutputStream outputStream = new FileOutputStream(fonceflag, true);
                            outputStream.write(1);
                            outputStream.flush();
                            outputStream.close();
                        }catch(Throwable ee){
                            String msg = "MobaGameMainActivity, CheckAllExtractFinished, write onceflag Throwable: " + ee.toString();
                            Log.e("MobaGameMainActivity", msg);
                            SDKReportClient.SendError(msg);
                        }

                        mEndExtractTime = System.currentTimeMillis();
						// Stored in seconds: a time of 1700000000123 ms is saved as 1700000000.
						Utile.SetUnzipTimestamp(MobaGameMainActivityWithExtractor.this, (mEndExtractTime / 1000));
                        Thread checkThread = new Thread(new Runnable() {
                            public void run() {
                                if (Utile.isDebug())
                                    Utile.LogDebug("MobaGameMainActivity", "set mTargetPercent to 100");
                                mIsPercentChecked = false;
                                mIsExtracting = false;

                                mResourceTotalCount = 0;
                                mResourceSucceededCount = 0;
                                mResourceFailedCount = 0;

                                mNeedWaitExtrat = false;
                                mNeedExtratDataAndShowLoadingAnimation = false;
                                // Setting the real percent to 100 lets the progress runnable add
                                // 20 per tick and reach a displayed 100, which then calls
                                // CheckNextLoadStep.
                                mTargetPercent = 100;
                                mExtractRealPercent = 100;
                            }
                        });
                        checkThread.setName("MobaGameMainActivityCheckReport");
                        checkThread.start();
                    } catch (Throwable e) {
                        String msg = "MobaGameMainActivity, CheckAllExtractFinished, 2 Throwable: " + e.toString();
                        Log.e("MobaGameMainActivity", msg);
                        SDKReportClient.SendError(msg);
                        ShowNoSpaceError();
                    }
                    try
                    {
                        // When the app is in the background, a local notification is queued, with
                        // string resources for its text and fixed fallbacks when they are missing.
                        if (!Utile.isAppInForeground(MobaGameMainActivityWithExtractor.this, getPackageName()))
                        {
                            String pkgName = getPackageName();
                            Context context = MobaGameMainActivityWithExtractor.this;
                            Log.d("MobaGameMainActivity", "CheckAllExtractFinished, create background push notification");
                            PushNotification.getInstance().init(MobaGameMainActivityWithExtractor.this);
                            HashMap<String, String> notification = new HashMap<String, String>();
                            notification.put("name", "99");

                            try
                            {
                                int id = context.getResources().getIdentifier("app_name", "string", pkgName);
                                notification.put("title", context.getResources().getString(id));
                            }
                            catch (Throwable e)
                            {
                                notification.put("title", "Mobile Legends: Bang Bang");
                            }

                            try
                            {
                                int id = context.getResources().getIdentifier("resource_unpack_finished_push", "string",
                                        pkgName);
                                notification.put("body", context.getResources().getString(id));
                            }
                            catch (Throwable e)
                            {
                                notification.put("body", "Resources extract completed. Log in the game now!>>>");
                            }

                            notification.put("delay", "1");
                            notification.put("repeat", "false");
                            notification.put("priority", "2");
                            notification.put("sound", "");
                            notification.put("badge", "1");
                            PushNotifacationManager.AddPush(notification);
                        }
                    }
                    catch (Throwable e)
                    {
                        String msg = "MobaGameMainActivity, CheckAllExtractFinished, create background push notification Throwable: " + e.toString();
                        Log.e("MobaGameMainActivity", msg);
                        SDKReportClient.SendError(msg);
                    }
                }
            });
        } catch (Throwable e) {
            String msg = "MobaGameMainActivity, CheckAllExtractFinished, 1 Throwable: " + e.toString();
            Log.e("MobaGameMainActivity", msg);
            SDKReportClient.SendError(msg);
            ShowNoSpaceError();
        }
    }

    /**
     * Has no body; the completion total is mResourceTotalCount, counted in ExtractAll.
     */
    public void SetExtractTotalCount(int total) {
    }

    /**
     * Logs and reports the message and shows the no-space error; extraction flags and state are
     * left unchanged.
     */
    public void SetExtractorError(String errorMsg) {
        Log.e("MobaGameMainActivity", "SetExtractorError: " + errorMsg);
        SDKReportClient.SendError("Extract Error:"+errorMsg);
        ShowNoSpaceError();
    }

    /**
     * Has no body; progress comes from onSevenZipTaskSetProgress instead.
     */
    public void SetExtractorProgress(String progress) {
    }

    /**
     * Finishes the asset-copy path started in onCreate. It acts only while mIsExtracting is set.
     * When libResources.so is found it is unpacked into the persistent folder on a low-priority
     * thread, and OnExtractorFinished runs after success and also after an error, once the error
     * is shown. Without the library OnExtractorFinished is called directly.
     */
    public void SetExtractorFinished() {
        if (!mIsExtracting)
            return;

        Log.d("MobaGameMainActivity", "SetExtractorFinished");

        {
            final File libFile = DynamicSOLoader.GetLibFile(this, "libResources.so");
            if(libFile != null){
                try {
                    Thread waitThread = new Thread(new Runnable() {
                        public void run() {
                            try {
                                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                            } catch (Throwable e) {}

                            // t0 is captured by the callback to log how long the unpack took.
                            long t0 = System.currentTimeMillis();
                            String persistentAssetsDataPath = DeviceEnvironment.GetPersistentAssetsDataPath();
                            String from = libFile.getAbsolutePath();
                            SDKReportClient.SendError("SetExtractorFinished, unzip: libResources.so");
                            Z7Extractor.JavaExtractFile(from, persistentAssetsDataPath, new IExtractCallback() {
                                public void onStart() {
                                    if (Utile.isDebug())
                                        Utile.LogDebug("MobaGameMainActivity", "SetExtractorFinished, unzip libResources.so, onStart");
                                    SDKReportClient.SendError("SetExtractorFinished, unzip callback, onStart");
                                }
                                public void onGetFileNum(int fileNum) {
                                    if (Utile.isDebug())
                                        Utile.LogDebug("MobaGameMainActivity", "SetExtractorFinished, unzip libResources.so, onGetFileNum, fileNum: " + fileNum);
                                }
                                public void onProgress(String fileName, long size) {
                                    if (Utile.isDebug())
                                        Utile.LogDebug("MobaGameMainActivity", "SetExtractorFinished, unzip libResources.so, onProgress, fileName: " + fileName + ", size: " + size);
                                }
                                public void onError(final int errorCode, final String message) {
                                    if (Utile.isDebug())
                                        Utile.LogError("MobaGameMainActivity", "SetExtractorFinished, unzip libResources.so, onError: " + errorCode + ", message: " + message);
                                    SDKReportClient.SendError("SetExtractorFinished, unzip callback, onError: " + errorCode + ", message: " + message);
                                    SetExtractorError(message);
                                    OnExtractorFinished();
                                }
                                public void onSucceed() {
                                    if (Utile.isDebug()) {
                                        Utile.LogDebug("MobaGameMainActivity", "SetExtractorFinished, unzip libResources.so, onSucceed");
                                    }

                                    long t1 = System.currentTimeMillis();
                                    long time = (t1 - t0);

                                    if (Utile.isDebug()) {
                                        Utile.LogDebug("MobaGameMainActivity", "SetExtractorFinished, unzip libResources.so, elapsed time: " + time + " milliseconds, from: " + from);
                                    }

                                    SDKReportClient.SendError("SetExtractorFinished, unzip callback, onSucceed");
                                    OnExtractorFinished();
                                }
                            });
                        }
                    });
                    waitThread.start();
                } catch (Throwable e2) {
                    if (Utile.isDebug())
                        Utile.LogError("MobaGameMainActivity", "SetExtractorFinished, unzip 2, Throwable: " + e2.toString());
                    SDKReportClient.SendError("SetExtractorFinished, unzip 2, Throwable: " + e2.toString());
                    // If the thread cannot even be started, finishing still goes ahead so the
                    // launch does not stall.
                    OnExtractorFinished();
                }
                return;
            }
        }

        OnExtractorFinished();
    }
    /**
     * Ends the copy path on the UI thread. It clears the extraction state and writes the
     * _extractor_ flag and onceflag.dat, each as a one-byte file. It copies realversion.xml,
     * queues a notification when the app is in the background, and finally loads the game through
     * LoadDexFromAPK. Each write failure shows the no-space error but does not stop the later
     * steps.
     */
    private void OnExtractorFinished() {
        if (!mIsExtracting)
            return;

        Log.d("MobaGameMainActivity", "OnExtractorFinished");

        // The path is read once here so the UI-thread runnable uses the same value.
        final String rwPath = DeviceEnvironment.GetPersistentAssetsDataPath();
        try {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mIsPercentChecked = false;
                    mIsExtracting = false;

                    mNeedWaitExtrat = false;
                    mNeedExtratDataAndShowLoadingAnimation = false;
                    if (Utile.isDebug())
                        Utile.LogDebug("MobaGameMainActivity", "set mTargetPercent to 100");
                    mTargetPercent = 100;

                    try {
                        try {
                            File f = new File(mExtractorPath);
                            f.createNewFile();

                            FileOutputStream outputStream = new FileOutputStream(f, true);
                            outputStream.write(1);
                            outputStream.flush();
                            outputStream.close();

                            Log.d("MobaGameMainActivity", "OnExtractorFinished, write _extractor_");

                        } catch (Throwable e) {
                            Log.e("MobaGameMainActivity", "OnExtractorFinished, write _extractor_ Throwable: " + e.toString());
                            SDKReportClient.SendError("OnExtractorFinished, write _extractor_ Throwable: "+e.toString());
                            ShowNoSpaceError();
                        }

                        try {
                            File fonceflag = new File(rwPath +"/onceflag.dat");
                            fonceflag.createNewFile();
                            FileOutputStream outputStream = new FileOutputStream(fonceflag, true);
                            outputStream.write(1);
                            outputStream.flush();
                            outputStream.close();

                            Log.d("MobaGameMainActivity", "OnExtractorFinished, write onceflag");
                        }catch(Throwable e){
                            Log.e("MobaGameMainActivity", "OnExtractorFinished, write onceflag Throwable: " + e.toString());
                            SDKReportClient.SendError("OnExtractorFinished, write onceflag Throwable: "+e.toString());
                            ShowNoSpaceError();
                        }

                        Log.d("MobaGameMainActivity", "OnExtractorFinished, Copy realversion ...");
                        if(!Utils.CopyAsset(MobaGameMainActivityWithExtractor.this.getAssets(), "version/android/realversion.xml", rwPath + "version/android", "realversion.xml")){
                            Log.e("MobaGameMainActivity", "OnExtractorFinished, Copy realversion failed");
                            SDKReportClient.SendError("OnExtractorFinished, Copy realversion failed");
                            ShowNoSpaceError();
                        }

                        Log.d("MobaGameMainActivity", "OnExtractorFinished, Extract Over");
                        SDKReportClient.SendError("Extract Over");

                    } catch (Throwable e) {
                        Log.e("MobaGameMainActivity", "OnExtractorFinished, Throwable 1: " + e.toString());
                        SDKReportClient.SendError("OnExtractorFinished, Throwable: "+e.toString());
                        ShowNoSpaceError();
                    }

                    try{
                        if(!Utile.isAppInForeground(MobaGameMainActivityWithExtractor.this,getPackageName())) {
                            String pkgName = getPackageName();
                            Context context = MobaGameMainActivityWithExtractor.this;
                            if(Utile.isDebug())
                                Utile.LogWarn("MobaGameMainActivity", "extractor finished, create background push notification");
                            PushNotification.getInstance().init(MobaGameMainActivityWithExtractor.this);
                            HashMap<String, String> notification = new HashMap<String, String>();
                            notification.put("name", "99");
                            try {
                                int id = context.getResources().getIdentifier("app_name","string", pkgName);
                                notification.put("title", context.getResources().getString(id));
                            }catch (Throwable e){
                                notification.put("title", "Mobile Legends: Bang Bang");
                            }
                            try {
                                int id = context.getResources().getIdentifier("resource_unpack_finished_push", "string", pkgName);
                                notification.put("body", context.getResources().getString(id));
                            }catch (Throwable e){
                                notification.put("body", "Resources extract completed. Log in the game now!>>>");
                            }
                            notification.put("delay", "1");
                            notification.put("repeat", "false");
                            notification.put("priority", "2");
                            notification.put("sound", "");
                            notification.put("badge", "1");
                            PushNotifacationManager.AddPush(notification);
                        }
                    }catch (Throwable e){
                        if(Utile.isDebug())
                            Utile.LogError("MobaGameMainActivity", "Throwable at background push notification: " + e.toString());
                        SDKReportClient.SendError("Throwable at background push notification: " + e.toString());
                    }

                    // Runs last, after all files are written, so the next stage sees the flag
                    // files in place.
                    LoadDexFromAPK("OnExtractorFinished");
                }
            });
        } catch (Throwable e) {
            Log.e("MobaGameMainActivity", "OnExtractorFinished, Throwable: " + e.toString());
            SDKReportClient.SendError("OnExtractorFinished, Throwable: "+e.toString());
            ShowErrorDialog(e.toString());
        }
    }

    @Override
    public void onAnimationEnd(Animation arg0) {
    }

    /**
     * Plays the position_animation animator on the view with the given id after delay
     * milliseconds. new Handler() binds to the calling thread's Looper, so the caller must be on a
     * thread that has one.
     */
    void PostDelayAnimation(int iResourceID, int delay) {
        Handler handler = new Handler();
        final int iID = iResourceID;
        handler.postDelayed(new Runnable() {
            public void run() {
                Animator set = AnimatorInflater.loadAnimator(MobaGameMainActivityWithExtractor.this, R.anim.position_animation);
                ImageView view = (ImageView)findViewById(iID);
                set.setTarget(view);
                set.start();
            }}, delay);
    }


    /**
     * Only views whose layout params support margins are changed; for any other view the call does
     * nothing.
     */
    public static void setMargins(View view, int left, int top, int right, int bottom) {
        if (view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            p.setMargins(left, top, right, bottom);
            view.requestLayout();
        }
    }

    @Override
    public void onAnimationRepeat(Animation arg0) {
    }

    @Override
    public void onAnimationStart(Animation arg0) {
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    protected int mWidthPixels = 0;
    protected int mHeightPixels = 0;
    protected float mDensity = 0;
    protected int mScreenWidth = 0;

    /**
     * Stores the display size in pixels and density, and the width in density-independent units,
     * truncated. Example: 1080 px at density 2.75 gives (int) 392.7 = 392. On failure all four
     * fields keep their previous values.
     */
    protected void InitScreenWidth() {
        try {
            WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            DisplayMetrics outMetrics = new DisplayMetrics();
            wm.getDefaultDisplay().getMetrics(outMetrics);
            mWidthPixels = outMetrics.widthPixels;
            mHeightPixels = outMetrics.heightPixels;
            mDensity = outMetrics.density;
            mScreenWidth = (int) (mWidthPixels / mDensity);
        } catch (Throwable e) {
            Log.e("MobaGameMainActivity", "InitScreenWidth, Throwable: " + e.toString());
        }
    }

    /**
     * Each time the window regains focus, immersive mode is reapplied and checkStartUnity
     * re-checks the extracted data; losing focus changes nothing here.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        try {
            if (hasFocus) {
                checkThemeAndDismissSystemBar("onWindowFocusChanged");

                checkStartUnity("onWindowFocusChanged");
            }

            super.onWindowFocusChanged(hasFocus);
        } catch (Throwable e) {
            String msg = "MobaGameMainActivity, onWindowFocusChanged, Throwable: " + e.toString();
            Log.e("MobaGameMainActivity", msg);
            SDKReportClient.SendError(msg);
        }
    }

    /**
     * mThemeStyle is inherited; the theme is set again before the system bars are hidden.
     */
    private void checkThemeAndDismissSystemBar(final String info) {
        try {
            setTheme(mThemeStyle);

            dismissSystemBar(info, true);
        } catch (Throwable e) {
            Log.e("MobaGameMainActivity", "checkThemeAndDismissSystemBar, Throwable: " + e.toString());
        }
    }

    /**
     * Combination that hides the status and navigation bars, lets them reappear only temporarily
     * on swipe (sticky immersive), and lays content out under them.
     */
    private int getNewSystemUiVisibility() {
        return View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;
    }

    /**
     * Applies the immersive flags from getNewSystemUiVisibility. Below API 19, where sticky
     * immersive mode first appeared, it returns without change. With needSet true the flags are
     * cleared to 0 first and then always set again; with needSet false they are set only when they
     * differ from the current value.
     */
    private void dismissSystemBar(String info, boolean needSet) {
        if (AndroidUtile.getAndroidVersionCode() < 19)
            return;

        try {
            if (info == null)
                info = "null";

            if (AppInfo.isDebugMode())
                Log.d("MobaGameMainActivity", "dismissSystemBar, from: " + info + ", forceSet: " + needSet);

            if (needSet) {
                getWindow().getDecorView().setSystemUiVisibility(0);
            }

            final int oldSystemUiVisibility = getWindow().getDecorView().getSystemUiVisibility();
            final int newSystemUiVisibility = getNewSystemUiVisibility();
            if(newSystemUiVisibility != oldSystemUiVisibility || needSet) {
                getWindow().getDecorView().setSystemUiVisibility(newSystemUiVisibility);
            }
        } catch (Throwable e) {
            Log.e("MobaGameMainActivity", "dismissSystemBar, from: " + info + ", Throwable: " + e.toString());
        }
    }

    /**
     * Shows the splash layout with a fade-in when the show_splash resource is true. When it is
     * false the splash wait is cleared. If a copy or extraction is pending, only the loading flag
     * is cleared, leaving completion to that work; otherwise CheckNextLoadStep is called
     * immediately.
     */
    void ShowSplashScreen(String info) {
        if (info == null)
            info = "";

        if(getResources().getBoolean(R.bool.show_splash) == false) {
            Log.d("MobaGameMainActivity", "ShowSplashScreen, show_splash == false");

            mNeedWaitSplashFinished = false;

            if (mNeedExtratDataAndShowLoadingAnimation) {
                if (Utile.isDebug())
                    Log.d("MobaGameMainActivity", "Wait extract, info: " + info);
                mNeedExtratDataAndShowLoadingAnimation = false;
            } else {
                if (Utile.isDebug())
                    Log.d("MobaGameMainActivity", "Go to next step, info: " + info);
                CheckNextLoadStep("ShowSplashScreen-" + info);
            }
            return;
        }

        Log.d("MobaGameMainActivity", "ShowSplashScreen, info: " + info);

        try {
            setContentView(R.layout.splash_screen);
            mViewSlpash = findViewById(R.id.my_relative_layout_id);
            if (mViewSlpash != null) {
                mViewSlpash.setAlpha(1.0f);
                mAnimationFadeIn = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in);
                mAnimationFadeOut = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_out);
                mViewSlpash.startAnimation(mAnimationFadeIn);
                mAnimationFadeIn.setAnimationListener(this);
                mAnimationFadeOut.setAnimationListener(this);
            }
            else
            {
                Log.d("MobaGameMainActivity", "mViewSlpash is nill");
            }
        } catch (Throwable e) {
            Log.e("MobaGameMainActivity", "ShowSplashScreen, info: " + info + ", Throwable: " + e.toString());
        }
    }

    /**
     * Builds the extraction progress screen and starts the 50 ms progress loop on the main looper;
     * it returns at once while a loop is already running. Each tick adds 1 to the fake percent, 2
     * more while it trails the real one, 5 once the real one is at least 99, and 20 once it is
     * 100, capped at 100. The bar shows half of each, truncated, so with real capped at 99 the
     * display stops at 50 + 49 = 99 until CheckAllExtractFinished sets real to 100.
     */
    private void showExtractScreen() {
        if (mExtractHandler != null) {
            Log.d("MobaGameMainActivity", "showExtractScreen...");
            return;
        }

        setContentView(R.layout.extrat_screen);

        Animation animFadeIn = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in);

        View viewLoader = findViewById(R.id.extrator_parent);
        viewLoader.setVisibility(View.VISIBLE);
        viewLoader.setAlpha(1.0f);
        viewLoader.startAnimation(animFadeIn);

        ImageView progressBar = (ImageView)findViewById(R.id.progress_bar);
        mExtractProgressBar = (ClipDrawable) progressBar.getDrawable();
        mExtractProgressBar.setLevel(0);

        mExtractProgressBarLabel = (TextView)findViewById(R.id.progress_number_label);
        mExtractProgressBarLabel.setText("");

        mExtractRunnable = new Runnable(){
            @Override
            public void run() {

                mExtractFakePercent += 1;

                if (mExtractFakePercent < mExtractRealPercent)
                    mExtractFakePercent += 2;

                if (mExtractRealPercent >= 100)
                    mExtractFakePercent += 20;
                else if (mExtractRealPercent >= 99)
                    mExtractFakePercent += 5;

                if (mExtractFakePercent > 100)
                    mExtractFakePercent = 100;

                int percent = (int)(0.5f * mExtractFakePercent)+(int)(0.5f * mExtractRealPercent);

                // A ClipDrawable level runs from 0 to 10000, so 45% becomes level 4500.
                mExtractProgressBar.setLevel(percent * 100);
                mExtractProgressBarLabel.setText(percent + "%");

                // At 100 the loop stops itself, clears the waits and extraction state, and moves
                // to the next load step.
                if (percent >= 100)
                {
                    if (mExtractHandler != null && mExtractRunnable != null) {
                        mExtractHandler.removeCallbacks(mExtractRunnable);
                        mExtractHandler = null;
                        mExtractRunnable = null;
                    }

                    mIsExtracting = false;
                    mIsPercentChecked = true;
                    mNeedWaitPercentFinished = false;
                    mNeedWaitSplashFinished = false;
                    CheckNextLoadStep("mTargetPercent>=100");
                }
                else
                {
                    if (mExtractHandler != null && mExtractRunnable != null) {
                        mExtractHandler.postDelayed(mExtractRunnable, 50);
                    }
                }
            }
        };
        mExtractHandler = new Handler(Looper.getMainLooper());
        mExtractHandler.postDelayed(mExtractRunnable, 50);
    }

	/**
	 * Restarts extraction when stored data turns out to be incomplete. It does nothing after
	 * killMe, after the no-space error, or while extracting. Otherwise CheckCanStartUnity, allowed
	 * to delete stale files, returns a non-empty reason when a flag or realversion.xml is missing.
	 * Any process named "<package>:UnityKillsMe" is then killed before ExtractAll starts.
	 */
	private void checkStartUnity(String info) {
		try {
			if (mIsKilled) {
				Log.d("MobaGameMainActivity", "checkStartUnity, from: " + (info != null ? info : "null") + ", killed...");
				return;
			}

			if (m_bIsNoSpaceErrorShown) {
				Log.d("MobaGameMainActivity", "checkStartUnity, from: " + (info != null ? info : "null") + ", no space...");
				return;
			}

			if (mIsExtracting) {
				Log.d("MobaGameMainActivity", "checkStartUnity, from: " + (info != null ? info : "null") + ", extracting...");
				return;
			}

			String canStartUnity = CheckCanStartUnity("MobaGameMainActivity", info, true);
			if (canStartUnity != null && !canStartUnity.isEmpty()) {
				Log.d("MobaGameMainActivity", "checkStartUnity, from: " + (info != null ? info : "null") + ", info: " + canStartUnity);

				//如果boom了，把unity进程杀了重建
				try {
					ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
					List<ActivityManager.RunningAppProcessInfo> pids = am.getRunningAppProcesses();
					for (ActivityManager.RunningAppProcessInfo info2 : pids) {
						if (info2.processName.equalsIgnoreCase(getPackageName() + ":UnityKillsMe")) {
							Log.d("MobaGameMainActivity", "checkStartUnity, from: " + (info != null ? info : "null") + ", info: " + canStartUnity + ", kill Unity process: " + info2.pid);
							android.os.Process.killProcess(info2.pid);
						}
					}
				} catch (Throwable e) {
					Log.e("MobaGameMainActivity", "checkStartUnity, from: " + (info != null ? info : "null") + ", kill Unity process, Throwable: " + e.toString());
				}

				ExtractAll("Extract With " + canStartUnity, true);

			} else {
				Log.d("MobaGameMainActivity", "checkStartUnity, from: " + (info != null ? info : "null"));
			}
		} catch (Throwable e) {
			String msg = "MobaGameMainActivity, checkStartUnity, from: " + (info != null ? info : "null") + ", Throwable: " + e.toString();
			Log.e("MobaGameMainActivity", msg);
			SDKReportClient.SendError(msg);
		}
	}

	/**
	 * Tries up to 10 times to remove the _extractor_ flag, stopping as soon as it is gone or one
	 * deletion succeeds. Each attempt renames it to "_temp" before deleting, or deletes in place
	 * when the rename fails. DeleteExtractFolders then always runs, even when every attempt
	 * failed. Null tag or info are replaced so the log lines stay readable.
	 */
	public void deleteExtractorFileAndFolders(String tag, String info) {
		if (tag == null)
			tag = "MobaGameMainActivity";

		if (info == null)
			info = "null";

		for(int i = 0; i < 10; ++i) {
			try {
				File f = new File(mExtractorPath);
				if (!f.exists()) {
					break;
				}

				boolean failedFromDelete = false;
				int fromRename = 0;
				File f_temp = new File(mExtractorPath + "_temp");
				if (f.renameTo(f_temp)){
					fromRename = 1;
					failedFromDelete = !f_temp.delete();
				} else {
					fromRename = 0;
					failedFromDelete = !f.delete();
				}

				if (! failedFromDelete)
					break;

				Log.e(tag, tag + ", deleteExtractorFileAndFolders, by: " + info + ", failed from rename: " + fromRename);
			} catch (Throwable e) {
				Log.e(tag, tag + ", deleteExtractorFileAndFolders, by: " + info + ", Throwable: " + e.toString());
			}
		}

		DeleteExtractFolders();
	}

	/**
	 * Returns a reason when extracted data is missing and must be rebuilt, and "" otherwise. ""
	 * covers both ready data and cases where extraction does not apply: a Mono build or an APK
	 * without the resource archive. In those two cases, and when the _extractor_ flag or
	 * realversion.xml is missing, needDelete also clears the flag and the extracted folders. An
	 * exception gives "".
	 */
	public String CheckCanStartUnity(String tag, String info, boolean needDelete) {
		if(tag == null)
			tag = "MobaGameMainActivity";

		if(info == null)
			info = "null";

		try{
			if (AppInfo.isDebugMode())
				Log.d(tag, "canStartUnity, from: " + info + ", CheckScriptingBackend...");

			if (!bIl2cpp) {
				if (needDelete)
					deleteExtractorFileAndFolders(tag, "mono");
				return "";
			}

			if (AppInfo.isDebugMode())
				Log.d(tag, "canStartUnity, from: " + info + ", CheckResources...");

			// Checks the first archive part recorded by CheckResources; without it there is
			// nothing to extract from.
			if (!FileUtile.IsFileExist(Utile.Z7RESOURCE_NAME)){
				if (needDelete)
					deleteExtractorFileAndFolders(tag, Utile.Z7RESOURCE_NAME);
				return "";
			}

			if (AppInfo.isDebugMode())
				Log.d(tag, "canStartUnity, from: " + info + ", CheckExtractor...");

			File extractor = new File(mExtractorPath);
			if (!extractor.exists()) {
				Log.w(tag,tag + ", canStartUnity, from: " + info + ", not exists: " + mExtractorPath);
				if (needDelete) {
					deleteExtractorFileAndFolders(tag, "_extractor_");
				}

				return "not exists _extractor_";
			}

			if (AppInfo.isDebugMode())
				Log.d(tag, "canStartUnity, from: " + info + ", CheckRealversion...");

			// Uses the shared path field, so CheckNeedDeleteExtractorFlag must already have set
			// it.
			File realVersion = new File(mPersistentAssetsDataPath + "version/android/realversion.xml");
			if (!realVersion.exists()) {
				Log.w(tag,tag + ", canStartUnity, from: " + info + ", not exists: realversion");
				if (needDelete) {
					deleteExtractorFileAndFolders(tag, "realversion");
				}

				return "not exists realversion";
			}

			if (AppInfo.isDebugMode())
				Log.d(tag, "canStartUnity, from: " + info + ", CheckMD5XML...");

		} catch(Throwable e){
			Log.e(tag,tag + ", canStartUnity, from: " + info + ", Throwable: " + e.toString());
		}

		return "";
	}

	/**
	 * Collects this app's tasks whose original activity belongs to this package and finishes and
	 * removes all of them except the last one in the list returned by the system. Example: three
	 * such tasks gives two removed. Tasks without an original activity are skipped; any error is
	 * only logged.
	 */
	private void finishAndRemoveNoAvailableTasks() {
		try {
			ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
			List<ActivityManager.AppTask> appTasks = am.getAppTasks();
			if (appTasks == null)
				return;

			List<ActivityManager.AppTask> noAvailableTasks = null;
			for (ActivityManager.AppTask appTask : appTasks) {
				if (appTask.getTaskInfo().origActivity == null)
					continue;

				String packageName = appTask.getTaskInfo().origActivity.getPackageName();

				if (packageName.equals(getPackageName())) {
					if (noAvailableTasks == null)
						noAvailableTasks = new ArrayList<ActivityManager.AppTask>();
					noAvailableTasks.add(appTask);
				}
			}
			if (noAvailableTasks == null)
				return;

			for (int i=0; i<noAvailableTasks.size()-1; ++i) {
				try {
					ActivityManager.AppTask appTask = noAvailableTasks.get(i);
					appTask.finishAndRemoveTask();
				} catch (Throwable e) {
					if (AppInfo.isDebugMode())
						Log.e("MobaGameMainActivity", "finishAndRemoveNoAvailableTasks, finishAndRemoveTask, Throwable: " + e.toString());
				}
			}
		} catch (Throwable e) {
			try {
				if (AppInfo.isDebugMode())
					Log.e("MobaGameMainActivity", "finishAndRemoveNoAvailableTasks, Throwable: " + e.toString());
			} catch (Throwable e2) {
				String msg = "MobaGameMainActivity, finishAndRemoveNoAvailableTasks, Throwable: " + e2.toString();
				Log.e("MobaGameMainActivity", msg);
				SDKReportClient.SendError(msg);
			}
		}
	}

	/**
	 * Marks the activity killed so checkStartUnity stops acting, tags the intent with -1, finishes
	 * the activity and then kills the current process. Each step has its own catch, so a failing
	 * finish still lets the process be killed.
	 */
	private void killMe() {
		mIsKilled = true;

		try {
			Intent intent = getIntent();
			if (intent != null)
				intent.putExtra("__ACTIVITY_TAG_", -1);
			Log.d("MobaGameMainActivity", "MobaGameMainActivity, killMe, pid: " + android.os.Process.myPid() + ", tid: " + android.os.Process.myTid() + ", threadId: " + Thread.currentThread().getId());

			try {
				finish();
			} catch (Throwable e) {
				Log.e("MobaGameMainActivity", "killMe, finish, Throwable: " + e.toString());
			}

			try {
				android.os.Process.killProcess(android.os.Process.myPid());
			} catch (Throwable e) {
				Log.e("MobaGameMainActivity", "killMe, killProcess, Throwable: " + e.toString());
			}
		} catch (Throwable e) {
			String msg = "MobaGameMainActivity, killMe, Throwable: " + e.toString();
			Log.e("MobaGameMainActivity", msg);
			SDKReportClient.SendError(msg);
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Both the down and up events of BACK are consumed while the flag is set; every other key
		// goes to the default handling.
		if (mDisableBackButton) {
			if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
				return true;
			}
		}

		return super.dispatchKeyEvent(event);
	}

    /**
     * Passes the intent's extras to MSDKManager; a null intent is ignored and exceptions are only
     * logged.
     */
    public void performPushIntent(Intent startIntent) {
        try {
            Log.d("push", "performPushIntent_launchactivity");

            if (startIntent != null) {
                com.cynorix.msdk.MSDKManager.getInstance().PerformIntent(startIntent.getExtras());
            }
        } catch (Exception e) {
            Log.e("MobaGameMainActivity", "PerformPushIntent error"+e.getMessage());
        }
    }

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Intents delivered to the running activity get the same push handling as the launch
		// intent.
		performPushIntent(intent);
	}

    /**
     * Latest state of each task, keyed by task id, so repeated callbacks for one task replace its
     * entry instead of adding another. The count and file totals below are recomputed from the
     * whole map under mExtractTaskMapLock.
     */
    private Map<String, SevenZipTask> mExtractTaskMap = new HashMap<String, SevenZipTask>();
    private ReentrantLock mExtractTaskMapLock = new ReentrantLock();
    private int mExtractTaskCount = 0;
    private int mExtractTotalFileCount = 0;
    private int mExtractProgressFileCount = 0;

    /**
     * Stores the task and recomputes the task count and the total and extracted file counts across
     * all tasks seen so far. Example: tasks with 1000 and 200 files, 300 and 0 done, give 300 of
     * 1200. The unlock sits outside the inner try, so an exception in the map work still releases
     * the lock.
     */
    private void insertOrReplaceTask(SevenZipTask task) {
        try {
            mExtractTaskMapLock.lock();
            try {
                mExtractTaskMap.put(String.valueOf(task.getId()), task);

                mExtractTaskCount = mExtractTaskMap.size();

                mExtractTotalFileCount = 0;
                mExtractProgressFileCount = 0;
                for (Map.Entry<String, SevenZipTask> entry : mExtractTaskMap.entrySet()) {
                    SevenZipTask taskItem = entry.getValue();
                    mExtractTotalFileCount += taskItem.getTotalFileCount();
                    mExtractProgressFileCount += taskItem.getCurrentFileCount();
                }
            } catch (Throwable e) {
                Log.e("MobaGameMainActivity", "insertOrReplaceTask, Map, Throwable: " + e.toString());
            }
            mExtractTaskMapLock.unlock();
        } catch (Throwable e) {
            Log.e("MobaGameMainActivity", "insertOrReplaceTask, Throwable: " + e.toString());
        }
    }

    @Override
    public void onSevenZipTaskStart(SevenZipTask task) {
        if (com.privotix.unityplugin.Utile.isDebug()) {
            Log.d("MobaGameMainActivity", "onSevenZipTaskStart, id: " + task.getId() + ", filePath: " + task.getFilePath());
        }
    }

    @Override
    public void onSevenZipTaskSetTotalFileCount(SevenZipTask task) {
        // The total file count becomes known here, so recording the task lets progress include it.
        insertOrReplaceTask(task);

        if (com.privotix.unityplugin.Utile.isDebug()) {
            Log.d("MobaGameMainActivity", "onSevenZipTaskSetTotalFileCount, id: " + task.getId() + ", filePath: " + task.getFilePath() + ", totalFileCount: " + task.getTotalFileCount() + "/" + mExtractTotalFileCount + ", taskCount: " + mExtractTaskCount + "/" + mResourceTotalCount);
        }
    }

    /**
     * Computes the real percent from extracted files over all files, e.g. 300 of 1200 gives 25. It
     * waits until every queued task has reported, so early numbers do not come from a partial
     * total. A result of 100 or more is held at 99 so that only completion can set 100. A zero
     * total gives NaN for 0/0, cast to 0, or infinity, cast to Integer.MAX_VALUE and then held at
     * 99.
     */
    @Override
    public void onSevenZipTaskSetProgress(SevenZipTask task) {
        insertOrReplaceTask(task);

        if (mExtractTaskCount < mResourceTotalCount)
            return;

        mExtractRealPercent = (int)(((float)mExtractProgressFileCount) * 100 / ((float)mExtractTotalFileCount));
        if (mExtractRealPercent >= 100) {
        	Log.d("MobaGameMainActivity", "Extract Real Percent is 100");
            mExtractRealPercent = 99;
        }
    }

	/**
	 * Counts the failure, then probes the disk by rewriting a one-byte checkDiskMsg.dat. If that
	 * write throws, the exception text, shortened to "No space left on device" when it contains
	 * those words, is added to the logged message. CheckAllExtractFinished then runs, and a space
	 * tip is toasted on the UI thread.
	 */
	@Override
	public void onSevenZipTaskFailed(SevenZipTask task) {
		{
			mExtractFailedLock.lock();
			++mResourceFailedCount;

			int errorCode = task.getErrorCode();
			String errorMsg = task.getErrorMsg();

			if (errorMsg == null)
				errorMsg = "";
			String checkDiskMsg = "";
			try {
				File f = new File(mPersistentAssetsDataPath + "/checkDiskMsg.dat");
				if (f.exists()) {
					f.delete();
				}

				f.createNewFile();

				FileOutputStream outputStream = new FileOutputStream(f, true);
				outputStream.write(1);
				outputStream.flush();
				outputStream.close();
			} catch(Throwable e) {
				checkDiskMsg = e.toString();
				if (checkDiskMsg.contains("No space left on device")) {
					checkDiskMsg = "No space left on device";
				}
			}
			// The counter lock is released before CheckAllExtractFinished, which takes both
			// counter locks itself.
			mExtractFailedLock.unlock();

			// The persistent path is removed from the error text to keep the log line short.
			String msg = "Extract Failed. (ErrorCode: " + errorCode + ", ErrorMessage: " + errorMsg.replace(mPersistentAssetsDataPath, "") + ", CheckDisk: [" + checkDiskMsg + "], RetryCount: " + task.getRetryCount() + "/" + task.getMaxRetryCount() + ")";
			Log.e("MobaGameMainActivity", "onSevenZipTaskFailed, id: " + task.getId() + ", filePath: " + task.getFilePath() + ", " + msg);

			CheckAllExtractFinished();

            try {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Toast.makeText(MobaGameMainActivityWithExtractor.this, R.string.SpaceTips, Toast.LENGTH_LONG).show();
                        } catch (Throwable e) {
                            Log.e("MobaGameMainActivity", "onSevenZipTaskFailed, makeText, Throwable: " + e.toString());
                        }
                    }
                });
            } catch (Throwable e2) {
                Log.e("MobaGameMainActivity", "onSevenZipTaskFailed, Throwable: " + e2.toString());
            }
        }
    }

    /**
     * Counts the success under its lock, logs the time since ExtractAll started, and lets
     * CheckAllExtractFinished decide whether every task is done.
     */
    @Override
    public void onSevenZipTaskSucceeded(SevenZipTask task) {
        mExtractSucceededLock.lock();
        ++mResourceSucceededCount;
        mExtractSucceededLock.unlock();

        if (Utile.isDebug()) {
            if (task.getRetryCount() > 0) {
                Log.d("MobaGameMainActivity", "onSevenZipTaskSucceeded, id: " + task.getId() + ", filePath: " + task.getFilePath() + ", retryCount: " + task.getRetryCount() + "/" + task.getMaxRetryCount());
            } else {
                Log.d("MobaGameMainActivity", "onSevenZipTaskSucceeded, id: " + task.getId() + ", filePath: " + task.getFilePath());
            }
        }

		long time = System.currentTimeMillis() - mBeginExtractTime;
		Log.i("MobaGameMainActivity" , "Extract Succeeded: " + task.getFilePath() + "--time:" + time);

        CheckAllExtractFinished();
    }
}
