/*
 * Exercises the four playlist manager services by starting them with action intents and reading
 * the local broadcasts they send back. A local HttpServer serves one RSS feed; listen registers a
 * shared receiver for one manager's prefix, and next idles the main looper and takes received
 * broadcasts strictly in order. Test subclasses swap in Resources whose string arrays come from
 * the static arrays field, so EXPAND intents that name ids 1 to 4 read test data. Tests also share
 * the managers' static current playlist, set with setCurrentPlaylist before each run.
 */
package com.mivorio.dev58853.app253616;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Every extra key is this string plus a name; the tests use the same keys for all four
     * managers.
     */
    private static final String EXTRA = "com.mivorio.dev58853.app253616.PlaylistManager.extra.";
    /**
     * Three items: two audio enclosures and a PDF one; expanding is expected to keep only the two
     * mp3 episodes.
     */
    private static final String FEED = "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Show</title>"
            + "<item><title>Episode 1</title><description>First</description>"
            + "<enclosure url=\"http://127.0.0.1/ep1.mp3\" type=\"audio/mpeg\" length=\"1\"/></item>"
            + "<item><title>Notes</title><enclosure url=\"http://127.0.0.1/notes.pdf\" type=\"application/pdf\"/></item>"
            + "<item><title>Episode 2</title><enclosure url=\"http://127.0.0.1/ep2.mp3\" type=\"audio/mpeg\"/></item>"
            + "</channel></rss>";

    /** The track arrays an EXPAND intent names by the ids 1 to 4. */
    static String[][] arrays;

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * One list shared by every listen call; next removes from its head, so broadcasts are consumed
     * in arrival order.
     */
    private final List<Intent> received = new ArrayList<>();
    /**
     * A single receiver instance, so each loop can unregister it before registering it under the
     * next manager's prefix.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            received.add(intent);
        }
    };
    private HttpServer server;

    /** The managers as they run, with the four track arrays the test gives them. */
    public static class Manager26476 extends Audio26476_PlaylistManager {
        @Override
        public Resources getResources() {
            return withArrays(super.getResources());
        }
    }

    public static class Manager55402 extends Audio55402_PlaylistManager {
        @Override
        public Resources getResources() {
            return withArrays(super.getResources());
        }
    }

    public static class Manager601627 extends Audio601627_PlaylistManager {
        @Override
        public Resources getResources() {
            return withArrays(super.getResources());
        }
    }

    public static class Manager614712 extends Audio614712_PlaylistManager {
        @Override
        public Resources getResources() {
            return withArrays(super.getResources());
        }
    }

    /**
     * Keeps the real assets, metrics and configuration and answers only getStringArray from
     * arrays, with id 1 reading index 0, so ids 1 to 4 cover the four arrays.
     */
    static Resources withArrays(Resources base) {
        return new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
            @Override
            public String[] getStringArray(int id) {
                return arrays[id - 1];
            }
        };
    }

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port, which the tests read back when they build the
        // feed URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/feed.xml", exchange -> {
            byte[] body = FEED.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void listen(String prefix) {
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Actions are prefix plus broadcast. plus a name, so the same receiver hears only the
        // manager whose prefix was passed.
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
    }

    /** Waits for the manager's next broadcast, which must be the one named. */
    private Intent next(String prefix, String name) throws InterruptedException {
        // Waits up to 20 seconds for anything to arrive; a broadcast of another name then fails
        // the assert rather than being skipped.
        long end = System.currentTimeMillis() + 20000;
        while (received.isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        if (received.isEmpty()) {
            fail("no broadcast, waiting for " + name);
        }
        Intent intent = received.remove(0);
        assertEquals(prefix + "broadcast." + name, intent.getAction());
        return intent;
    }

    private static Intent intent(String prefix, String action) {
        return new Intent(prefix + "action." + action);
    }

    /**
     * Two FILE tracks with empty descriptions, enough to save and then check size and a title
     * after reloading.
     */
    private static Playlist twoTracks(String id) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(id, "Two");
        return builder.withEntries(new String[]{"/sdcard/a.mp3", "/sdcard/b.mp3"}, new String[]{"A", "B"},
                new String[]{"", ""}, new String[]{"FILE", "FILE"}).build();
    }

    @Test
    public void saveThenLoadReportsFreshMissingStaleAndCancelled() throws Exception {
        String prefix = Audio26476_PlaylistManager.getActionPrefix();
        listen(prefix);
        // SAVE writes the static current playlist, so it is set before the service starts.
        Audio26476_PlaylistManager.setCurrentPlaylist(twoTracks("saved"));
        Robolectric.buildService(Audio26476_PlaylistManager.class,
                intent(prefix, "SAVE").putExtra(EXTRA + "FILENAME", "pm.json")).create().startCommand(0, 1);
        assertEquals("pm.json", next(prefix, "PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(new File(context.getFilesDir(), "pm.json").exists());

        // Cleared so that the load below must restore the playlist from pm.json.
        Audio26476_PlaylistManager.setCurrentPlaylist(null);
        Robolectric.buildService(Audio26476_PlaylistManager.class,
                Audio26476_PlaylistManager.createLoadIntent(context, "pm.json")).create().startCommand(0, 1);
        assertEquals("saved", next(prefix, "PLAYLIST_LOADED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(2, Audio26476_PlaylistManager.getCurrentPlaylist().size());
        assertEquals("B", Audio26476_PlaylistManager.getCurrentPlaylist().getItem(1).title);
        assertEquals(PlaylistStatus.FRESH, Audio26476_PlaylistManager.getStoredStatus(
                (android.content.ContextWrapper) context));

        Robolectric.buildService(Audio26476_PlaylistManager.class,
                Audio26476_PlaylistManager.createLoadIntent(context, "none.json")).create().startCommand(0, 1);
        assertEquals("NOT_FOUND", next(prefix, "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

        // The 20 ms pause makes pm.json older than the 5 ms MAX_AGE below, so that load reports
        // STALE.
        Thread.sleep(20);
        Robolectric.buildService(Audio26476_PlaylistManager.class, intent(prefix, "LOAD")
                .putExtra(EXTRA + "FILENAME", "pm.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 5L))
                .create().startCommand(0, 1);
        assertEquals("STALE", next(prefix, "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

        // One instance gets CANCEL as start id 1, then LOAD as start id 2; the cancel makes the
        // load report CANCELLED_LOADING under ERROR.
        ServiceController<Audio26476_PlaylistManager> manager =
                Robolectric.buildService(Audio26476_PlaylistManager.class, intent(prefix, "CANCEL")).create();
        manager.startCommand(0, 1);
        manager.withIntent(Audio26476_PlaylistManager.createLoadIntent(context, "pm.json")).startCommand(0, 2);
        assertEquals("CANCELLED_LOADING", next(prefix, "ERROR").getStringExtra(EXTRA + "STATUS"));
    }

    private void expand(Class<? extends Service> managerClass, String prefix, boolean save) {
        // Ids 1 to 4 reach arrays[0] to arrays[3] through withArrays: files, titles, descriptions
        // and track types.
        Intent expand = intent(prefix, "EXPAND").putExtra(EXTRA + "FILES_RES_ID", 1)
                .putExtra(EXTRA + "TITLES_RES_ID", 2).putExtra(EXTRA + "DESCRIPTIONS_RES_ID", 3)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", 4);
        if (save) {
            // SAVE_AFTER_EXPANDING also writes expanded.json, which the test reads back to check
            // the result.
            expand.putExtra(EXTRA + "FILENAME", "expanded.json").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        }
        Robolectric.buildService(managerClass, expand).create().startCommand(0, 1);
    }

    private static Playlist seed() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("board", "Board");
        // The folder path is expected to survive expansion and saving, as read back from
        // expanded.folder.
        builder.path = "Board/playlist_1";
        return builder.build();
    }

    /** Gives each of the four managers a current playlist; answers their test classes and prefixes. */
    private Object[][] seedAllManagers() {
        Audio26476_PlaylistManager.setCurrentPlaylist(seed());
        Audio55402_PlaylistManager.setCurrentPlaylist(seed());
        Audio601627_PlaylistManager.setCurrentPlaylist(seed());
        Audio614712_PlaylistManager.setCurrentPlaylist(seed());
        return new Object[][]{
                {Manager26476.class, Audio26476_PlaylistManager.getActionPrefix()},
                {Manager55402.class, Audio55402_PlaylistManager.getActionPrefix()},
                {Manager601627.class, Audio601627_PlaylistManager.getActionPrefix()},
                {Manager614712.class, Audio614712_PlaylistManager.getActionPrefix()}};
    }

    @Test
    public void eachManagerExpandsAFeedIntoItsEpisodesAndSaves() throws Exception {
        // Two tracks: an ASSET intro and a PODCAST feed URL that expands into the feed's two audio
        // episodes, three tracks in all.
        arrays = new String[][]{
                {"intro.mp3", "http://127.0.0.1:" + server.getAddress().getPort() + "/feed.xml"},
                {"Intro", "Show"}, {"Welcome", ""}, {"ASSET", "PODCAST"}};
        Object[][] managers = seedAllManagers();
        // One SoundboardService is shared by all four loops; each expand is expected to replace
        // the playlist it holds.
        AudioService player = Robolectric.buildService(SoundboardService.class).create().get();
        for (Object[] manager : managers) {
            String prefix = (String) manager[1];
            listen(prefix);
            // Deleted first, so a file left by the previous manager cannot satisfy the checks
            // below.
            new File(context.getFilesDir(), "expanded.json").delete();
            // Reset to the one-track seed, so a size of 3 afterwards proves this manager's
            // expansion.
            player.setPlaylist(seed());
            @SuppressWarnings("unchecked")
            Class<? extends Service> managerClass = (Class<? extends Service>) manager[0];
            expand(managerClass, prefix, true);
            assertEquals(prefix, "board", next(prefix, "PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
            // the running player now holds the expanded playlist
            assertEquals(prefix, 3, player.getPlaylist().size());
            next(prefix, "PLAYLIST_SAVED");
            // Unregistered so the next manager's listen starts with only its own prefix.
            LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);

            Playlist.PlaylistFile file = new Playlist.PlaylistFile();
            file.load(context, "expanded.json");
            Playlist expanded = file.read(context);
            assertEquals(prefix, 3, expanded.size());
            assertEquals(prefix, "Board/playlist_1", expanded.folder);
            assertEquals("intro.mp3", expanded.getUri(0));
            assertTrue(expanded.getItem(0).isAsset());
            AudioItem episode = expanded.getItem(1);
            assertEquals("Episode 1", episode.title);
            assertEquals("First", episode.description);
            assertEquals("http://127.0.0.1/ep1.mp3", episode.uri);
            // Feed episodes are expected to be cacheable, while the intro is an asset.
            assertTrue(episode.isCacheable());
            assertEquals("http://127.0.0.1/ep2.mp3", expanded.getUri(2));
        }
    }

    @Test
    public void eachManagerReportsAnUnreachableFeedABrokenFileAndACancelOnce() throws Exception {
        int port = server.getAddress().getPort();
        // The port is read before stopping, leaving a feed URL that nothing answers, so the fetch
        // fails.
        server.stop(0);
        arrays = new String[][]{{"http://127.0.0.1:" + port + "/feed.xml"}, {"Show"}, {""}, {"PODCAST"}};
        Object[][] managers = seedAllManagers();
        for (Object[] manager : managers) {
            String prefix = (String) manager[1];
            listen(prefix);
            @SuppressWarnings("unchecked")
            Class<? extends Service> managerClass = (Class<? extends Service>) manager[0];
            expand(managerClass, prefix, false);
            Intent error = next(prefix, "ERROR");
            assertEquals(prefix, "ERROR_EXPANDING", error.getStringExtra(EXTRA + "STATUS"));
            assertNotNull(error.getStringExtra(EXTRA + "PLAYLIST_ID"));

            // a file that holds no saved playlist did not load: an error, not a cancel
            try (FileOutputStream out = context.openFileOutput("broken.json", Context.MODE_PRIVATE)) {
                out.write("not a playlist".getBytes("UTF-8"));
            }
            // The file exists and is fresh but does not parse, so the status is ERROR_LOADING
            // rather than NOT_FOUND or STALE.
            Robolectric.buildService(managerClass, intent(prefix, "LOAD").putExtra(EXTRA + "FILENAME", "broken.json")
                    .putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L)).create().startCommand(0, 1);
            assertEquals(prefix, "ERROR_LOADING", next(prefix, "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

            // a cancel before the expand is reported once; the save queued after it comes next
            ServiceController<? extends Service> cancelled =
                    Robolectric.buildService(managerClass, intent(prefix, "CANCEL")).create();
            cancelled.startCommand(0, 1);
            // Start id 2 on the same instance; this EXPAND carries no resource ids and only meets
            // the pending cancel.
            cancelled.withIntent(intent(prefix, "EXPAND")).startCommand(0, 2);
            // Start id 3; its PLAYLIST_SAVED must be the very next broadcast, so no second ERROR
            // may come between them.
            cancelled.withIntent(intent(prefix, "SAVE").putExtra(EXTRA + "FILENAME", "after.json")).startCommand(0, 3);
            assertEquals(prefix, "CANCELLED_EXPANDING", next(prefix, "ERROR").getStringExtra(EXTRA + "STATUS"));
            next(prefix, "PLAYLIST_SAVED");
            LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        }
    }
}
