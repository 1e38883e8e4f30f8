/*
 * Copies an APK bundled in the app's assets into the app's private data directory and makes its
 * classes reachable from the app's own class loader. Load decides whether to recopy by comparing a
 * 32-character MD5 from a companion ".md5" asset, or else the file size or app version, with
 * values kept through Utile under fixed keys. After a copy it empties the "opt" directory. It then
 * either merges the new DexClassLoader's dexElements with the app loader's through reflection on
 * BaseDexClassLoader.pathList, or falls back to making the DexClassLoader the app loader's parent.
 * A merge failure is stored under "NewMechanismError", and any non-empty stored error turns the
 * merge route off on later calls.
 */
package com.privotix.unityplugin;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import dalvik.system.DexClassLoader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Array;
import java.lang.reflect.Field;

public class AddtionDexLoader {

    private static final String TAG = "MobaGame-AddtionDexLoader";

    //是否启动新的加载附加Dex机制
    private static final boolean mConfigUseNewMechanism = true;


    //加载附加Dex
    public static void Load(Context context, String apkName) {
        // Every log and toast in this method is guarded by Utile.isDebug(), so outside debug
        // builds every failure passes silently and Load just returns or carries on.
        if (Utile.isDebug()) {
            long threadId = Thread.currentThread().getId();
            Utile.LogDebug(TAG, "Load, context: " + context + ", threadId: " + threadId + ", apkName: " + apkName);
        }

        // The outer catch takes any Throwable, so Load never throws to its caller; each inner step
        // has its own catch so that one failed step does not stop the later ones.
        try {
            //Application ApplicationInfo, 主要是用来获取应用个私有数据目录
            ApplicationInfo applicationInfo = context.getApplicationContext().getApplicationInfo();

            //输入Apk文件的输入流
            InputStream apkInputStream = null;
            try {
                // A missing asset ends Load at once, before any stored value is read or written
                // and before any class loader is touched. The opened stream is used by both the
                // size check and the copy, and is closed only after the copy step.
                apkInputStream = context.getApplicationContext().getAssets().open(apkName);
            }
            catch (Throwable throwable) {
                return;
            }

            // Stays empty if the package lookup fails. An empty version turns off the version
            // comparison below and is never stored.
            String outputApkVersion = "";
            try {
                outputApkVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;

                if (Utile.isDebug()) {
                    Utile.LogDebug(TAG, "Load, outputApkVersion: " + outputApkVersion);
                }
            }
            catch (Throwable throwable) {
                if (Utile.isDebug()) {
                    Utile.LogWarn(TAG, "Load, versionName Throwable: " + throwable.toString());
                }
            }

            //输出Apk文件MD5字符串
            String outputApkFileMD5 = "";
            //输入Apk文件MD5文件的输入流
            InputStream apkFileMD5InputStream = null;
            try {
                //打开Apk的MD5文件
                apkFileMD5InputStream = context.getApplicationContext().getAssets().open(apkName + ".md5");

                //读取Apk文件MD5字符串
                BufferedReader bufferedReader = null;
                try {
                    bufferedReader = new BufferedReader(new InputStreamReader(apkFileMD5InputStream));
                    String line = null;
                    // Every line of exactly 32 characters overwrites the one before, so the last
                    // such line wins and other lines are ignored. A file with none leaves the MD5
                    // empty, which the later length checks treat as absent.
                    while ((line = bufferedReader.readLine()) != null) {
                        int lineLength = line.length();
                        if (lineLength == 32) { /*32位MD5字符串*/
                            // Lower-cased here, and both sides are lower-cased again at the
                            // comparison, so stored and asset MD5s match regardless of case.
                            outputApkFileMD5 = line.toLowerCase();
                            if (Utile.isDebug()) {
                                Utile.LogDebug(TAG, "Load, outputApkFileMD5: " + outputApkFileMD5);
                            }
                        }
                    }

                }
                catch (Throwable throwable) {
                    if (Utile.isDebug()) {
                        Utile.LogWarn(TAG, "Load, read md5 file Throwable: " + throwable.toString());
                    }
                }
                finally {
                    if (bufferedReader != null) {
                        try {
                            bufferedReader.close();
                        }
                        catch (Throwable throwable) {
                            if (Utile.isDebug()) {
                                Utile.LogWarn(TAG, "Load, close md5 file BufferedReader Throwable: " + throwable.toString());
                            }
                        }
                    }
                }

            }
            catch (Throwable throwable) {
                if (Utile.isDebug()) {
                    Utile.LogWarn(TAG, "Load, open md5 file Throwable: " + throwable.toString());
                }
            }
            finally {
                //关闭Apk文件MD5文件的输入流
                if (apkFileMD5InputStream != null) {
                    try {
                        apkFileMD5InputStream.close();
                    }
                    catch (Throwable throwable) {
                        if (Utile.isDebug()) {
                            Utile.LogWarn(TAG, "Load, close md5 file Throwable: " + throwable.toString());
                        }
                    }
                }
            }

            //是否需要拷贝新的输出Apk文件
            boolean isNeedCopyNewOutputApk = true;
            //上一次保存的输出Apk文件MD5字符串
            String lastOutputApkFileMD5 = "";
            //输出的Apk文件路径
            File outputApkFile = new File(applicationInfo.dataDir, apkName);

            // The copy flag starts on and is cleared only when an existing copy matches. With a
            // valid asset MD5, a matching stored MD5 skips the copy and a stored but different one
            // forces it with no further checks. With no asset MD5, or no stored MD5, the size
            // check runs.
            try {
                // If no earlier copy exists, none of the checks run and the copy always happens.
                if (outputApkFile.exists()) {
                    boolean isNeedCheckOlderQywsGameApkSize = false;
                    boolean isNeedCheckOlderQywsGameApkVersion = false;

                    if (outputApkFileMD5 != null && outputApkFileMD5.length() == 32) {
                        lastOutputApkFileMD5 = Utile.readFromFile(context, "lastOutputApkFileMD5");
                        if (Utile.isDebug()) {
                            Utile.LogDebug(TAG, "Load, lastOutputApkFileMD5: " + lastOutputApkFileMD5);
                        }
                        // A stored MD5 that differs leaves both check flags false, so neither size
                        // nor version can cancel the copy in that case.
                        if ( lastOutputApkFileMD5 != null && !lastOutputApkFileMD5.isEmpty() ) {
                            //MD5一致则不需要拷贝，不一致则直接拷贝
                            if (lastOutputApkFileMD5.toLowerCase().contentEquals(outputApkFileMD5.toLowerCase())) {
                                isNeedCopyNewOutputApk = false;
                            }
                        }
                        else {
                            isNeedCheckOlderQywsGameApkSize = true;
                            isNeedCheckOlderQywsGameApkVersion = true;
                        }
                    } else {
                        isNeedCheckOlderQywsGameApkSize = true;
                        isNeedCheckOlderQywsGameApkVersion = true;
                    }

                    //比较本地的Apk文件与assets中的Apk文件大小，一致则不拷贝
                    if (isNeedCheckOlderQywsGameApkSize) {
                        try {
                            long oldApkFileSize = outputApkFile.length();
                            // available() on the still-unread asset stream serves as the new size.
                            // For example, an existing 1048576-byte file and an available() of
                            // 1048576 skip the copy, while any difference leaves it on.
                            long newApkFileSize = apkInputStream.available();
                            if (Utile.isDebug()) {
                                Utile.LogDebug(TAG, "Load, apk file old size: " + oldApkFileSize + ", new size: " + newApkFileSize);
                            }

                            //已比较过文件大小，不再比较版本号
                            isNeedCheckOlderQywsGameApkVersion = false;
                            if (oldApkFileSize == newApkFileSize) {
                                isNeedCopyNewOutputApk = false;
                            }
                        }
                        catch (Throwable throwable) {
                            if (Utile.isDebug()) {
                                Utile.LogWarn(TAG, "Load, apk file available Throwable: " + throwable.toString());
                            }
                        }
                    }

                    //比较本地的Apk文件与当前的版本号，一致则不拷贝
                    if (isNeedCheckOlderQywsGameApkVersion && outputApkVersion != null) {
                        // Reached only when available() threw, because a completed size read
                        // clears the version flag. Equal non-empty version strings then skip the
                        // copy.
                        if (!outputApkVersion.isEmpty()) {
                            String lastOutputApkVersion = Utile.readFromFile(context, "lastOutputApkVersion");
                            if (Utile.isDebug()) {
                                Utile.LogDebug(TAG, "Load, lastOutputApkVersion: " + lastOutputApkVersion);
                            }
                            if (lastOutputApkVersion != null && !lastOutputApkVersion.isEmpty() && lastOutputApkVersion.contentEquals(outputApkVersion)) {
                                isNeedCopyNewOutputApk = false;
                            }
                        }
                    }
                }
            }
            catch (Throwable throwable) {
                if (Utile.isDebug()) {
                    Utile.LogWarn(TAG, "Load, 1, exists outputApkFile Throwable: " + throwable.toString());
                }
            }

            // Dex optimization output directory handed to the DexClassLoader. It is built here
            // because the copy branch empties it and the load step recreates it.
            File opt = new File(applicationInfo.dataDir, "opt");

            //将assets目录的apk文件拷贝到私有数据目录
            if (!isNeedCopyNewOutputApk) {

                //保存最新一次的MD5值
                if (outputApkFileMD5 != null && outputApkFileMD5.length() == 32) {
                    // When the copy was skipped, the MD5 is stored only if none was stored yet. A
                    // file accepted by size or version thereby gains the MD5 key, so later runs
                    // compare by MD5 alone.
                    if (lastOutputApkFileMD5 == null || lastOutputApkFileMD5.isEmpty()) {
                        Utile.writeToFile(context, "lastOutputApkFileMD5", outputApkFileMD5);
                    }
                }

            } else {
                //拷贝输出Apk文件到私有数据目录
                if (Utile.isDebug()) {
                    Utile.LogDebug(TAG, "Load, use outputApkFile, try to delete...");
                }

                // A failed delete is only logged. The FileOutputStream below truncates an existing
                // file anyway, so the copy can still proceed.
                try {
                    if (outputApkFile.exists()) {
                        if (!outputApkFile.delete()) {
                            if (Utile.isDebug()) {
                                Utile.LogError(TAG, "Load, can't delete outputApkFile");
                                Utile.toastMakeText(context, "Load, can't delete outputApkFile");
                            }
                        }
                        else {
                            if (Utile.isDebug()) {
                                Utile.LogDebug(TAG, "Load, delete outputApkFile");
                            }
                        }
                    }
                } catch (Throwable throwable) {
                    if (Utile.isDebug()) {
                        Utile.LogError(TAG, "Load, delete outputApkFile Throwable: " + throwable.toString());
                        Utile.toastMakeText(context, "Load, delete outputApkFile Throwable: " + throwable.toString());
                    }
                }

                if (apkInputStream != null) {
                    FileOutputStream apkFileOutputStream = null;
                    try {
                        outputApkFile = new File(applicationInfo.dataDir, apkName);

                        apkFileOutputStream = new FileOutputStream(outputApkFile);

                        long beginCopyTime = 0;

                        if (Utile.isDebug()) {
                            beginCopyTime = System.currentTimeMillis();
                            Utile.LogDebug(TAG, "Load, copy apk file beign time: " + beginCopyTime);
                        }

                        // Copies in 8192-byte chunks until read returns -1. A 20000-byte asset,
                        // for example, is written as 8192, 8192 and then 3616 bytes.
                        byte[] copyBuffer = new byte[8192];
                        int readLength = 0;
                        while (true) {
                            if ((readLength = apkInputStream.read(copyBuffer)) != -1) {
                                apkFileOutputStream.write(copyBuffer, 0, readLength);
                            } else {
                                break;
                            }
                        }
                        //确保缓冲区数据全部写入到文件
                        apkFileOutputStream.flush();

                        if (Utile.isDebug()) {
                            long endCopyTime = System.currentTimeMillis();
                            Utile.LogDebug(TAG, "Load, copy apk file delta time: " + (endCopyTime - beginCopyTime) + " ms");
                        }

                        //保存最新一次的Apk版本号
                        if (outputApkVersion != null && !outputApkVersion.isEmpty()) {
                            Utile.writeToFile(context, "lastOutputApkVersion", outputApkVersion);
                        }

                        //保存最新一次的MD5值
                        if (outputApkFileMD5 != null && outputApkFileMD5.length() == 32) {
                            Utile.writeToFile(context, "lastOutputApkFileMD5", outputApkFileMD5);
                        }

                        if (Utile.isDebug()) {
                            Utile.LogDebug(TAG, "Load, outputApkVersion: " + outputApkVersion + ", outputApkFileMD5: " + outputApkFileMD5 + ", outputApkFile: " + outputApkFile.getAbsolutePath());
                        }

                        //删除dex优化输出目录
                        try {
                            // Runs only after a fresh copy, so output optimized from the replaced
                            // APK is cleared and the DexClassLoader below writes new output for
                            // the new file.
                            if (opt.exists()) {
                                // A directory is deleted only once it is empty.
                                File[] optFiles = opt.listFiles();
                                // The null test covers listFiles returning null when the directory
                                // cannot be read. Each child is passed to
                                // DirectoryUtil.DeleteDirectory before opt itself is deleted.
                                for (int i = 0; optFiles != null && i < optFiles.length; i++) {
                                    DirectoryUtil.DeleteDirectory(optFiles[i]);
                                }
                                if (!opt.delete()) {
                                    if (Utile.isDebug()) {
                                        Utile.LogError(TAG, "Load, can't delete opt dir");
                                        Utile.toastMakeText(context, "Load, can't delete opt dir");
                                    }
                                }
                                else {
                                    if (Utile.isDebug()) {
                                        Utile.LogDebug(TAG, "Load, delete opt dir");
                                    }
                                }
                            }
                        } catch (Throwable throwable) {
                            if (Utile.isDebug()) {
                                Utile.LogError(TAG, "Load, delete opt dir Throwable: " + throwable.toString());
                                Utile.toastMakeText(context, "Load, delete opt dir Throwable: " + throwable.toString());
                            }
                        }

                    }
                    catch (Throwable throwable) {
                        // A copy cut short would be loaded below; it is removed instead.
                        if (apkFileOutputStream != null) {
                            // Deleting only when the output stream was opened means a failure that
                            // came before the file was created never removes an earlier good copy.
                            outputApkFile.delete();
                        }
                        if (Utile.isDebug()) {
                            Utile.LogError(TAG, "Load, outputApkFile Throwable: " + throwable.toString());
                            Utile.toastMakeText(context, "Load, outputApkFile Throwable: " + throwable.toString());
                        }
                    } finally {
                        if (apkFileOutputStream != null) {
                            try {
                                apkFileOutputStream.close();
                            }
                            catch (Throwable throwable) {
                                if (Utile.isDebug()) {
                                    Utile.LogWarn(TAG, "Load, close apkFileOutputStream Throwable: " + throwable.toString());
                                }
                            }
                        }
                    }
                }
            }

            // Closed here on both branches, after the size check and the copy have finished with
            // the stream.
            if (apkInputStream != null) {
                try {
                   apkInputStream.close();
                }
                catch (Throwable throwable) {
                    if (Utile.isDebug()) {
                        Utile.LogWarn(TAG, "Load, close apkInputStream Throwable: " + throwable.toString());
                    }
                }
            }

            try {
                // Loading depends only on the file being present, so a file from an earlier run is
                // loaded even when this run's copy could not start.
                if (outputApkFile.exists()) {

                    try {
                        // The stored error is read on each call. Once any merge step has written a
                        // non-empty error, every later Load goes straight to the parent fallback.
                        boolean useNewMechanism = canUseNewMechanism(context);

                        if (Utile.isDebug()) {
                            Utile.LogDebug(TAG, "Load, useNewMechanism: " + useNewMechanism);
                        }

                        long beginLoadTime = System.currentTimeMillis();

                        //dex优化输出目录，不存在则创建，创建失败则使用私有数据目录
                        try {
                            // Only a thrown Throwable, not a false return from mkdir, switches the
                            // output directory to the data directory itself.
                            if (!opt.exists()) {
                                opt.mkdir();
                            }
                        } catch (Throwable throwable) {
                            opt = new File(applicationInfo.dataDir);
                            if (Utile.isDebug()) {
                                Utile.LogError(TAG, "Load, mk opt dir Throwable: " + throwable.toString());
                                Utile.toastMakeText(context, "Load, mk opt dir Throwable: " + throwable.toString());
                            }
                        }

                        //原生库目录
                        String apkNativeLibraryDir = applicationInfo.nativeLibraryDir;

                        // The app's own loader, whose pathList and dexElements are read by
                        // reflection through BaseDexClassLoader below.
                        ClassLoader pathClassLoader = context.getApplicationContext().getClassLoader();

                        if (Utile.isDebug()) {
                            Utile.LogDebug(TAG, "Load, pathClassLoaderParent: " + pathClassLoader.getParent().toString());
                            Utile.LogDebug(TAG, "Load, pathClassLoader: " + pathClassLoader.toString());
                        }

                        //创建DexClassLoader加载器
                        ClassLoader dexClassLoader = null;

                        //合并dexElements是否失败，未使用新机制时同样走兼容方案
                        boolean mergeDexElementsError = true;

                        if (useNewMechanism) {
                            // In this route the DexClassLoader has the app loader as its parent,
                            // and the two loaders share elements instead of being chained.
                            dexClassLoader = new DexClassLoader(outputApkFile.getAbsolutePath(), opt.getAbsolutePath(), apkNativeLibraryDir, pathClassLoader);

                            //BaseDexClassLoader的pathList包含一个Element数组，每个元素都包含对应的DexFile
                            //合并两个dexElements到它们各自对应的ClassLoader的dexElements中
                            try {
                                long beginMergeDexElementsTime = 0;
                                if (Utile.isDebug()) {
                                    beginMergeDexElementsTime = System.currentTimeMillis();
                                }

                                // Each lookup helper returns null on reflection failure, and each
                                // null records an error. Execution continues regardless, and a
                                // null pathList makes getDexElements throw, which the catch below
                                // records as the error text.
                                Object pathClassLoaderPathList = getPathList(pathClassLoader);

                                if (pathClassLoaderPathList == null) {
                                    setNewMechanismError(context, "pathClassLoaderPathList is null");
                                }

                                Object pathClassLoaderDexElements = getDexElements(pathClassLoaderPathList);

                                if (pathClassLoaderDexElements == null) {
                                    setNewMechanismError(context, "pathClassLoaderDexElements is null");
                                }

                                Object dexClassLoaderPathList = getPathList(dexClassLoader);

                                if (dexClassLoaderPathList == null) {
                                    setNewMechanismError(context, "dexClassLoaderPathList is null");
                                }

                                Object dexClassLoaderDexElements = getDexElements(dexClassLoaderPathList);

                                if (dexClassLoaderDexElements == null) {
                                    setNewMechanismError(context, "dexClassLoaderDexElements is null");
                                }

                                // The arrays are merged only when both are present. Otherwise
                                // mergeDexElementsError keeps its initial true, so the parent
                                // fallback runs.
                                if (pathClassLoaderDexElements != null && dexClassLoaderDexElements != null) {
                                    // The app loader's new array lists the APK's elements first,
                                    // and elements are searched in order, so a class present in
                                    // both comes from the APK. One APK element and three app
                                    // elements give [apk, app1, app2, app3].
                                    Object combineDexElements1 = combineArray(dexClassLoaderDexElements, pathClassLoaderDexElements);

                                    if (combineDexElements1 == null) {
                                        mergeDexElementsError = true;
                                        setNewMechanismError(context, "combineArray pathClassLoaderDexElements is null");
                                    }
                                    else {
                                        // setField looks the field up on the runtime class of
                                        // pathList, so it depends on dexElements being declared
                                        // directly on that class.
                                        boolean result = setField(pathClassLoaderPathList, pathClassLoaderPathList.getClass(), "dexElements", combineDexElements1);

                                        if (!result) {
                                            mergeDexElementsError = true;
                                            setNewMechanismError(context, "set combineArray pathClassLoaderDexElements false");
                                        }
                                        else {
                                            mergeDexElementsError = false;
                                        }
                                    }

                                    // The opposite order is used for the DexClassLoader, putting
                                    // the app's elements before the APK's, so for that loader the
                                    // app's classes come first.
                                    Object combineDexElements2 = combineArray(pathClassLoaderDexElements, dexClassLoaderDexElements);

                                    if (combineDexElements2 == null) {
                                        mergeDexElementsError = true;
                                        setNewMechanismError(context, "combineArray dexClassLoaderDexElements is null");
                                    }
                                    else {
                                        boolean result = setField(dexClassLoaderPathList, dexClassLoaderPathList.getClass(), "dexElements", combineDexElements2);

                                        if (!result) {
                                            mergeDexElementsError = true;
                                            setNewMechanismError(context, "set combineArray dexClassLoaderDexElements false");
                                        }
                                        else {
                                            mergeDexElementsError = false;
                                        }
                                    }

                                    if (Utile.isDebug()) {
                                        long endMergeDexElementsTime = System.currentTimeMillis();
                                        Utile.LogDebug(TAG, "Load, merge dexElements completed. deltaTime: " + (endMergeDexElementsTime - beginMergeDexElementsTime) + " milliseconds");
                                        Utile.LogDebug(TAG, "Load, pathClassLoaderParent: " + pathClassLoader.getParent().toString());
                                        Utile.LogDebug(TAG, "Load, pathClassLoader: " + pathClassLoader.toString());
                                        Utile.LogDebug(TAG, "Load, dexClassLoaderParent: " + dexClassLoader.getParent().toString());
                                        Utile.LogDebug(TAG, "Load, dexClassLoader: " + dexClassLoader.toString());
                                    }
                                }

                            }
                            catch (Throwable throwable) {
                                // Any Throwable from the merge is stored as text, which turns the
                                // merge route off for every later call.
                                setNewMechanismError(context, throwable.toString());
                                if (Utile.isDebug()) {
                                    Utile.LogError(TAG, "Load, merge dexElements Throwable: " + throwable.toString());
                                    Utile.toastMakeText(context, "Load, merge dexElements Throwable: " + throwable.toString());
                                }
                            }
                        }

                        //合并失败或未使用新机制时的兼容方案
                        if (mergeDexElementsError) {

                            // This loader's parent is the app loader's former parent. Pointing the
                            // app loader's private parent field at it means that, with
                            // parent-first delegation, the app loader consults this loader, and
                            // through it the original parent, before searching its own dex files.
                            dexClassLoader = new DexClassLoader(outputApkFile.getAbsolutePath(), opt.getAbsolutePath(), apkNativeLibraryDir, pathClassLoader.getParent());

                            try {
                                // Reflects on the private field declared by java.lang.ClassLoader
                                // itself. If setting it fails, the error is only logged, and the
                                // DexClassLoader is created but left unlinked.
                                Field parentField = ClassLoader.class.getDeclaredField("parent");
                                parentField.setAccessible(true);
                                //设置新的父ClassLoader，它用来处理主Dex未找到的类
                                parentField.set(pathClassLoader, dexClassLoader);
                            }
                            catch (Throwable throwable) {
                                if (Utile.isDebug()) {
                                    Utile.LogError(TAG, "Load, set parent Throwable: " + throwable.toString());
                                    Utile.toastMakeText(context, "Load, set parent Throwable: " + throwable.toString());
                                }
                            }
                        }

                        if (Utile.isDebug()) {
                            long endLoadTime = System.currentTimeMillis();
                            Utile.LogDebug(TAG, "Load, load dex completed. deltaTime: " + (endLoadTime - beginLoadTime) + " milliseconds");
                            Utile.LogDebug(TAG, "Load, pathClassLoaderParent: " + pathClassLoader.getParent().toString());
                            Utile.LogDebug(TAG, "Load, pathClassLoader: " + pathClassLoader.toString());
                            Utile.LogDebug(TAG, "Load, dexClassLoaderParent: " + dexClassLoader.getParent().toString());
                            Utile.LogDebug(TAG, "Load, dexClassLoader: " + dexClassLoader.toString());
                        }

                    }
                    catch (Throwable throwable) {
                        if (Utile.isDebug()) {
                            Utile.LogError(TAG, "Load, ClassLoader Throwable: " + throwable.toString());
                            Utile.toastMakeText(context, "Load, ClassLoader Throwable: " + throwable.toString());
                        }
                    }

                }
            }
            catch (Throwable throwable) {
                if (Utile.isDebug()) {
                    Utile.LogError(TAG, "Load, 2, exists outputApkFile Throwable: " + throwable.toString());
                    Utile.toastMakeText(context, "Load, 2, exists outputApkFile Throwable: " + throwable.toString());
                }
            }

        } catch (Throwable throwable) {
            if (Utile.isDebug()) {
                Utile.LogError(TAG, "Load, Throwable: " + throwable.toString());
                Utile.toastMakeText(context, "Load, Throwable: " + throwable.toString());
            }
        }
    }


