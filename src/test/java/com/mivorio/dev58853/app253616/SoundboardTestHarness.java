/*
 * Serves a fake podcast and stream over a local HTTP server, then drives one soundboard screen
 * through the launcher and runs, by hand, the services that screen starts. setUp must run before
 * open(), and open() before any helper that reads screen or controller. setUp also builds the
 * player and cache services once and registers their binders, so binding from the screen reaches
 * those same objects. run() drains the queue of started services after each step, passing each
 * intent to the matching service, so a test sees the finished result. The other helpers find rows,
 * dialogs and menu entries, and wait for work posted from background threads.
 */
package com.mivorio.dev58853.app253616;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * What the soundboard tests share, and the tests every soundboard takes alike: a soundboard opened from the launcher, bound to the real player
 * and cache services; the services it starts are run with the intents it hands them. A local server
 * on the loopback address of the screen's live stream setting (the address its track arrays name)
 * serves the podcast feed, its episode and the stream's 7.html status page.
 */
public abstract class SoundboardTestHarness {

    /**
     * Field initialisers run before the constructor body, so app is already set when the
     * constructor reads the address setting through it.
     */
    protected final Application app = RuntimeEnvironment.getApplication();
    /**
     * Used twice by open(): to check that the launcher started this class, and to build the screen
     * from the intent it started.
     */
    private final Class<? extends MivorioActivity> screenClass;
    /** The screen's title in the launcher's list. */
    protected final int title;
    /** The screen's live stream; the local server listens on its port. */
    protected final Uri address;
    /** Class names of the PlaylistManager services that run() hands their intents. */
    private final List<String> managers = new ArrayList<>();
    /**
     * A new server is created in every setUp and stopped in tearDown, so each test binds the port
     * afresh.
     */
    private HttpServer server;
    /**
     * Read on the server's thread for every /7.html request, so a test may replace it at any time;
     * volatile makes the new value visible to that thread.
     */
    protected volatile String statusPage = "<html><body>5,1,10,100,3,128,Artist - Song</body></html>";
    /**
     * Declared as AudioService but built from SoundboardService, so SoundboardService must extend
     * AudioService; run() starts commands on this same instance that the binding hands out.
     */
    protected AudioService player;
    protected AudioCacheService cache;
    /**
     * Both stay null until open(); recreate() replaces the activity, so callers must read screen
     * again from controller afterwards.
     */
    protected ActivityController<? extends MivorioActivity> controller;
    protected MivorioActivity screen;

    /**
     * A harness for this screen, opened from the launcher entry with this title, serving on the port
     * of this live stream address setting and running these PlaylistManager services.
     */
    @SafeVarargs
    protected SoundboardTestHarness(Class<? extends MivorioActivity> screenClass, int title, int address,
                                    Class<? extends IntentService>... managers) {
        this.screenClass = screenClass;
        this.title = title;
        // The setting must carry an explicit port: getPort() gives -1 without one, and
        // InetSocketAddress in setUp then throws.
        this.address = Uri.parse(app.getString(address));
        for (Class<? extends IntentService> manager : managers) {
            // Stored as names because run() compares them with the class name of each started
            // component.
            this.managers.add(manager.getName());
        }
    }

