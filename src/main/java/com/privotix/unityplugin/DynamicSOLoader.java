/*
 * Stages native libraries and Unity IL2CPP assets so they can be loaded at runtime. A library's
 * bytes are looked for first in the persistent read-write folder, then in the APK assets, both
 * under comlibs/<abi>/<name>.bytes. The bytes are copied to <name>.so in an app-private lib
 * directory and loaded with System.load. The static mCurrentActivity must be assigned by a public
 * entry point such as LoadSO, CopySOToApplib or GetApplibPath(Activity, String) before any applib
 * path is built. The ABI, set through SetCPUArchitecture or inferred from nativeLibraryDir, picks
 * the per-ABI folder, and copies are skipped, retried or size-checked to avoid broken files.
 */
package com.privotix.unityplugin;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.res.AssetManager;
import android.util.Log;

import com.weltara.sdk.SDKReportClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;

//动态加载so类,如何使用:
//先拷贝so文件到applib目录，然后调用System.load("path to applib")加载
public class DynamicSOLoader {
	/**
	 * Shared by every static method; GetApplibDirectory and getCPUArchitecture read it without a
	 * null check, so an entry point that sets it must run first.
	 */
	private static Activity mCurrentActivity;
	private static String TAG="MobaGame-DynamicSOLoader";
	/**
	 * Internal only; callers see it as the int codes 1, 2 and 3, with 0 for ARCH_UNKNOWN.
	 */
	private enum CPUArchitecture {
		ARCH_UNKNOWN,
		ARCH_X86,
		ARCH_ARMV7,
        ARCH_ARMV64
	}
	/**
	 * Stays ARCH_UNKNOWN until SetCPUArchitecture accepts a code; while unknown,
	 * getCPUArchitecture falls back to inspecting nativeLibraryDir.
	 */
	private static CPUArchitecture mStaticCPUArchitecture = CPUArchitecture.ARCH_UNKNOWN;

	/**
	 * Accepts only 1, 2 and 3 and returns true; any other value leaves the current setting
	 * unchanged and returns false.
	 */
	public static boolean SetCPUArchitecture(int arch)
	{
		if (arch == 1)
		{
			if (Utile.isDebug()) {
				Utile.LogDebug(TAG, "Setup cpu architecture: x86");
			}
			mStaticCPUArchitecture = CPUArchitecture.ARCH_X86;
			return true;
		}
		else if (arch == 2)
		{
			if (Utile.isDebug()) {
				Utile.LogDebug(TAG, "Setup cpu architecture: armv7");
			}
			mStaticCPUArchitecture = CPUArchitecture.ARCH_ARMV7;
			return true;
		}
		else if (arch == 3)
        {
            if (Utile.isDebug()) {
                Utile.LogDebug(TAG, "Setup cpu architecture: armv64");
            }
            mStaticCPUArchitecture = CPUArchitecture.ARCH_ARMV64;
            return true;
        }

		if (Utile.isDebug()) {
			Utile.LogError(TAG, "Setup wrong architecture :" + arch);
		}
		return false;
	}

	/**
	 * Returns the stored code with no fallback, so it gives 0 until an architecture has been set,
	 * unlike getCPUArchitecture, which guesses from the install directory.
	 */
	public static int GetCPUArchitecture()
	{
		if (mStaticCPUArchitecture == CPUArchitecture.ARCH_X86)
			return 1;
		else if (mStaticCPUArchitecture == CPUArchitecture.ARCH_ARMV7)
			return 2;
        else if (mStaticCPUArchitecture == CPUArchitecture.ARCH_ARMV64)
            return 3;
		else
			return 0;
	}
	
	/**
	 * Any error during the check yields false, so callers treat an unreadable path the same as a
	 * missing file.
	 */
	private static boolean IsFileExists(String strFile)
	{
		try
		{
			File f = new File(strFile);
			if (!f.exists()) {
				if (Utile.isDebug()) {
					Utile.LogError("Check File Failed: " + strFile);
				}
				return false;
			}
			if (Utile.isDebug()) {
				Utile.LogDebug("File IS OK " + strFile);
			}

			return true;
		}
		catch (Throwable e)
		{
			if (Utile.isDebug()) {
				Utile.LogError(TAG,"7:" + e.toString());
			}
		}

		return false;
	}

	/**
	 * Tries the MD5-aware copy first; only when that returns false does it copy once more with
	 * DirectoryUtil.CopyFile, and a failure there is sent to SDKReportClient.
	 */
	public static boolean CopySdcardFile(String fromFile, String toFile)
	{
		// Sets the shared stage code to 3, overwriting the 2 that
		// CopyDynamicDownloadFolderSO2Applib sets before calling here.
		m_iCopySoToApplibErrorCode = 3;

		// 优化：如果文件已存在，先校验md5是否和上次拷贝的md5一致，如果是，则跳过本次拷贝
		if(CopySdcardFileWithMD5(fromFile, toFile)){
			return true;
		}

		boolean result = false;

		try {
			long time = System.currentTimeMillis();

			// Reached only after the MD5 path failed; result becomes true only if this copy
			// returns without throwing.
			DirectoryUtil.CopyFile(new File(fromFile), new File(toFile));
			result = true;

			if (Utile.isDebug()) {
				Utile.LogDebug("CopySdcardFile, elapsed time: " + (System.currentTimeMillis() - time) + " milliseconds, " + fromFile + " TO " + toFile);
			}
		} catch (Throwable e) {
			String strError = "CopySdcardFile, Throwable:" + e.toString();
			if (Utile.isDebug()) {
				Utile.LogError(TAG,strError);
			}
			SDKReportClient.SendError(strError);
		}

		return result;
	}

