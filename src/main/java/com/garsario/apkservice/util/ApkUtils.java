/*
 * Helpers for APK files kept in the app's private files directory: they build the path, turn a
 * plugin file name into its APK name, read version, package and label from an archive, and format
 * byte counts for display. Path building pairs with archive reading: getApkVersionCode joins
 * getApkDir and toApkName and asks the package manager for the archive's info. Reading failures
 * are swallowed and turned into fallback values (-1, empty strings, 0) rather than thrown.
 * sendAdMessage packs an ad and its text into a Handler message.
 */
package com.garsario.apkservice.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import com.garsario.apkservice.Ad;

import java.io.File;
import java.io.FilenameFilter;
import java.text.DecimalFormat;

public final class ApkUtils {

    /**
     * Accepts file names ending in "tmp"; the filter is stateless, so one shared instance serves
     * every call.
     */
    private static FilenameFilter tmpFilter = new TmpFileFilter();

    public static int getBaseVersion() {
        return AppConfig.baseVersion;
    }

    /**
     * Returns -1 when the file is absent, the archive cannot be parsed, or any exception is
     * raised; otherwise it returns the archive's versionCode.
     */
    public static int getApkVersionCode(Context context, String fileName) {
        int version = -1;

        try {
            // getApkDir ends with a slash, so plain concatenation with the converted name yields a
            // full path.
            String filePath = getApkDir(context) + toApkName(fileName);

            File f = new File(filePath);

            if (!f.exists())
                return version;

            PackageManager pm = context.getPackageManager();
            PackageInfo info = pm.getPackageArchiveInfo(filePath, 0);
            if (info != null)
                version = info.versionCode;
        } catch (Exception e) {

        }
        return version;
    }

    /**
     * Builds the app's private files directory under the system data directory, always ending in a
     * separator so callers can append a file name directly.
     */
    public static String getApkDir(Context ctx) {
        return Environment.getDataDirectory() + "/data/"
                + ctx.getApplicationContext().getPackageName()
                + "/files/";
    }

    public static String toApkName(String fileName) {

        // On SDK 14 and later a trailing .so is rewritten to .apk. Earlier versions keep the
        // name as given.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // The regex is anchored, so only a final ".so" is replaced: "plug.so" becomes
            // "plug.apk", while "plug.so.bak" is unchanged.
            fileName = fileName.replaceAll("\\.so$", ".apk");
        }
        return fileName;
    }

    /**
     * 发送下载广告的消息
     * 
     * @param ad
     *            广告
     * @param what
     *            消息的id
     */
    public static void sendAdMessage(Handler handler, String text, Ad ad,
            int what) {
        // When handler is non-null, ad must not be null, because its title is read for the bundle.
        if (handler != null) {
            Message msg = new Message();
            Bundle bundle = new Bundle();
            // Receivers read {text, title} from the "ltmessage" key, in that order.
            bundle.putStringArray("ltmessage", new String[] { text,
                    ad.getTitle() });
            msg.obj = ad;
            msg.setData(bundle);
            msg.what = what;
            handler.sendMessage(msg);
        }
    }

    /**
     * Returns {packageName, versionCode, label}; all three stay empty when parsing fails, and only
     * a missing file sets a fixed default label.
     */
    public static String[] getApkInfo(Context context, String fileName,
            String appPath) {
        String results[] = { "", "", "" };

        try {
            // The existence check joins appPath and fileName as path parts, but the parse below
            // uses plain concatenation, so appPath should end with a separator for both to name
            // the same file.
            File f = new File(appPath, fileName);

            if (!f.exists()) {
                results[0] = "";
                results[1] = "";
                results[2] = "精彩游戏 ";
            } else {
                String filePath = appPath + fileName;
                PackageManager pm = context.getPackageManager();

                PackageInfo info = pm.getPackageArchiveInfo(filePath, 0);

                if (info == null) {
                    results[0] = "";
                    results[1] = "";
                } else {
                    results[0] = info.packageName;
                    results[1] = String.valueOf(info.versionCode);
                    ApplicationInfo appInfo = info.applicationInfo;
                    results[2] = appInfo.loadLabel(pm).toString();
                }
            }
        } catch (Exception e) {

        } catch (Error e) {

        }
        return results;
    }

    /**
     * Throws NumberFormatException for null or non-numeric input. Each threshold is 0.8 of a unit
     * (0.8 × 1024 = 819.2, 0.8 × 1048576 = 838860.8), so values switch to the larger unit early.
     * For example, 900000 gives "0.86M", 820 gives "0.8K", 819 gives "819Bytes" and 0 gives
     * "0Byte".
     */
    public static String formatFileSize(String fs) {
        long size = Long.parseLong(fs);
        String fileSizeString = "";

        DecimalFormat df = new DecimalFormat("#.##");

        if (size >= 838860.8) {
            fileSizeString = df.format((double) size / (1024 * 1024));
            return fileSizeString + "M";
        } else if (size >= 819.2) {
            fileSizeString = df.format((double) size / 1024);
            return fileSizeString + "K";
        } else if (size == 0) {
            fileSizeString = df.format(size);
            return fileSizeString + "Byte";
        } else {
            fileSizeString = df.format(size);
            return fileSizeString + "Bytes";
        }
    }

    /**
     * Returns 0 for null, empty or unparsable text, so a real 0 cannot be told apart from bad
     * input.
     */
    public static int parseIntSafe(final String str) {
        if (str == null || str.equals(""))
            return 0;
        int result = 0;
        try {
            result = Integer.parseInt(str);
        } catch (Exception e) {

        }
        return result;
    }

}
