package com.garsario.apkservice.support;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import com.garsario.apkservice.Ad;

import java.io.File;
import java.io.FilenameFilter;
import java.text.DecimalFormat;

/**
 * Miscellaneous
 */
public final class AppUtils {
	private static FilenameFilter tmpFilter = new TmpFileFilter();

	/**
	 * Get version code of the specified package
	 * 
	 * @param context
	 *            the Context request version code
	 * @param packageFileName
	 *            the name of APK file, looked up in the app's data files
	 *            directory
	 * @return -1,if the specified APK does not exist or invalid packageFileName
	 *         or versionCode could not be obtained
	 */
	public static int getPackageVersionCode(Context context,
			String packageFileName) {
		int versionCode = -1;
		try {
			// This creates the external config directory as a side effect. The APK lookup below
			// reads from the data files directory instead.
			File file = new File(StoragePaths.configDir);
			if (!file.exists()) {
				file.mkdirs();
			}
			// getDataFilesDir ends with '/', so packageFileName must be a bare file name.
			String apkFile = getDataFilesDir(context) + packageFileName;
			file = new File(apkFile);
			if (file.exists()) {
				PackageManager pm = context.getPackageManager();
				// Flags 0 ask only for basic package info, and only versionCode is read from it.
				PackageInfo packageInfo = pm.getPackageArchiveInfo(apkFile, 0);
				if (packageInfo != null) {
					versionCode = packageInfo.versionCode;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return versionCode;
	}

	/**
	 * The result always ends with '/', so callers can append file names directly.
	 */
	public static String getDataFilesDir(Context context) {
		/** /data/data/packageName/files/ */
		return Environment.getDataDirectory() + "/data/"
				+ context.getApplicationContext().getPackageName() + "/files/";
	}

	/**
	 * Converting Size Style
	 * 
	 * @param size
	 *            size of the file
	 * @return the formatted size with its unit
	 */
	public static String formatSize(String size) {
		// Throws NumberFormatException for non-numeric input.
		long filesize = Long.parseLong(size);
		String strUnit = "Bytes";
		DecimalFormat df = new DecimalFormat("#.##");
		// Units switch at 80% of the next unit: 900000 gives "0.86M", 1000 gives "0.98K" and 500
		// gives "500Bytes".
		String strAfterFormat = "";
		// format size
		if (filesize >= 0.8 * 1024 * 1024) {
			strUnit = "M";
			double f = (double) filesize / (1024 * 1024);
			strAfterFormat = df.format(f);
		} else if (filesize >= 0.8 * 1024) {
			strUnit = "K";
			double f = (double) filesize / 1024;
			strAfterFormat = df.format(f);
		} else if (filesize == 0) {
			// Zero uses the singular unit, giving "0Byte".
			strUnit = "Byte";
			double f = filesize;
			strAfterFormat = df.format(f);
		} else {

			double f = filesize;
			strAfterFormat = df.format(f);
		}
		return strAfterFormat + strUnit;
	}

	/**
	 * send a message to the handler
	 * 
	 * @param handler
	 *            the Handler send handler to the UI
	 * @param text
	 *            the message text: a file path, a percent or empty
	 * @param ad
	 *            the ad sent as the message object
	 * @param what
	 *            what the message type
	 */
	public static void postAdMessage(Handler handler, String text,
			Ad ad, int what) {
		if (handler != null) {
			Message msg = new Message();
			// The bundle carries {text, title} under "ltmessage". ad must not be null, because
			// its title is read.
			Bundle bundle = new Bundle();
			bundle.putStringArray("ltmessage", new String[] { text,
					ad.getTitle() });
			msg.obj = ad;
			msg.setData(bundle);
			msg.what = what;
			handler.sendMessage(msg);
		}
	}

	/**
	 * Returns 0 for null, empty or non-numeric input, and also for values outside int range.
	 */
	public static int parseIntOrZero(String valueString) {
		int value = 0;
		try {
			if ((valueString != null) && (!valueString.equals(""))) {
				value = Integer.parseInt(valueString);
			}
		} catch (Exception e) {
		}

		return value;
	}

}