	/**
	 * Works in two phases. First it decides whether a copy is needed by comparing the source's MD5
	 * with the hash recorded after the last copy to toFile, kept via Utile under a key made from
	 * the MD5 of the target path string. Then it copies if needed, hashing as it goes, and stores
	 * the new hash. It reports success when source and target lengths are equal.
	 */
	public static boolean CopySdcardFileWithMD5(String fromFile, String toFile)
	{
		m_iCopySoToApplibErrorCode = 3;

		// 优化：如果文件已存在，先校验md5是否和上次拷贝的md5一致，如果是，则跳过本次拷贝
		boolean result = true;
		// One buffer of 1024*1000 bytes, created by the hash check if it runs and reused by the
		// copy loop, so at most one is allocated per call.
		byte[] buffer = null;
		try {
			long time = System.currentTimeMillis();

			File toFileObj = new File(toFile);
			// A missing target always forces a copy; the stored hash is only consulted when the
			// target already exists.
			if(toFileObj.exists()) {
				String lastCopyFileMD5 = Utile.readFromFile(null, Utile.MD5(toFile) + "_lastCopyFileMD5");

				if (Utile.isDebug()) {
					Utile.LogDebug("CopySdcardFileWithMD5, md5 elapsed time: " + (System.currentTimeMillis() - time) + " milliseconds, lastCopyFileMD5: " + lastCopyFileMD5 + ", " + toFile);
				}

				// A recorded value is trusted only if it has 32 characters, the length of a hex
				// MD5; anything else leaves the copy flag set.
				if (lastCopyFileMD5 != null && lastCopyFileMD5.length() == 32) {
					time = System.currentTimeMillis();

					buffer = new byte[1024 * 1000];
					String fromFileMD5 = Utile.FileMD5(fromFile, buffer);
					if (fromFileMD5 != null && !fromFileMD5.isEmpty()) {
						fromFileMD5 = fromFileMD5.toLowerCase();
						// Case-insensitive compare. A match makes result false, meaning no copy is
						// needed, so the second phase skips straight to the length check.
						result = !fromFileMD5.contentEquals(lastCopyFileMD5.toLowerCase());

						Log.d(TAG, "CopySdcardFileWithMD5, md5 elapsed time: " + (System.currentTimeMillis() - time) + " milliseconds, fromFileMD5: " + fromFileMD5 + ", " + fromFile);
					}
				}
			}
		} catch (Throwable e) {
			// 校验失败时按需要拷贝处理
		}

		// From here result means success: needCopy keeps the decision, and result stays false
		// until the length check passes.
		boolean needCopy = result;
		result = false;
		FileInputStream fin = null;
		FileOutputStream fout = null;

		try {
			long time = System.currentTimeMillis();

			if(needCopy){
				fin = new FileInputStream(fromFile);
				fout = new FileOutputStream(toFile);

				int len = 0;
				buffer = buffer == null ? new byte[1024 * 1000] : buffer;
				MessageDigest digester = null;
				long md5Time = 0;
				// Each chunk is written and fed to the digest in the same pass, so the hash covers
				// exactly the bytes written and the source is read once.
				while ((len = fin.read(buffer)) != -1) {
					fout.write(buffer, 0, len);
					// The digest is created on the first chunk, so an empty source produces no
					// digest and no hash record is written.
					digester = digester == null ? MessageDigest.getInstance("MD5") : digester;
					try {
						if(digester != null){
							long md5Time1 = System.currentTimeMillis();
							digester.update(buffer, 0, len);
							md5Time += (System.currentTimeMillis() - md5Time1);
						}
					} catch (Throwable e) {
					}
				}

				// Closed here on the normal path so the length check below sees the finished file;
				// the finally block closes them again, which the empty catches absorb.
				try {
					fout.flush();
				} catch (Throwable e) {
				}
				try {
					fout.close();
				} catch (Throwable e) {
				}
				try {
					fin.close();
				} catch (Throwable e) {
				}

				// 更新md5
				try {
					if(digester != null){
						// Lowercased hex, stored under the same per-target key the check phase
						// reads, so the next call with an unchanged source skips the copy.
						String md5 = Utile.toHexString(digester.digest()).toLowerCase();
						Utile.writeToFile(null, Utile.MD5(toFile) + "_lastCopyFileMD5", md5);

						Log.d(TAG, "CopySdcardFileWithMD5, md5 elapsed time: " + md5Time + " milliseconds, md5: " + md5 + ", " + toFile);
					}
				} catch (Throwable e) {
				}
			}

			// Success is judged by equal lengths only; this also runs when the copy was skipped,
			// so an existing target of the source's length returns true.
			if (new File(fromFile).length() == new File(toFile).length())
				result = true;

			Log.d(TAG, "CopySdcardFileWithMD5, elapsed time: " + (System.currentTimeMillis() - time) + " milliseconds, result: " + result + ", FROM " + fromFile + " TO " + toFile);
		} catch (Throwable e) {
			if (Utile.isDebug()) {
				Utile.LogError(TAG, "6:" + e.toString());
			}
			// Any exception here leaves result false, which makes CopySdcardFile fall back to
			// DirectoryUtil.CopyFile.
			SDKReportClient.SendError("CopySdcardFileWithMD5 EX:" + e.toString());
		} finally {
			// 拷贝中途失败时也关闭文件
			try {
				if (fout != null) fout.close();
			} catch (Throwable e) {
			}
			try {
				if (fin != null) fin.close();
			} catch (Throwable e) {
			}
		}

		return result;
	}

