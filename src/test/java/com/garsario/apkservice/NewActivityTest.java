/*
 * Exercises the NewActivity popup inside HostActivity, where a JSON extra gives the skin folder,
 * the content text and the ok and close actions. Skins are 24x24 solid-colour PNGs written into a
 * temporary folder. The main looper is moved on by hand to step the flashing ok button, the
 * closing slide and the dismissal. Other tests cover the plain alert shown when the host package
 * has no skin layout, each ok-action form and what it starts, an empty extra, and closing by
 * button or swipe.
 */
package com.garsario.apkservice;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NewActivityTest extends HostTestBase {
    /**
     * File names the skin folder holds when images are made.
     */
    private static final String[] IMAGES = { "title_bg.png", "box_bg.png", "ok_bg.png", "ok_flip_bg.png", "close_bg.png" };

    private String skin(boolean withImages) throws Exception {
        File dir = served.newFolder();
        // With withImages false the folder stays empty.
        for (int i = 0; withImages && i < IMAGES.length; i++) {
            Bitmap bitmap = Bitmap.createBitmap(24, 24, Bitmap.Config.ARGB_8888);
            // Each image gets its own colour, for example i = 2 gives rgb(80, 0, 175).
            bitmap.eraseColor(Color.rgb(40 * i, 0, 255 - 40 * i));
            try (FileOutputStream out = new FileOutputStream(new File(dir, IMAGES[i]))) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        return dir.getPath() + "/";
    }

    private NewActivity popup(String okAction, String closeAction) throws Exception {
        JSONObject json = new JSONObject().put("path", skin(true)).put("content", "Hello")
                .put("ok_action", okAction).put("close_action", closeAction);
        // The host keeps the popup it created for the plugin extra in its screen field.
        return (NewActivity) launch("NewActivity", "json", json.toString()).get().screen;
    }

    private static void idle(long millis) {
        // Moves the paused main looper on so posted animation steps run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void skinShowsTheContentAndTheOkButtonFlashes() throws Exception {
        NewActivity screen = popup("close", "close");
        View root = screen.activity.getWindow().getDecorView();
        assertNotNull(findText(root, "Hello"));
        assertNotNull(screen.okButton);
        Drawable first = screen.okButton.getBackground();
        // After 300 ms the background has switched to one of the two flash drawables, and after
        // another 300 ms it is back to the first.
        idle(300);
        Drawable second = screen.okButton.getBackground();
        assertNotSame(first, second);
        assertTrue(second == screen.okBg || second == screen.okFlipBg);
        idle(300);
        assertSame(first, screen.okButton.getBackground());
        // two seconds on the frames take over
        idle(2000);
        // By then the popup is marked dismissed and the button shows the frames drawable.
        assertTrue(screen.dismissed);
        assertSame(screen.okFrames, screen.okButton.getBackground());
    }

    @Test
    public void skinWithoutImagesStillShows() throws Exception {
        JSONObject json = new JSONObject().put("path", skin(false)).put("content", "Bare").put("ok_action", "close");
        HostActivity host = launch("NewActivity", "json", json.toString()).get();
        assertFalse(host.isFinishing());
        assertNotNull(findText(host.getWindow().getDecorView(), "Bare"));
    }

    /** A host whose package carries no skin layout. */
    public static class BareHost extends Activity {
        @Override
        public String getPackageName() {
            return "com.example.bare";
        }
    }

    @Test
    public void withoutSkinAPlainAlertWaitsForTheChoice() throws Exception {
        String json = new JSONObject().put("path", "x/").put("content", "Plain").put("ok_action", "close").toString();
        Activity host = Robolectric.buildActivity(BareHost.class, new Intent().putExtra("json", json)).setup().get();
        // Created and driven by hand on the bare host, so onCreate and the focus change are called
        // directly.
        NewActivity screen = new NewActivity();
        screen.setActivity(host);
        screen.onCreate(null);
        screen.onWindowFocusChanged(true);
        AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Plain", shadowOf(alert).getMessage().toString());
        assertFalse(host.isFinishing());
        // idle(0) runs what is already posted before the check that the host is finishing.
        alert.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle(0);
        assertTrue(host.isFinishing());
    }

    @Test
    public void emptyJsonClosesTheScreen() {
        // An empty json extra makes the host finish during setup.
        assertTrue(launch("NewActivity", "json", "").get().isFinishing());
    }

    @Test
    public void okRunsItsActionInEachForm() throws Exception {
        // After action: come the intent action, the target kind, the package and key=value extras,
        // here level=3.
        NewActivity screen = popup("action:com.example.SHOW:activity:com.example.game:level=3:bad", "close");
        screen.okButton.performClick();
        Intent started = shadowOf(screen.activity).getNextStartedActivity();
        assertEquals("com.example.SHOW", started.getAction());
        assertEquals("com.example.game", started.getPackage());
        assertEquals("3", started.getStringExtra("level"));
        assertTrue(screen.activity.isFinishing());

        // The service form starts a service through the application instead of an activity.
        screen = popup("action:com.example.SYNC:service:com.example.game", "close");
        screen.okButton.performClick();
        assertEquals("com.example.SYNC",
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());

        // self: starts the host activity again.
        screen = popup("self:", "close");
        screen.okButton.performClick();
        started = shadowOf(screen.activity).getNextStartedActivity();
        assertEquals(HostActivity.class.getName(), started.getComponent().getClassName());

        // A market URL goes to a new host as its json extra, with no plugin extra, and the popup
        // finishes.
        screen = popup("market://details?id=com.example.game", "close");
        screen.okButton.performClick();
        started = shadowOf(screen.activity).getNextStartedActivity();
        assertEquals(HostActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("market://details?id=com.example.game", started.getStringExtra("json"));
        assertNull(started.getStringExtra("plugin"));
        assertTrue(screen.activity.isFinishing());

        // An unknown action still finishes the popup.
        screen = popup("nonsense", "close");
        screen.okButton.performClick();
        assertTrue(screen.activity.isFinishing());

        // too few fields: only logged, the popup stays
        screen = popup("action:com.example.SHOW", "close");
        screen.okButton.performClick();
        assertFalse(screen.activity.isFinishing());
        assertNull(shadowOf(screen.activity).getNextStartedActivity());
    }

    @Test
    public void closeButtonSlidesOutAndFinishes() throws Exception {
        NewActivity screen = popup("nonsense", "close");
        View root = screen.activity.getWindow().getDecorView();
        // The close finishes only after the slide, so it is not finishing until the looper has run
        // 1000 ms.
        findText(root, "Close").performClick();
        assertFalse(screen.activity.isFinishing());
        idle(1000);
        assertTrue(screen.activity.isFinishing());
    }

    @Test
    public void swipeSlidesThePopupOut() throws Exception {
        NewActivity screen = popup("close", "close");
        // A right-to-left drag from x 400 to 100 at a fixed y over 40 ms, then 1000 ms for the
        // slide.
        long t = 0;
        screen.activity.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 400, 100, 0));
        screen.activity.onTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 250, 100, 0));
        screen.activity.onTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 100, 100, 0));
        idle(1000);
        assertTrue(screen.activity.isFinishing());
    }
}
