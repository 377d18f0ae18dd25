/*
 * Robolectric tests for three UI pieces: the RecoShowOtherActivity screen run inside HostActivity,
 * DownloadDialog built around one Ad, and FlingGallery. Each test drives its piece with key, touch
 * or fling events, steps the main looper by hand, and then checks dialogs, toasts, started intents
 * and written files. The ad-union tests also depend on wall-clock time: one sleeps past a timer,
 * and the touch test interrupts and joins any AutoDismissTimer threads so they cannot post into
 * later tests. The download test uses the inherited serve, url and waitFor helpers to serve a file
 * and poll until a condition holds.
 */
package com.garsario.apkservice;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.garsario.apkservice.util.AppConfig;
import com.garsario.apkservice.util.DeviceHelper;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The ad-union screen, the download dialog and the gallery. */
@RunWith(RobolectricTestRunner.class)
public class OtherScreensTest extends HostTestBase {
    /**
     * One back-key press event, reused for both back presses in the ad-union test.
     */
    private static final KeyEvent BACK = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

    @Test
    public void adUnionScreenLoadsTheUnionAndClosesOnBackOnlyAfterTheTimer() throws Exception {
        ActivityController<HostActivity> controller = launch("RecoShowOtherActivity");
        HostActivity host = controller.get();
        RecoShowOtherActivity screen = (RecoShowOtherActivity) host.screen;
        // The latest dialog is the spinner shown while the union loads, so it must still be up
        // right after launch.
        Dialog spinner = ShadowDialog.getLatestDialog();
        assertTrue(spinner.isShowing());
        // Fifty milliseconds of looper time let the posted load run; after that the container
        // holds exactly one child and adUnion is set.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        assertEquals(1, screen.container.getChildCount());
        assertNotNull(screen.adUnion);

        // A back press before the timer has run out is ignored, so the host keeps running.
        host.onKeyDown(KeyEvent.KEYCODE_BACK, BACK);
        assertFalse(host.isFinishing());
        // The timer is waited out in real time, because idling the looper does not advance it; the
        // 100 ms of looper time after it then delivers what it posted, which dismisses the
        // spinner.
        Thread.sleep(3200);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertFalse(spinner.isShowing());
        host.onKeyDown(KeyEvent.KEYCODE_BACK, BACK);
        assertTrue(host.isFinishing());

        // A key is written to the union's preference file first, so an empty file after destroy
        // shows that destroying the screen clears it.
        host.getSharedPreferences("JoyAdUnionPluginStr.cfg", Context.MODE_PRIVATE).edit().putString("k", "v").commit();
        controller.pause().stop().destroy();
        assertTrue(host.getSharedPreferences("JoyAdUnionPluginStr.cfg", Context.MODE_PRIVATE).getAll().isEmpty());
    }

    @Test
    public void adUnionScreenClosesOnTouch() throws Exception {
        HostActivity host = launch("RecoShowOtherActivity").get();
        // One touch-down at (10, 10) finishes the host at once, with no wait for the timer, and
        // removes the union view from the container.
        host.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertTrue(host.isFinishing());
        assertEquals(0, ((RecoShowOtherActivity) host.screen).container.getChildCount());
        // end the auto-dismiss timer here, not in the tests after this one
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Each timer thread is interrupted and then joined, so it has exited before the looper
            // is drained below.
            if (thread instanceof AutoDismissTimer) {
                thread.interrupt();
                thread.join();
            }
        }
        // Runs anything the timer thread posted before it stopped, so it is not left queued for
        // the next test.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Collects what a download reports. */
    private static final class Inbox extends Handler {
        /**
         * Holds the what code of each message, in the order the main looper delivers them.
         */
        final List<Integer> whats = new ArrayList<Integer>();

        Inbox() {
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            whats.add(msg.what);
        }
    }