	/**
	 * Maps getCPUArchitecture's code to an ABI folder wrapped in slashes; code 0 keeps the
	 * /armeabi-v7a/ default.
	 */
	public static String GetPrefixFolderNameByPlatform()
    {
	    String folderName = "/armeabi-v7a/";
        int platformInt = getCPUArchitecture();
        if (platformInt == 1)
        {
            folderName = "/x86/";
        }
        else if (platformInt == 2)
        {
            folderName = "/armeabi-v7a/";
        }
        else if (platformInt == 3)
        {
            folderName = "/arm64-v8a/";
        }

        Log.d(TAG, "getPlatformFolderName: " + folderName);
        return folderName;
    }

    /*
    * 0 未知
    * 1 x86
    * 2 armeabi-v7a
    * 3 arm64-v8a
    * */
    public static int getCPUArchitecture(){
		// An architecture set through SetCPUArchitecture wins; otherwise the ABI is guessed from
		// the app's nativeLibraryDir path.
		int result = 0;

		if(mStaticCPUArchitecture == CPUArchitecture.ARCH_X86 || mStaticCPUArchitecture == CPUArchitecture.ARCH_ARMV7 || mStaticCPUArchitecture == CPUArchitecture.ARCH_ARMV64){
			Log.d(TAG, "getCPUArchitecture: " + (mStaticCPUArchitecture == CPUArchitecture.ARCH_X86 ? 1 : mStaticCPUArchitecture == CPUArchitecture.ARCH_ARMV7 ? 2 : mStaticCPUArchitecture == CPUArchitecture.ARCH_ARMV64 ? 3 : 0));
			return (mStaticCPUArchitecture == CPUArchitecture.ARCH_X86 ? 1 : mStaticCPUArchitecture == CPUArchitecture.ARCH_ARMV7 ? 2 : mStaticCPUArchitecture == CPUArchitecture.ARCH_ARMV64 ? 3 : 0);
		}

		try{
			// A null mCurrentActivity throws here, and the catch turns that into a result of 0.
			ApplicationInfo applicationInfo = mCurrentActivity.getApplicationContext().getApplicationInfo();
			if(applicationInfo != null){
				String nativeLibraryDir = applicationInfo.nativeLibraryDir;
				// Order matters because an arm64 path also contains 'arm'. For example, a
				// directory ending in lib/arm64 yields 3, and one ending in lib/arm yields 2.
				String lowerLibraryDir = nativeLibraryDir.toLowerCase();
				if(lowerLibraryDir.contains("x86")){
					result = 1;
				} else if(lowerLibraryDir.contains("arm64")){
					result = 3;
				} else if(lowerLibraryDir.contains("arm")){
					result = 2;
				} else {
					Log.w(TAG, "getCPUArchitecture, failed from nativeLibraryDir: " + nativeLibraryDir);
				}
			}
		} catch (Throwable th){
			String str = "getCPUArchitecture, Throwable: " + th.toString();
			Log.e(TAG, str);
		}

		// The guessed value is not stored in mStaticCPUArchitecture, so every call made while the
		// architecture is unset re-reads nativeLibraryDir.
		Log.d(TAG, "getCPUArchitecture: " + result);
		return result;
	}

	// 获取lib路径下的so文件,liblogic.so/libsymbolmap.so
	public static File GetLibFile(Context context, String fileName) {
		// Stays null when the library is absent or cannot be located; every such path also reports
		// through SDKReportClient.
		File file = null;

		try{
			ApplicationInfo applicationInfo = context.getApplicationContext().getApplicationInfo();
			if(applicationInfo != null){
				String nativeLibraryDir = applicationInfo.nativeLibraryDir;
				if(nativeLibraryDir != null && !nativeLibraryDir.isEmpty()){
					file = new File(nativeLibraryDir, fileName);
					boolean fileExisted = file.exists();
					if(!fileExisted) {
						SDKReportClient.SendError("GetLibFile, " + fileName + " is not exists in path: " + file.getAbsolutePath());
						file = null;
					}
				} else {
					SDKReportClient.SendError("GetLibFile, nativeLibraryDir is null or empty");
				}
			} else {
				SDKReportClient.SendError("GetLibFile, applicationInfo is null");
			}
		} catch (Throwable th){
			if (Utile.isDebug()) {
				Utile.LogWarn(TAG, "GetLibFile, Throwable: " + th.toString());
			}
			SDKReportClient.SendError("GetLibFile, Throwable: " + th.toString());
		}

		return file;
	}