    /**
     * Public accessor for the text stored by a failed merge. A null or empty result means no
     * failure is stored; a null context gives the non-empty text "context == null".
     */
    public static String getNewMechanismError(Context context)
    {
        if (context == null) {
            return "context == null";
        }

        String error = Utile.readFromFile(context, "NewMechanismError");

        return error;
    }


    /**
     * Each call overwrites the stored text, so several failures in one Load leave only the last
     * message.
     */
    private static void setNewMechanismError(Context context, String error)
    {
        if (context == null) {
            return;
        }

        Utile.writeToFile(context, "NewMechanismError", error);
    }


    /**
     * Returns true only when a context is given and the stored error is null or empty. Any stored
     * text at all disables the merge route.
     */
    private static boolean canUseNewMechanism(Context context)
    {
        if (context == null) {
            return false;
        }

        String error = getNewMechanismError(context);

        if (error == null) {
            return true;
        }

        if (error.isEmpty()) {
            return true;
        }

        return false;
    }


    /**
     * pathList is declared on BaseDexClassLoader, not on its subclasses, so the field is looked up
     * on that class. getDeclaredField on the loader's own runtime class would not find it. Returns
     * null on any failure.
     */
    private static Object getPathList(ClassLoader classLoader)
    {
        Object result = null;
        Class<?> baseDexClassLoaderClass;
        try {
            baseDexClassLoaderClass = Class.forName("dalvik.system.BaseDexClassLoader");
            result = getField(classLoader, baseDexClassLoaderClass, "pathList");
        }
        catch (Throwable throwable) {
            if (Utile.isDebug()) {
                Utile.LogError(TAG, "getPathList, Throwable: " + throwable.toString());
            }
        }

        return result;
    }


