/*
 * Reports the host app's package name and a fingerprint of its first signing certificate, both
 * read through the SDK context.
 */
package com.cynorix.msdk.core.util;

import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.security.MessageDigest;

public class PackageInfoUtil {

    public static String getPackageName() {
        return BaseUtil.getContext().getPackageName();
    }

    /**
     * SHA-1 of the first signing certificate as upper-case hex pairs joined by ':', or "" when the
     * package has no readable signature.
     */
    public static String getPackageSh1() {
        try {
            Signature[] signatures = BaseUtil.getContext().getPackageManager()
                    .getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES).signatures;
            // Only signatures[0] is hashed, so a package with several signers reports just the
            // first; an empty array throws and ends in the catch.
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(signatures[0].toByteArray());
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                if (sb.length() > 0) {
                    sb.append(':');
                }
                // Example: digest bytes 0x0A and 0xFF give "0A:FF"; a full 20-byte SHA-1 gives 59
                // characters.
                sb.append(String.format("%02X", b));
            }
            return sb.toString();
        } catch (Throwable t) {
            BaseUtil.MSDKLogE("PackageInfoUtil", "getPackageSh1: " + t);
        }
        return "";
    }
}
