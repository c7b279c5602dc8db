/*
 * Small static helpers: an MD5 hex string, the app's version name, and a check for a running
 * service by class name.
 */
package com.norvario.rcp.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Utils {

    /**
     * 字符串的MD5摘要,32位小写十六进制
     */
    public static String md5Digest(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            // BigInteger(1, ...) reads the digest as a positive number, and %032x pads leading
            // zeros. A digest starting with byte 0x0a would otherwise print only 31 digits.
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * 当前应用的版本名称(versionName)
     */
    public static String getAppVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // An unknown package yields an empty name instead of an exception.
            return "";
        }
    }

    /**
     * 判断某个服务是否正在运行
     */
    public static boolean isServiceRunning(Context context, String className) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo info : am.getRunningServices(Integer.MAX_VALUE)) {
            // The match is on the full class name, such as com.norvario.rcp.service.UpdateService.
            if (info.service.getClassName().equals(className)) {
                return true;
            }
        }
        return false;
    }
}
