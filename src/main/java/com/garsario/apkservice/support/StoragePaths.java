/*
 * Builds fixed storage paths and request URLs as static strings when the class is loaded. Paths
 * nest under a "Joy" folder on external storage, such as <external root>/Joy/config/ for
 * configDir. Static fields initialize in textual order, so any field built from another must stay
 * below it. The values are computed once and do not follow later changes to storage state.
 */
package com.garsario.apkservice.support;

import android.os.Environment;

/**
 * Get the directories/file of the specified function
 */
public final class StoragePaths {
	/**
	 * Read once at class load; every "Joy" path below starts from this value.
	 */
	private static String externalRootPath = Environment
			.getExternalStorageDirectory().getPath();
	private static String dataDirectory = Environment.getDataDirectory()
			.getPath();
	/**
	 * Holds the same data directory path as dataDirectory.
	 */
	private static String dataRootPath = Environment.getDataDirectory()
			.getPath();
	/**
	 * Ends with a separator, so names are appended directly, giving <root>/Joy/users/ for
	 * usersDir.
	 */
	private static String joyDir = externalRootPath + "/" + "Joy" + "/";

	/**
	 * Directory to save pictures
	 */
	public static final String picDir = externalRootPath + "/" + "Joy" + "/"
			+ "Pic" + "/";

	/**
	 * Directory for pop-up ads
	 */
	public static final String popAdDir = externalRootPath + "/" + "Joy" + "/"
			+ "PopAd" + "/";

	/**
	 * Directory of buffer folders
	 */
	public static final String cacheDir = externalRootPath + "/" + "Joy" + "/"
			+ "Cache" + "/";

	/**
	 * Advertisement directory
	 */
	private static String adDir = externalRootPath + "/" + "Joy" + "/" + "Ad"
			+ "/";
	/**
	 * Directory of applications
	 */
	public static final String appDir = externalRootPath + "/" + "Joy" + "/"
			+ "App" + "/";

	/**
	 * Users directory
	 */
	private static String usersDir = joyDir + "users" + "/";

	/**
	 * Record directory
	 */
	private static String recordDir = joyDir + "record" + "/";

	/**
	 * Record configuration file
	 */
	private static String recordConfigFile = recordDir + "record.config";

	/**
	 * Configuration file name
	 */
	private static String configName = "config";

	/**
	 * Configuration directory
	 */
	public static String configDir = joyDir + configName + "/";

	/**
	 * Configuration path without trailing separator
	 */
	private static String configPath = joyDir + configName;

	/**
	 * Depends on configDir being set above it; it resolves to <root>/Joy/config/dk.pro.
	 */
	private static String dkProFile = configDir + "dk.pro";
	private static String gameListUrl = "http://data.adservice.example/androidplus/?c=game&a=list";
	private static String appDataUrl = "http://data.adservice.example/androidplus/?c=app2&a=data";
	private static String appStartUrl = "http://data.adservice.example/androidplus/?c=app2&a=start";

	/**
	 * Plugin request URL
	 */
	public static String plugRequestUrl = "http://data.adservice.example/androidplus/?c=plug2&a=request";
	public static boolean sdCardMounted = false;
	private static String cachedValue = null;
	public static String iniSuffix = ".ini";
	public static String susSuffix = ".sus";

	static {
		// Runs once, after the field initializers above; the field is public and non-final, so
		// other code can overwrite the result.
		sdCardMounted = Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState());
	}
}