	// 获取liblogic文件的相对路径
	public static String GetLogicFileSubPath(){
		// Uses DeviceEnvironment.NativeGetCPUArchitecture rather than this class's own state; an
		// unknown code or an exception returns an empty string.
		String path = "";

		try{
			int cpuArchitecture = DeviceEnvironment.NativeGetCPUArchitecture();
			if(cpuArchitecture == 1){
				path = "/x86/liblogic.bytes";
			} else if(cpuArchitecture == 2) {
				path = "/armeabi-v7a/liblogic.bytes";
			} else if(cpuArchitecture == 3) {
				path = "/arm64-v8a/liblogic.bytes";
			}
			else{
				Log.e(TAG, "GetLogicFileSubPath, unkown cpu architecture");
			}
		} catch (Throwable e) {
			Log.e(TAG, "GetLogicFileSubPath, Throwable: " + e.toString());
		}


		return path;
	}

	// 获取SymbolMap文件名
	public static String GetSymbolMapFileName(){
		// Same ABI source and empty-string result on failure as GetLogicFileSubPath, but it yields
		// a bare file name with no slashes.
		String filePathName = "";

		try{
			int cpuArchitecture = DeviceEnvironment.NativeGetCPUArchitecture();
			if(cpuArchitecture == 1){
				filePathName = "SymbolMap-x86";
			} else if(cpuArchitecture == 2){
				filePathName = "SymbolMap-ARMv7";
			} else if(cpuArchitecture == 3){
				filePathName = "SymbolMap-ARM64";
			} else {
				Log.e(TAG, "GetSymbolMapFileName, unkown cpu architecture");
			}
		} catch (Throwable e){
			Log.e(TAG, "GetSymbolMapFileName, Throwable: " + e.toString());
		}

		return filePathName;
	}

	// 拷贝il2cpp liblogic.so和libsymbolmap.so到资源目录
	public static void CopyUnityIL2CPPLibResources(Context context){
		// Copies liblogic.so and libsymbolmap.so from nativeLibraryDir into the persistent data
		// path as comlibs/<abi>/liblogic.bytes and UnityData/Managed/SymbolMap-<abi>. Each library
		// has its own try, so a missing or failing one does not stop the other.
		try {
			boolean result = false;
			// Joined to the sub-paths below with no separator added, so the persistent path's own
			// trailing form decides the final layout.
			String filePath = DeviceEnvironment.GetPersistentAssetsDataPath();

			// copy il2cpp lib
			File libFile = GetLibFile(context, "liblogic.so");
			if(libFile == null){
				Log.w(TAG, "CopyUnityIL2CPPLibResources, liblogic.so is null, check if your build is APK(assets/comlibs/{arch}/liblogic.bytes) or AAB(libs/{arch}/liblogic.so) without Resources.dat");
			} else {
				try{
					// If GetLogicFileSubPath returns an empty string for an unknown ABI, the
					// target becomes the comlibs path itself.
					String targetPath = filePath + "comlibs" + GetLogicFileSubPath();
					Log.d(TAG, "CopyUnityIL2CPPLibResources, from liblogic to filePath: " + targetPath);

					// The retrying CopyFile is tried first; DirectoryUtil.CopyFile is a single
					// fallback whose outcome is not checked.
					result = CopyFile(libFile, new File(targetPath));
					if(!result){
						DirectoryUtil.CopyFile(libFile, new File(targetPath));
					}
				}
				catch (Throwable e) {
					Log.e(TAG, "CopyUnityIL2CPPLibResources, liblogic Throwable: " + e.toString());
				}
			}

			// copy il2cpp SymbolMap
			libFile = GetLibFile(context, "libsymbolmap.so");
			if(libFile == null){
				Log.w(TAG, "CopyUnityIL2CPPLibResources, libsymbolmap.so is null, check if your build is APK(assets/UnityData/Managed/SymbolMap-{arch}) or AAB(libs/{arch}/libsymbolmap.so) without Resources.dat");
			} else {
				try{
					result = false;
					String targetPath = filePath + "UnityData/Managed/" + GetSymbolMapFileName();
					Log.d(TAG, "CopyUnityIL2CPPLibResources, from libsymbolmap to filePath: " + targetPath);

					result = CopyFile(libFile, new File(targetPath));
					if(!result){
						DirectoryUtil.CopyFile(libFile, new File(targetPath));
					}
				}
				catch (Throwable e) {
					Log.e(TAG, "CopyUnityIL2CPPLibResources, libsymbolmap Throwable: " + e.toString());
				}
			}
		}
		catch (Throwable e) {
			Log.e(TAG, "CopyUnityIL2CPPLibResources, Throwable: " + e.toString());
		}
	}

