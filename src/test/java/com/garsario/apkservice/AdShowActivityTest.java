/*
 * Robolectric tests that run AdShowActivity inside RecordingHost the way a game would: the intent
 * names the plugin, the ad type and a json extra, and setup runs the host's create, start and
 * resume. Ad lists are JSON files in AppConfig.popAdDir whose addresses resolve against the served
 * folder, and files placed beforehand in the app folder and cache decide each row's starting
 * state. url, serve, write, touch, findText, waitFor, Condition and served are inherited from
 * HostTestBase.
 */
package com.garsario.apkservice;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.garsario.apkservice.util.AppConfig;
import com.garsario.apkservice.util.DeviceHelper;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AdShowActivityTest extends HostTestBase {
    /**
     * Advertised size of every ad in bytes; shown as 4.88K since 5000 / 1024 = 4.88.
     */
    private static final int SIZE = 5000;
    /**
     * Package given only to ad 0, so that row can be marked installed.
     */
    private static final String INSTALLED = "com.example.installed";

    /** An ad file in popAdDir with one ad a download address. */
    private void adFile(String... addresses) throws Exception {
        JSONArray list = new JSONArray();
        for (int i = 0; i < addresses.length; i++) {
            // param_0 to param_7 carry ident, title, description, detail, icon name, address,
            // package and size; ident i makes row i's notification id i.
            list.put(new JSONObject().put("param_0", "" + i).put("param_1", "Game " + i)
                    .put("param_2", "desc " + i).put("param_3", "detail").put("param_4", "icon.png")
                    .put("param_5", addresses[i]).put("param_6", i == 0 ? INSTALLED : "com.example.g" + i)
                    .put("param_7", "" + SIZE));
        }
        // absolutePath is the served folder's URL, against which relative addresses like game1.apk
        // and the icon name are fetched.
        JSONObject json = new JSONObject().put("absolutePath", url("")).put("boxname", "Games")
                .put("adcontent", new JSONObject().put("count", addresses.length).put("downlist", list));
        // Named 7.ad, the name box() passes.
        write(new File(AppConfig.popAdDir + "7.ad"), json.toString().getBytes("UTF-8"));
    }

    private static AdShowActivity box() {
        // Ad type 2 opens the ad box.
        return launchAdType(2, "7.ad");
    }

    /** A host that records what the screen passes on with startActivityIfNeeded. */
    public static class RecordingHost extends HostActivity {
        Intent passedOn;

        /**
         * Records the intent and reports success, so install and hand-on intents can be inspected
         * without starting anything.
         */
        @Override
        public boolean startActivityIfNeeded(Intent intent, int requestCode) {
            passedOn = intent;
            return true;
        }
    }

    /**
     * Builds the intent with plugin AdShowActivity, the ad type and the json extra, which is the
     * ad file name for type 2 or the prompt text for type 9.
     */
    private static AdShowActivity launchAdType(int adType, String json) {
        Intent intent = new Intent(Intent.ACTION_MAIN).putExtra("plugin", "AdShowActivity")
                .putExtra("adType", adType).putExtra("json", json);
        // screen is the plugin object the host built.
        return (AdShowActivity) Robolectric.buildActivity(RecordingHost.class, intent)
                .setup().get().screen;
    }

    private static String label(AdShowActivity screen, int row) {
        return screen.statusViews[row].getText().toString();
    }

    private static void tap(AdShowActivity screen, int row) {
        // Each row's background view carries the tag TAG_APP_BG_ plus the row index; a press and a
        // release make one tap.
        View button = screen.activity.getWindow().getDecorView().findViewWithTag("TAG_APP_BG_" + row);
        touch(button, MotionEvent.ACTION_DOWN);
        touch(button, MotionEvent.ACTION_UP);
    }

    private static void install(String pkg) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        // A launcher activity pkg.Main with MAIN, LAUNCHER and DEFAULT is what lets the app be
        // started; installPackage alone leaves nothing to launch, as row 3 of
        // tapOpensInstalledAppStoreOrBrowser relies on.
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(main);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(main, filter);
    }

    private void serveIcon() throws Exception {
        // 10 pixels wide, so a loaded icon is recognised by its width of 10.
        Bitmap icon = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(new File(served.getRoot(), "icon.png"))) {
            icon.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void adBoxShowsEachRowWithItsStateAndLoadsTheIcons() throws Exception {
        install(INSTALLED);
        serveIcon();
        // Rows: 0 installed, 1 with no files, 2 whole in the app folder, 3 partial with .ini, 4
        // partial with .sus.
        adFile("game0.apk", "game1.apk", "game2.apk", "game3.apk", "game4.apk");
        write(new File(AppConfig.appDirAlt + "game2.apk"), new byte[SIZE]);
        write(new File(AppConfig.cacheRootDir + "game3.apk"), new byte[2000]);
        write(new File(AppConfig.cacheRootDir + "game3.apk.ini"), new byte[1]);
        write(new File(AppConfig.cacheRootDir + "game4.apk"), new byte[2000]);
        write(new File(AppConfig.cacheRootDir + "game4.apk.sus"), new byte[1]);

        final AdShowActivity screen = box();
        View root = screen.activity.getWindow().getDecorView();
        assertNotNull(findText(root, "Games"));
        assertNotNull(findText(root, "Game 1"));
        assertNotNull(findText(root, "4.88K"));
        assertNotNull(findText(root, "desc 1"));
        assertEquals("Open", label(screen, 0));
        assertEquals("Download", label(screen, 1));
        assertEquals("Install", label(screen, 2));
        // Read from the status, since the timer soon replaces row 3's label with a percentage.
        assertEquals(3, ((Ad) AdShowActivity.adList.get(3)).getAppStatus());
        assertEquals("Paused", label(screen, 4));

        waitFor(new Condition() {
            public boolean holds() {
                // Icons load in the background; row 4's icon is checked once it has its real
                // bitmap, and the file is expected copied into picDir.
                ImageView icon = (ImageView) screen.appIconViews.get("TAG_APP_ICON_4");
                return ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth() == 10;
            }
        });
        assertTrue(new File(AppConfig.picDir + "icon.png").exists());
        // the timer reports the partial download's share in its row
        waitFor(new Condition() {
            public boolean holds() {
                // 2000 of 5000 bytes is 40%.
                return label(screen, 3).equals("40%");
            }
        });
    }

    @Test
    public void checkDownloadStateSortsOutFinishedAndOddSizedFiles() throws Exception {
        adFile("short.apk", "long.apk", "done.apk", "partial.apk");
        // an undersized file in the app folder goes back to the cache to be resumed
        write(new File(AppConfig.appDirAlt + "short.apk"), new byte[100]);
        // an oversized one is thrown away
        write(new File(AppConfig.appDirAlt + "long.apk"), new byte[SIZE + 1]);
        // a whole file in the cache is finished: copied to the app folder, its .ini dropped
        write(new File(AppConfig.cacheRootDir + "done.apk"), new byte[SIZE]);
        write(new File(AppConfig.cacheRootDir + "done.apk.ini"), new byte[1]);
        // a partial file without its .ini starts again
        write(new File(AppConfig.cacheRootDir + "partial.apk"), new byte[100]);

        box();
        // Status 3 for the resumable file, 1 for the oversized and the orphaned partial files that
        // start over, 2 for the finished one.
        assertEquals(3, ((Ad) AdShowActivity.adList.get(0)).getAppStatus());
        assertTrue(new File(AppConfig.cacheRootDir + "short.apk").exists());
        assertTrue(new File(AppConfig.cacheRootDir + "short.apk.ini").exists());
        assertEquals(1, ((Ad) AdShowActivity.adList.get(1)).getAppStatus());
        assertFalse(new File(AppConfig.appDirAlt + "long.apk").exists());
        assertEquals(2, ((Ad) AdShowActivity.adList.get(2)).getAppStatus());
        assertEquals(SIZE, new File(AppConfig.appDirAlt + "done.apk").length());
        assertFalse(new File(AppConfig.cacheRootDir + "done.apk.ini").exists());
        assertEquals(1, ((Ad) AdShowActivity.adList.get(3)).getAppStatus());
    }

    @Test
    public void aNameOutsideTheFolderOrARefusedPolicyClosesTheBox() throws Exception {
        adFile("game0.apk");
        // A name reaching outside popAdDir closes the box at once.
        assertTrue(launchAdType(2, "../7.ad").activity.isFinishing());
        // without a name the box reads ad.json
        new File(AppConfig.popAdDir + "7.ad").renameTo(new File(AppConfig.popAdDir + "ad.json"));
        assertNotNull(findText(launchAdType(2, null).activity.getWindow().getDecorView(), "Game 0"));

        // With run set to false the policy refuses and the box closes.
        RuntimeEnvironment.getApplication().getSharedPreferences("GameType", 0).edit()
                .putString("run", "false").commit();
        assertTrue(box().activity.isFinishing());
    }

    @Test
    public void tapOpensInstalledAppStoreOrBrowser() throws Exception {
        install(INSTALLED);
        // Installed without a launcher filter, unlike INSTALLED.
        PackageInfo noLauncher = new PackageInfo();
        noLauncher.packageName = "com.example.g3";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(noLauncher);
        adFile("game0.apk", "market://details?id=com.example.g1", url("page.html"), "game3.apk");
        AdShowActivity screen = box();
        // installed, but with nothing to launch
        tap(screen, 3);
        assertNull(shadowOf(screen.activity).getNextStartedActivity());
        tap(screen, 0);
        // An installed app with a launcher is started by its package.
        Intent started = shadowOf(screen.activity).getNextStartedActivity();
        assertEquals(INSTALLED, started.getComponent().getPackageName());
        tap(screen, 1);
        started = shadowOf(screen.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        // A market link is opened as AppConfig.appResUrl plus the package plus .apk rather than as
        // the market address.
        assertEquals(AppConfig.appResUrl + "com.example.g1.apk", started.getDataString());
        tap(screen, 2);
        // Any other page address is opened unchanged.
        assertEquals(url("page.html"), shadowOf(screen.activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void tapDownloadsWithProgressThenInstalls() throws Exception {
        // serve puts SIZE bytes at game1.apk; the tap toasts the DOWNLOADING text at once and the
        // row turns to Install when done.
        serve("game1.apk", SIZE);
        adFile("game0.apk", "game1.apk");
        final AdShowActivity screen = box();
        tap(screen, 1);
        assertEquals(StringResources.getString(screen.getResources(), "DOWNLOADING"),
                ShadowToast.getTextOfLatestToast());
        waitFor(new Condition() {
            public boolean holds() {
                return label(screen, 1).equals("Install");
            }
        });
        assertEquals(SIZE, new File(AppConfig.appDirAlt + "game1.apk").length());
        // Notification id 1 is row 1's ident.
        assertNotNull(shadowOf((NotificationManager) screen.activity
                .getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1));

        tap(screen, 1);
        // The install intent goes through startActivityIfNeeded, so RecordingHost captured it with
        // the APK MIME type.
        Intent install = ((RecordingHost) screen.activity).passedOn;
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue(install.getDataString().endsWith("game1.apk"));
    }

    @Test
    public void failedDownloadLeavesTheRowToContinue() throws Exception {
        adFile("game0.apk", "missing.apk");
        final AdShowActivity screen = box();
        // missing.apk is not served, so the download fails, the row offers Continue and the
        // failure toast appears.
        tap(screen, 1);
        waitFor(new Condition() {
            public boolean holds() {
                return label(screen, 1).equals("Continue");
            }
        });
        // The handler's fixed English failure message.
        assertEquals("download failure,try again！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadWithoutSdCardOnlyToasts() throws Exception {
        adFile("game0.apk", "game1.apk");
        AdShowActivity screen = box();
        // Unmounted only after the box is built, so the rows were set up normally; the tap then
        // just toasts.
        DeviceHelper.sdCardMounted = false;
        tap(screen, 1);
        assertEquals(StringResources.getString(screen.getResources(), "INSERT_SD_CARD"),
                ShadowToast.getTextOfLatestToast());
        assertEquals("Download", label(screen, 1));
    }

    @Test
    public void pauseRenamesTheIniAndResumeFinishesTheFile() throws Exception {
        serve("game1.apk", SIZE);
        adFile("game0.apk", "game1.apk");
        write(new File(AppConfig.cacheRootDir + "game1.apk"), new byte[2000]);
        new File(AppConfig.cacheRootDir + "game1.apk").setLastModified(System.currentTimeMillis() - 60000);
        write(new File(AppConfig.cacheRootDir + "game1.apk.ini"), new byte[1]);
        final AdShowActivity screen = box();
        ((Ad) AdShowActivity.adList.get(1)).setAppStatus(4);

        // Row 1 is forced to status 4, so the first tap pauses: .ini becomes .sus and the row
        // reads Paused; the second tap resumes.
        tap(screen, 1);
        assertEquals("Paused", label(screen, 1));
        assertTrue(new File(AppConfig.cacheRootDir + "game1.apk.sus").exists());
        assertFalse(new File(AppConfig.cacheRootDir + "game1.apk.ini").exists());

        tap(screen, 1);
        waitFor(new Condition() {
            public boolean holds() {
                return label(screen, 1).equals("Install");
            }
        });
        File done = new File(AppConfig.appDirAlt + "game1.apk");
        assertEquals(SIZE, done.length());
        // The byte at offset 2000 is expected to equal 2000 % 256 = 208.
        assertEquals(2000 % 256, java.nio.file.Files.readAllBytes(done.toPath())[2000] & 0xff);
    }

    @Test
    public void launchPromptStartsThePackageOrExits() throws Exception {
        install("com.example.game");
        // Type 9 shows a prompt from the pipe-separated title, message, third field and package.
        AdShowActivity screen = launchAdType(9, "Title|Content|null|com.example.game");
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Content", shadowOf(dialog).getMessage().toString());
        // The negative button launches the package and finishes; idling the main looper runs what
        // the click posted.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("com.example.game",
                shadowOf(screen.activity).getNextStartedActivity().getComponent().getPackageName());
        assertTrue(screen.activity.isFinishing());

        screen = launchAdType(9, "Title|Content|null|com.example.game");
        dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The positive button only dismisses the prompt and finishes.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertTrue(screen.activity.isFinishing());
    }

    @Test
    public void handOnPassesTheIntentOn() {
        AdShowActivity.adList = null;
        // Type 6 hands the intent on, with adType 6 still on the recorded intent.
        AdShowActivity screen = launchAdType(6, "");
        assertEquals(6, ((RecordingHost) screen.activity).passedOn.getIntExtra("adType", -1));
    }

    @Test
    public void backMenuAndTitleBackButtonClose() throws Exception {
        adFile("game0.apk");
        AdShowActivity screen = box();
        // Back and menu both close the box, as does releasing a touch on the Back title text.
        screen.activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(screen.activity.isFinishing());

        screen = box();
        screen.activity.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        assertTrue(screen.activity.isFinishing());

        screen = box();
        touch(findText(screen.activity.getWindow().getDecorView(), "Back"), MotionEvent.ACTION_UP);
        assertTrue(screen.activity.isFinishing());
    }
}