    /**
     * Builds and shows a dialog for a fixed Ad whose download address is the served racer.apk and
     * whose icon is a 12 x 12 bitmap; the handler may be null, as in the store-page test.
     */
    private DownloadDialog dialog(Activity activity, Handler handler) {
        Ad ad = new Ad();
        ad.setTitle("Racer");
        ad.setDesc("Fast cars");
        ad.setDetail("Ten tracks");
        ad.setAppIdent("com.example.racer");
        ad.setDownloadAddress(url("racer.apk"));
        Bitmap icon = Bitmap.createBitmap(12, 12, Bitmap.Config.ARGB_8888);
        DownloadDialog dialog = new DownloadDialog(activity, activity.getResources(), ad, icon, handler);
        dialog.show();
        return dialog;
    }

    /**
     * Looks up the view that shows the given text in the dialog window and sends it a touch-down,
     * which is how these dialog buttons are driven here instead of performClick.
     */
    private static void press(Dialog dialog, String text) {
        touch(findText(dialog.getWindow().getDecorView(), text), MotionEvent.ACTION_DOWN);
    }

    @Test
    public void downloadDialogShowsTheAppAndDownloadsItNow() throws Exception {
        serve("racer.apk", 8000);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final Inbox inbox = new Inbox();
        DownloadDialog dialog = dialog(activity, inbox);
        View root = dialog.getWindow().getDecorView();
        assertNotNull(findText(root, "Racer"));
        assertNotNull(findText(root, "Fast cars"));
        assertNotNull(findText(root, "Ten tracks"));
        // The icon view shows the bitmap that was passed in, shown by its 12-pixel width.
        assertEquals(12, ((BitmapDrawable) dialog.iconView.getDrawable()).getBitmap().getWidth());

        // With no SD card the press only shows a toast, and the dialog stays open.
        DeviceHelper.sdCardMounted = false;
        press(dialog, "Download now");
        assertEquals("Please insert an SD card", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());

        DeviceHelper.sdCardMounted = true;
        // With a card mounted the press closes the dialog and starts the download; the test waits
        // for a what of 1, then checks that all 8000 served bytes reached appDirAlt.
        press(dialog, "Download now");
        assertFalse(dialog.isShowing());
        waitFor(new Condition() {
            public boolean holds() {
                return inbox.whats.contains(1);
            }
        });
        assertEquals(8000, new File(AppConfig.appDirAlt + "racer.apk").length());
    }

    @Test
    public void downloadDialogOpensTheStorePage() {
        // Installing a package named com.android.vending makes the dialog target that package,
        // with a market URI built from the ad's appIdent.
        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(store);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DownloadDialog dialog = dialog(activity, null);
        press(dialog, "From market");
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=com.example.racer", started.getDataString());
        assertEquals("com.android.vending", started.getPackage());
        assertFalse(dialog.isShowing());
    }

    /** Runs the gallery's scrolling step by step: it posts itself again, at once, until it stops. */
    private static void settle() {
        // Two hundred steps of 10 ms give the scroll two seconds of clock time; only one task runs
        // per step, so each repost sees a later clock.
        for (int i = 0; i < 200; i++) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(10));
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
    }

    @Test
    public void galleryMovesOneItemPerFling() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FlingGallery gallery = new FlingGallery(activity);
        gallery.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1,
                new String[] { "a", "b", "c", "d" }));
        activity.setContentView(gallery, new LinearLayout.LayoutParams(480, 200));
        // Starts at the second of four items in a 480-pixel-wide gallery.
        gallery.setSelection(1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        MotionEvent at100 = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 50, 0);
        MotionEvent at300 = MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 300, 50, 0);
        // A leftward fling (from x 300 to x 100, velocity -2000) moves the selection forward by
        // exactly one item, and the opposite fling moves it back.
        gallery.onFling(at300, at100, -2000, 0);
        settle();
        assertEquals(2, gallery.getSelectedItemPosition());
        gallery.onFling(at100, at300, 2000, 0);
        settle();
        assertEquals(1, gallery.getSelectedItemPosition());
    }
}
