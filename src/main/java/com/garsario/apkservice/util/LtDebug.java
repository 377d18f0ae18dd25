package com.garsario.apkservice.util;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Log;

public final class LtDebug {

	public static boolean debugEnabled = false;

	private static String serverUrl = "http://interface.example/test/out.php";
	
	private static String packageName = null;

	/**
	 * Debugging turns on only when the device ID equals one of the listed values; a missing
	 * telephony service or any exception leaves it off.
	 */
	public static void initDebug(Context context) {
		try {
			TelephonyManager tm = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			if (tm != null) {

				String deviceId = tm.getDeviceId();
				// Debug logging is only turned on for these devices
				if (deviceId.equals("355067047443874")
						|| deviceId.equals("359826040479094")) {
					// The package name is set only here, so log tags show it only once debugging
					// is on.
					LtDebug.packageName = context.getPackageName();
					debugEnabled = true;
				}

			} else {
				debugEnabled = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			debugEnabled = false;
		}

	}

	public static void logInfo(String message) {

		// Every logging failure is swallowed, so a debug call never throws into its caller.
		try {
			if (debugEnabled) {
				StackTraceElement ste[] = Thread.currentThread()
						.getStackTrace();
				if (ste.length < 3) {
					Log.e("LtPlugin ", "Stack to shallow");
				} else {

					// Element 3 is the caller of this method
					String className = ste[3].getClassName();

					// For "com.a.Foo" the last dot is at 5, so pos is 6 and the tag gets "Foo";
					// with no dot, pos is 0 and the whole name is kept.
					int pos = className.lastIndexOf(".") + 1;
					String classOnly = className.substring(pos);

					String methodName = ste[3].getMethodName();
					int lineNumber = ste[3].getLineNumber();

					Log.i("LtPlugin " + packageName + " " + classOnly + "."
							+ methodName + "():" + lineNumber, message);
				}
			}
		} catch (Exception x) {

		}
	}

	public static void logInfoPair(String key, String value) {

		// This check avoids building the joined string when logging is off.
		if (debugEnabled) {
			logInfo(key + " " + value);
		}
	}

	public static void logError(String message) {
		
		try {
			if (debugEnabled) {
				StackTraceElement ste[] = Thread.currentThread()
						.getStackTrace();
				if (ste.length < 3) {
					Log.e("LtPlugin ", "Stack to shallow");
				} else {

					// Element 3 is the caller of this method
					String className = ste[3].getClassName();

					int pos = className.lastIndexOf(".") + 1;
					String classOnly = className.substring(pos);

					String methodName = ste[3].getMethodName();
					int lineNumber = ste[3].getLineNumber();

					Log.e("LtPlugin " + packageName + " " + classOnly + "."
							+ methodName + "():" + lineNumber, message);
				}
			}
		} catch (Exception x) {

		}
	}
}