    /**
     * Unlike getPathList, this uses the runtime class of pathList. A null pathList makes
     * pathList.getClass() throw NullPointerException, which reaches the caller's catch.
     */
    private static Object getDexElements(Object pathList)
    {
        Object result = getField(pathList, pathList.getClass(), "dexElements");

        return result;
    }


    /**
     * Returns null on any failure, including a missing field or an object of the wrong type. A
     * field whose value is null also yields null, so the two cases cannot be told apart.
     */
    private static Object getField(Object object, Class<?> cl, String field) {
        Object result = null;

        try {
            Field localField = cl.getDeclaredField(field);
            localField.setAccessible(true);

            result = localField.get(object);
        }
        catch (Throwable throwable) {
            if (Utile.isDebug()) {
                Utile.LogError(TAG, "getField, Throwable: " + throwable.toString());
            }
        }

        return result;
    }


    /**
     * Returns true only when the reflective set completed without throwing; failures are logged in
     * debug builds and reported as false.
     */
    private static boolean setField(Object object, Class<?> cl, String field, Object value) {
        boolean result = false;

        try {
            Field localField = cl.getDeclaredField(field);
            localField.setAccessible(true);

            localField.set(object, value);

            result = true;
        }
        catch (Throwable throwable) {
            if (Utile.isDebug()) {
                Utile.LogError(TAG, "setField, Throwable: " + throwable.toString());
            }
        }

        return result;
    }


