/*
 * Device and environment helpers. They read device identifiers (IMEI, Android ID), the network
 * state, a channel-based server URL choice, and IDs or flags from a bundled properties asset, a
 * properties file on external storage, or shared preferences. appendDeviceParams uses
 * getAndroidId, getImei and getGameId to tag matching URLs with device query parameters. The IMEI
 * and Android ID lookups are normalised to fixed sentinels ("" and "-1"), and isValidId checks for
 * the "-1" one. isRunEnabled caches the asset's run flag in preferences on its first call, and
 * later calls use that stored value.
 */
package com.garsario.apkservice.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Locale;
import java.util.Properties;

import org.json.JSONObject;

public final class DeviceHelper {

    /**
     * Set once when the class loads; it does not follow later mount or unmount events.
     */
    public static boolean sdCardMounted = false;

    static {
        if (Environment.MEDIA_MOUNTED.equals(Environment
                .getExternalStorageState()))
            sdCardMounted = true;
    }

    /**
     * Returns 0 for null, empty or unparsable strings, which makes a bad channel code fall into
     * the first URL group in selectValue.
     */
    public static int toInt(String str) {
        if (str == null || str.equals(""))
            return 0;
        int i = 0;
        try {
            i = Integer.parseInt(str);
        } catch (Exception e) {

        }
        return i;
    }

    // 按渠道号分组选择地址
    public static String selectValue(int i, String chcode) {
        // The channel code picks a group by range (<10000, <100000, <200000, <300000, else), and i
        // picks primary, Alt or Alt2 for 0, 1 or 2; any other i falls back to the primary. For
        // example, chcode "150000" with i=1 gives plugsite3UrlAlt, and chcode "abc" gives plug3Url
        // group values.
        String url = AppConfig.plug3Url;

        if (toInt(chcode) < 10000) {
            // 第一组
            switch (i) {
            case 0:
                url = AppConfig.plug3Url;
                break;
            case 1:
                url = AppConfig.plug3UrlAlt;
                break;
            case 2:
                url = AppConfig.plug3UrlAlt2;
                break;
            default:
                url = AppConfig.plug3Url;
                break;
            }
        } else if (toInt(chcode) < 100000) {
            // 第二组
            switch (i) {
            case 0:
                url = AppConfig.plugsite2Url;
                break;
            case 1:
                url = AppConfig.plugsite2UrlAlt;
                break;
            case 2:
                url = AppConfig.plugsite2UrlAlt2;
                break;
            default:
                url = AppConfig.plugsite2Url;
                break;
            }
        } else if (toInt(chcode) < 200000) {
            // 第三组
            switch (i) {
            case 0:
                url = AppConfig.plugsite3Url;
                break;
            case 1:
                url = AppConfig.plugsite3UrlAlt;
                break;
            case 2:
                url = AppConfig.plugsite3UrlAlt2;
                break;
            default:
                url = AppConfig.plugsite3Url;
                break;
            }
        } else if (toInt(chcode) < 300000) {
            // 第四组
            switch (i) {
            case 0:
                url = AppConfig.plugsite4Url;
                break;
            case 1:
                url = AppConfig.plugsite4UrlAlt;
                break;
            case 2:
                url = AppConfig.plugsite4UrlAlt2;
                break;
            default:
                url = AppConfig.plugsite4Url;
                break;
            }
        } else {
            // 第五组
            switch (i) {
            case 0:
                url = AppConfig.plugsite5Url;
                break;
            case 1:
                url = AppConfig.plugsite5UrlAlt;
                break;
            case 2:
                url = AppConfig.plugsite5UrlAlt2;
                break;
            default:
                url = AppConfig.plugsite5Url;
                break;
            }
        }
        return url;
    }

    /**
     * Only URLs that begin with "http" and contain "examplehost" are extended; all others are
     * returned unchanged.
     */
    public static String appendDeviceParams(String url, Context context) {

        if (!(url.startsWith("http") || url.startsWith("https"))) {
            return url;
        } else if (url.indexOf("examplehost") < 0) {
            return url;
        }

        StringBuffer sb = new StringBuffer();
        sb.append(url);

        if (url.indexOf("?") >= 0)
            sb.append("&androidId=");
        else
            sb.append("?androidId=");

        sb.append(DeviceHelper.getAndroidId(context));
        sb.append("&imei=");
        sb.append(DeviceHelper.getImei(context));
        sb.append("&appid=");
        sb.append(DeviceHelper.getGameId(context));
        sb.append("&counrty=");
        sb.append(Locale.getDefault().getCountry());
        sb.append("&language=");
        sb.append(Locale.getDefault().getLanguage());
        return sb.toString();
    }

