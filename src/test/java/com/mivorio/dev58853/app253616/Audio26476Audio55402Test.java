package com.mivorio.dev58853.app253616;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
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
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The soundboards Audio26476 and Audio55402, opened from the launcher, bound to the real player and
 * cache services; each one's podcast feed, stream status page and episode are served on the
 * loopback address its track arrays name. Where the two screens differ, the parameters say how.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class Audio26476Audio55402Test {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(
                new Object[]{Audio26476.class, R.string.Audio26476_activity_title, R.string.Audio26476_live_stream_address,
                        "Audio26476/playlist_2/", "Drum", "Whistle", false},
                new Object[]{Audio55402.class, R.string.Audio55402_activity_title, R.string.Audio55402_live_stream_address,
                        "Audio55402/playlist_0/", "Clap", "Gong", true});
    }

    private final Class<? extends MivorioActivity> screenClass;
    private final int title;
    private final Uri address;
    private final String folder;
    private final String first;
    private final String second;
    /** Audio55402 shows a file's tags; Audio26476's lookup hands on a stream's stats only. */
    private final boolean showsTags;
    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private volatile String statusPage = "<html><body>5,1,10,100,3,128,Artist - Song</body></html>";
    private AudioService player;
    private AudioCacheService cache;
    private ActivityController<? extends MivorioActivity> controller;
    private MivorioActivity screen;

    public Audio26476Audio55402Test(Class<? extends MivorioActivity> screenClass, int title, int address,
                                    String folder, String first, String second, boolean showsTags) {
        this.screenClass = screenClass;
        this.title = title;
        this.address = Uri.parse(RuntimeEnvironment.getApplication().getString(address));
        this.folder = folder;
        this.first = first;
        this.second = second;
        this.showsTags = showsTags;
    }

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", address.getPort()), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = (path.equals("/feed.xml") ? "<rss version=\"2.0\"><channel><title>P</title><item>"
                    + "<title>Episode</title><description>The episode.</description><enclosure url=\""
                    + address.buildUpon().path("episode.mp3") + "\" type=\"audio/mpeg\" length=\"3\"/></item></channel></rss>"
                    : path.equals("/7.html") ? statusPage : "ID3").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".mp3") ? "audio/mpeg" : "text/html");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        player = Robolectric.buildService(SoundboardService.class).create().get();
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SoundboardService.class),
                player.onBind(null));
        ComponentName cacheName = new ComponentName(app, AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(cacheName), cacheName,
                cache.onBind(null));
    }

    @After
    public void tearDown() {
        server.stop(0);
        DataSource.reset();
    }

    /** Opens the screen from the launcher's entry, with an extra for its intent when one is named. */
    private void open(String extraName, int extraValue) {
        Menu000 launcher = Robolectric.buildActivity(Menu000.class).setup().get();
        ListView pages = launcher.findViewById(R.id.pages);
        for (int i = 0; i < pages.getCount(); i++) {
            if (app.getString(title).equals(pages.getItemAtPosition(i))) {
                pages.performItemClick(null, i, i);
            }
        }
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        assertEquals(screenClass.getName(), intent.getComponent().getClassName());
        if (extraName != null) {
            intent.putExtra(extraName, extraValue);
        }
        controller = Robolectric.buildActivity(screenClass, intent).setup();
        screen = controller.get();
        run();
    }

    /** Runs what the screen has started until nothing is left: managers, player, cache, downloads. */
    private void run() {
        for (int round = 0; round < 50; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            String name = intent.getComponent().getClassName();
            if (name.equals(Audio26476_PlaylistManager.class.getName())) {
                Robolectric.buildService(Audio26476_PlaylistManager.class, intent).create().get().onHandleIntent(intent);
            } else if (name.equals(Audio55402_PlaylistManager.class.getName())) {
                Robolectric.buildService(Audio55402_PlaylistManager.class, intent).create().get().onHandleIntent(intent);
            } else if (name.equals(SetRingtoneService.class.getName())) {
                Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
            } else if (name.equals(FileDownloader.class.getName()) && intent.getAction() == null) {
                Robolectric.buildService(FileDownloader.class, intent).create().get().onHandleIntent(intent);
            } else if (name.equals(AudioService.class.getName()) || name.equals(SoundboardService.class.getName())) {
                player.onStartCommand(intent, 0, 1);
            } else if (name.equals(AudioCacheService.class.getName()) && intent.getAction() != null) {
                cache.onStartCommand(intent, 0, 1);
            }
        }
    }

    /** Waits for the work of a background task to reach the main thread. */
    private void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private View row(int position) {
        RecyclerView recycler = screen.findViewById(R.id.recycler);
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 2000);
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Long-presses a row and picks the entry of its context menu that has this title. */
    private void longPress(int position, int entry) {
        assertTrue(row(position).performLongClick());
        ListView entries = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < entries.getCount(); i++) {
            if (app.getString(entry).equals(entries.getItemAtPosition(i).toString())) {
                entries.performItemClick(null, i, i);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** An entry of a group that the screen handles but its row menu does not list. */
    private void select(int group, int track) {
        RoboMenuItem item = new RoboMenuItem(track);
        item.setGroupId(group);
        assertTrue(screen.onContextItemSelected(item));
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        run();
    }

    private MenuItem toolbarItem(int id) {
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    private String playing() {
        return player.isPlaying() ? player.getCurrentItem().title : null;
    }

    private String lastSharedText() {
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        return share.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** Looks a track up (context group 6) and answers the info dialog's text of that id, null if hidden. */
    private String[] trackInfo(int track, int... ids) throws InterruptedException {
        // Robolectric prepares a kept dialog only when it creates it: each lookup gets a new one
        screen.removeDialog(2);
        select(6, track);
        run();
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        String[] texts = new String[ids.length];
        for (int i = 0; i < ids.length; i++) {
            View view = ShadowDialog.getLatestDialog().findViewById(ids[i]);
            texts[i] = view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
        }
        ShadowDialog.getLatestDialog().dismiss();
        return texts;
    }

    private void setCanWrite(boolean allowed) {
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    @Test
    public void listsItsTracksWithThePodcastExpanded() {
        open(null, 0);
        assertEquals(4, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals(first, ((TextView) row(0)).getText().toString());
        assertEquals("Live stream", ((TextView) row(2)).getText().toString());
        assertEquals("Episode", ((TextView) row(3)).getText().toString());
        assertEquals(app.getString(title), screen.getTitle().toString());
    }

    @Test
    public void autoPlayRowsAndButtonsDriveThePlayer() {
        open("AutoPlayTrack", 1);
        assertEquals(second, playing());

        row(0).performClick();
        run();
        assertEquals(first, playing());
        assertTrue(row(0).isActivated());
        click(R.id.pause);
        assertTrue(player.isPaused());
        click(R.id.play);
        assertEquals(first, playing());
        click(R.id.next);
        assertEquals(second, playing());
        click(R.id.prev);
        assertEquals(first, playing());
        click(R.id.stop);
        assertTrue(player.isStopped());
    }

    @Test
    public void repeatCyclesIsSetFromTheMenuAndSurvivesARestart() {
        open(null, 0);
        int[] toasts = {R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off};
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS,
                Playlist.RepeatMode.OFF};
        for (int i = 0; i < 3; i++) {
            click(R.id.indicator_repeat);
            assertEquals(app.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], player.getRepeatMode());
        }

        screen.onOptionsItemSelected(toolbarItem(R.id.repeat_mode_all));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());
        controller.recreate();
        screen = controller.get();
        run();
        screen.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(toolbarItem(R.id.repeat_mode_all).isChecked());
        click(R.id.indicator_repeat);
        assertEquals(app.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharesATrackAndWhatIsPlaying() {
        open(null, 0);
        longPress(0, R.string.audio_context_menu_share);
        assertEquals("Listening to " + first, lastSharedText());
        longPress(2, R.string.audio_context_menu_share);
        assertEquals("Listening to Live stream " + address, lastSharedText());

        row(1).performClick();
        run();
        screen.onOptionsItemSelected(toolbarItem(R.id.share));
        assertEquals("Listening to " + second, lastSharedText());
    }

    @Test
    public void setsRingtoneNotificationAndAlarmAsksForSettingsAccessAndRefusesAStream() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        setCanWrite(true);
        open(null, 0);
        longPress(0, R.string.audio_context_menu_ringtone);
        run();
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
        try (InputStream copy = app.getContentResolver().openInputStream(ringtone);
             InputStream asset = app.getAssets().open(folder + first.toLowerCase() + ".mp3")) {
            assertArrayEquals(asset.readAllBytes(), copy.readAllBytes());
        }
        longPress(1, R.string.audio_context_menu_alarm_sound);
        run();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));

        longPress(2, R.string.audio_context_menu_alarm_sound);
        assertEquals("A live stream cannot be set as alarm sound.", ShadowToast.getTextOfLatestToast());

        setCanWrite(false);
        longPress(1, R.string.audio_context_menu_notification_sound);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        setCanWrite(true);
        shadowOf(screen).receiveResult(settings, android.app.Activity.RESULT_OK, null);
        run();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void trackInfoShowsStreamStatsFileTagsOrTheItemAlone() throws Exception {
        open(null, 0);
        String[] stream = trackInfo(2, R.id.title_text, R.id.shoutcast_text);
        assertEquals("Live stream" + System.lineSeparator() + System.lineSeparator() + "Artist - Song", stream[0]);
        assertTrue(stream[1].contains("Listeners: 5 (3 unique)"));

        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        // every asset reads as this one data source here
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"),
                MediaMetadataRetriever.METADATA_KEY_TITLE, "Tag title");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sample artist");
        String[] asset = trackInfo(0, R.id.title_text, R.id.artist_text, R.id.description_text);
        assertEquals(showsTags ? "Tag title" : first, asset[0]);
        assertEquals(showsTags ? "Sample artist" : null, asset[1]);
        assertEquals("A spoken " + first.toLowerCase() + ".", asset[2]);

        String[] episode = trackInfo(3, R.id.title_text, R.id.description_text, R.id.artist_text);
        assertEquals("Episode", episode[0]);
        assertEquals("The episode.", episode[1]);
        assertEquals(null, episode[2]);

        statusPage = "<html><body>Server is down</body></html>";
        assertArrayEquals(new String[]{"Live stream", "The sample live stream.", null},
                trackInfo(2, R.id.title_text, R.id.description_text, R.id.shoutcast_text));
    }

    @Test
    public void cacheActionsGoThroughTheCacheService() throws Exception {
        open(null, 0);
        String episode = ((AudioListAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(3).uri;
        select(11, 3);
        run();
        assertTrue(cache.isCached(episode));
        assertEquals("Episode", playing());
        select(16, 3);
        run();
        assertTrue(player.isPaused());
        select(18, 3);
        run();
        assertEquals("Episode", playing());
        select(17, 3);
        run();
        assertTrue(player.isStopped());
        select(14, 3);
        run();
        assertEquals("Episode", playing());

        select(19, 3);
        run();
        await(() -> !cache.isCached(episode));
        select(12, 3);
        assertEquals(CacheItem.CacheStatus.QUEUED, cache.getItem(episode).status);
        select(13, 3);
        Intent cancel = shadowOf(app).getNextStartedService();
        while (cancel.getAction() == null) {
            cancel = shadowOf(app).getNextStartedService();
        }
        assertEquals("com.mivorio.dev58853.app253616.FileDownloader.action.CANCEL", cancel.getAction());
        assertEquals(episode, cancel.getStringExtra("com.mivorio.dev58853.app253616.extra.FROM_URI"));
    }

    @Test
    public void reopeningSyncsCachedFlagsWithTheFilesOnDisk() throws Exception {
        open(null, 0);
        String episode = ((AudioListAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(3).uri;
        select(12, 3);
        run();
        assertTrue(cache.isCached(episode));
        open(null, 0);
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(cache.isCached(episode));
        assertTrue(new File(cache.getFilePath(episode)).delete());
        open(null, 0);
        await(() -> !cache.isCached(episode));
    }

    @Test
    public void refreshExpandsThePlaylistWithTheSpinnerShown() {
        open(null, 0);
        MenuItem refresh = toolbarItem(R.id.refresh);
        screen.onOptionsItemSelected(refresh);
        assertTrue(refresh.isActionViewExpanded());
        assertTrue(shadowOf(app).peekNextStartedService().getAction().endsWith(".PlaylistManager.action.EXPAND"));
        run();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(4, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
    }

    @Test
    public void stopInTheMenuAndLeavingTheScreenStopThePlayer() {
        open(null, 0);
        row(0).performClick();
        run();
        assertEquals(first, playing());
        screen.onOptionsItemSelected(toolbarItem(R.id.stop));
        run();
        assertTrue(player.isStopped());
        row(0).performClick();
        run();
        assertEquals(first, playing());
        controller.pause().stop();
        run();
        assertTrue(player.isStopped());
    }
}
