/*
 * Opens links, launches or installs packages and checks what is installed, all through
 * PackageManager and activity intents. isPackageInstalled is the shared probe that
 * createOpenIntent, setBrowserPackage, downloadAndInstall and launchApp use to choose a target
 * package. createOpenIntent decides between launching an installed app and viewing a URL, and
 * openWebPage starts the intent it returns. Nearly every method absorbs exceptions and signals
 * failure with -1, false, null or by doing nothing.
 */
package com.garsario.apkservice.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.garsario.apkservice.AdShowActivity;
import com.garsario.apkservice.StringResources;

import java.io.File;

public final class AppHelper {

    /**
     * Returns this app's own versionCode, or -1 if the lookup throws.
     */
    public static int getVersionCode(Context context) {
        int versionCode = -1;
        try {
            PackageManager manager = context.getPackageManager();
            PackageInfo info = manager.getPackageInfo(
                    context.getPackageName(), 0);
            versionCode = info.versionCode;
        } catch (Exception ex) {
        }
        return versionCode;
    }

    /**
     * Expects info[0] to be a package name and info[1] a version converted by DeviceHelper.toInt.
     * It returns the installed versionCode only when that package exists and its versionCode
     * matches. For example, installed 12 against 13 gives -1. An empty name, a missing package, a
     * short array, or any Exception or Error also give -1.
     */
    public static int checkInstalledVersion(Context context, String[] info) {
        int versionCode = -1;
        try {
            if (info[0] == null || info[0].equals("")) {
                return versionCode;
            }
            PackageManager manager = context.getPackageManager();
            PackageInfo appInfo = manager.getPackageInfo(info[0],
                    PackageManager.GET_ACTIVITIES);
            if (appInfo != null) {
                final int vCode = DeviceHelper.toInt(info[1]);

                if (vCode == appInfo.versionCode) {
                    versionCode = appInfo.versionCode;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (Exception er) {
        } catch (Error err) {
        }
        return versionCode;
    }

    /**
     * Handles two kinds of URL. A market: link opens the installed app if there is one, else the
     * store app, else appResUrl plus "<package>.apk" in a browser. An http or https link opens the
     * installed app whose package matches the file name, else the link in a browser. A launch
     * intent comes from getLaunchIntentForPackage, which returns null for a package without a
     * launcher activity.
     */
    public static Intent createOpenIntent(Context ctx,
                                                          String url) {
        Intent i = new Intent();
        i.setAction(Intent.ACTION_VIEW);
        // true while the intent launches an installed package; else the url becomes its data
        boolean launchesPackage = true;
        try {
            if (url.trim().equals("")) {
                launchesPackage = false;
                LtDebug.logInfo("Empty url :" + url);
            } else if (url.startsWith("market:")) {
                // The package name is everything after the first '='. With no '=', indexOf gives
                // -1 and the whole url is used.
                final String pkg = url
                        .substring(url.indexOf("=") + 1);
                if (isPackageInstalled(ctx, pkg)) {
                    i = ctx.getPackageManager().getLaunchIntentForPackage(pkg);
                } else if (isPackageInstalled(ctx, "com.android.vending")) {
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    i.setPackage("com.android.vending");
                    launchesPackage = false;
                } else {
                    // Rewrites the url, so the setData call at the end points at the download
                    // address instead of the market link.
                    url = AppConfig.appResUrl + pkg
                            + ".apk";
                    setBrowserPackage(ctx, i);
                    launchesPackage = false;
                }
            } else if (url.startsWith("http:") || url.startsWith("https:")) {

                // Takes the text between the last slash and the last dot, so ".../com.a.b.apk"
                // looks for com.a.b. This throws when no dot follows the last slash, and the catch
                // then treats the url as a plain link to view.
                final String pkg = url.substring(url.lastIndexOf("/") + 1,
                        url.lastIndexOf("."));
                if (!isPackageInstalled(ctx, pkg)) {
                    setBrowserPackage(ctx, i);
                    launchesPackage = false;
                } else {
                    i = ctx.getPackageManager().getLaunchIntentForPackage(pkg);
                }
            } else {
                launchesPackage = false;
                LtDebug.logInfo("Invalided url :" + url);
            }
        } catch (Exception e) {
            LtDebug.logInfo("Url process exception :" + url);
            launchesPackage = false;
        }

        // Only intents that view a URL get data. A launch intent is returned exactly as the
        // package manager built it.
        if (!launchesPackage) {
            i.setData(Uri.parse(url));
        }
        return i;
    }

    /**
     * Binds the intent to the first installed browser from a fixed list checked in order. The
     * activity class is named only for the stock Android browser. If none is installed, the intent
     * stays unbound and the system picks a handler.
     */
    public static void setBrowserPackage(Context ctx, final Intent i) {
        if (isPackageInstalled(ctx, "com.android.browser")) {
            i.setClassName("com.android.browser",
                    "com.android.browser.BrowserActivity");
        } else if (isPackageInstalled(ctx, "org.mozilla.firefox")) {
            i.setPackage("org.mozilla.firefox");
        } else if (isPackageInstalled(ctx, "com.opera.browser")) {
            i.setPackage("com.opera.browser");
        } else if (isPackageInstalled(ctx, "com.UCMobile")) {
            i.setPackage("com.UCMobile");
        } else if (isPackageInstalled(ctx, "com.tencent.mtt")) {
            i.setPackage("com.tencent.mtt");
        }
    }

    /**
     * Runs the installer only when checkInstalledVersion returns -1, meaning the package from
     * apkInfo is absent or at another version. The install screen starts first. The notification,
     * when enabled, reuses the same intent with an adType extra of 6, so tapping it opens the
     * install screen again.
     */
    public static void downloadAndInstall(Context context, String fileName,
                                          String appData, boolean enableNotification) {
        try {
            String[] apkInfo = ApkUtils.getApkInfo(context,
                    fileName, appData);
            int installedVersion = checkInstalledVersion(context, apkInfo);
            if (installedVersion == -1) {
                // appData must end with a separator, because the path is plain concatenation.
                String desPath = appData + fileName;
                FileUtils.ensureFile(context, desPath);
                File file = new File(desPath);
                Intent intent = new Intent();
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setAction(Intent.ACTION_VIEW);
                String type = "application/vnd.android.package-archive";
                intent.setDataAndType(Uri.fromFile(file), type);
                if (isPackageInstalled(context, "com.android.packageinstaller")) {
                    intent.setPackage("com.android.packageinstaller");
                }
                context.startActivity(intent);
                if (enableNotification) {
                    String name = apkInfo[2];
                    int icon = AdShowActivity.notifyIconId;
                    CharSequence tickerText = "通知";
                    long when = System.currentTimeMillis();
                    Notification notification = new Notification(icon,
                            tickerText, when);
                    NotificationManager nm = (NotificationManager) context
                            .getSystemService(Context.NOTIFICATION_SERVICE);

                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("adType", 6);
                    notification.defaults = 0;
                    notification.flags |= Notification.FLAG_NO_CLEAR;
                    notification.flags |= Notification.FLAG_AUTO_CANCEL;
                    notification.defaults |= Notification.DEFAULT_SOUND;
                    notification.defaults |= Notification.DEFAULT_VIBRATE;
                    PendingIntent pi = PendingIntent.getActivity(context, 0,
                            intent, 0);
                    // If the DOWNLOAD_SUCCESS lookup throws, the fixed English suffix is used. The
                    // content lookup below has no such guard, so a failure there reaches the outer
                    // catch and no notification is posted.
                    String titleSuffix = " have finished";
                    try {
                        titleSuffix = StringResources.getString(
                                context.getResources(),
                                "DOWNLOAD_SUCCESS");
                    } catch (Exception ef) {
                    }
                    String title = name + titleSuffix;
                    String content = StringResources.getString(
                            context.getResources(),
                            "DOWNLOAD_SUCCESS");
                    notification.setLatestEventInfo(context, title, content, pi);
                    // The notification id is always 1, so each call replaces the previous
                    // notification rather than adding another.
                    nm.notify(1, notification);
                }
            }

        } catch (Exception e) {
            /* do nothing */
        }
    }

    /**
     * Failures, including a null intent from createOpenIntent, are logged and not rethrown.
     */
    public static void openWebPage(final Context context, final String url) {
        try {
            context.startActivity(createOpenIntent(context, url));
        } catch (Exception e) {
            LtDebug.logInfo("Call web browser exception, url :" + url);
        }
    }

    /**
     * A market: link opens in the store app when it is installed. Anything else is treated as a
     * package name. A package without a launch intent makes startActivity throw, and that
     * exception is caught and printed.
     */
    public static void launchApp(Context context, String pkgOrUrl) {
        try {
            final PackageManager manager = context.getPackageManager();
            Intent i = null;
            if (pkgOrUrl.startsWith("market:")) { // market url
                i = new Intent(Intent.ACTION_VIEW, Uri.parse(pkgOrUrl));
                if (isPackageInstalled(context, "com.android.vending")) {
                    i.setPackage("com.android.vending");
                }
            } else {
                i = manager.getLaunchIntentForPackage(pkgOrUrl);
            }
            context.startActivity(i);
        } catch (Exception ex) {
            ex.printStackTrace();
        } catch (Error ep) {
            ep.printStackTrace();
        }
    }

    /**
     * Returns true only when getPackageInfo finds the package. A missing package, any other
     * exception, or an Error all give false.
     */
    public static boolean isPackageInstalled(Context context, String packageName) {
        boolean installed = false;
        try {
            PackageManager manager = context.getPackageManager();
            PackageInfo appInfo = manager.getPackageInfo(packageName,
                    PackageManager.GET_ACTIVITIES);
            if (appInfo != null) {
                installed = true;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            installed = false;
        } catch (Exception er) {
        } catch (Error err) {
        }
        return installed;
    }
}
