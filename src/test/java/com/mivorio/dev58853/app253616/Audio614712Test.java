/*
 * Checks the Audio614712 soundboard through the shared harness: its list, playback controls,
 * auto-play, repeat modes, sharing, ringtone setting, track-info lookups, caching, reopening,
 * refresh and stopping. Each test opens the screen, acts through rows, buttons, menu items or
 * context entries, lets run() carry out the services it started, then asserts on the player, the
 * cache and the shown views. The list has five rows, read as Bell, Chime, Knock, the live stream
 * and the feed's episode, so row 3 is the stream and row 4 the episode throughout.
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
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.time.Duration;

/**
 * Audio614712 opened from the launcher, bound to the real player and cache services; the services
 * it starts are run with the intents it hands them. A local server on 127.0.0.1 (the address the
 * track arrays name) serves the podcast feed, its episode and the stream's 7.html status page.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio614712Test extends SoundboardTestHarness {

    public Audio614712Test() {
        // Only this screen's playlist manager class is passed to the harness.
        super(Audio614712.class, R.string.Audio614712_activity_title, R.string.Audio614712_live_stream_address,
                Audio614712_PlaylistManager.class);
    }

    @Test
    public void listsItsTracksWithThePodcastExpanded() {
        open(null, 0);
        RecyclerView recycler = screen.findViewById(R.id.recycler);
        // Five rows: three sounds, the stream and the one episode from the served feed.
        assertEquals(5, recycler.getAdapter().getItemCount());
        assertEquals("Bell", ((TextView) row(0)).getText().toString());
        assertEquals("Episode", ((TextView) row(4)).getText().toString());
        assertEquals(app.getString(R.string.Audio614712_activity_title), screen.getTitle().toString());
    }

    @Test
    public void rowsAndButtonsDriveThePlayer() {
        open(null, 0);
        // Row 1 is Chime; a tap starts it and marks the row as activated.
        row(1).performClick();
        run();
        assertTrue(player.isPlaying());
        assertEquals("Chime", player.getCurrentItem().title);
        assertTrue(row(1).isActivated());
        // Five seconds of looper time move the position to 5000 ms, which shows as 0:05 once the
        // player is paused.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        click(R.id.pause);
        assertTrue(player.isPaused());
        assertEquals("0:05", ((TextView) screen.findViewById(R.id.time_current)).getText().toString());
        click(R.id.play);
        assertTrue(player.isPlaying());
        // next from Chime reaches Knock in the following row, and prev returns to Chime.
        click(R.id.next);
        assertEquals("Knock", player.getCurrentItem().title);
        click(R.id.prev);
        assertEquals("Chime", player.getCurrentItem().title);
        click(R.id.stop);
        assertTrue(player.isStopped());
    }

    @Test
    public void autoPlayTrackStartsOnceThePlayerIsBound() {
        // No run() is called: the track at index 2, Knock, must already be playing when open
        // returns.
        open("AutoPlayTrack", 2);
        assertTrue(player.isPlaying());
        assertEquals("Knock", player.getCurrentItem().title);
    }

    @Test
    public void repeatCyclesIsSetFromTheMenuAndSurvivesARestart() {
        open(null, 0);
        // Each click moves the mode one step through OFF, ONE_TRACK, ALL_TRACKS and back to OFF,
        // and a toast announces each step.
        click(R.id.indicator_repeat);
        assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getRepeatMode());
        click(R.id.indicator_repeat);
        assertEquals(app.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(app.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.OFF, player.getRepeatMode());

        screen.onOptionsItemSelected(toolbarItem(R.id.repeat_mode_all));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());
        // recreate replaces the activity instance, so screen is read again and run() lets the new
        // instance finish starting.
        controller.recreate();
        screen = controller.get();
        run();
        // Rebuilding the menu and idling shows whether the restored mode checks the all-tracks
        // item.
        screen.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(toolbarItem(R.id.repeat_mode_all).isChecked());
        // From ALL_TRACKS one click goes to OFF, so the cycle went on from the kept mode.
        click(R.id.indicator_repeat);
        assertEquals(app.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharesATrackAndWhatIsPlaying() {
        open(null, 0);
        longPress(0, R.string.audio_context_menu_share);
        assertEquals("Listening to Bell", lastSharedText());
        // After tapping row 2, the toolbar share names the playing track, Knock.
        row(2).performClick();
        run();
        screen.onOptionsItemSelected(toolbarItem(R.id.share));
        assertEquals("Listening to Knock", lastSharedText());
    }

    @Test
    public void setsARingtoneAsksForSettingsAccessAndRefusesAStream() throws Exception {
        // Storage, the storage permission and write-settings access are set up first, so setting
        // the ringtone goes ahead directly.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        setCanWrite(true);
        open(null, 0);
        longPress(0, R.string.audio_context_menu_ringtone);
        run();
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
        try (InputStream copy = app.getContentResolver().openInputStream(ringtone);
             InputStream asset = app.getAssets().open("Audio614712/playlist_4/bell.mp3")) {
            // Equal bytes show the ringtone is a full copy of bell.mp3.
            assertArrayEquals(asset.readAllBytes(), copy.readAllBytes());
        }

        // Entry 3 on row 3, the live stream, must be turned down with the alarm toast.
        select(3, 3);
        assertEquals("A live stream cannot be set as alarm sound.", ShadowToast.getTextOfLatestToast());

        // Without write-settings access the notification entry asks first, and the positive button
        // must open the system write-settings screen.
        setCanWrite(false);
        longPress(1, R.string.audio_context_menu_notification_sound);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        setCanWrite(true);
        // Access is granted before the result arrives, so coming back from settings completes the
        // notification setting.
        shadowOf(screen).receiveResult(settings, android.app.Activity.RESULT_OK, null);
        run();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void trackInfoShowsStreamStatsAssetTagsOrTheItemAlone() throws Exception {
        open(null, 0);
        // Group 6 on row 3 looks up the stream, and awaitTrackInfo waits for the result before the
        // dialog is read.
        select(6, 3);
        awaitTrackInfo();
        assertEquals("Live stream" + System.lineSeparator() + System.lineSeparator() + "Artist - Song",
                dialogText(R.id.title_text));
        assertTrue(dialogText(R.id.shoutcast_text).contains("Listeners: 5 (3 unique)"));
        // Robolectric prepares a kept dialog only when it creates it: the next lookup gets a new one
        screen.removeDialog(2);

        // Every asset descriptor maps to the key "asset", so the three tags added next answer for
        // Bell's lookup.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        DataSource asset = DataSource.toDataSource("asset");
        // every asset reads as one data source here
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_TITLE, "Bell tag");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sample artist");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        select(6, 0);
        awaitTrackInfo();
        assertEquals("Bell tag", dialogText(R.id.title_text));
        assertEquals("Sample artist", dialogText(R.id.artist_text));
        assertEquals("2024", dialogText(R.id.year_text));
        // No album tag was added, so the album text is hidden and dialogText gives null.
        assertEquals(null, dialogText(R.id.album_text));
        screen.removeDialog(2);

        // The episode has neither tags nor stats, so the artist and stats texts stay hidden.
        select(6, 4);
        awaitTrackInfo();
        assertEquals("Episode", dialogText(R.id.title_text));
        assertEquals("The episode.", dialogText(R.id.description_text));
        assertEquals(null, dialogText(R.id.artist_text));
        assertEquals(null, dialogText(R.id.shoutcast_text));
        screen.removeDialog(2);

        // A page without stats hides the stats text and shows the stream's description instead.
        statusPage = "<html><body>Server is down</body></html>";
        select(6, 3);
        awaitTrackInfo();
        assertEquals("Live stream", dialogText(R.id.title_text));
        assertEquals("The sample live stream.", dialogText(R.id.description_text));
        assertEquals(null, dialogText(R.id.shoutcast_text));
    }

    @Test
    public void cacheActionsGoThroughTheCacheService() throws Exception {
        open(null, 0);
        // Row 4's item URI is the key the cache uses for the episode.
        String episode = ((AudioListAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(4).uri;
        // Entry 11 must leave a cached file on disk and the episode playing. The entries after it
        // must leave the player paused (16), playing (18), stopped (17) and playing (14).
        select(11, 4);
        run();
        assertTrue(cache.isCached(episode));
        assertTrue(new File(cache.getFilePath(episode)).exists());
        assertTrue(player.isPlaying());
        assertEquals("Episode", player.getCurrentItem().title);
        select(16, 4);
        run();
        assertTrue(player.isPaused());
        select(18, 4);
        run();
        assertTrue(player.isPlaying());
        select(17, 4);
        run();
        assertTrue(player.isStopped());
        select(14, 4);
        run();
        assertTrue(player.isPlaying());

        // No run() comes before await, which polls until the removal has cleared the flag.
        select(19, 4);
        await(() -> !cache.isCached(episode));
        // Without run(), the item is seen while still QUEUED, before any download starts.
        select(12, 4);
        assertEquals(CacheItem.CacheStatus.QUEUED, cache.getItem(episode).status);
        select(13, 4);
        Intent cancel = shadowOf(app).getNextStartedService();
        // Started-service intents without an action are skipped until the cancel intent turns up,
        // and it must carry the episode URI.
        while (cancel.getAction() == null) {
            cancel = shadowOf(app).getNextStartedService();
        }
        assertEquals("com.mivorio.dev58853.app253616.FileDownloader.action.CANCEL", cancel.getAction());
        assertEquals(episode, cancel.getStringExtra("com.mivorio.dev58853.app253616.extra.FROM_URI"));
    }

    @Test
    public void reopeningSyncsCachedFlagsWithTheFilesOnDisk() throws Exception {
        open(null, 0);
        String episode = ((AudioListAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(4).uri;
        // Entry 12 followed by run() finishes a download, so the flag is set before the screen is
        // opened again.
        select(12, 4);
        run();
        assertTrue(cache.isCached(episode));
        open(null, 0);
        // The sleep gives work on another thread time before idling delivers its result; the file
        // still exists, so the flag must hold.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(cache.isCached(episode));
        // Deleting the file makes the next opening clear the flag, which await polls for.
        assertTrue(new File(cache.getFilePath(episode)).delete());
        open(null, 0);
        await(() -> !cache.isCached(episode));
    }

    @Test
    public void refreshExpandsThePlaylistWithTheSpinnerShown() {
        open(null, 0);
        MenuItem refresh = toolbarItem(R.id.refresh);
        screen.onOptionsItemSelected(refresh);
        // The spinner shows while the expand request waits and goes away once run() handles it.
        assertTrue(refresh.isActionViewExpanded());
        Intent expand = shadowOf(app).peekNextStartedService();
        assertEquals("com.mivorio.dev58853.app253616.Audio614712.PlaylistManager.action.EXPAND", expand.getAction());
        run();
        assertFalse(refresh.isActionViewExpanded());
        // After expanding, the manager's stored status must read SAVED, and the list keeps its
        // five rows.
        assertEquals(PlaylistStatus.SAVED, Audio614712_PlaylistManager.readStatus(screen));
        assertEquals(5, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
    }

    @Test
    public void stopInTheMenuAndLeavingTheScreenStopThePlayer() {
        open(null, 0);
        row(0).performClick();
        run();
        assertTrue(player.isPlaying());
        screen.onOptionsItemSelected(toolbarItem(R.id.stop));
        run();
        assertTrue(player.isStopped());
        row(0).performClick();
        run();
        assertTrue(player.isPlaying());
        // Pausing and then stopping the activity, as leaving the screen does, must stop playback.
        controller.pause().stop();
        run();
        assertTrue(player.isStopped());
    }
}
