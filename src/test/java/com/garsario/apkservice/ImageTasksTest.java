/*
 * Tests the image-loading tasks and bitmap loaders with pictures read from the app's asset folder
 * and served by the stub. Background tasks start through the executor or the pool, and waitFor
 * polls until the saved file decodes to the expected width or the recording handler has the
 * expected messages. The loader checks compare widths scaled by density and null results for
 * missing inputs.
 */
package com.garsario.apkservice;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.garsario.apkservice.support.AssetBitmapLoader;
import com.garsario.apkservice.support.BitmapLoader;
import com.garsario.apkservice.task.ImageLoadTask;
import com.garsario.apkservice.task.ImageTask;
import com.garsario.apkservice.task.TaskExecutor;
import com.garsario.apkservice.task.TaskPool;
import com.garsario.apkservice.util.AppConfig;
import com.garsario.apkservice.util.BitmapUtils;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class ImageTasksTest extends HostTestBase {
    private final Application ctx = RuntimeEnvironment.getApplication();
    private final String dir = AppConfig.picDir;

    private static byte[] asset(String name) throws Exception {
        return Files.readAllBytes(Paths.get("src/main/assets/" + name));
    }

    /** Width of the picture in the file, -1 while it can't be read (yet). */
    private static int width(File file) {
        try {
            // A missing or half-written file decodes to null, whose getWidth throws; that is
            // caught and given as -1.
            return BitmapFactory.decodeFile(file.getPath()).getWidth();
        } catch (RuntimeException e) {
            return -1;
        }
    }

    /** Keeps what, arg1 and obj of each message handed to it. */
    static final class Recorder extends Handler {
        final List<Message> got = new ArrayList<Message>();

        Recorder() {
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message m) {
            // Message.obtain(m) copies the message, because the looper recycles the original once
            // handleMessage returns.
            got.add(Message.obtain(m));
        }
    }

    @Test
    public void imageLoadTaskFetchesThenUsesCache() throws Exception {
        write(new File(served.getRoot(), "p.png"), asset("icon.png"));
        final File saved = new File(dir, "p.png");
        TaskExecutor.execute(new ImageLoadTask(url("p.png"), dir));
        // The icon decodes 72 pixels wide once the whole file is saved.
        waitFor(() -> width(saved) == 72);
        // With the served copy gone, the second task can only succeed from the saved file.
        new File(served.getRoot(), "p.png").delete();
        AdShowActivity activity = new AdShowActivity();
        final Recorder recorder = new Recorder();
        activity.iconHandler = recorder;
        // Success is what 1, with arg1 the index 3 passed in and the bitmap as obj.
        TaskExecutor.execute(new ImageLoadTask(activity, url("p.png"), 3, dir));
        waitFor(() -> recorder.got.size() == 1);
        Message m = recorder.got.get(0);
        assertEquals(1, m.what);
        assertEquals(3, m.arg1);
        assertEquals(72, ((Bitmap) m.obj).getWidth());
    }

    @Test
    public void imageLoadTaskReportsFailure() throws Exception {
        AdShowActivity activity = new AdShowActivity();
        Recorder recorder = new Recorder();
        activity.iconHandler = recorder;
        // Both run on the test thread; a 404 and a malformed URL each send what 2, which waitFor
        // lets the main looper deliver.
        new ImageLoadTask(activity, url("none.png"), 2, dir).run();
        new ImageLoadTask(activity, "no-url", 2, dir).run();
        waitFor(() -> recorder.got.size() == 2);
        assertEquals(2, recorder.got.get(0).what);
        assertEquals(2, recorder.got.get(1).what);
        // A failed download leaves no file behind.
        assertFalse(new File(dir, "none.png").exists());
    }

    @Test
    public void imageTaskFetchesThenKeepsCache() throws Exception {
        write(new File(served.getRoot(), "q.png"), asset("icon.png"));
        final File saved = new File(dir, "q.png");
        TaskPool.execute(new ImageTask(url("q.png"), dir));
        waitFor(() -> width(saved) == 72);
        // Overwrites the cache with a picture 96 wide; still reading 96 after a second run shows
        // it did not fetch again.
        write(saved, asset("back.png"));
        new ImageTask(url("q.png"), dir).run();
        assertEquals(96, width(saved));
    }

    @Test
    public void bitmapLoadersScaleByDensity() throws Exception {
        // Widths scale from 72 at density 240: 72 * 480 / 240 = 144, 72 * 160 / 240 = 48, 72 * 120
        // / 240 = 36.
        assertEquals(144, com.garsario.apkservice.util.AssetBitmapLoader.loadAssetBitmap(ctx, "icon.png", 480).getBitmap().getWidth());
        assertEquals(48, AssetBitmapLoader.loadAssetDrawable(ctx, "icon.png", 160).getBitmap().getWidth());
        write(new File(dir, "i.png"), asset("icon.png"));
        assertEquals(36, BitmapUtils.loadDrawableFromFile(dir, "i.png", 120).getBitmap().getWidth());
        assertEquals(72, BitmapLoader.loadFromFile(dir, "i.png", 240).getBitmap().getWidth());
    }

    @Test
    public void missingPicturesGiveNull() throws Exception {
        assertNull(com.garsario.apkservice.util.AssetBitmapLoader.loadAssetBitmap(ctx, "none.png", 240));
        assertNull(AssetBitmapLoader.loadAssetDrawable(ctx, "none.png", 240));
        assertNull(AssetBitmapLoader.loadAssetDrawable(null, "icon.png", 240));
        assertNull(BitmapUtils.loadDrawableFromFile(AppConfig.picDir, "x.png", 240));
        assertNull(BitmapLoader.loadFromFile(AppConfig.picDir, "x.png", 240));
        // a missing folder is made, not taken for a file
        assertNull(BitmapUtils.loadDrawableFromFile(AppConfig.joyDir + "d1/", "x.png", 240));
        assertNull(BitmapLoader.loadFromFile(AppConfig.joyDir + "d2/", "x.png", 240));
        assertTrue(new File(AppConfig.joyDir + "d1").isDirectory() && new File(AppConfig.joyDir + "d2").isDirectory());
    }
}
