/*
 * Tests RecoShowActivity, a web page screen that HostActivity launches with the page address under
 * the "json" extra. The tests cover loading the address into the WebView and downloads that start
 * from the WebView's DownloadListener, which are tracked by the DownloadManager singleton,
 * installed and then announced in a notification. They also cover the JavaScript bridge registered
 * as "apkservice" and the Retry view shown when there is no network. Background downloads are
 * awaited by polling with waitFor, and results are checked as files on disk and as started install
 * intents.
 */
package com.garsario.apkservice;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.garsario.apkservice.download.DownloadManager;
import com.garsario.apkservice.support.StoragePaths;
import com.garsario.apkservice.util.AppConfig;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RecoShowActivityTest extends HostTestBase {
    private static final String APK = "application/vnd.android.package-archive";

    /**
     * Launches the host with the page address under "json" and returns the screen object it
     * created.
     */
    private RecoShowActivity page() {
        return (RecoShowActivity) launch(null, "json", url("page.html")).get().screen;
    }

    /**
     * The screen's WebView is the first child of the activity's content frame.
     */
    private static WebView webView(RecoShowActivity screen) {
        return (WebView) ((ViewGroup) screen.hostActivity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static ConnectivityManager connectivity() {
        return (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    @Test
    public void pageLoadsTheAddress() {
        RecoShowActivity screen = page();
        assertEquals(url("page.html"), shadowOf(webView(screen)).getLastLoadedUrl());
    }

    @Test
    public void pageDownloadsEachFileOnceAndInstallsIt() throws Exception {
        // large enough that the first download still runs at the second start
        int size = 2 << 20;
        // Serves the file with the given size; the second start below has to happen while the
        // first download is still running.
        serve("tool.apk", size);
        AdShowActivity.notifyIconId = 0;
        final RecoShowActivity screen = page();
        WebView web = webView(screen);
        shadowOf(web).getDownloadListener().onDownloadStart(url("tool.apk"), "", "", APK, size);
        // The same address is started twice, yet only one task exists, and the toast reports the
        // start.
        shadowOf(web).getDownloadListener().onDownloadStart(url("tool.apk"), "", "", APK, size);
        assertEquals("Start download.", ShadowToast.getTextOfLatestToast());
        assertEquals(1, DownloadManager.getInstance().getTasks().size());
        // An empty task list means the download has finished; the file must then be complete in
        // StoragePaths.appDir.
        waitFor(new Condition() {
            public boolean holds() {
                return DownloadManager.getInstance().getTasks().isEmpty();
            }
        });
        assertEquals(size, new File(StoragePaths.appDir + "tool.apk").length());
        Intent install = shadowOf(screen.hostActivity).getNextStartedActivity();
        assertEquals(APK, install.getType());
        // Only one install intent is started, even though the download was requested twice.
        assertNull(shadowOf(screen.hostActivity).getNextStartedActivity());
        NotificationManager notices = (NotificationManager) screen.hostActivity
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // One notification is posted, under id 1, with the platform's download-done icon.
        assertEquals(1, shadowOf(notices).size());
        assertEquals(android.R.drawable.stat_sys_download_done, shadowOf(notices).getNotification(1).icon);
    }

    @Test
    public void pageStartsNoDownloadWithoutExternalStorage() {
        RecoShowActivity screen = page();
        // With external storage removed after the page has loaded, a download start neither
        // creates a task nor shows a toast.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        shadowOf(webView(screen)).getDownloadListener().onDownloadStart(url("tool.apk"), "", "", APK, 3000);
        assertTrue(DownloadManager.getInstance().getTasks().isEmpty());
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void javascriptDownloadInstallsOrToastsAFailureAndCanTryAgain() throws Exception {
        final RecoShowActivity screen = page();
        // The object registered under "apkservice" is itself a RecoShowActivity, and its download
        // method is called the way page script would call it.
        RecoShowActivity bridge = (RecoShowActivity) shadowOf(webView(screen)).getJavascriptInterface("apkservice");
        Condition done = new Condition() {
            public boolean holds() {
                return !screen.downloading;
            }
        };
        // game.apk is not served yet, so this first try fails and shows the failure toast.
        bridge.download("5", "Game", url("game.apk"), "4000");
        waitFor(done);
        assertEquals("download failure,try again！", ShadowToast.getTextOfLatestToast());

        serve("game.apk", 4000);
        // the failed try's cache file counts as another download for a second
        Thread.sleep(1100);
        // The retry sets downloading before it returns, which shows that the flag is raised
        // synchronously.
        bridge.download("5", "Game", url("game.apk"), "4000");
        assertTrue(screen.downloading);
        waitFor(done);
        assertEquals(4000, new File(AppConfig.appDirAlt + "game.apk").length());
        assertEquals(APK, shadowOf(screen.hostActivity).getNextStartedActivity().getType());
    }

    @Test
    public void aDownloadWhileOneRunsOnlyKeepsTheNewAddress() throws Exception {
        serve("other.apk", 100);
        RecoShowActivity screen = page();
        // With downloading forced on, a new request only stores its address at index 2 of adInfo;
        // 300 ms later no file has been written.
        screen.downloading = true;
        screen.download("6", "Other", url("other.apk"), "100");
        assertEquals(url("other.apk"), screen.adInfo.get(2));
        Thread.sleep(300);
        assertFalse(new File(AppConfig.appDirAlt + "other.apk").exists());
    }

    @Test
    public void withoutNetworkRetryLoadsThePageOnceItIsBack() {
        // The current network is kept so it can be restored after the page has opened with no
        // network and shown its Retry view.
        NetworkInfo network = connectivity().getActiveNetworkInfo();
        shadowOf(connectivity()).setActiveNetworkInfo(null);
        RecoShowActivity screen = page();
        View retry = findText(screen.hostActivity.getWindow().getDecorView(), "Retry");
        shadowOf(connectivity()).setActiveNetworkInfo(network);
        // With the network back, clicking Retry loads the page address into the WebView.
        retry.performClick();
        assertEquals(url("page.html"), shadowOf(webView(screen)).getLastLoadedUrl());
    }
}
