/*
 * Sets up each Robolectric test: it mounts external storage at a fixed folder, empties the Joy
 * folder and starts the stub ad server on a free port over a fresh temporary folder, then stops
 * the server afterwards. Helpers write served files, build URLs to that server, launch the host
 * activity with extras, run the main looper until a condition holds, and find or touch views.
 */
package com.garsario.apkservice;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garsario.apkservice.util.AppConfig;
import com.garsario.apkservice.util.DeviceHelper;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import stubs.AdServer;

import static org.robolectric.Shadows.shadowOf;

/** Mounted storage, empty Joy folders and the stub ad server, for the tests that need them. */
public abstract class HostTestBase {
    /**
     * The folder the stub serves from; JUnit creates it before and removes it after each test.
     */
    @Rule
    public TemporaryFolder served = new TemporaryFolder();
    protected HttpServer server;

    @Before
    public void mountAndServe() throws IOException {
        // one storage folder for the whole run: the code reads its paths once, at class load
        ShadowEnvironment.setExternalStorageDirectory(new File("target/external").getAbsoluteFile().toPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        DeviceHelper.sdCardMounted = true;
        // The storage folder lasts for the whole run, so files from earlier tests are cleared
        // here.
        delete(new File(AppConfig.joyDir));
        // Port 0 lets the system choose a free port, which url reads back.
        server = AdServer.start(served.getRoot(), 0);
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    protected String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    protected File serve(String name, int size) throws IOException {
        File file = new File(served.getRoot(), name);
        byte[] data = new byte[size];
        // Byte i is i modulo 256, so a correctly resumed download matches the served file byte for
        // byte.
        for (int i = 0; i < size; i++) {
            data[i] = (byte) i;
        }
        write(file, data);
        return file;
    }

    protected static void write(File file, byte[] data) throws IOException {
        // Makes missing parent folders; an existing file is overwritten.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
    }

    protected static ActivityController<HostActivity> launch(String plugin, String... extras) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        if (plugin != null) {
            intent.putExtra("plugin", plugin);
        }
        // extras come in key, value pairs, so their count must be even.
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        // setup takes the activity through create, start and resume before returning the
        // controller.
        return Robolectric.buildActivity(HostActivity.class, intent).setup();
    }

    /** Lets the main looper run what background threads posted, until the condition holds. */
    protected static void waitFor(Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
            // Sleeps 20 ms so background threads can work, then moves the paused main looper on 20
            // ms so what they posted runs.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    protected interface Condition {
        boolean holds() throws Exception;
    }

    /** The first view below root whose text is text, or null. */
    protected static TextView findText(View root, String text) {
        // Depth-first: the root is checked before its children, in child order.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = findText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    protected static void touch(View view, int action) {
        // One event at (0, 0) with both times 0.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
    }

    protected static void delete(File file) {
        // listFiles gives null for plain files and missing paths, which ends the recursion there.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}
