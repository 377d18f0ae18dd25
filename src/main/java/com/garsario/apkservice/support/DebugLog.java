/*
 * Writes verbose log messages under the "LTLog" tag while the debug flag is set.
 */
package com.garsario.apkservice.support;

import android.util.Log;

public final class DebugLog {
	private static boolean isNeedDebug = true;

	public static void log(String info) {
		if (isNeedDebug) {
			Log.v("LTLog", info);
		}
	}
}