	/**
	 * Retries a full copy up to ten times and stops at the first attempt whose written byte count
	 * equals the source channel size; returns false if all ten fail.
	 */
	public static boolean CopyFile(File fromFile, File toFile) {
		boolean result = false;
		FileInputStream fin = null;
		FileOutputStream fout = null;

		int copyRemainingCount = 10;
		// Post-decrement: the body runs while the count goes from 10 down to 1, so the logged
		// remainingCount runs from 9 to 0.
		while(copyRemainingCount-- > 0){
			try {
				fin = new FileInputStream(fromFile);
				fout = new FileOutputStream(toFile);

				int len = 0;
				byte[] buffer = new byte[1024 * 16];
				long totalLen = 0;
				while ((len = fin.read(buffer)) != -1) {
					fout.write(buffer, 0, len);
					totalLen += len;
				}
				fout.flush();

				// Set before the size check, so an exception while reading the source size still
				// counts the attempt as successful.
				result = true;

				long toSize = totalLen;
				long fromSize = 0;
				try {
					// The size comes from the still-open input channel; a mismatch with totalLen
					// marks the attempt failed and triggers another pass.
					fromSize = fin.getChannel().size();
					if(toSize != fromSize){
						Log.e(TAG, "CopyFile, toSize: " + toSize + ", not match fromSize: " + fromSize + ", remainingCount: " + copyRemainingCount);
						result = false;
					}
					else {
						Log.d(TAG, "CopyFile, toSize: " + toSize + ", fromSize: " + fromSize + ", remainingCount: " + copyRemainingCount);
					}
				} catch(Throwable e) {
					Log.e(TAG, "CopyFile, available Throwable: " + e.toString());
				}
			} catch (Throwable e) {
				if (Utile.isDebug()) {
					Utile.LogError(TAG, "CopyFile, Throwable: " + e.toString());
				}
			}

			// Closed after every attempt, failed or not, before the next attempt reopens them;
			// reopening with FileOutputStream truncates the target, so each retry starts from an
			// empty file.
			if(fout != null)
			{
				try {
					fout.close();
				} catch(Throwable e1) {
					if (Utile.isDebug()) {
						Utile.LogError(TAG, "CopyFile, close Throwable: " + e1.toString());
					}
				}
			}

			if(fin != null)
			{
				try {
					fin.close();
				} catch(Throwable e1) {
					if (Utile.isDebug()) {
						Utile.LogError(TAG, "CopyFile, close Throwable: " + e1.toString());
					}
				}
			}

			if(result){
				break;
			}
		}

		return result;
	}

	/**
	 * 复制Unity打包到assets下的IL2CPP资源文件，已拷贝过时跳过（forceCopy为true时强制拷贝）
	 */
	public static boolean CheckIfCopyUnityIL2CPPAssets(Activity activity, boolean forceCopy)
	{
		// True only when a copy pass ran in this call. An existing marker without forceCopy
		// returns false, and so does a failed UnityData copy.
		boolean result = false;

		try
		{
			String filePath = DeviceEnvironment.GetPersistentAssetsDataPath();
			// Marker file whose existence records a finished copy; it is written only after the
			// copy steps, so an interrupted pass runs again next time.
			filePath = filePath + "_Copy_IL2CPP_";

			// 强制拷贝时，删除旧文件标识
			if(forceCopy){
				try {
					File checkFile = new File(filePath);
					if(checkFile.exists()){
						checkFile.delete();
					}
				} catch(Throwable e){
					Log.e(TAG, "CheckIfCopyUnityIL2CPPAssets, delete Throwable:" + e.toString());
				}
			}

			// forceCopy is tested again here, so the copy still runs even if deleting the marker
			// failed.
			if(!new File(filePath).exists() || forceCopy)
			{
				// UnityData is the only required tree: its failure returns without writing the
				// marker, while failures in the later steps are only logged.
				if(!CopyAllAssets(activity, "UnityData")){
					Log.e(TAG, "Copy UnityData failed, check if your build contains Resources.dat");
					return result;
				}

				if(!CopyAllAssets(activity, "comlibs")){
					Log.w(TAG, "Copy comlibs failed, check if your build is APK(assets/comlibs/{arch}/liblogic.bytes) or AAB(libs/{arch}/liblogic.so) without Resources.dat");
				}

				// Each single bundle is copied with Utils.CopyAsset; a failure is logged and
				// neither stops the pass nor prevents the marker from being written.
				if(!Utils.CopyAsset(activity.getAssets(), "lua/logic.unity3d", DeviceEnvironment.GetPersistentAssetsDataPath() + "lua", "logic.unity3d")){
					Log.e(TAG, "Copy lua/logic.unity3d failed");
				}

				if(!Utils.CopyAsset(activity.getAssets(), "Document/Document.unity3d", DeviceEnvironment.GetPersistentAssetsDataPath() + "Document", "Document.unity3d")){
					Log.e(TAG, "Copy Document/Document.unity3d failed");
				}

				if(!Utils.CopyAsset(activity.getAssets(), "init.unity3d", DeviceEnvironment.GetPersistentAssetsDataPath(), "init.unity3d")){
					Log.e(TAG, "Copy init.unity3d failed");
				}

				if(!Utils.CopyAsset(activity.getAssets(), "BytesData/Bytes.unity3d", DeviceEnvironment.GetPersistentAssetsDataPath() + "BytesData", "Bytes.unity3d")){
					Log.e(TAG, "Copy BytesData/Bytes.unity3d failed");
				}

				// write file for check
				try {
					File checkFile = new File(filePath);
					checkFile.createNewFile();
					// Opened in append mode to write one byte; later checks only look at whether
					// the file exists, never at its content.
					FileOutputStream fout = new FileOutputStream(checkFile, true);
					fout.write(1);
					fout.flush();
					fout.close();
				} catch(Throwable e){
					Log.e(TAG, "CopyUnityIL2CPPAssets, write, Throwable:" + e.toString());
				}

				result = true;
			}
		} catch (Throwable e) {
			Log.e(TAG, "CopyUnityIL2CPPAssets, Throwable:" + e.toString());
		}

		return result;
	}

