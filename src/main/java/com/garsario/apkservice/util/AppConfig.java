/*
 * Holds shared paths, file extensions and request URLs as static fields that other classes read
 * directly. Every directory sits under a Joy folder on external storage. Static initializers run
 * from top to bottom, so a field can only be derived from fields declared above it. Non-final
 * fields can be reassigned at run time, but values built from them at class load keep their
 * original text.
 */
package com.garsario.apkservice.util;

import android.os.Environment;

public final class AppConfig {

    public static int baseVersion = 47;

    /**
     * Read once, when the class is first loaded. A later change of external storage location is
     * not picked up by any field below.
     */
    public static final String externalStorageDir = Environment.getExternalStorageDirectory().getPath() ;
    public static final String dataDirectory = Environment.getDataDirectory().getPath();
    public static final String dataRootDir = Environment.getDataDirectory().getPath();
    /**
     * Ends with a slash, so the subfolders below, and callers adding file names, can append
     * directly without a separator.
     */
    public static final String joyDir = externalStorageDir + "/Joy/";
    /**
     * picDir and picCacheDir start equal, but only picDir can be reassigned. The same holds for
     * popAdDir, cacheRootDir and appDirAlt against their final twins.
     */
    public static String picDir = joyDir + "Pic/";
    public static final String picCacheDir = joyDir + "Pic/";
    public static String popAdDir = joyDir + "PopAd/";
    public static final String popAdCacheDir = joyDir + "PopAd/";

    public static String adFileExt = ".ad";
    public static String popFileExt = ".pop";
    public static String nuadFileExt = ".nuad";
    public static String nzipadFileExt = ".nzipad";
    public static String nadFileExt = ".nad";
    public static String sfdFileExt = ".sfd";
    public static String msgFileExt = ".msg";
    public final static String adunionConfigDir = joyDir + "AdunionConfig/";
    public final static String cacheDir = joyDir + "Cache/";
    public static String cacheRootDir = joyDir + "Cache/";
    public final static String adDir = joyDir + "Ad/";
    public final static String appDir = joyDir + "App/";
    public static String appDirAlt = joyDir + "App/";

    public final static String usersDir = joyDir + "users/";
    public final static String recordDir = joyDir + "record/";
    public final static String recordConfigFile = recordDir + "record.config";
    public static String configDirName = "config";
    /**
     * configDir, configPath and dkProFile are computed from configDirName at class load, so
     * changing configDirName later leaves them unchanged. configPath lacks the trailing slash that
     * configDir has.
     */
    public static String configDir = joyDir + configDirName + "/";
    public static String configPath = joyDir + configDirName;
    public final static String dkProFile = configDir + "dk.pro";
    public static String logUrl = "http://log.alpha.example/androidplus/?c=pluginlog&a=write";
    public static boolean debugEnabled = false;
    public static String cachedValue = null;

    public static String iniFileExt = ".ini";
    public static String susFileExt = ".sus";
    public static String appResUrl = "http://res2.alpha.example/apps/";
    public static String appStoreUrl = "http://apps.gamma.example";


    /**
     * Each request type has a primary URL and two alternates. These are plain mutable fields, so
     * code can point them elsewhere at run time.
     */
    public static String plug3Url = "http://data.alpha.example/androidplus/?c=plug3&a=request";
    public static String plug3UrlAlt = "http://data.beta.example/androidplus/?c=plug3&a=request";
    public static String plug3UrlAlt2 = "http://data.gamma.example/androidplus/?c=plug3&a=request";
    public static String plugsite2Url = "http://data.alpha.example/androidplus/?c=plugsite2&a=request";
    public static String plugsite2UrlAlt = "http://data.beta.example/androidplus/?c=plugsite2&a=request";
    public static String plugsite2UrlAlt2 = "http://data.gamma.example/androidplus/?c=plugsite2&a=request";
    public static String plugsite3Url = "http://data.delta.example/androidplus/?c=plugsite3&a=request";
    public static String plugsite3UrlAlt = "http://data.delta.example/androidplus/?c=plugsite3&a=request";
    public static String plugsite3UrlAlt2 = "http://data.delta.example/androidplus/?c=plugsite3&a=request";
    public static String plugsite4Url = "http://data.epsilon.example/androidplus/?c=plugsite4&a=request";
    public static String plugsite4UrlAlt = "http://data.epsilon.example/androidplus/?c=plugsite4&a=request";
    public static String plugsite4UrlAlt2 = "http://data.epsilon.example/androidplus/?c=plugsite4&a=request";
    public static String plugsite5Url = "http://data2.alpha.example/androidplus/?c=plugsite5&a=request";
    public static String plugsite5UrlAlt = "http://data2.alpha.example/androidplus/?c=plugsite5&a=request";
    public static String plugsite5UrlAlt2 = "http://data2.alpha.example/androidplus/?c=plugsite5&a=request";
    public static String adunionCheckUrl = "http://data.alpha.example/androidplus/?c=adunion&a=check";
}
