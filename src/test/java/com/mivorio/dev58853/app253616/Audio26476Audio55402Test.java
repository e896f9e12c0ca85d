/*
 * Runs the same Robolectric checks against two soundboard screens, once for each parameter row.
 * Each test opens a screen, drives it with row taps, buttons, menu items and context entries, lets
 * run() carry out what the screen started, and then reads the player, the cache and the shown
 * views. The rows differ in screen class, string resources, asset folder, the titles of the two
 * sounds and whether file tags are shown. Both playlist manager classes go to the harness for
 * either row.
 */
package com.mivorio.dev58853.app253616;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/**
 * The soundboards Audio26476 and Audio55402, opened from the launcher, bound to the real player and
 * cache services; each one's podcast feed, stream status page and episode are served on the
 * loopback address its track arrays name. Where the two screens differ, the parameters say how.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class Audio26476Audio55402Test extends SoundboardTestHarness {

    /**
     * Each Object[] is unpacked into the constructor's seven parameters in order, so reordering
     * one side breaks both rows. The name pattern labels each run with its screen class.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(
                new Object[]{Audio26476.class, R.string.Audio26476_activity_title, R.string.Audio26476_live_stream_address,
                        "Audio26476/playlist_2/", "Drum", "Whistle", false},
                new Object[]{Audio55402.class, R.string.Audio55402_activity_title, R.string.Audio55402_live_stream_address,
                        "Audio55402/playlist_0/", "Clap", "Gong", true});
    }

    /**
     * The asset folder prefix. Joined with a lower-cased title and ".mp3", it names a track's
     * asset, for example "Audio55402/playlist_0/" + "clap" + ".mp3".
     */
    private final String folder;
    /**
     * The titles of rows 0 and 1; the tests read row 2 as the live stream and row 3 as the feed's
     * episode.
     */
    private final String first;
    private final String second;
    /** Audio55402 shows a file's tags; Audio26476's lookup hands on a stream's stats only. */
    private final boolean showsTags;

    public Audio26476Audio55402Test(Class<? extends MivorioActivity> screenClass, int title, int address,
                                    String folder, String first, String second, boolean showsTags) {
        // The same pair of playlist manager classes is passed whichever screen the row names.
        super(screenClass, title, address, Audio26476_PlaylistManager.class, Audio55402_PlaylistManager.class);
        this.folder = folder;
        this.first = first;
        this.second = second;
        this.showsTags = showsTags;
    }

    /** Selects as the harness does, and the screen must handle the entry. */
    @Override
    protected boolean select(int group, int track) {
        // Failing at the select itself makes an unhandled entry show up at its cause, not later as
        // a wrong player state.
        boolean handled = super.select(group, track);
        assertTrue(handled);
        return handled;
    }

    /** The title of the track the player is playing, null if it is not playing. */
    private String playing() {
        // getCurrentItem is read only while the player is playing, so a paused or stopped player
        // gives null, not its last item.
        return player.isPlaying() ? player.getCurrentItem().title : null;
    }

    /** Looks a track up (context group 6) and answers the info dialog's text of that id, null if hidden. */
    private String[] trackInfo(int track, int... ids) throws InterruptedException {
        // Robolectric prepares a kept dialog only when it creates it: each lookup gets a new one
        screen.removeDialog(2);
        // Group 6 starts the lookup; run() carries out what the screen started, and awaitTrackInfo
        // waits for the result before the dialog is read.
        select(6, track);
        run();
        awaitTrackInfo();
        // Texts come back in the order of the ids given, so each caller picks the order its
        // asserts need.
        String[] texts = new String[ids.length];
        for (int i = 0; i < ids.length; i++) {
            texts[i] = dialogText(ids[i]);
        }
        // The dialog is dismissed so that no lookup's dialog stays open under the next one.
        ShadowDialog.getLatestDialog().dismiss();
        return texts;
    }

    @Test
    public void listsItsTracksWithThePodcastExpanded() {
        open(null, 0);
        // Four rows: the two sounds, the live stream and the single episode the served feed
        // yields.
        assertEquals(4, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals(first, ((TextView) row(0)).getText().toString());
        assertEquals("Live stream", ((TextView) row(2)).getText().toString());
        assertEquals("Episode", ((TextView) row(3)).getText().toString());
        assertEquals(app.getString(title), screen.getTitle().toString());
    }

    @Test
    public void autoPlayRowsAndButtonsDriveThePlayer() {
        // Index 1 names the second row, so that title is already playing when open returns.
        open("AutoPlayTrack", 1);
        assertEquals(second, playing());

        // A tap switches playback to row 0 and marks that row as activated.
        row(0).performClick();
        run();
        assertEquals(first, playing());
        assertTrue(row(0).isActivated());
        // Moving the main looper clock on by five seconds moves the position to 5000 ms, which
        // shows as 0:05 in m:ss; it is read after pausing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        click(R.id.pause);
        assertTrue(player.isPaused());
        assertEquals("0:05", ((TextView) screen.findViewById(R.id.time_current)).getText().toString());
        click(R.id.play);
        assertEquals(first, playing());
        // next and prev step between the first two rows.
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
        // The arrays line up by index: click i must show toasts[i] and set modes[i], so from OFF
        // the cycle runs ONE_TRACK, ALL_TRACKS and back to OFF.
        int[] toasts = {R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off};
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS,
                Playlist.RepeatMode.OFF};
        for (int i = 0; i < 3; i++) {
            click(R.id.indicator_repeat);
            assertEquals(app.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], player.getRepeatMode());
        }

        // The menu item sets a mode directly, without cycling.
        screen.onOptionsItemSelected(toolbarItem(R.id.repeat_mode_all));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());
        // recreate builds a new activity, so screen is read again from the controller, and run()
        // lets the new instance finish what it starts.
        controller.recreate();
        screen = controller.get();
        run();
        // The menu is rebuilt and the looper idled so that the checked state shows the mode the
        // player kept across the restart.
        screen.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(toolbarItem(R.id.repeat_mode_all).isChecked());
        // One click from ALL_TRACKS lands on OFF, which proves the cycle went on from the kept
        // mode instead of starting again at OFF.
        click(R.id.indicator_repeat);
        assertEquals(app.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharesATrackAndWhatIsPlaying() {
        open(null, 0);
        // Row 0 is a plain sound, so the shared text is "Listening to " followed by its title
        // alone.
        longPress(0, R.string.audio_context_menu_share);
        assertEquals("Listening to " + first, lastSharedText());
        // The stream's shared text adds the harness's address after its title.
        longPress(2, R.string.audio_context_menu_share);
        assertEquals("Listening to Live stream " + address, lastSharedText());

        // While row 1 plays, the toolbar share uses the playing track, not a long-pressed row.
        row(1).performClick();
        run();
        screen.onOptionsItemSelected(toolbarItem(R.id.share));
        assertEquals("Listening to " + second, lastSharedText());
    }

    @Test
    public void setsRingtoneNotificationAndAlarmAsksForSettingsAccessAndRefusesAStream() throws Exception {
        // Mounted storage, the storage permission and write-settings access are set first, so
        // setting a ringtone goes ahead without asking.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        setCanWrite(true);
        open(null, 0);
        longPress(0, R.string.audio_context_menu_ringtone);
        run();
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
        try (InputStream copy = app.getContentResolver().openInputStream(ringtone);
             InputStream asset = app.getAssets().open(folder + first.toLowerCase() + ".mp3")) {
            // Equal bytes show the ringtone is a full copy of the asset, for example
            // "Audio26476/playlist_2/drum.mp3" for the first row.
            assertArrayEquals(asset.readAllBytes(), copy.readAllBytes());
        }
        // an episode of the expanded feed is read from its address
        longPress(3, R.string.audio_context_menu_alarm_sound);
        run();
        try (InputStream copy = app.getContentResolver().openInputStream(
                RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM))) {
            // The served episode's body is the three bytes "ID3", so the copy read back must be
            // exactly that.
            assertEquals("ID3", new String(copy.readAllBytes(), StandardCharsets.UTF_8));
        }

        // Row 2 is the stream, and the alarm entry turns it down with a toast.
        longPress(2, R.string.audio_context_menu_alarm_sound);
        assertEquals("A live stream cannot be set as alarm sound.", ShadowToast.getTextOfLatestToast());

        // Without write-settings access, the notification entry first shows a dialog, and its
        // positive button must open the system write-settings screen.
        setCanWrite(false);
        longPress(1, R.string.audio_context_menu_notification_sound);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        setCanWrite(true);
        // Access is granted before the result is delivered, so the pending notification setting
        // completes on return and a notification URI exists.
        shadowOf(screen).receiveResult(settings, android.app.Activity.RESULT_OK, null);
        run();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void trackInfoShowsStreamStatsFileTagsOrTheItemAlone() throws Exception {
        open(null, 0);
        // Row 2 is the stream, so its title text also carries the current song from the status
        // page.
        String[] stream = trackInfo(2, R.id.title_text, R.id.shoutcast_text);
        // The title text is the title, an empty line, then "Artist - Song", joined with the
        // platform line separator.
        assertEquals("Live stream" + System.lineSeparator() + System.lineSeparator() + "Artist - Song", stream[0]);
        assertTrue(stream[1].contains("Listeners: 5 (3 unique)"));

        // Every asset file descriptor maps to the key "asset", so the metadata added next answers
        // for whichever asset is looked up.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        // every asset reads as this one data source here
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"),
                MediaMetadataRetriever.METADATA_KEY_TITLE, "Tag title");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sample artist");
        String[] asset = trackInfo(0, R.id.title_text, R.id.artist_text, R.id.description_text);
        // Audio55402 shows the tag title and artist. Audio26476 keeps the list title and hides the
        // artist text, so dialogText gives null.
        assertEquals(showsTags ? "Tag title" : first, asset[0]);
        assertEquals(showsTags ? "Sample artist" : null, asset[1]);
        // The description comes from the list on both screens, for example "A spoken clap." for
        // Audio55402's first row.
        assertEquals("A spoken " + first.toLowerCase() + ".", asset[2]);

        // The episode has neither tags nor stats, so only its list title and description are
        // shown.
        String[] episode = trackInfo(3, R.id.title_text, R.id.description_text, R.id.artist_text);
        assertEquals("Episode", episode[0]);
        assertEquals("The episode.", episode[1]);
        assertEquals(null, episode[2]);

        // A status page without stats makes the stream lookup show its description and hide the
        // stats text.
        statusPage = "<html><body>Server is down</body></html>";
        assertArrayEquals(new String[]{"Live stream", "The sample live stream.", null},
                trackInfo(2, R.id.title_text, R.id.description_text, R.id.shoutcast_text));
    }

    @Test
    public void cacheActionsGoThroughTheCacheService() throws Exception {
        open(null, 0);
        // Row 3's item URI is the key the cache uses for the episode.
        String episode = ((AudioListAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(3).uri;
        // Entry 11 must leave the episode cached and playing. The entries after it must in turn
        // leave the player paused (16), playing (18), stopped (17) and playing (14).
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

        // The removal is not read once after run(); await polls until the cached flag clears.
        select(19, 3);
        run();
        await(() -> !cache.isCached(episode));
        // No run() follows, so the item is seen while still QUEUED, before any download starts.
        select(12, 3);
        assertEquals(CacheItem.CacheStatus.QUEUED, cache.getItem(episode).status);
        select(13, 3);
        Intent cancel = shadowOf(app).getNextStartedService();
        // Started-service intents without an action are skipped until the cancel intent turns up.
        while (cancel.getAction() == null) {
            cancel = shadowOf(app).getNextStartedService();
        }
        assertEquals("com.mivorio.dev58853.app253616.FileDownloader.action.CANCEL", cancel.getAction());
        // The cancel intent carries the episode URI, the same key the cache uses.
        assertEquals(episode, cancel.getStringExtra("com.mivorio.dev58853.app253616.extra.FROM_URI"));
    }

    @Test
    public void reopeningSyncsCachedFlagsWithTheFilesOnDisk() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        open(null, 0);
        String episode = ((AudioListAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(3).uri;
        // Entry 12 followed by run() completes a download, so the episode is cached before the
        // screen is opened again.
        select(12, 3);
        run();
        assertTrue(cache.isCached(episode));
        // Audio26476 reads the external storage's state; Wi-Fi is no matter to it
        boolean checksStorage = screen instanceof Audio26476;
        if (checksStorage) {
            // With Wi-Fi off, the reopening below must still keep the cached flag.
            app.getSystemService(WifiManager.class).setWifiEnabled(false);
        }
        open(null, 0);
        // The short sleep gives work on another thread time to finish before idling the main
        // looper delivers its result.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(cache.isCached(episode));
        // Audio26476 loses the file through removed storage and Audio55402 through a deleted file;
        // either way the next opening must clear the flag.
        if (checksStorage) {
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        } else {
            assertTrue(new File(cache.getFilePath(episode)).delete());
        }
        open(null, 0);
        await(() -> !cache.isCached(episode));
    }

    @Test
    public void refreshExpandsThePlaylistWithTheSpinnerShown() {
        open(null, 0);
        MenuItem refresh = toolbarItem(R.id.refresh);
        screen.onOptionsItemSelected(refresh);
        // The refresh item's action view stays expanded while the expand request waits, and it
        // collapses once run() carries the request out.
        assertTrue(refresh.isActionViewExpanded());
        // Only the suffix is matched, so one check covers the action names of both screens'
        // playlist managers.
        assertTrue(shadowOf(app).peekNextStartedService().getAction().endsWith(".PlaylistManager.action.EXPAND"));
        run();
        assertFalse(refresh.isActionViewExpanded());
        // Refreshing leaves the same four rows.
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
        // Pausing and then stopping the activity, as leaving the screen does, must stop playback.
        controller.pause().stop();
        run();
        assertTrue(player.isStopped());
    }
}
