/*
 * Tests three resumable APK downloaders, their plain fetch-to-file helpers, their form-post
 * helpers and the behaviour report, all against the local stub server from the base class. Each
 * download test loops over the downloaders by index through one dispatch method. It seeds the
 * cache folder with a partial file whose modification time it sets, and records sent messages in a
 * handler that captures them on the sending thread. Assertions cover the message codes, the bytes
 * that land in the app folder, and removal of the cache file and its .ini companion. The report
 * test points the shared log URL at the stub and restores it afterwards.
 */
package com.garsario.apkservice;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.garsario.apkservice.download.Downloader;
import com.garsario.apkservice.download2.BehaviorReportThread;
import com.garsario.apkservice.util.AppConfig;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DownloadersTest extends HostTestBase {
    /**
     * Length of the served file in the resumable cases; 50000 bytes is five times the 10000-byte
     * partial file seeded in the cache.
     */
    private static final int SIZE = 50000;

    /** The three resumable downloaders: 0 download.Downloader, 1 download2, 2 transfer. */
    private static boolean download(int which, String url, String name, Ad ad, Handler handler) {
        // Every downloader is given this folder, so the tests look for the finished file at
        // appDirAlt + name.
        String dir = AppConfig.appDirAlt;
        if (which == 0) {
            return Downloader.downloadFile(url, dir, name, ad, handler);
        }
        if (which == 1) {
            return com.garsario.apkservice.download2.ApkDownloader.downloadApk(url, dir, name, ad, handler);
        }
        // Any index other than 0 or 1 falls through to the transfer downloader.
        return com.garsario.apkservice.transfer.ApkDownloader.download(url, dir, name, ad, handler);
    }

    /** Takes the messages as they are sent, on the sender's thread; on what 4 it can delete a file. */
    private static final class Inbox extends Handler {
        /**
         * Synchronized so that adds from whatever thread sends and reads from the test thread do
         * not race.
         */
        final List<Message> got = Collections.synchronizedList(new ArrayList<Message>());
        /**
         * When set, the file to delete as soon as a message with what 4 is sent; null leaves every
         * message without side effects.
         */
        File deleteOn4;

        Inbox() {
            // The main looper only satisfies the Handler constructor: the usual send calls end in
            // sendMessageAtTime, which is overridden below, so messages are recorded and never
            // queued.
            super(Looper.getMainLooper());
        }

        @Override
        public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
            got.add(msg);
            // The deletion runs synchronously inside the send, before control goes back to the
            // downloader.
            if (msg.what == 4 && deleteOn4 != null) {
                deleteOn4.delete();
            }
            // Reports the message as queued without queuing it, so no looper ever handles it.
            return true;
        }

        /**
         * Message codes in send order, for example [4, 1] for a resumed download in downloader 0
         * or 2.
         */
        List<Integer> whats() {
            List<Integer> whats = new ArrayList<Integer>();
            for (Message msg : got) {
                whats.add(msg.what);
            }
            return whats;
        }
    }

    private static Ad ad(String name) {
        Ad ad = new Ad();
        ad.setTitle("Game " + name);
        ad.setFileName(name);
        return ad;
    }

    private static File cache(String name) {
        return new File(AppConfig.cacheRootDir + name);
    }

    /**
     * Uses the same 0, 1, 2, ... byte pattern the stub serves, so a resume that appends the rest
     * matches the served file; age is in milliseconds and moves the modification time back.
     */
    private static File partial(String name, int length, long age) throws Exception {
        byte[] data = new byte[length];
        for (int i = 0; i < length; i++) {
            data[i] = (byte) i;
        }
        File file = cache(name);
        write(file, data);
        // Age 0 leaves the file looking just written, which the one-second test needs; 5000 ms
        // puts it well outside that window.
        file.setLastModified(System.currentTimeMillis() - age);
        return file;
    }

    @Test
    public void resumesPartialFileInEachDownloader() throws Exception {
        for (int i = 0; i < 3; i++) {
            String name = "r" + i + ".apk";
            // The served file is 50000 bytes; the partial cache file below holds its first 10000.
            File served = serve(name, SIZE);
            partial(name, 10000, 5000);
            Ad ad = ad(name);
            Inbox inbox = new Inbox();

            assertTrue(download(i, url(name), name, ad, inbox));

            // download2 sends only the finish message, while the other two send 4 first and then
            // 1.
            List<Integer> expected = i == 1 ? Arrays.asList(1) : Arrays.asList(4, 1);
            assertEquals("downloader " + i, expected, inbox.whats());
            if (i != 1) {
                // 20 matches 10000 of 50000 bytes already cached, that is 10000 * 100 / 50000
                // percent.
                assertEquals("20", inbox.got.get(0).getData().getStringArray("ltmessage")[0]);
            }
            // The last message is the finish message: obj is the same ad, and its string array
            // holds the final path and the ad title.
            Message done = inbox.got.get(inbox.got.size() - 1);
            assertSame(ad, done.obj);
            assertArrayEquals(new String[] {AppConfig.appDirAlt + name, ad.getTitle()},
                    done.getData().getStringArray("ltmessage"));
            assertArrayEquals(Files.readAllBytes(served.toPath()),
                    Files.readAllBytes(new File(AppConfig.appDirAlt + name).toPath()));
            // After success neither the partial file nor its .ini is left in the cache.
            assertFalse(cache(name).exists());
            assertFalse(cache(name + ".ini").exists());
        }
    }

    @Test
    public void missingFileGives3AndFinishedFileNeedsNoRequest() throws Exception {
        for (int i = 0; i < 3; i++) {
            Inbox missing = new Inbox();
            // A 404 from the stub gives false and exactly one message, 3; the name differs per
            // downloader so no earlier file interferes.
            assertFalse(download(i, url("none.apk"), "n" + i + ".apk", ad("none.apk"), missing));
            assertEquals("downloader " + i, Arrays.asList(3), missing.whats());

            String name = "f" + i + ".apk";
            // A file already at the destination counts as finished: the URL leads to a 404, so a
            // true result shows no download was needed.
            write(new File(AppConfig.appDirAlt + name), new byte[10]);
            Inbox finished = new Inbox();
            assertTrue(download(i, url("none.apk"), name, ad(name), finished));
            // download2 returns at once without a message
            assertEquals("downloader " + i, i == 1 ? Collections.emptyList() : Arrays.asList(1), finished.whats());
        }
    }

    @Test
    public void removingTheIniPausesAndKeepsThePartialFile() throws Exception {
        for (int i = 0; i < 3; i++) {
            final String name = "p" + i + ".apk";
            // download2 sends nothing before its loop: a large file and a second thread pause it
            final int size = i == 1 ? 16 << 20 : SIZE;
            serve(name, size);
            final File ini = cache(name + ".ini");
            Inbox inbox = new Inbox();
            // Waits up to 10 seconds for the first bytes to reach the cache file, then deletes the
            // .ini; it spins rather than sleeps to act as early as possible.
            Thread remover = new Thread() {
                @Override
                public void run() {
                    long end = System.currentTimeMillis() + 10000;
                    while (cache(name).length() == 0 && System.currentTimeMillis() < end) {
                        Thread.onSpinWait();
                    }
                    ini.delete();
                }
            };
            // Only download2 uses the thread; the other two have the .ini deleted from inside
            // their what-4 message.
            if (i == 1) {
                remover.start();
            } else {
                inbox.deleteOn4 = ini;
            }

            assertFalse(download(i, url(name), name, ad(name), inbox));
            // For downloaders 0 and 2 the thread was never started, and join returns at once.
            remover.join();

            // A paused download never sends the finish message 1.
            assertFalse("downloader " + i, inbox.whats().contains(1));
            long kept = cache(name).length();
            // The cache keeps some but not all of the bytes, strictly between 0 and size, and
            // nothing reaches the app folder.
            assertTrue("downloader " + i + " kept " + kept, kept > 0 && kept < size);
            assertFalse(new File(AppConfig.appDirAlt + name).exists());
        }
    }

    /** A server that answers 200 with the whole file whatever the Range, with no length when asked. */
    private HttpServer plainServer(final boolean withLength) throws Exception {
        // Port 0 takes a free port; files are read from the same temporary root the stub serves.
        HttpServer plain = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        plain.createContext("/", exchange -> {
            String name = exchange.getRequestURI().getPath();
            byte[] data = Files.readAllBytes(new File(served.getRoot(), name).toPath());
            exchange.getResponseHeaders().set("Content-Type", name.endsWith(".html") ? "text/html" : "application/octet-stream");
            // A length of 0 makes HttpServer send the body chunked with no Content-Length, while
            // data.length sends a fixed length.
            exchange.sendResponseHeaders(200, withLength ? data.length : 0);
            exchange.getResponseBody().write(data);
            exchange.close();
        });
        plain.start();
        return plain;
    }

    @Test
    public void wholeFileAnswersReplaceThePartialAndNeedNoLength() throws Exception {
        // Cases 0 to 2 resume against a server that restarts at byte 0 and sends a length; cases 3
        // to 5 start fresh and get a chunked answer; i % 3 picks the downloader.
        for (int i = 0; i < 6; i++) {
            // first a resumed download the server answers from byte 0, then a fresh one sent without a length
            HttpServer plain = plainServer(i < 3);
            try {
                String name = "w" + i + ".apk";
                File whole = serve(name, SIZE);
                if (i < 3) {
                    partial(name, 10000, 5000);
                }
                String at = "http://127.0.0.1:" + plain.getAddress().getPort() + "/";
                // The result must equal the whole served file, so the 10000 cached bytes were
                // replaced rather than kept in front of it.
                assertTrue("case " + i, download(i % 3, at + name, name, ad(name), new Inbox()));
                assertArrayEquals(Files.readAllBytes(whole.toPath()),
                        Files.readAllBytes(new File(AppConfig.appDirAlt + name).toPath()));

                // Only downloaders 0 and 2, and only in the round that sends a length.
                if (i == 0 || i == 2) {
                    // an html page (an error page, say) is no APK
                    serve("e.html", 100);
                    // The plain server marks .html files text/html; the resumable call fails with
                    // message 3 and both fetch helpers return false.
                    Inbox html = new Inbox();
                    assertFalse(download(i, at + "e.html", "e" + i + ".apk", ad("e.apk"), html));
                    assertEquals(Arrays.asList(3), html.whats());
                    assertFalse(new Downloader().fetchToFile(at + "e.html", AppConfig.joyDir, "e.apk"));
                    assertFalse(new com.garsario.apkservice.transfer.ApkDownloader().saveUrlToFile(at + "e.html", AppConfig.joyDir, "e.apk"));
                }
            } finally {
                // stop(0) closes at once and frees the port, even when an assertion failed.
                plain.stop(0);
            }
        }
    }

    @Test
    public void partialFileTouchedWithinOneSecondIsLeftToItsWriter() throws Exception {
        for (int i = 0; i < 3; i++) {
            String name = "t" + i + ".apk";
            serve(name, SIZE);
            File busy = partial(name, 10000, 0);
            Inbox inbox = new Inbox();

            // A partial file modified less than a second ago makes the downloader return false
            // without sending any message, leaving the file at 10000 bytes.
            assertFalse(download(i, url(name), name, ad(name), inbox));
            assertEquals("downloader " + i, Collections.emptyList(), inbox.whats());
            assertEquals(10000, busy.length());
            assertFalse(new File(AppConfig.appDirAlt + name).exists());
        }
    }

    @Test
    public void downloaderRefusesNameOutsideItsFolders() throws Exception {
        serve("x.apk", SIZE);
        Inbox inbox = new Inbox();

        // A name that climbs out with ../ is refused with message 3, and no x.apk appears in
        // joyDir.
        assertFalse(Downloader.downloadFile(url("x.apk"), AppConfig.appDirAlt, "../x.apk", ad("x.apk"), inbox));
        assertEquals(Arrays.asList(3), inbox.whats());
        assertFalse(new File(AppConfig.joyDir + "x.apk").exists());
    }

    @Test
    public void fetchReplacesAnOlderFileAndFailsOn404() throws Exception {
        File served = serve("w.apk", 3000);
        String dir = AppConfig.joyDir + "fetch/";
        for (int i = 0; i < 3; i++) {
            // Each destination starts as a 50000-byte file, longer than the 3000-byte download, so
            // equal bytes afterwards show the old file was replaced, not just overwritten from the
            // start.
            write(new File(dir + i + ".apk"), new byte[SIZE]);
        }
        assertTrue(new Downloader().fetchToFile(url("w.apk"), dir, "0.apk"));
        assertTrue(new com.garsario.apkservice.download2.ApkDownloader().saveUrlToFile(url("w.apk"), dir, "1.apk"));
        assertTrue(new com.garsario.apkservice.transfer.ApkDownloader().saveUrlToFile(url("w.apk"), dir, "2.apk"));
        for (int i = 0; i < 3; i++) {
            assertArrayEquals(Files.readAllBytes(served.toPath()),
                    Files.readAllBytes(new File(dir + i + ".apk").toPath()));
        }

        // A 404 makes every fetch helper return false.
        assertFalse(new Downloader().fetchToFile(url("none.apk"), dir, "n.apk"));
        assertFalse(new com.garsario.apkservice.download2.ApkDownloader().saveUrlToFile(url("none.apk"), dir, "n.apk"));
        assertFalse(new com.garsario.apkservice.transfer.ApkDownloader().saveUrlToFile(url("none.apk"), dir, "n.apk"));
    }

    private static List params() {
        // A non-ASCII value with a space and & checks that the form body is URL-encoded as UTF-8.
        return Arrays.asList(new BasicNameValuePair("id", "7"), new BasicNameValuePair("name", "游戏 & co"));
    }

    @Test
    public void postsFormAndReadsTheAnswer() throws Exception {
        // Each helper posts to its own path, so the echoed path tells the answers apart.
        String[] answers = {
                Downloader.fetchText(url("a"), params()),
                com.garsario.apkservice.download2.ApkDownloader.requestString(url("b"), params()),
                com.garsario.apkservice.transfer.ApkDownloader.fetchString(url("c"), params()) };

        for (int i = 0; i < 3; i++) {
            // The stub's answer holds the request path and both form fields, decoded.
            assertEquals("{\"path\":\"/" + (char) ('a' + i) + "\",\"id\":\"7\",\"name\":\"游戏 & co\"}", answers[i]);
        }
        List<String> log = Files.readAllLines(new File(served.getRoot(), "post.log").toPath());
        // post.log holds one line per post, and the first is exactly the encoded form.
        assertEquals(3, log.size());
        assertEquals("id=7&name=" + URLEncoder.encode("游戏 & co", "UTF-8"), log.get(0));
    }

    @Test
    public void postToUnreachableServerGivesNull() {
        // Nothing is expected to listen on port 1, so each helper returns null.
        String closed = "http://127.0.0.1:1/";
        assertNull(Downloader.fetchText(closed, params()));
        assertNull(com.garsario.apkservice.download2.ApkDownloader.requestString(closed, params()));
        assertNull(com.garsario.apkservice.transfer.ApkDownloader.fetchString(closed, params()));
    }

    /** Runs the report against the stub and gives back the decoded post.log, "" when nothing came. */
    private String report(int state, String picUrl) throws Exception {
        // The report posts to AppConfig.logUrl, a shared static; it is pointed at the stub and
        // restored in finally so later tests see the old value.
        String logUrl = AppConfig.logUrl;
        AppConfig.logUrl = url("log");
        try {
            BehaviorReportThread thread = new BehaviorReportThread(RuntimeEnvironment.getApplication(), state, picUrl);
            thread.start();
            // join waits for the post to finish before the log is read.
            thread.join();
        } finally {
            AppConfig.logUrl = logUrl;
        }
        File log = new File(served.getRoot(), "post.log");
        // Decoding as UTF-8 lets the assertions compare readable brackets instead of percent
        // escapes.
        return log.exists() ? URLDecoder.decode(new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8), "UTF-8") : "";
    }

    @Test
    public void behaviorReportPostsTheIds() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("imei-1");
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "aid-1");
        // A userId=u7 line in the profile file supplies the uid in the expected body.
        write(new File(AppConfig.dkProFile), "userId=u7\n".getBytes(StandardCharsets.UTF_8));

        // Fields come in this order, appId is 10001, and the log line ends with a newline.
        assertEquals("data[appId]=10001&data[uid]=u7&data[behaviorStatus]=2&data[IMEI]=imei-1"
                + "&data[androidId]=aid-1&data[picUrl]=http://pic/x.png\n", report(2, "http://pic/x.png"));
    }

    @Test
    public void behaviorReportTakesUserIdFromPreferencesAndNeedsNetwork() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Here the uid p9 comes from the joy_share preferences.
        context.getSharedPreferences("joy_share", Context.MODE_PRIVATE).edit().putString("userId", "p9").commit();
        assertTrue(report(1, "p").contains("&data[uid]=p9&"));

        // Removes the first post's log so an empty result means nothing was sent.
        new File(served.getRoot(), "post.log").delete();
        // With no active network the report sends nothing and report returns "".
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertEquals("", report(1, "p"));
    }
}
