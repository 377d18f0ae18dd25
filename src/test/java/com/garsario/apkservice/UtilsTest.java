/*
 * Tests the utility classes: notification building, opening and launching apps, APK file info and
 * size formatting, ad JSON parsing, device identifiers and URL parameters, user and game ids,
 * cleanup of expired APK files, and debug logging. Many of these utilities read static fields of
 * AppConfig, LtDebug or AdShowActivity, so any test that changes one restores it in a finally
 * block. Installed packages and launcher activities are faked through Robolectric's package
 * manager by the install helper. Files are placed with the inherited write helper, and the
 * notifications and intents that come out are read back through Robolectric shadows.
 */
package com.garsario.apkservice;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.garsario.apkservice.download.ApkFileCleaner;
import com.garsario.apkservice.support.AppUtils;
import com.garsario.apkservice.support.DebugLog;
import com.garsario.apkservice.util.AdUtils;
import com.garsario.apkservice.util.ApkUtils;
import com.garsario.apkservice.util.AppConfig;
import com.garsario.apkservice.util.AppHelper;
import com.garsario.apkservice.util.DeviceHelper;
import com.garsario.apkservice.util.LtDebug;
import com.garsario.apkservice.util.NotificationHelper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowWifiInfo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest extends HostTestBase {
    private final Application ctx = RuntimeEnvironment.getApplication();

    private ShadowNotificationManager notices() {
        // The shadow of the system notification manager, used to count the posted notifications
        // and read them back by id.
        return shadowOf((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /**
     * Points AppConfig.logUrl at the served "log" path for this one call and restores it even if
     * the call throws; the notification is read back under id plus 10000, so 5 becomes 10005.
     */
    private Notification notify(String picUrl, int id) {
        String log = AppConfig.logUrl;
        AppConfig.logUrl = url("log");
        try {
            NotificationHelper.showNotification(ctx, picUrl, id, "tick", "bar", "barText", "t", "c", null, "-1", "-1");
        } finally {
            AppConfig.logUrl = log;
        }
        return notices().getNotification(id + 10000);
    }

    /**
     * Registers a package; with launcher set it also adds the activity pkg.Main with a
     * MAIN/LAUNCHER filter, so launch lookups resolve to that class.
     */
    private void install(String pkg, boolean launcher) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        shadowOf(ctx.getPackageManager()).installPackage(info);
        if (launcher) {
            ComponentName main = new ComponentName(pkg, pkg + ".Main");
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_LAUNCHER);
            shadowOf(ctx.getPackageManager()).addActivityIfNotPresent(main);
            shadowOf(ctx.getPackageManager()).addIntentFilterForActivity(main, filter);
        }
    }

    @Test
    public void notificationLayoutFollowsCachedPicture() throws Exception {
        // The picture is cached in picDir under the last segment of its URL, "p.png"; only that
        // cached picture gives the custom zzzlttoolkit layout, while a missing or null picture
        // falls back to a plain notification titled "bar".
        write(new File(AppConfig.picDir, "p.png"), Files.readAllBytes(Paths.get("src/main/assets/icon.png")));
        int layout = ctx.getResources().getIdentifier("zzzlttoolkit", "layout", ctx.getPackageName());
        assertTrue(NotificationHelper.hasToolkitLayout(ctx));
        Notification custom = notify("http://h/a/b/p.png", 5);
        assertEquals(layout, custom.contentView.getLayoutId());
        Notification plain = notify("http://h/a/missing.png", 6);
        assertTrue(plain.contentView == null || plain.contentView.getLayoutId() != layout);
        assertEquals("bar", plain.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("bar", notify(null, 7).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // Three notifications in all, one for each of ids 5, 6 and 7.
        assertEquals(3, notices().size());
    }

    @Test
    public void downloadAndInstallStartsInstallerAndNotifies() throws Exception {
        write(new File(AppConfig.appDirAlt, "g.apk"), new byte[] { 1, 2, 3 });
        // For an existing file in the given directory, the installer is started with ACTION_VIEW,
        // the APK MIME type and the file's path, and notification 1 is posted.
        AppHelper.downloadAndInstall(ctx, "g.apk", AppConfig.appDirAlt, true);
        Intent started = shadowOf(ctx).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("application/vnd.android.package-archive", started.getType());
        assertEquals(AppConfig.appDirAlt + "g.apk", started.getData().getPath());
        assertNotNull(notices().getNotification(1));
    }

    @Test
    public void openWebPageLaunchesInstalledPackage() {
        install("com.x", true);
        // A market details URL and an http URL ending in "com.x.apk" both resolve to the installed
        // package's launcher activity.
        AppHelper.openWebPage(ctx, "market://details?id=com.x");
        assertEquals("com.x.Main", shadowOf(ctx).getNextStartedActivity().getComponent().getClassName());
        AppHelper.openWebPage(ctx, "http://h.example/d/com.x.apk");
        assertEquals("com.x.Main", shadowOf(ctx).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void openIntentChoosesStoreBrowserOrUrl() {
        // With no store installed, a market URL turns into appResUrl plus the id plus ".apk", with
        // no target package.
        Intent web = AppHelper.createOpenIntent(ctx, "market://details?id=com.y");
        assertEquals(AppConfig.appResUrl + "com.y.apk", web.getDataString());
        assertNull(web.getPackage());
        // Once com.android.vending is installed, the same market URL is kept and aimed at that
        // package; with Firefox installed, an http page is aimed at Firefox.
        install("com.android.vending", false);
        Intent store = AppHelper.createOpenIntent(ctx, "market://details?id=com.y");
        assertEquals("com.android.vending", store.getPackage());
        assertEquals("market://details?id=com.y", store.getDataString());
        install("org.mozilla.firefox", false);
        Intent page = AppHelper.createOpenIntent(ctx, "http://www.h.example/index.html");
        assertEquals("org.mozilla.firefox", page.getPackage());
        assertEquals("http://www.h.example/index.html", page.getDataString());
        // A blank address gives an intent with neither a package nor a component.
        Intent empty = AppHelper.createOpenIntent(ctx, " ");
        assertNull(empty.getPackage());
        assertNull(empty.getComponent());
    }

    @Test
    public void launchAppOpensStoreOrPackage() {
        install("com.android.vending", false);
        install("com.z", true);
        Activity host = Robolectric.buildActivity(Activity.class).get();
        // launchApp sends a market URL to the store, starts the Main activity of an installed
        // package, and starts nothing for a package that is not installed.
        AppHelper.launchApp(host, "market://details?id=com.q");
        Intent store = shadowOf(host).getNextStartedActivity();
        assertEquals("com.android.vending", store.getPackage());
        assertEquals("market://details?id=com.q", store.getDataString());
        AppHelper.launchApp(host, "com.z");
        assertEquals("com.z.Main", shadowOf(host).getNextStartedActivity().getComponent().getClassName());
        AppHelper.launchApp(host, "com.none");
        assertNull(shadowOf(host).getNextStartedActivity());
    }

    @Test
    public void apkAndAppUtilsDescribeFiles() throws Exception {
        assertEquals(42, AppUtils.parseIntOrZero("42"));
        // toApkName swaps the ".so" ending for ".apk".
        assertEquals("also.apk", ApkUtils.toApkName("also.so"));
        String files = "/data/" + ctx.getPackageName() + "/files/";
        assertTrue(ApkUtils.getApkDir(ctx).endsWith(files));
        assertTrue(AppUtils.getDataFilesDir(ctx).endsWith(files));
        // A missing APK gives two empty fields and a fixed default third field, while an
        // unreadable two-byte file gives three empty fields.
        assertArrayEquals(new String[] { "", "", "精彩游戏 " }, ApkUtils.getApkInfo(ctx, "none.apk", AppConfig.appDirAlt));
        write(new File(AppConfig.appDirAlt, "bad.apk"), new byte[] { 1, 2 });
        assertArrayEquals(new String[] { "", "", "" }, ApkUtils.getApkInfo(ctx, "bad.apk", AppConfig.appDirAlt));
    }

    @Test
    public void sizeUnitsSwitchAtEightyPercent() {
        // The unit switches once a value reaches 80% of the next unit: 820 is at least 0.8 x 1024
        // = 819.2, so it becomes "0.8K"; 838860 / 1024 = 819.2K; 838861 passes 0.8 x 1048576 =
        // 838860.8 and becomes "0.8M"; zero gives the singular "Byte".
        String[] in = { "0", "819", "820", "838860", "838861" };
        String[] out = { "0Byte", "819Bytes", "0.8K", "819.2K", "0.8M" };
        for (int i = 0; i < in.length; i++) {
            assertEquals(out[i], ApkUtils.formatFileSize(in[i]));
            assertEquals(out[i], AppUtils.formatSize(in[i]));
        }
        // A null value, text that is not a number, and a number too large for an int each give 0.
        assertEquals(0, AppUtils.parseIntOrZero(null) + AppUtils.parseIntOrZero("x") + AppUtils.parseIntOrZero("99999999999"));
    }

    /**
     * Builds one downlist entry: the id goes in param_0, the picture in param_4 and the download
     * address in param_5, with fixed values in the other keys.
     */
    private static String ad(String id, String pic, String dl) {
        return "{param_0:'" + id + "',param_1:'T',param_2:'D',param_3:'P',param_4:'" + pic + "',param_5:'" + dl
                + "',param_6:'com.a',param_7:'100'}";
    }

    @Test
    public void parseAdListPrefixesCatalog() throws Exception {
        // Relative picture and download paths get the catalog base put in front, the file name is
        // the last path segment, and the id "7" is parsed to 7.
        ArrayList list = AdUtils.parseAdList(new JSONObject("{count:1,downlist:[" + ad("7", "p/a.png", "d/a.apk") + "]}"), "http://c/");
        Ad a = (Ad) list.get(0);
        assertEquals(7, a.getIdent());
        assertEquals("http://c/p/a.png", a.getPicAddr());
        assertEquals("http://c/d/a.apk", a.getDownloadAddress());
        assertEquals("a.apk", a.getFileName());
    }

    @Test
    public void deviceIdFollowsItsInputsAndMacComesBack() {
        Settings.Secure.putString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID, "aid");
        TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setDeviceId("im");
        shadowOf(tm).setSimSerialNumber("sim");
        // For these three inputs the id is exactly this string, so any change to how it is derived
        // breaks the test.
        assertEquals("00000000-0001-793c-0000-0d240001bcd7", AdUtils.getDeviceId(ctx));
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setMacAddress("02:11:22:33:44:55");
        shadowOf((WifiManager) ctx.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        // The MAC address is read from the Wi-Fi connection info.
        assertEquals("02:11:22:33:44:55", AdUtils.getMacAddress(ctx));
    }

    @Test
    public void absoluteAdAddressesStayAndPopAdsParse() throws Exception {
        // Addresses starting with http, https, www or market are kept without the catalog base,
        // and the non-numeric id "x" gives ident 0.
        String[] abs = { "http://h/b.apk", "https://h/b.apk", "www.h/b.apk", "market://details?id=b" };
        StringBuilder items = new StringBuilder();
        for (int i = 0; i < abs.length; i++) {
            items.append(i > 0 ? "," : "").append(ad("x", abs[i], abs[i]));
        }
        ArrayList list = AdUtils.parseAdList(new JSONObject("{count:4,downlist:[" + items + "]}"), "http://c/");
        for (int i = 0; i < abs.length; i++) {
            Ad a = (Ad) list.get(i);
            assertEquals(0, a.getIdent());
            assertEquals(abs[i], a.getPicAddr());
            assertEquals(abs[i], a.getDownloadAddress());
        }
        String pop = "{popcontent:{count:2,adlist:[{adpic:['s.png'],adcmd:1,adparaList:['x.html',' ']},"
                + "{adpic:['t.png'],adcmd:2,adparaList:['http://w/']}]}}";
        ArrayList pads = AdUtils.parsePopAdList(new JSONObject(pop), "http://c/");
        PopAd first = (PopAd) pads.get(0);
        // A pop-ad picture is prefixed with the base; in the first ad the relative page is
        // prefixed and the blank entry is dropped, while the second ad's absolute address is kept
        // as it is.
        assertEquals("http://c/s.png", first.getAdpic());
        assertEquals("[http://c/x.html]", first.getParams().toString());
        assertEquals("[http://w/]", ((PopAd) pads.get(1)).getParams().toString());
        // A popcontent with count 0 parses to null instead of an empty list.
        assertNull(AdUtils.parsePopAdList(new JSONObject("{popcontent:{count:0,adlist:[]}}"), "http://c/"));
    }

    @Test
    public void selectValuePicksGroupAndIndex() throws Exception {
        // Fifteen AppConfig fields form five groups (plug3Url, then plugsite2Url to plugsite5Url),
        // each with a plain, Alt and Alt2 variant; for example k = 4 gives plugsite2UrlAlt. Each
        // field is saved and then set to "u" plus k.
        String[] names = new String[15];
        String[] saved = new String[15];
        for (int k = 0; k < 15; k++) {
            names[k] = (k < 3 ? "plug3Url" : "plugsite" + (k / 3 + 1) + "Url") + new String[] { "", "Alt", "Alt2" }[k % 3];
            saved[k] = (String) AppConfig.class.getField(names[k]).get(null);
            AppConfig.class.getField(names[k]).set(null, "u" + k);
        }
        // The codes come in pairs that share one group, c / 2: "abc" and 9999 give group 0, 10000
        // to 99999 group 1, 100000 to 199999 group 2, 200000 to 299999 group 3, and 300000 group
        // 4.
        String[] codes = { "abc", "9999", "10000", "99999", "100000", "199999", "200000", "299999", "300000", "300000" };
        try {
            for (int c = 0; c < codes.length; c++) {
                for (int i = -1; i <= 3; i++) {
                    // An index of 1 or 2 picks the Alt or Alt2 variant, while -1, 0 and 3 pick the
                    // plain one; for example code 100000 with index 2 gives u8.
                    String expected = "u" + (c / 2 * 3 + (i == 1 || i == 2 ? i : 0));
                    assertEquals(codes[c] + "/" + i, expected, DeviceHelper.selectValue(i, codes[c]));
                }
            }
        } finally {
            for (int k = 0; k < 15; k++) {
                AppConfig.class.getField(names[k]).set(null, saved[k]);
            }
        }
    }

    @Test
    public void appendDeviceParamsOnlyForExampleHost() {
        Settings.Secure.putString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID, "aid");
        shadowOf((TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("im");
        String params = "androidId=aid&imei=im&appid=10001&";
        // Device parameters are added only for the host examplehost, after "?" or after "&" when a
        // query is already there, with the language last.
        assertTrue(DeviceHelper.appendDeviceParams("http://examplehost/a", ctx).startsWith("http://examplehost/a?" + params));
        String q = DeviceHelper.appendDeviceParams("https://examplehost/a?x=1", ctx);
        assertTrue(q.startsWith("https://examplehost/a?x=1&" + params));
        assertTrue(q.endsWith("&language=" + Locale.getDefault().getLanguage()));
        // Other hosts and the market scheme pass through unchanged.
        assertEquals("http://other.example/a", DeviceHelper.appendDeviceParams("http://other.example/a", ctx));
        assertEquals("market://examplehost", DeviceHelper.appendDeviceParams("market://examplehost", ctx));
        // Without the phone-state permission, the imei value is left empty.
        shadowOf((TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE)).setReadPhoneStatePermission(false);
        assertTrue(DeviceHelper.appendDeviceParams("http://examplehost/a", ctx).startsWith("http://examplehost/a?androidId=aid&imei=&appid="));
    }

    @Test
    public void userIdFromDkProThenPreferences() throws Exception {
        // The userId in joy_share is used when there is no dkPro file; a userId line in that file
        // wins, and an unmounted storage or a file with no userId falls back to the preference.
        ctx.getSharedPreferences("joy_share", Context.MODE_PRIVATE).edit().putString("userId", "p9").commit();
        assertEquals("p9", DeviceHelper.getUserId(ctx));
        write(new File(AppConfig.dkProFile), "userId=u7\n".getBytes());
        assertEquals("u7", DeviceHelper.getUserId(ctx));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        assertEquals("p9", DeviceHelper.getUserId(ctx));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        write(new File(AppConfig.dkProFile), "other=1\n".getBytes());
        assertEquals("p9", DeviceHelper.getUserId(ctx));
    }

    @Test
    public void gameIdRunSwitchAndNetwork() {
        assertEquals("10001", DeviceHelper.getGameId(ctx));
        // The first check writes "true" under GameType/run; the stored value is then compared
        // case-sensitively, so "TRUE" reads as disabled.
        assertTrue(DeviceHelper.isRunEnabled(ctx));
        assertEquals("true", ctx.getSharedPreferences("GameType", Context.MODE_PRIVATE).getString("run", null));
        ctx.getSharedPreferences("GameType", Context.MODE_PRIVATE).edit().putString("run", "TRUE").commit();
        assertFalse(DeviceHelper.isRunEnabled(ctx));
        assertTrue(DeviceHelper.isNetworkAvailable(ctx));
        // Network availability follows the active network info, so clearing it makes the check
        // fail.
        shadowOf((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(DeviceHelper.isNetworkAvailable(ctx));
    }

    @Test
    public void cleanerDeletesExpiredApkAndReportsProgress() throws Exception {
        File old = new File(AppConfig.appDirAlt, "old.apk");
        File fresh = new File(AppConfig.appDirAlt, "fresh.apk");
        write(old, new byte[10]);
        write(fresh, new byte[50]);
        // Backdated by 31 days, so old.apk counts as expired while fresh.apk does not.
        old.setLastModified(System.currentTimeMillis() - 31L * 24 * 3600 * 1000);
        Ad ad = new Ad();
        ad.setFileName("fresh.apk");
        ad.setSize("200");
        ad.setTitle("T");
        ad.setAppStatus(1);
        AdShowActivity activity = new AdShowActivity();
        final List<String[]> got = new ArrayList<String[]>();
        activity.progressHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message m) {
                // Each progress message carries its values in the "ltmessage" string array.
                got.add(m.getData().getStringArray("ltmessage"));
            }
        };
        AdShowActivity.adList = new ArrayList();
        AdShowActivity.adList.add(ad);
        try {
            // Both directories are scanned; the 50 bytes of fresh.apk out of the ad's size of 200
            // give the single progress report {"25", "T"}.
            new ApkFileCleaner(activity, new String[] { AppConfig.appDirAlt, AppConfig.cacheRootDir }).run();
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            // The static ad list is reset so it does not leak into other tests.
            AdShowActivity.adList = null;
        }
        assertFalse(old.exists());
        assertTrue(fresh.exists());
        assertEquals(1, got.size());
        assertArrayEquals(new String[] { "25", "T" }, got.get(0));
    }

    @Test
    public void debugGateAndDebugLog() {
        TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
        try {
            // Logged before debug is switched on, so it must not appear in the log.
            LtDebug.logInfo("off");
            shadowOf(tm).setDeviceId("123");
            // The device id decides the debug gate: "123" leaves it off, and only the second id
            // checked here turns it on.
            LtDebug.initDebug(ctx);
            assertFalse(LtDebug.debugEnabled);
            shadowOf(tm).setDeviceId("355067047443874");
            LtDebug.initDebug(ctx);
            assertTrue(LtDebug.debugEnabled);
            LtDebug.logInfo("on");
            LtDebug.logError("bad");
        } finally {
            // The static flag is cleared again so later tests log as if debug were off.
            LtDebug.debugEnabled = false;
        }
        // DebugLog writes at verbose level under the tag LTLog, with or without the debug gate.
        DebugLog.log("v");
        List<String> seen = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            seen.add(item.type + item.msg);
        }
        assertFalse(seen.contains(Log.INFO + "off"));
        assertTrue(seen.contains(Log.INFO + "on"));
        assertTrue(seen.contains(Log.ERROR + "bad"));
        assertEquals(Log.VERBOSE, ShadowLog.getLogsForTag("LTLog").get(0).type);
    }
}
