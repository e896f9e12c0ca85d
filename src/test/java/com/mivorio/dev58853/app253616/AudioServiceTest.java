/*
 * Drives AudioService, and SoundboardService through its binder, under Robolectric, with
 * ShadowMediaPlayer standing in for three 1000 ms tracks so playback runs without real audio. A
 * receiver collects the state and now-playing-text broadcasts. Controls are sent as start intents,
 * and the looper clock is advanced to move the playback position or reach the end of a track. The
 * last test checks that a play intent carrying a playlist-load PendingIntent starts the playlist
 * manager, and that playback begins only once the loaded playlist reaches the service.
 */
package com.mivorio.dev58853.app253616;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private static final String EXTRA = "com.mivorio.dev58853.app253616.extra.";
    private static final String BROADCAST = "com.mivorio.dev58853.app253616.broadcast.";

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Intent> received = new ArrayList<>();
    /**
     * Paths under the app's files directory, registered with the media shadow; no file is written
     * to them.
     */
    private String[] files;

    @Before
    public void setUp() {
        files = new String[3];
        for (int i = 0; i < files.length; i++) {
            files[i] = new File(context.getFilesDir(), "track" + i + ".mp3").getPath();
            // MediaInfo(1000, 0) gives each track a 1000 ms duration and no preparation delay,
            // which the timing in the tests relies on.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(files[i]), new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
        IntentFilter filter = new IntentFilter(BROADCAST + "STATE_CHANGED");
        filter.addAction(BROADCAST + "NOW_PLAYING_TEXT_CHANGED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    private Playlist playlist(String id) {
        // Three FILE entries titled One, Two and Three, in the order of files.
        return new Playlist.PlaylistBuilder(id, "Board").withEntries(files, new String[]{"One", "Two", "Three"},
                new String[]{"", "", ""}, new String[]{"FILE", "FILE", "FILE"}).build();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void send(ServiceController<? extends AudioService> controller, String action) {
        // Each control goes through startCommand, and the looper is then idled so that its
        // broadcasts and state changes have taken effect before the asserts.
        controller.withIntent(new Intent(action)).startCommand(0, 1);
        idle();
    }

    @Test
    public void playsPausesResumesStopsAndSkips() {
        // The START action is how this test launches SoundboardService; the AudioService under
        // test is then reached through the binder's serviceReference.
        ServiceController<SoundboardService> controller = Robolectric.buildService(SoundboardService.class,
                new Intent("com.mivorio.dev58853.app253616.soundboard.action.START")).create();
        @SuppressWarnings("unchecked")
        AudioService service = ((LocalBinder<AudioService>) controller.get().onBind(new Intent())).serviceReference.get();
        Playlist playlist = playlist("board");
        service.setPlaylist(playlist);

        // TRACK_INDEX 1 selects the second entry, so the title is Two and the playlist's current
        // index becomes 1.
        controller.withIntent(new Intent(service.getPlayAction()).putExtra(EXTRA + "TRACK_INDEX", 1)).startCommand(0, 1);
        idle();
        assertTrue(service.isPlaying());
        assertEquals("Two", service.getTrackTitle());
        assertEquals(1, playlist.getCurrentIndex());
        // STATE_CHANGED with PLAYING must be the last broadcast; the now-playing text change only
        // has to appear somewhere before it.
        Intent last = received.get(received.size() - 1);
        assertEquals(BROADCAST + "STATE_CHANGED", last.getAction());
        assertEquals("PLAYING", last.getStringExtra(EXTRA + "STATE"));
        boolean textChanged = false;
        for (Intent intent : received) {
            textChanged |= (BROADCAST + "NOW_PLAYING_TEXT_CHANGED").equals(intent.getAction());
        }
        assertTrue(textChanged);

        // Advancing the clock by 300 ms moves playback forward, which is why the paused position
        // is at least 300.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        send(controller, service.getPauseAction());
        assertTrue(service.isPaused());
        int position = service.getPosition();
        assertTrue(position >= 300);
        send(controller, service.getPlayAction());
        assertTrue(service.isPlaying());
        // The clock is not advanced between pause and play, so resuming must return to exactly the
        // paused position.
        assertEquals(position, service.getPosition());

        // From index 1, next goes to Three; previous twice then walks back through Two to One, and
        // playback continues.
        send(controller, service.getNextAction());
        assertEquals("Three", service.getCurrentItem().title);
        send(controller, service.getPreviousAction());
        send(controller, service.getPreviousAction());
        assertEquals("One", service.getCurrentItem().title);
        assertTrue(service.isPlaying());

        // Stopping clears the current item, and the title falls back to the no_track string.
        send(controller, service.getStopAction());
        assertTrue(service.isStopped());
        assertNull(service.getCurrentItem());
        assertEquals(context.getString(R.string.no_track), service.getTrackTitle());
    }

    @Test
    public void endOfTrackFollowsTheRepeatMode() {
        ServiceController<AudioService> controller = Robolectric.buildService(AudioService.class).create();
        AudioService service = controller.get();
        Playlist playlist = playlist("board");
        service.setPlaylist(playlist);

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        controller.withIntent(new Intent(service.getPlayAction()).putExtra(EXTRA + "TRACK_INDEX", 2)).startCommand(0, 1);
        // 1100 ms passes the end of a 1000 ms track; with OFF at the last index, playback stops.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertTrue(service.isStopped());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        controller.withIntent(new Intent(service.getPlayAction()).putExtra(EXTRA + "TRACK_INDEX", 0)).startCommand(0, 2);
        // With ONE_TRACK, track 0 starts again from the beginning, so after 1100 ms the position
        // is only about 100 ms, under 500.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertTrue(service.isPlaying());
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.getPosition() < 500);

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        controller.withIntent(new Intent(service.getPlayAction()).putExtra(EXTRA + "TRACK_INDEX", 2)).startCommand(0, 3);
        // With ALL_TRACKS, the end of the last track wraps round to the first, One.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertTrue(service.isPlaying());
        assertEquals("One", service.getCurrentItem().title);
    }

    @Test
    public void playIntentWithALoadIntentLoadsThePlaylistAndPlays() throws Exception {
        // The playlist is saved under the manager's file name first, so the load request has a
        // file to read.
        new Playlist.PlaylistFile(playlist("Audio614712")).save(context, "Audio614712_playlist.json");
        Intent load = Audio614712_PlaylistManager.createLoadIntent(context, "Audio614712_playlist.json");
        // The play intent names the playlist, the manager's action prefix and the track, and
        // carries the load request as a PendingIntent.
        Intent play = new Intent("com.mivorio.dev58853.app253616.audio.action.PLAY", null, context, AudioService.class)
                .putExtra(EXTRA + "TRACK_INDEX", 1)
                .putExtra(EXTRA + "PLAYER_TYPE", 1)
                .putExtra(EXTRA + "PLAYLIST_ID", "Audio614712")
                .putExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX", Audio614712_PlaylistManager.getActionPrefix())
                .putExtra(EXTRA + "TITLE", "Two")
                .putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 7, load, 0));
        ServiceController<AudioService> controller = Robolectric.buildService(AudioService.class, play).create();
        controller.startCommand(0, 1);
        AudioService service = controller.get();

        // The load PendingIntent starts the PlaylistManager.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(load.getAction(), started.getAction());
        // The manager is run with the intent the PendingIntent started, which is how the playlist
        // reaches AudioService.
        Robolectric.buildService(Audio614712_PlaylistManager.class, started).create().startCommand(0, 1);
        // Playback starts only after the manager's answer arrives, so the loop sleeps and idles
        // the looper for up to 20 s before failing.
        long end = System.currentTimeMillis() + 20000;
        while (!service.isPlaying() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            idle();
        }
        if (!service.isPlaying()) {
            fail("the loaded playlist was not played");
        }
        assertEquals("Audio614712", service.getPlaylist().id);
        assertEquals("Two", service.getCurrentItem().title);
    }
}