    /**
     * When both arrays are null the result is null. When only one is null, that same array object
     * is returned rather than a new one. Otherwise a new array holds the left elements followed by
     * the right ones.
     */
    private static Object combineArray(Object arrayLhs, Object arrayRhs) {
        Object result = null;

        if (arrayLhs == null &&  arrayRhs == null) {
            return result;
        }
        else if (arrayLhs == null) {
            result = arrayRhs;
            return result;
        }
        else if (arrayRhs == null) {
            result = arrayLhs;
            return result;
        }

        try {
            //获取数组元素类型以及两个数组的长度
            Class<?> localClass = arrayLhs.getClass().getComponentType();
            int i = Array.getLength(arrayLhs);
            int j = Array.getLength(arrayRhs);
            int k = i + j;
            //再新建该元素类型的数组
            result = Array.newInstance(localClass, k);
            //将第一个数组元素拷贝到新的数组中
            System.arraycopy(arrayLhs, 0, result, 0, i);
            //将第二个数组元素拷贝到新的数组中
            System.arraycopy(arrayRhs, 0, result, i, j);
        }
        catch (Throwable throwable) {
            if (Utile.isDebug()) {
                Utile.LogError(TAG, "combineArray, Throwable: " + throwable.toString());
            }
        }

        return result;
    }

}
