/*
 * Runs AudioCacheService under Robolectric against a local HTTP server that serves a fixed body at
 * /a.mp3 and a /slow.mp3 response that blocks until the test releases it. A receiver records every
 * cache broadcast in order. pump runs the main looper and hands each started intent to one service
 * instance per class, the way the system would, until a condition holds. The tests cover
 * downloading with autoplay, answering for an entry already in the cache, deleting and cancelling,
 * saving, loading and merging cache files, and a download that finishes after the current cache
 * file has changed. setUp clears the static cache registry, so the tests can run in any order.
 */
package com.mivorio.dev58853.app253616;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev58853.app253616.CacheItem.CacheStatus;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Used to build the action, extra and broadcast names, and by deliverStarted to tell the
     * cache's own services apart from any other started intent.
     */
    static final String PREFIX = "com.mivorio.dev58853.app253616.";
    static final String EXTRA_FROM_URI = PREFIX + "extra.FROM_URI";
    /**
     * The bytes served for /a.mp3; the first test compares the cached file with them byte for
     * byte.
     */
    static final byte[] BODY = "ID3 not really an mp3".getBytes();

    private HttpServer server;
    private String base;
    /**
     * Counted down once the slow handler has sent its headers, so a test knows that a transfer is
     * in progress.
     */
    private final CountDownLatch slowStarted = new CountDownLatch(1);
    /**
     * Holds the slow response open; tearDown releases it so the handler thread does not wait out
     * its 20 s.
     */
    private final CountDownLatch slowRelease = new CountDownLatch(1);
    /**
     * Every local broadcast heard, in arrival order; received and last search it by action.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    /** Intents started for anything but the cache's own services, e.g. an autoplay request. */
    private final List<Intent> otherStarts = new ArrayList<>();
    /** One running instance per service class, as the system keeps it. */
    private final Map<String, Service> running = new HashMap<>();
    private Context context;
    /**
     * Incremented for each delivered intent, so every onStartCommand call gets a new start id.
     */
    private int startId;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system pick a free port; base is built afterwards from the port actually
        // bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/a.mp3", ex -> FileDownloaderTest.reply(ex, 200, "audio/mpeg", BODY));
        server.createContext("/slow.mp3", ex -> {
            ex.getResponseHeaders().add("Content-Type", "audio/mpeg");
            // A length of 0 makes the response chunked, so the client gets the headers before any
            // body byte is written.
            ex.sendResponseHeaders(200, 0);
            try (OutputStream out = ex.getResponseBody()) {
                slowStarted.countDown();
                // Waits up to 20 s for the release, then writes 5 MiB of zeros; an exception here
                // only means the client has already gone.
                slowRelease.await(20, TimeUnit.SECONDS);
                out.write(new byte[5 * 1024 * 1024]);
            } catch (InterruptedException | IOException e) {
                // the client went away
            }
        });
        // A cached pool lets /a.mp3 be answered while a slow handler is still blocked.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();

        context = RuntimeEnvironment.getApplication();
        // LocalBroadcastManager is a process-wide singleton: a fresh one keeps services left over
        // from an earlier test from hearing this test's broadcasts
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        IntentFilter filter = new IntentFilter(AudioCacheSaver.BROADCAST_SAVED);
        // One action for each cache broadcast the tests wait on, plus the saver's BROADCAST_SAVED
        // from the constructor.
        for (String name : new String[]{"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "SAVED", "LOADED", "ERROR"}) {
            filter.addAction(PREFIX + "AudioCache.broadcast." + name);
        }
        // The filter lists the default category, so broadcasts that carry it still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // the registry of maps is static: start each test without the files it uses
        AudioCacheService.registerCache("audio_cache.dat", null);
        AudioCacheService.registerCache("Audio55402_cache.dat", null);
    }

    @After
    public void tearDown() {
        // Released before the server stops; otherwise the slow handler would keep its thread for
        // up to 20 s.
        slowRelease.countDown();
        server.stop(0);
    }

    /**
     * Runs the main looper and hands every started intent to its service, as the system would,
     * until the condition holds.
     */
    private void pump(BooleanSupplier condition) throws Exception {
        // A 20 s deadline. On timeout the failure message lists every broadcast heard, which shows
        // how far the service got.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            // Runs posted main-thread work, such as broadcast delivery, before the condition is
            // checked.
            shadowOf(Looper.getMainLooper()).idle();
            deliverStarted();
            if (condition.getAsBoolean()) return;
            // The short sleep lets the server and download threads make progress between rounds.
            Thread.sleep(10);
        }
        fail("gave up; broadcasts: " + broadcasts);
    }

    private void deliverStarted() throws Exception {
        Intent started;
        // Each getNextStartedService call removes one queued startService intent; the loop stops
        // when the queue is empty.
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            String name = started.getComponent().getClassName();
            // Intents outside the package, such as the autoplay target test.Player, are only
            // recorded, because no class exists to run them.
            if (!name.startsWith(PREFIX)) {
                otherStarts.add(started);
                continue;
            }
            Service service = running.get(name);
            // The first intent for a class creates its service; later intents reuse that instance,
            // as onStartCommand on a running service would.
            if (service == null) {
                service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), started).create().get();
                running.put(name, service);
            }
            service.onStartCommand(started, 0, ++startId);
        }
    }

    private boolean received(String action) {
        for (Intent intent : broadcasts) if (action.equals(intent.getAction())) return true;
        return false;
    }

    /**
     * Returns the latest intent with the action, or null if none was heard.
     */
    private Intent last(String action) {
        Intent found = null;
        for (Intent intent : broadcasts) if (action.equals(intent.getAction())) found = intent;
        return found;
    }

    private static Intent action(String name) {
        return new Intent(PREFIX + "AudioCache.action." + name);
    }

    private void download(AudioCacheService service, String uri) throws Exception {
        // Cleared first, so the wait below can only be ended by this download's DOWNLOADED
        // broadcast.
        broadcasts.clear();
        service.onStartCommand(action("DOWNLOAD").putExtra(EXTRA_FROM_URI, uri), 0, 1);
        pump(() -> received(PREFIX + "AudioCache.broadcast.DOWNLOADED"));
    }

    @Test
    public void downloadCachesTheFileThenAnswersAlreadyInCacheAndSendsTheAutoplayIntent() throws Exception {
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        String uri = base + "/a.mp3";
        // A PendingIntent for a service outside the package; when the cache fires it,
        // deliverStarted records it in otherStarts.
        PendingIntent play = PendingIntent.getService(context, 0,
                new Intent("test.PLAY").setClassName(context, "test.Player"), PendingIntent.FLAG_IMMUTABLE);

        service.onStartCommand(action("DOWNLOAD").putExtra(EXTRA_FROM_URI, uri)
                .putExtra(PREFIX + "extra.AUTOPLAY", true).putExtra(PREFIX + "extra.AUTOPLAY_INTENT", play), 0, 1);
        // The status is already QUEUED when onStartCommand returns, before the looper has run.
        assertEquals(CacheStatus.QUEUED, service.getItem(uri).status);
        pump(() -> received(PREFIX + "AudioCache.broadcast.DOWNLOADED"));

        CacheItem item = service.getItem(uri);
        assertTrue(item.cached);
        assertEquals(CacheStatus.DOWNLOADED, item.status);
        File file = new File(service.getCacheDirectory(), item.fileName);
        assertEquals(file.getAbsolutePath(), service.getFilePath(uri));
        assertArrayEquals(BODY, Files.readAllBytes(file.toPath()));
        // Shows that the autoplay PendingIntent was fired once the download was done.
        assertEquals("test.PLAY", otherStarts.get(0).getAction());
        assertTrue(shadowOf(service).isForegroundStopped());

        // A second DOWNLOAD for the same URI; a looper idle alone is enough for the answer, with
        // no intents to deliver.
        service.onStartCommand(action("DOWNLOAD").putExtra(EXTRA_FROM_URI, uri), 0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(file.getAbsolutePath(), last(PREFIX + "AudioCache.broadcast.ALREADY_IN_CACHE").getStringExtra(PREFIX + "extra.TO_PATH"));
        assertEquals(CacheStatus.READY, service.getItem(uri).status);
        // nothing is downloaded, so the service does not go back to the foreground
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheCachedFileAndCancelStopsARunningDownload() throws Exception {
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        String uri = base + "/a.mp3";
        // The helper's return shows DOWNLOADED has been heard, so the file exists before DELETE is
        // sent.
        download(service, uri);
        File file = new File(service.getFilePath(uri));
        assertTrue(file.exists());

        service.onStartCommand(action("DELETE").putExtra(EXTRA_FROM_URI, uri), 0, 2);
        pump(() -> received(PREFIX + "AudioCache.broadcast.DELETED"));
        assertFalse(file.exists());
        assertFalse(service.getItem(uri).cached);
        // The entry stays in the map after DELETE, marked not cached and READY.
        assertEquals(CacheStatus.READY, service.getItem(uri).status);

        // an entry that is neither queued nor downloading has nothing to cancel
        service.cancelDownload(uri);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());

        // the cancel goes out while the entry is still queued; the downloader stops and answers
        String slow = base + "/slow.mp3";
        // The download request goes out as a started intent; deliverStarted hands it to the
        // downloader service.
        service.enqueueDownload(slow);
        deliverStarted();
        // Waiting here guarantees that the transfer has begun while the entry still reports
        // QUEUED.
        assertTrue(slowStarted.await(20, TimeUnit.SECONDS));
        assertEquals(CacheStatus.QUEUED, service.getItem(slow).status);
        service.cancelDownload(slow);
        // Pumps until the cancel has been delivered and the downloader has answered with
        // CANCELLED.
        pump(() -> service.getItem(slow).status == CacheStatus.CANCELLED);
        assertFalse(service.getItem(slow).cached);
        assertTrue(shadowOf(service).isForegroundStopped());
        // The path of the partial file; once the server is released, the test waits for the
        // cancelled download's file to be removed.
        File part = new File(service.getFilePath(slow));
        slowRelease.countDown();
        pump(() -> !part.exists());
    }

    @Test
    public void theCacheFileIsSavedLoadedAndMergedForANewServiceInstance() throws Exception {
        // The controller is kept so the test can destroy this instance later and trigger the save
        // on exit.
        ServiceController<AudioCacheService> first = Robolectric.buildService(AudioCacheService.class).create();
        AudioCacheService service = first.get();
        String old = base + "/old.mp3";
        String current = base + "/current.mp3";

        // an older soundboard's cache file, saved with SAVE_CACHE
        service.setCurrentFile("Audio55402_cache.dat");
        // Marks the URI as cached in the map that is now current.
        service.setItemFlag(old, true);
        service.onStartCommand(action("SAVE_CACHE"), 0, 1);
        pump(() -> received(PREFIX + "AudioCache.broadcast.SAVED"));
        assertEquals("Audio55402_cache.dat", last(PREFIX + "AudioCache.broadcast.SAVED").getStringExtra(PREFIX + "extra.FILENAME"));

        // the shared cache file, saved when the changed service goes
        service.setCurrentFile("audio_cache.dat");
        Thread.sleep(5); // a change in the millisecond of the last save counts as clean
        service.setItemFlag(current, true);
        broadcasts.clear();
        // Destroying the service saves the changed current file; the wait checks the file name,
        // because SAVED alone could come from another file.
        first.destroy();
        pump(() -> {
            Intent saved = last(AudioCacheSaver.BROADCAST_SAVED);
            return saved != null && "audio_cache.dat".equals(saved.getStringExtra(PREFIX + "extra.FILENAME"));
        });

        // a new process: nothing registered, the files only
        AudioCacheService.registerCache("audio_cache.dat", null);
        AudioCacheService.registerCache("Audio55402_cache.dat", null);
        // The new instance starts with empty registrations, so anything it finds must come from
        // the saved files.
        AudioCacheService next = Robolectric.buildService(AudioCacheService.class).create().get();
        // an entry made before a screen names the cache file is kept in it
        String early = base + "/early.mp3";
        next.setItemFlag(early, true);
        next.setCurrentFile("audio_cache.dat");
        pump(() -> received(PREFIX + "AudioCache.broadcast.LOADED"));
        assertTrue(next.isCached(current));
        assertTrue(next.isCached(early));
        // The entry from the other cache file is not part of audio_cache.dat until that file is
        // merged.
        assertFalse(next.hasItem(old));

        next.mergeFile("Audio55402_cache.dat");
        File merged = context.getFileStreamPath("Audio55402_cache.dat");
        // Done once the old entry appears and the merged file is gone from the files directory.
        pump(() -> next.hasItem(old) && !merged.exists());
        assertTrue(next.isCached(old));
        assertTrue(next.isCached(current));
    }

    @Test
    public void aDownloadThatEndsAfterTheCacheFileChangedIsRecordedInItsOwnFile() throws Exception {
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        String uri = base + "/a.mp3";
        // The test waits for the ERROR broadcast that follows this call before it queues the
        // download.
        service.setCurrentFile("Audio55402_cache.dat");
        pump(() -> received(PREFIX + "AudioCache.broadcast.ERROR"));
        service.enqueueDownload(uri);
        // The current file changes while the download is still queued or running.
        service.setCurrentFile("audio_cache.dat");

        pump(() -> received(PREFIX + "AudioCache.broadcast.DOWNLOADED"));
        // The finished download is recorded in the map registered for the file that was current
        // when it was queued, not in the service's new current map.
        assertTrue(AudioCacheService.findCache("Audio55402_cache.dat").isCached(uri));
        assertFalse(service.hasItem(uri));
        assertTrue(shadowOf(service).isForegroundStopped());
    }
}