    @Before
    public void setUp() throws Exception {
        // A backlog of 0 leaves the queue length to the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", address.getPort()), 0);
        // The root context catches every path; anything other than the feed and the status page
        // gets the three bytes "ID3".
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = (path.equals("/feed.xml") ? "<rss version=\"2.0\"><channel><title>P</title><item>"
                    + "<title>Episode</title><description>The episode.</description><enclosure url=\""
                    + address.buildUpon().path("episode.mp3") + "\" type=\"audio/mpeg\" length=\"3\"/></item></channel></rss>"
                    : path.equals("/7.html") ? statusPage : "ID3").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".mp3") ? "audio/mpeg" : "text/html");
            // Sending the exact byte count gives a fixed-length response, and it must come before
            // the body is written; closing the stream ends the exchange.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // Asset file descriptors get a data source key of "asset@" plus their offset; the
        // transform is static, so tearDown resets it.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // Every data source reports 60000 ms of duration and no preparation delay, so playback can
        // prepare at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        player = Robolectric.buildService(SoundboardService.class).create().get();
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        ShadowApplication shadowApp = shadowOf(app);
        // The binder is taken once, with a null intent, and returned for every bind to this
        // component.
        shadowApp.setComponentNameAndServiceForBindService(new ComponentName(app, SoundboardService.class), player.onBind(null));
        ComponentName cacheName = new ComponentName(app, AudioCacheService.class);
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(cacheName), cacheName, cache.onBind(null));
    }

    @After
    public void tearDown() {
        // A delay of 0 closes the socket at once, which frees the port for the next test.
        server.stop(0);
        DataSource.reset();
    }

    /** Opens the screen from the launcher's entry, with an extra for its intent when one is named. */
    protected void open(String extraName, int extraValue) {
        Menu000 launcher = Robolectric.buildActivity(Menu000.class).setup().get();
        ListView pages = launcher.findViewById(R.id.pages);
        // There is no break, so every entry whose text equals the title is clicked; if none
        // matches, no activity starts and the next lines fail with a null intent.
        for (int i = 0; i < pages.getCount(); i++) {
            if (app.getString(title).equals(pages.getItemAtPosition(i))) {
                pages.performItemClick(null, i, i);
            }
        }
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        assertEquals(screenClass.getName(), intent.getComponent().getClassName());
        // The extra is added before the screen is built, so its onCreate sees it; extraValue is
        // ignored when extraName is null.
        if (extraName != null) {
            intent.putExtra(extraName, extraValue);
        }
        controller = Robolectric.buildActivity(screenClass, intent).setup();
        screen = controller.get();
        // Drains what the screen started while it was being created and resumed.
        run();
    }

    /** Runs what the screen has started until nothing is left: managers, player, cache, downloads. */
    protected void run() {
        // Each round first idles the main looper, so work posted there can start services, then
        // handles one started intent; after 50 rounds it returns even if intents remain.
        for (int round = 0; round < 50; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            String name = intent.getComponent().getClassName();
            // Every intent taken from the queue is consumed; intents that match no branch, such as
            // a FileDownloader intent with an action or an AudioCacheService intent without one,
            // are dropped.
            if (managers.contains(name)) {
                runManager(name, intent);
            } else if (name.equals(SetRingtoneService.class.getName())) {
                Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
            } else if (name.equals(FileDownloader.class.getName()) && intent.getAction() == null) {
                Robolectric.buildService(FileDownloader.class, intent).create().get().onHandleIntent(intent);
            } else if (name.equals(AudioService.class.getName()) || name.equals(SoundboardService.class.getName())) {
                // Flags 0 and start id 1 are passed for every command.
                player.onStartCommand(intent, 0, 1);
            } else if (name.equals(AudioCacheService.class.getName()) && intent.getAction() != null) {
                cache.onStartCommand(intent, 0, 1);
            }
        }
    }

    /** Hands the PlaylistManager of this name its intent (onHandleIntent is reachable on each class only). */
    private static void runManager(String name, Intent intent) {
        if (name.equals(Audio26476_PlaylistManager.class.getName())) {
            Robolectric.buildService(Audio26476_PlaylistManager.class, intent).create().get().onHandleIntent(intent);
        } else if (name.equals(Audio55402_PlaylistManager.class.getName())) {
            Robolectric.buildService(Audio55402_PlaylistManager.class, intent).create().get().onHandleIntent(intent);
        } else if (name.equals(Audio614712_PlaylistManager.class.getName())) {
            Robolectric.buildService(Audio614712_PlaylistManager.class, intent).create().get().onHandleIntent(intent);
        } else {
            // Any name passed to the constructor must also appear in this chain, or the first
            // intent for it throws here.
            throw new IllegalArgumentException("No PlaylistManager " + name);
        }
    }

    /** Waits for the work of a background task to reach the main thread. */
    protected void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** Waits for the track info dialog to show. */
    protected void awaitTrackInfo() throws InterruptedException {
        // Matches only the support AlertDialog; row menus open the framework AlertDialog that
        // longPress casts to.
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
    }

    /** The text of this view of the latest dialog, null if the view is hidden. */
    protected String dialogText(int id) {
        View view = ShadowDialog.getLatestDialog().findViewById(id);
        // INVISIBLE and GONE both give null; a missing id throws a NullPointerException, and a
        // visible view that is not a TextView throws a ClassCastException.
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
    }

    /** The row of this position in the laid out track list. */
    protected View row(int position) {
        RecyclerView recycler = screen.findViewById(R.id.recycler);
        // A fixed 480 by 2000 pixel measure and layout makes the list bind its holders; a position
        // that falls outside those 2000 pixels has no holder, and itemView then throws.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 2000);
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Long-presses a row and picks the entry of its context menu that has this title. */
    protected void longPress(int position, int entry) {
        assertTrue(row(position).performLongClick());
        ListView entries = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < entries.getCount(); i++) {
            if (app.getString(entry).equals(entries.getItemAtPosition(i).toString())) {
                entries.performItemClick(null, i, i);
            }
        }
        // Only the looper is idled here: services the choice started stay queued until run() is
        // called.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** An entry of a group that the screen handles but its row menu does not list; true if handled. */
    protected boolean select(int group, int track) {
        // The item carries only its id and group, and it goes straight to the screen's handler
        // with no menu shown.
        RoboMenuItem item = new RoboMenuItem(track);
        item.setGroupId(group);
        return screen.onContextItemSelected(item);
    }

    /** Clicks a view of the screen and runs what that started. */
    protected void click(int id) {
        screen.findViewById(id).performClick();
        run();
    }

    /** The toolbar's menu item of this id. */
    protected MenuItem toolbarItem(int id) {
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    /** Grants or refuses the app the right to change system settings. */
    protected void setCanWrite(boolean allowed) {
        // Refusal uses MODE_ERRORED rather than MODE_IGNORED.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    @Test
    public void rotatingDuringAnAssetLookupWhileThePlaylistLoadsAgainShowsTheTrack() throws Exception {
        open(null, 0);
        // The title is read before the lookup, so it is the value the dialog must show after the
        // reload.
        String first = ((AudioListAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(0).title;
        // The lookup is started by hand but its services are not run before recreate(), so its
        // result must reach the new activity.
        select(6, 0);
        controller.recreate();
        // recreate() builds a new instance; the old reference would point at the destroyed screen.
        screen = controller.get();
        // Android restores the lookup's wait dialog (3) here, before the playlist is loaded again;
        // Robolectric keeps no managed dialogs, so the test shows it as the restore does
        screen.showDialog(3);
        // Runs the queued lookup together with the playlist load that the new activity started.
        run();
        awaitTrackInfo();
        assertEquals(first, dialogText(R.id.title_text));
    }

    /** The text of the share intent the screen started last. */
    protected String lastSharedText() {
        // Consumes the started activity; if the screen started none, share is null and the next
        // line throws.
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        return share.getStringExtra(Intent.EXTRA_TEXT);
    }
}