	// copy文件，返回结果，不做错误处理
	private static boolean CopyAllAssets(Activity activity, String targetPath)
	{
		// Walks the asset tree recursively. A path that AssetManager.list reports with no entries
		// is treated as a file and copied with up to ten attempts. Otherwise the matching
		// directory is created and each child is visited, and the first failing child ends the
		// walk with false. An empty asset directory also lists nothing, so it takes the file
		// branch.
		AssetManager am = activity.getAssets();
		try {
			String[] assetPath = am.list(targetPath);
			if (assetPath.length == 0) {
				boolean copyResult = false;
				for(int i = 0; i < 10; ++i){
					if(CopySingleFile(activity, targetPath)){
						copyResult = true;
						break;
					}
				}
				if(!copyResult){
					return false;
				}
			} else {
				// A '/' is inserted after the persistent path here, matching the output path
				// CopySingleFile builds, so files land inside the directories made here.
				String filePath = DeviceEnvironment.GetPersistentAssetsDataPath() + "/" + targetPath;
				File file = new File(filePath);
				if (!file.exists()) {
					// mkdir creates only the last level, which is enough because the recursion
					// creates each parent before visiting its children.
					file.mkdir();
				}

				for (int i = 0; i < assetPath.length; i++)
				{
					if(!CopyAllAssets(activity, targetPath + "/" + assetPath[i])){
						return false;
					}
				}
			}
		} catch (IOException e) {
			Log.e(TAG, "CopyAllAssets, IOException: " + e.toString());
			return false;
		}

		return true;
	}

	//把assets资源文件拷贝到指定目录下
	private static boolean CopySingleFile(Activity activity, String assetPath) {
		// Copies one asset to the same relative path under the persistent data path, deleting any
		// old file first. It succeeds only when the bytes copied equal the available() count taken
		// before reading, and on a mismatch the partial output is deleted so the caller's retry
		// starts fresh.
		boolean result = false;
		InputStream inputStream = null;
		FileOutputStream outputStream = null;
		try {
			inputStream = activity.getAssets().open(assetPath);
			if(inputStream == null)
				return false;

			int dataSize = 0;
			int lenSize = 0;
			String outassetPath = "";
			try {
				// Taken before any read, as the expected length for the check after the copy.
				dataSize = inputStream.available();
				int len;
				byte[] buffer = new byte[1024 * 500];

				outassetPath = DeviceEnvironment.GetPersistentAssetsDataPath() + "/" + assetPath;
				try {
					File deleteFile = new File(outassetPath);
					if(deleteFile.exists()){
						deleteFile.delete();
					}
				} catch (Throwable e){
					Log.e(TAG, "CopySingleFile, delete Throwable1: " + e.toString());
				}

				outputStream = new FileOutputStream(outassetPath);
				while ((len = inputStream.read(buffer)) != -1) {
					outputStream.write(buffer, 0, len);
					lenSize += len;
				}

				inputStream.close();
				outputStream.flush();
				outputStream.close();
				// Nulled so the cleanup after the try does not close it a second time; a stream
				// that failed mid-copy is still non-null and gets closed there.
				outputStream = null;

				if(lenSize != dataSize){
					Log.e(TAG, "CopySingleFile, !!Size not match!!" + (lenSize) + " : " + dataSize + ", file: " + assetPath);

					try {
						File deleteFile = new File(outassetPath);
						if (deleteFile.exists()) {
							deleteFile.delete();
						}
					} catch (Throwable e) {
						Log.e(TAG, "CopySingleFile, delete Throwable2: " + e.toString());
					}
				} else {
					result = true;
					if(Utile.isDebug()){
						Log.d(TAG, "CopySingleFile, size: " + (lenSize) + " : " + dataSize + ", file: " + assetPath);
					}
				}
			} catch (Throwable e) {
				assetPath = assetPath != null ? assetPath : "";
				String log = "CopySingleFile, target: " + assetPath + ", Throwable: " + e.toString();
				Log.e(TAG, log);
			}
		} catch (Throwable e) {
			assetPath = assetPath != null ? assetPath : "";
			String log = "CopySingleFile, target: " + assetPath + ", Throwable: " + e.toString();
			Log.e(TAG, log);
		}

		if(inputStream != null){
			try {
				inputStream.close();
			} catch (Throwable e) {
				String log = "CopySingleFile, close, Throwable: " + e.toString();
				Log.e(TAG, log);
			}
		}

		if(outputStream != null){
			try {
				outputStream.close();
			} catch (Throwable e) {
				String log = "CopySingleFile, close, Throwable: " + e.toString();
				Log.e(TAG, log);
			}
		}

		return result;
	}
	
	// 获得apk中对应平台文件夹下的so文件
	private static String GetAPKSOPath(String strLibName)
	{
		// assets形式
		return "comlibs" + GetPrefixFolderNameByPlatform() + strLibName + ".bytes";
	}
	
	// 获得拷贝到sdcard文件夹下的SO文件路径
	private static String GetDynamicDownloadFolderPath(String strLibName)
	{
		// Same relative layout as the APK asset path but rooted at the persistent data path; for
		// example, ABI code 3 gives <persistent>comlibs/arm64-v8a/<name>.bytes.
		return DeviceEnvironment.GetPersistentAssetsDataPath() + "comlibs" + GetPrefixFolderNameByPlatform() + strLibName + ".bytes";
	}
	
