/*
 * Runs the FileDownloader service against a local HttpServer and checks the sequence of local
 * broadcasts it sends for successful, refused, failed and cancelled downloads. setUp serves four
 * paths on a loopback port, resets LocalBroadcastManager and registers one receiver that records
 * every downloader broadcast in order. Tests start the service with download intents, then poll
 * with await, which idles the main looper so that queued broadcasts are delivered, and compare the
 * recorded actions. The slow path is gated by two latches, so a test can cancel mid-transfer and
 * only then let the server finish.
 */
package com.mivorio.dev58853.app253616;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {

    /**
     * BODY is 3 MiB; setUp fills it with i cast to a byte, so a shifted or truncated copy fails
     * assertArrayEquals.
     */
    static final int MIB = 1024 * 1024;
    static final byte[] BODY = new byte[3 * MIB];

    private HttpServer server;
    private String base;
    /**
     * Written on a server thread and read on the test thread, hence volatile.
     */
    private volatile String acceptHeader;
    /**
     * slowStarted opens once the slow handler has flushed its first 2 MiB; slowRelease holds the
     * handler there until a test or tearDown lets it write the rest.
     */
    private final CountDownLatch slowStarted = new CountDownLatch(1);
    private final CountDownLatch slowRelease = new CountDownLatch(1);
    /**
     * Every downloader broadcast in arrival order; the receiver runs only when the main looper is
     * idled, so the list changes only inside await and the explicit idle calls.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private Context context;

    @Before
    public void setUp() throws IOException {
        for (int i = 0; i < BODY.length; i++) BODY[i] = (byte) i;
        // Port 0 lets the system choose a free port; base is built afterwards from the address
        // actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/a.mp3", ex -> {
            acceptHeader = ex.getRequestHeaders().getFirst("Accept");
            reply(ex, 200, "audio/mpeg", BODY);
        });
        server.createContext("/page", ex -> reply(ex, 200, "text/html; charset=utf-8", "<html/>".getBytes()));
        server.createContext("/broken.mp3", ex -> reply(ex, 500, "text/plain", "no".getBytes()));
        server.createContext("/slow.mp3", ex -> {
            ex.getResponseHeaders().add("Content-Type", "audio/mpeg");
            // Declares 6 MiB but sends only 2 MiB before blocking, so the client sees a running
            // download with exactly one progress step.
            byte[] slow = new byte[6 * MIB];
            ex.sendResponseHeaders(200, slow.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(slow, 0, 2 * MIB);
                out.flush();
                slowStarted.countDown();
                // The 20 second bound keeps a handler whose test never releases it from blocking a
                // server thread forever.
                slowRelease.await(20, TimeUnit.SECONDS);
                out.write(slow, 2 * MIB, 4 * MIB);
            } catch (InterruptedException | IOException e) {
                // the client went away
            }
        });
        // A cached pool lets the blocked slow handler sit while other requests, such as the queued
        // /a.mp3 download, are served.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();

        context = RuntimeEnvironment.getApplication();
        // LocalBroadcastManager is a process-wide singleton: a fresh one keeps services left over
        // from an earlier test from hearing this test's broadcasts
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{FileDownloader.BROADCAST_DOWNLOADING, FileDownloader.BROADCAST_PROGRESS,
                FileDownloader.BROADCAST_DOWNLOADED, FileDownloader.BROADCAST_ERROR, FileDownloader.BROADCAST_CANCELLED}) {
            filter.addAction(action);
        }
        // Intents with no category and intents carrying only CATEGORY_DEFAULT both match this
        // filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // Releasing the latch first frees a slow handler still waiting, for example when a test
        // failed before releasing it.
        slowRelease.countDown();
        server.stop(0);
    }

    /**
     * The exact body length goes into the headers, so the client learns the total size and
     * progress can report it.
     */
    static void reply(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().add("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private FileDownloader start(Intent intent) {
        // Each call creates a new service and delivers the intent as start id 1; tests call
        // onStartCommand directly to queue more work on an instance they already hold.
        return Robolectric.buildService(FileDownloader.class, intent).create().startCommand(0, 1).get();
    }

    private Intent download(String path, String toPath) {
        return new Intent(context, FileDownloader.class)
                .putExtra(FileDownloader.EXTRA_FROM_URI, base + path)
                .putExtra(FileDownloader.EXTRA_TO_PATH, toPath)
                .putExtra(FileDownloader.EXTRA_ACCEPT_HEADER, "audio/*")
                .putStringArrayListExtra(FileDownloader.EXTRA_UNACCEPTABLE_MIME_TYPES, new ArrayList<>(Collections.singletonList("text/html")));
    }

    /** Runs the main looper until the count-th broadcast with this action has arrived. */
    private List<Intent> await(String action, int count) throws InterruptedException {
        // Polls for up to 20 seconds; each pass idles the main looper so broadcasts queued there
        // reach the receiver before the list is counted.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            List<Intent> found = new ArrayList<>();
            for (Intent intent : broadcasts) if (action.equals(intent.getAction())) found.add(intent);
            if (found.size() >= count) return found;
            Thread.sleep(10);
        }
        // fail throws an AssertionError, so the null return is never reached.
        fail("no " + action + " in " + broadcasts);
        return null;
    }

    private List<String> actions() {
        List<String> actions = new ArrayList<>();
        // Keeps only the text after the last dot, so each action compares as its last segment,
        // such as PROGRESS.
        for (Intent intent : broadcasts) actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        return actions;
    }

    @Test
    public void downloadsToAFileAndIntoAFolderByTheGuessedName() throws Exception {
        File folder = new File(context.getFilesDir(), "music");
        folder.mkdirs();
        // With a folder as the target the file is named from the URL, so it lands at music/a.mp3.
        start(download("/a.mp3", folder.getPath()));

        Intent done = await(FileDownloader.BROADCAST_DOWNLOADED, 1).get(0);
        File file = new File(folder, "a.mp3");
        assertEquals(file.getAbsolutePath(), done.getStringExtra(FileDownloader.EXTRA_TO_PATH));
        assertEquals(base + "/a.mp3", done.getStringExtra(FileDownloader.EXTRA_FROM_URI));
        assertArrayEquals(BODY, Files.readAllBytes(file.toPath()));
        assertEquals("audio/*", acceptHeader);
        // the buffer is 2 MiB, so 3 MiB arrive in two steps
        assertEquals(List.of("DOWNLOADING", "PROGRESS", "PROGRESS", "DOWNLOADED"), actions());
        // Index 1 is the first PROGRESS, sent after 2 MiB of the 3 MiB body.
        Intent progress = broadcasts.get(1);
        assertEquals(2 * MIB, progress.getLongExtra(FileDownloader.EXTRA_PROGRESS_BYTES, 0));
        assertEquals(3 * MIB, progress.getLongExtra(FileDownloader.EXTRA_TOTAL_BYTES, 0));

        File named = new File(context.getFilesDir(), "named.mp3");
        // The second download adds to the same list, so its DOWNLOADED is the second one, at index
        // 1.
        start(download("/a.mp3", named.getPath()));
        assertEquals(named.getAbsolutePath(), await(FileDownloader.BROADCAST_DOWNLOADED, 2).get(1).getStringExtra(FileDownloader.EXTRA_TO_PATH));
        assertArrayEquals(BODY, Files.readAllBytes(named.toPath()));
    }

    @Test
    public void aRefusedTypeAServerErrorOrMissingExtrasBroadcastError() throws Exception {
        File page = new File(context.getFilesDir(), "page.mp3");
        // /page answers text/html, which the intent refuses; the error names the type and no file
        // is left at the target.
        start(download("/page", page.getPath()));
        assertTrue(await(FileDownloader.BROADCAST_ERROR, 1).get(0).getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE).contains("text/html"));
        assertFalse(page.exists());

        start(download("/broken.mp3", new File(context.getFilesDir(), "broken.mp3").getPath()));
        assertTrue(await(FileDownloader.BROADCAST_ERROR, 2).get(1).getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE).contains("500"));

        // Without EXTRA_TO_PATH the error message is the app's invalid-parameters string.
        start(new Intent(context, FileDownloader.class).putExtra(FileDownloader.EXTRA_FROM_URI, base + "/a.mp3"));
        assertEquals(context.getString(R.string.error_invalid_parameters),
                await(FileDownloader.BROADCAST_ERROR, 3).get(2).getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE));
        assertFalse(actions().contains("DOWNLOADED"));
    }

    @Test
    public void aCancelForTheRunningUriBroadcastsCancelledOnceAndTheQueuedDownloadsStillRun() throws Exception {
        File file = new File(context.getFilesDir(), "slow.mp3");
        File queued = new File(context.getFilesDir(), "queued.mp3");
        ServiceController<FileDownloader> controller = Robolectric.buildService(FileDownloader.class,
                download("/slow.mp3", file.getPath())).create().startCommand(0, 1);
        FileDownloader downloader = controller.get();
        // Waiting on the server latch and then on the first PROGRESS ensures the transfer is under
        // way before the cancels arrive.
        assertTrue(slowStarted.await(20, TimeUnit.SECONDS));
        await(FileDownloader.BROADCAST_PROGRESS, 1);
        // Queued as start id 2 on the same service instance, behind the running slow download.
        downloader.onStartCommand(download("/a.mp3", queued.getPath()), 0, 2);

        // a cancel for another URI leaves the download alone
        downloader.onStartCommand(new Intent(FileDownloader.ACTION_CANCEL)
                .putExtra(FileDownloader.EXTRA_FROM_URI, base + "/other.mp3"), 0, 3);
        downloader.onStartCommand(new Intent(FileDownloader.ACTION_CANCEL)
                .putExtra(FileDownloader.EXTRA_FROM_URI, base + "/slow.mp3"), 0, 4);
        // Android destroys a service that stops itself
        if (shadowOf(downloader).isStoppedBySelf()) controller.destroy();
        // Exactly one CANCELLED arrives, and it names the cancelled URI.
        assertEquals(base + "/slow.mp3", await(FileDownloader.BROADCAST_CANCELLED, 1).get(0).getStringExtra(FileDownloader.EXTRA_FROM_URI));

        slowRelease.countDown();
        // the running download stops at its next step without a second report; the download
        // queued behind it still runs, and the cancel requests queued download nothing and report
        // no error
        await(FileDownloader.BROADCAST_DOWNLOADED, 1);
        // The pause and the extra idle give a late broadcast from the cancelled download time to
        // arrive, so the exact sequence check below would catch it.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        // After the cancelled download's three broadcasts, the queued 3 MiB download adds its own
        // DOWNLOADING, two PROGRESS and DOWNLOADED.
        assertEquals(List.of("DOWNLOADING", "PROGRESS", "CANCELLED", "DOWNLOADING", "PROGRESS", "PROGRESS", "DOWNLOADED"), actions());
        // The partly written slow file does not remain on disk.
        assertFalse(file.exists());
        assertArrayEquals(BODY, Files.readAllBytes(queued.toPath()));
    }
}
