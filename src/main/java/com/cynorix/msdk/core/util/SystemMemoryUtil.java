/*
 * Reports total RAM and the total size of the data partition in whole megabytes. Each is read
 * through a platform service and falls back to 0 on any failure.
 */
package com.cynorix.msdk.core.util;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

public class SystemMemoryUtil {

    /**
     * Total RAM in MB, 0 when it cannot be read.
     */
    public static int getSystemMemory() {
        try {
            ActivityManager am = (ActivityManager) BaseUtil.getContext().getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(info);
            // Integer division truncates: 3,999,000,000 bytes gives 3813 MB, not 3814.
            return (int) (info.totalMem / (1024 * 1024));
        } catch (Throwable t) {
            BaseUtil.MSDKLogE("SystemMemoryUtil", "getSystemMemory: " + t);
        }
        return 0;
    }

    /**
     * Total size of the data partition in MB, 0 when it cannot be read.
     */
    public static int getSystemDiskMemory() {
        try {
            StatFs statFs = new StatFs(Environment.getDataDirectory().getPath());
            // Total bytes, not free bytes; the long division keeps large partitions from
            // overflowing before the cast.
            return (int) (statFs.getTotalBytes() / (1024 * 1024));
        } catch (Throwable t) {
            BaseUtil.MSDKLogE("SystemMemoryUtil", "getSystemDiskMemory: " + t);
        }
        return 0;
    }
}