	// 是否存在SO文件，遵循优先下载文件夹中的lib，其次APK中的lib
	private static boolean HasSOInDynamicDownloadFolder(String strLibName)
	{
        // A missing file is reported to SDKReportClient on every check, even when the caller then
        // falls back to the APK copy.
        try
        {
            String path = GetDynamicDownloadFolderPath(strLibName);
            if(Utile.isDebug()) {
                Utile.LogDebug(TAG, "check:" + path);
            }

            boolean retStatus = IsFileExists(path);
            if (!retStatus)
            {
                SDKReportClient.SendError("Can't find so:" + path);
            }

            return retStatus;
        }
        catch (Throwable th)
        {
            if(Utile.isDebug()) {
                Utile.LogError(TAG, "5:" + th.toString());
            }
            SDKReportClient.SendError("HasSOInDynamicDownloadFolder EX:" + th.toString());
        }

        return false;
	}
	
	// 拷贝指定so文件到applib下
	private static boolean CopyDynamicDownloadFolderSO2Applib(String strLibName)
	{
		try
		{
			// CopySdcardFile changes this to 3 as soon as it starts, so a remaining 2 means the
			// failure came before that call.
			m_iCopySoToApplibErrorCode = 2;

            if(Utile.isDebug()) {
                Utile.LogDebug("Copy " + strLibName + " Start");
            }

            boolean result = false;
            String fromFile = GetDynamicDownloadFolderPath(strLibName);
            String toFile = GetApplibPath(strLibName);
            if(Utile.isDebug()) {
                Utile.LogDebug(fromFile + " TO1 " + toFile);
            }
            result = CopySdcardFile(fromFile, toFile);
            if (!result)
                return false;

            return result;
		}
		catch (Throwable th)
		{
            if(Utile.isDebug()) {
                Utile.LogError(TAG, "4:" + th.toString());
            }
            SDKReportClient.SendError("CopyDynamicDownloadFolderSO2Applib EX:" + th.toString());
		}

		return false;
	}
	
	// 判断是否APK中存在对应的SO文件
	private static boolean HasSOInAPK(String strLibName)
	{

        String fromFile = GetAPKSOPath(strLibName);
		if(Utile.isDebug()) {
			Utile.LogDebug(TAG, "check apk:" + fromFile);
		}
		return FileUtile.IsFileExist(fromFile);
	}
	
	// copy APK中的so文件到指定路径下
	private static boolean CopyAPKSO2ApplibWithPath(String strLibName, String toFile)
	{
		try
		{
			String fromFile = GetAPKSOPath(strLibName);
			// Reads the whole library into memory before writing; try-with-resources closes the
			// output even if the write throws. Success is not size-checked, unlike the
			// disk-to-disk copies.
			byte[] soData = FileUtile.ReadFile(fromFile);
			
			try (FileOutputStream ops = new FileOutputStream(toFile)) {
				ops.write(soData);
				ops.flush();
			}
			
			return true;
		}
		catch (Throwable th)
		{
            if(Utile.isDebug()) {
                Utile.LogError(TAG, "3:" + th.toString());
            }
		}

		return false;
	}

    // copy APK中的so文件到读写目录下
    private static boolean CopyAPKSO2ReadWrite(String strLibName)
    {
        try
        {
            // Writes into the read-write folder, so later HasSOInDynamicDownloadFolder checks find
            // it there and prefer it over the APK.
            String toFile = GetDynamicDownloadFolderPath(strLibName);
            return CopyAPKSO2ApplibWithPath(strLibName, toFile);
        }
        catch (Throwable th)
        {
            if(Utile.isDebug()) {
                Utile.LogError(TAG, "3:" + th.toString());
            }
            SDKReportClient.SendError("CopyAPKSO2Applib EX:" + th.toString());
        }

        return false;
    }

    // copy APK中的so文件到AppLib下
    private static boolean CopyAPKSO2Applib(String strLibName)
    {
        try
        {
            // Writes straight to applib without recording an MD5, so a later disk-to-disk copy to
            // the same target finds no matching hash and copies again.
            String toFile = GetApplibPath(strLibName);
            return CopyAPKSO2ApplibWithPath(strLibName, toFile);
        }
        catch (Throwable th)
        {
            if(Utile.isDebug()) {
                Utile.LogError(TAG, "3:" + th.toString());
            }
            SDKReportClient.SendError("CopyAPKSO2Applib EX:" + th.toString());
        }

        return false;
    }
	
	// 加载Applib中的SO文件,如果存在才加载
	private static boolean LoadSOInApplib(String strLibName)
	{
		try
		{
            // System.load needs an absolute path, so the file must already be in applib; a load
            // failure is caught by the catch below and returns false.
            String path = GetApplibPath(strLibName);
            if(!IsFileExists(path))
            {
                if(Utile.isDebug()) {
                    Utile.LogError(TAG, "Can't find so at path " + path);
                }
                return false;
            }

            System.load(path);
            return true;
		}
		catch (Throwable th)
		{
            if(Utile.isDebug()) {
                Utile.LogError(TAG, "2:" + th.toString());
            }
		}

		return false;
	}
	
	// 删除applib SO文件
	private static void DeleteApplib(String strLibName)
	{
		try
		{
            String path = GetApplibPath(strLibName);
			File file = new File(path);
	        if (file.exists())
	        {
	        	file.delete(); // 删除so文件
	        }
		}
		catch (Throwable th)
		{
            if(Utile.isDebug()) {
                Utile.LogError(TAG, "22:" + th.toString());
            }
		}
	}