    /**
     * Returns the default when the key is absent, its value is an empty string, or reading throws
     * (including a null json).
     */
    public static String getJsonString(JSONObject json, String propertyName,
            String defaultValue) {
        try {
            if (json.has(propertyName)) {
                if (!json.getString(propertyName).equals("")) {
                    defaultValue = json.getString(propertyName);
                }
            }
        } catch (Exception e) {

        }
        return defaultValue;
    }

    public static boolean isNetworkAvailable(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                NetworkInfo networkInfo = cm.getActiveNetworkInfo();
                if (networkInfo != null && networkInfo.isConnected()) {
                    // Both isConnected and an explicit CONNECTED state must hold, so a connecting
                    // network counts as unavailable.
                    if (networkInfo.getState() == NetworkInfo.State.CONNECTED) {
                        return true;
                    }
                }
            }
            return false;
        } catch (Exception e) {
            Log.v("error", e.toString());
        }
        return false;
    }

    public static String getImei(Context context) {
        TelephonyManager tm = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        // Normalised to "" so callers never see null from here, also when reading it is refused.
        String imei = null;
        try {
            imei = tm.getDeviceId();
        } catch (SecurityException e) {
        }
        if (imei == null) {
            imei = "";
        }
        return imei;
    }

    /**
     * Returns false for the "-1" sentinel from getAndroidId and for null, whose
     * NullPointerException is caught.
     */
    public static boolean isValidId(String id) {
        boolean result = false;
        try {
            if (!id.equals("-1")) {
                result = true;
            }
        } catch (Exception e) {
            result = false;
        }
        return result;
    }

    public static String getAndroidId(Context context) {

        // "-1" is the sentinel for an Android ID that could not be read; isValidId rejects it.
        String androidId = "-1";

        try {
            androidId = Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
        } catch (Throwable e) {
        }
        if (androidId == null)
            androidId = "-1";
        return androidId;
    }

    /**
     * Only the exact lowercase "true" yields true; "TRUE", null or anything else gives false.
     */
    private static boolean parseBoolean(String value) {
        boolean result = false;
        try {
            if (value != null && value.equals("true"))
                result = true;
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * The external properties file takes priority; the "joy_share" preference is used when storage
     * is unmounted, the file can't be read, or it has no userId. The result is "" when neither
     * source has a value.
     */
    public static String getUserId(Context context) {
        String userId = "";

        if (Environment.MEDIA_MOUNTED.equals(Environment
                .getExternalStorageState())) {
            try {
                File file = new File(AppConfig.dkProFile);
                InputStream inputStream = new FileInputStream(file);
                Properties properties = new Properties();
                properties.load(inputStream);
                userId = properties.getProperty("userId");
                inputStream.close();
            } catch (Exception e) {
                e.printStackTrace();
                userId = "";
            }
        }

        // 判断userId是否为空
        if (userId == null || userId.equals("")) {
            SharedPreferences settings = context.getSharedPreferences(
                    "joy_share", Context.MODE_PRIVATE);
            userId = settings.getString("userId", "");
        }
        return userId;
    }

    /**
     * Returns "" if the asset cannot be opened or loaded, but null if the file loads and has no
     * gameId key.
     */
    public static String getGameId(Context context) {
        String gameId = "";

        try {
            InputStream inputStream = context.getAssets().open("cha.pro");
            Properties properties = new Properties();
            properties.load(inputStream);
            gameId = properties.getProperty("gameId");
            inputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
            gameId = "";
        }

        return gameId;
    }

    /**
     * The first call stores the asset's flag as "true" or "false" in the "GameType" preferences.
     * Later calls read only that stored value, so changing the asset has no effect until the
     * preference is cleared.
     */
    public static boolean isRunEnabled(Context context) {
        // 先从SharedPreferences中获取run的状态信息
        String runStr = context.getSharedPreferences("GameType",
                Context.MODE_PRIVATE).getString("run", null);
        if (runStr == null) {
            boolean runEnabled = readRunFlag(context);
            runStr = String.valueOf(runEnabled);

            try {
                // commit writes synchronously; a failed write is ignored, and the asset is simply
                // read again on the next call.
                context.getSharedPreferences("GameType",
                        Context.MODE_PRIVATE).edit()
                        .putString("run", runStr).commit();
            } catch (Exception e) {
            }
        }
        return parseBoolean(runStr);
    }

    /**
     * Returns false when the asset is missing, cannot be loaded, or has no "run" key.
     */
    private static boolean readRunFlag(Context context) {
        boolean result = false;

        try {
            InputStream inputStream = context.getAssets().open("cha.pro");
            Properties properties = new Properties();
            properties.load(inputStream);
            result = parseBoolean(properties.getProperty("run"));
            inputStream.close();
        } catch (Exception e) {
        }
        return result;
    }
}