	public static String GetApplibDirectory()
	{
		// Outside the try, so a null mCurrentActivity throws to the caller. getDir with mode 0
		// creates the directory if needed, so the mkdir and 'lib' fallbacks matter only if it is
		// still missing.
		String dirPath =  mCurrentActivity.getDir("libs", 0).getAbsolutePath();
		try {
			File applibdir = new File(dirPath);
			if (applibdir.exists())
			{
				return dirPath;
			}

			if(applibdir.mkdir())
				return dirPath;

			dirPath =  mCurrentActivity.getDir("lib", 0).getAbsolutePath();
			applibdir = new File(dirPath);
			if (applibdir.exists())
			{
				return dirPath;
			}

			if(applibdir.mkdir())
				return dirPath;

		} catch (Exception e) {
		}

		// Returned even when no directory could be made: the 'lib' path, or the 'libs' path if an
		// exception came first.
		return dirPath;
	}
	
	public static String GetApplibPath(String strLibName)
	{
		// The name is given without the .so suffix; for example, liblogic becomes <applib
		// dir>/liblogic.so.
		return GetApplibDirectory() + "/" + strLibName + ".so";
	}

	public static String GetApplibPath(Activity activity, String strLibName)
	{
		// Stores the activity before building the path, because GetApplibDirectory reads it.
		DynamicSOLoader.mCurrentActivity = activity;
		return GetApplibPath(strLibName);
	}

	/**
	 * Stage code for the latest copy: 0 on entry to CopySOToApplib, then 1 when the download
	 * folder is chosen, 10 for the APK, or 100 when neither has the library. The download-folder
	 * path then goes through 2 and 3.
	 */
	public static int m_iCopySoToApplibErrorCode = 0;
    // 拷贝SO到Applib下
	public static boolean CopySOToApplib(String strLibName, Activity activity)
	{
		m_iCopySoToApplibErrorCode = 0;
		try
		{
			mCurrentActivity = activity;
			
			// The read-write folder takes priority over the APK assets, so a downloaded library
			// replaces the packaged one.
			if (HasSOInDynamicDownloadFolder(strLibName))
			{
				m_iCopySoToApplibErrorCode = 1;
				if(Utile.isDebug()) {
					Utile.LogDebug(TAG, "dynamic load .so from RW folder");
				}
				return CopyDynamicDownloadFolderSO2Applib(strLibName);
			}
			else if(HasSOInAPK(strLibName))
            {
				m_iCopySoToApplibErrorCode = 10;
				if(Utile.isDebug()) {
					Utile.LogDebug(TAG, "dynamic load .so from APK folder");
				}
				return CopyAPKSO2Applib(strLibName);
			}
			else{
				m_iCopySoToApplibErrorCode = 100;
			}
		}
		catch (Throwable th)
		{
			if(Utile.isDebug()) {
				Utile.LogError(TAG, "1:" + th.toString());
			}
			SDKReportClient.SendError("CopySOToApplib EX:" + th.toString());
		}

		Utile.LogError(TAG,"Can't find SO " + strLibName);
		return false;
	}

	/**
	 * Seeds the read-write folder from the APK assets only. It leaves applib and the stage code
	 * alone and overwrites any library already in that folder.
	 */
	public static boolean CopySOToReadWrite(String strLibName, Activity activity)
	{
		try
		{
			mCurrentActivity = activity;

			if(HasSOInAPK(strLibName))
			{
				return CopyAPKSO2ReadWrite(strLibName);
			}
			else{
				Log.e(TAG,"Don't has SO " + strLibName);
				return false;
			}
		}
		catch (Throwable th)
		{
			if(Utile.isDebug()) {
				Utile.LogError(TAG, "1:" + th.toString());
			}
			SDKReportClient.SendError("CopySOToApplib EX:" + th.toString());
		}

		Utile.LogError(TAG,"Can't find SO " + strLibName);
		return false;
	}

	/**
	 * Picks the source the same way as CopySOToApplib, copies it into applib, loads it, then
	 * deletes the applib file. Copy and load results are only logged, never returned, so callers
	 * cannot tell whether the library loaded.
	 */
	public static void LoadSO(String strLibName, Activity activity) {
		try {
			mCurrentActivity = activity;
			
			if (DynamicSOLoader.HasSOInDynamicDownloadFolder(strLibName)) {
	            if(Utile.isDebug()) {
					Utile.LogDebug(TAG, "dynamic load .so from RW folder");
				}
				DynamicSOLoader.CopyDynamicDownloadFolderSO2Applib(strLibName);
			} else if(DynamicSOLoader.HasSOInAPK(strLibName)) {
	            if(Utile.isDebug()) {
					Utile.LogDebug(TAG, "dynamic load .so from APK folder");
				}
				DynamicSOLoader.CopyAPKSO2Applib(strLibName);
			} else{
	            if(Utile.isDebug()) {
					Utile.LogError(TAG, "Can't find SO " + strLibName);
				}
				return;
			}
			
	        DynamicSOLoader.LoadSOInApplib(strLibName);
	        // Runs even if loading failed; a library that was loaded stays mapped in the process
	        // after its file is removed, and the next call copies it again.
	        DynamicSOLoader.DeleteApplib(strLibName);
		} catch (Throwable th) {
			Log.e(TAG, "1:" + th.toString());
		}
	}
	
}
