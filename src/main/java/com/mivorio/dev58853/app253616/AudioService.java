/*
 * Plays one playlist at a time through a fresh MediaPlayer per track and reports every change as a
 * local broadcast. onStartCommand routes each action to handlePlay, pause, stop or a previous/next
 * move. playTrack builds and prepares the player, and the onPrepared, onCompletion and onError
 * callbacks move the state on from there. The static running list is filled in onCreate and
 * emptied in onDestroy; through it tellRunning hands newly loaded or expanded playlists to every
 * live instance on the main thread. There playlistChanged completes a PLAY that was parked in the
 * pending fields.
 */
package com.mivorio.dev58853.app253616;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays the playlist it is given through MediaPlayer: ASSET tracks from the playlist folder in the
 * assets, FILE tracks from the device, REMOTE tracks and live streams from their URL. It takes the
 * actions its getters name and tells its state through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * STOPPED always goes with no player and no currentItem, PREPARING lasts from playTrack until
     * onPrepared, and PAUSED is reached only from PLAYING.
     */
    private enum State {
        STOPPED, PREPARING, PLAYING, PAUSED
    }

    /**
     * Clients must build the same strings: actions from ACTION_PREFIX, extras from EXTRA_PREFIX,
     * and the names of this service's broadcasts from BROADCAST_PREFIX.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev58853.app253616.audio.action.";
    private static final String EXTRA_PREFIX = "com.mivorio.dev58853.app253616.extra.";
    private static final String BROADCAST_PREFIX = "com.mivorio.dev58853.app253616.broadcast.";

    /** The running players, told of loaded and expanded playlists. */
    private static final List<AudioService> running = new ArrayList<>();

    /** The kind of screen that drives the player; sent with each state change. */
    public int playerType;

    private Playlist playlist;
    /**
     * getRepeatMode prefers the held playlist's own mode, so this copy is only read while no
     * playlist is held.
     */
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    private boolean autoStart;
    private MediaPlayer player;
    private State state = State.STOPPED;
    private AudioItem currentItem;
    private LocalBroadcastManager broadcastManager;

    /** A PLAY intent waiting for its playlist to load: the playlist id, the track and its title. */
    private String pendingPlaylistId;
    /**
     * Only meaningful while pendingPlaylistId is non-null; dropPendingPlay leaves it as it was.
     */
    private int pendingTrackIndex;
    private String pendingTitle;
    /**
     * Listens for the PlaylistManager's failure broadcasts while a PLAY waits; it must be
     * unregistered through dropPendingPlay.
     */
    private BroadcastReceiver pendingReceiver;

    @Override
    public void onCreate() {
        super.onCreate();
        // Taken first because every broadcast and the pending receiver go through this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Every access to running is made under its lock, because playlists are handed over by
        // other classes' code.
        synchronized (running) {
            running.add(this);
        }
    }

    @Override
    public void onDestroy() {
        synchronized (running) {
            running.remove(this);
        }
        // Unregisters a waiting receiver so it cannot fire on a destroyed service; the player is
        // released after that.
        dropPendingPlay();
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The binder keeps only a weak reference, so a bound client does not keep a destroyed
        // service alive.
        return new LocalBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent does nothing.
        if (intent != null) {
            String action = intent.getAction();
            if (getPlayAction().equals(action)) {
                handlePlay(intent);
            } else if (getPauseAction().equals(action)) {
                pause();
            } else if (getStopAction().equals(action)) {
                stop();
            } else if (getPreviousAction().equals(action)) {
                // Whatever previous() decides, restart is true, so even a paused track starts
                // again from its beginning.
                if (playlist != null) {
                    playlist.previous();
                    playTrack(playlist.getCurrentIndex(), true);
                }
            } else if (getNextAction().equals(action)) {
                // MANUAL tells the playlist the user asked for the move; nothing plays when next
                // reports no track to go to.
                if (playlist != null && playlist.next(Playlist.TrackAdvance.MANUAL)) {
                    playTrack(playlist.getCurrentIndex(), true);
                }
            }
        }
        // If the process is killed, the system does not recreate the service to deliver the intent
        // again.
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return ACTION_PREFIX + "PLAY";
    }

    public String getPauseAction() {
        return ACTION_PREFIX + "PAUSE";
    }

    public String getStopAction() {
        return ACTION_PREFIX + "STOP";
    }

    public String getPreviousAction() {
        return ACTION_PREFIX + "PREVIOUS";
    }

    public String getNextAction() {
        return ACTION_PREFIX + "NEXT";
    }

    /**
     * A PLAY intent for another playlist than the one held, with a PLAYLIST_LOAD_INTENT, loads that
     * playlist first and plays TRACK_INDEX once its PlaylistManager has loaded it.
     */
    private void handlePlay(Intent intent) {
        // The type is only replaced when the intent carries it, so a PLAY without it keeps the
        // earlier type.
        if (intent.hasExtra(EXTRA_PREFIX + "PLAYER_TYPE")) {
            playerType = intent.getIntExtra(EXTRA_PREFIX + "PLAYER_TYPE", 0);
        }
        // With no TRACK_INDEX extra, the held playlist's current track plays, or index 0 when no
        // playlist is held.
        int index = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX",
                playlist != null ? playlist.getCurrentIndex() : 0);
        String playlistId = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");
        // A load is started only when the intent has both an id and a load intent and names a
        // playlist other than the one held. Otherwise the track plays from the held playlist, and
        // with none held playTrack broadcasts the no_track error.
        if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
            // Only the newest PLAY waits; the earlier one's receiver is unregistered first.
            dropPendingPlay();
            pendingPlaylistId = playlistId;
            pendingTrackIndex = index;
            pendingTitle = intent.getStringExtra(EXTRA_PREFIX + "TITLE");
            // Without a prefix no receiver is registered, so only the playlist's arrival, a later
            // PLAY or onDestroy ends the wait.
            String prefix = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_MANAGER_PREFIX");
            if (prefix != null) {
                // A playlist that cannot be loaded ends the wait.
                pendingReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent broadcast) {
                        dropPendingPlay();
                        broadcastError(getString(R.string.error_loading_playlist));
                    }
                };
                IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_NOT_LOADED");
                filter.addAction(prefix + "broadcast.ERROR");
                // The default category lets broadcasts that carry CATEGORY_DEFAULT, as broadcast()
                // in this class adds, still match the filter.
                filter.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastManager.registerReceiver(pendingReceiver, filter);
            }
            try {
                // The playlist arrives later through onPlaylistLoaded, which resumes the parked
                // PLAY in playlistChanged.
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                dropPendingPlay();
                broadcastError(getString(R.string.error_loading_playlist));
            }
            return;
        }
        playTrack(index, false);
    }

    /**
     * Safe to call when nothing is pending, because the receiver is only unregistered when one was
     * registered.
     */
    private void dropPendingPlay() {
        pendingPlaylistId = null;
        pendingTitle = null;
        if (pendingReceiver != null) {
            broadcastManager.unregisterReceiver(pendingReceiver);
            pendingReceiver = null;
        }
    }

    /**
     * Called by the PlaylistManagers, on their worker thread, when they have loaded a playlist.
     */
    static void onPlaylistLoaded(final Playlist playlist) {
        // Loaded and expanded playlists take the same path through tellRunning.
        tellRunning(playlist);
    }

    /**
     * Called by the PlaylistManagers with the playlist they have just expanded.
     */
    static void onPlaylistExpanded(final Playlist playlist) {
        tellRunning(playlist);
    }

    private static void tellRunning(final Playlist playlist) {
        if (playlist == null) {
            return;
        }
        // Posting to the main looper runs playlistChanged on the thread that handles the intents.
        // The copy of running lets services be added or removed while the loop runs.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                List<AudioService> services;
                synchronized (running) {
                    services = new ArrayList<>(running);
                }
                for (AudioService service : services) {
                    service.playlistChanged(playlist);
                }
            }
        });
    }

    /**
     * Plays a pending PLAY intent's track once its playlist is here. Otherwise a newer copy of the
     * playlist held is taken when it holds the track now playing, at that track.
     */
    private void playlistChanged(Playlist changed) {
        // The parked PLAY wins: its playlist is taken and its track starts, with restart set so no
        // paused player simply resumes.
        if (pendingPlaylistId != null && pendingPlaylistId.equals(changed.id)) {
            int index = pendingTrackIndex;
            dropPendingPlay();
            setPlaylist(changed);
            playTrack(index, true);
        } else if (playlist != null && playlist != changed && playlist.isSamePlaylist(changed)) {
            if (currentItem == null) {
                playlist = changed;
            } else {
                // An index of -1 means the current track is not in the new copy, so the held
                // playlist stays and the current index stays consistent with currentItem.
                int index = changed.indexOf(currentItem);
                if (index != -1) {
                    changed.setCurrentIndex(index);
                    playlist = changed;
                }
            }
        }
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Holds the playlist; with auto start on, its current track starts at once.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (autoStart && playlist != null) {
            playTrack(playlist.getCurrentIndex(), false);
        }
    }

    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : repeatMode;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // With no playlist held the mode reads as SEQUENTIAL and the order as null.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public int[] getShuffleOrder() {
        return playlist != null ? playlist.shuffleOrder : null;
    }

    /**
     * The track being played, paused or prepared; null when stopped.
     */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public boolean hasCurrentTrack() {
        return currentItem != null;
    }

    /**
     * The title of the current track, the title of a track waiting for its playlist, or the
     * no_track text.
     */
    public String getTrackTitle() {
        // A current track without a title falls through to the pending title, then to the no_track
        // text.
        if (currentItem != null && currentItem.title != null) {
            return currentItem.title;
        }
        if (pendingTitle != null) {
            return pendingTitle;
        }
        return getString(R.string.no_track);
    }

    /**
     * The position in the current track in milliseconds, or -1 when nothing is playing or paused.
     */
    public int getPosition() {
        // While PREPARING the player has no position yet, so -1 is returned just as when stopped.
        if (player != null && (state == State.PLAYING || state == State.PAUSED)) {
            return player.getCurrentPosition();
        }
        return -1;
    }

    public boolean isPlaying() {
        return state == State.PLAYING;
    }

    public boolean isPaused() {
        return state == State.PAUSED;
    }

    public boolean isStopped() {
        return state == State.STOPPED;
    }

    /**
     * Playing from the network.
     */
    public boolean isStreaming() {
        // Only PLAYING counts, so a paused or preparing remote track is not streaming.
        return state == State.PLAYING && currentItem != null && currentItem.isRemote();
    }

    /**
     * Plays the current track again from its start.
     */
    public void restartTrack() {
        if (currentItem != null && playlist != null) {
            playTrack(playlist.getCurrentIndex(), true);
        }
    }

    /**
     * Plays track index of the playlist. The paused current track resumes unless restart is set.
     */
    private void playTrack(int index, boolean restart) {
        // An invalid index leaves the state and the player as they were and only broadcasts the
        // error.
        if (playlist == null || !playlist.isValidIndex(index)) {
            broadcastError(getString(R.string.no_track));
            return;
        }
        // Resume needs a paused player on the same index and the same track. Example: paused at
        // index 3, PLAY with TRACK_INDEX 3 resumes at the paused position, while TRACK_INDEX 4
        // builds a new player.
        if (!restart && state == State.PAUSED && player != null && playlist.isCurrentIndex(index)
                && AudioItem.isSameTrack(currentItem, playlist.getItem(index))) {
            player.start();
            setState(State.PLAYING);
            return;
        }
        // The old player is released first so only one exists; a late callback from it fails the
        // mp == player checks.
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (currentItem.isAsset()) {
                String filename = currentItem.uri;
                // Folder "songs" with uri "a.mp3" opens "songs/a.mp3"; a null or empty folder
                // opens "a.mp3" from the assets root.
                if (playlist.folder != null && !"".equals(playlist.folder)) {
                    filename = playlist.folder + "/" + filename;
                }
                // A missing asset throws IOException, which ends in the catch below like any other
                // setup failure.
                AssetFileDescriptor descriptor = getAssets().openFd(filename);
                player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                        descriptor.getLength());
                descriptor.close();
            } else {
                player.setDataSource(currentItem.uri);
            }
            // Receivers see PREPARING and the new index before prepareAsync, so PLAYING from
            // onPrepared always comes after them.
            setState(State.PREPARING);
            broadcast(new Intent(BROADCAST_PREFIX + "TRACK_CHANGED")
                    .putExtra(EXTRA_PREFIX + "TRACK_INDEX", index));
            broadcast(new Intent(BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED"));
            player.prepareAsync();
        } catch (IOException e) {
            // A failed setup leaves no player and no current item, matching STOPPED.
            e.printStackTrace();
            releasePlayer();
            currentItem = null;
            setState(State.STOPPED);
            broadcastError(getString(R.string.error_playing_track));
        }
    }

    private void pause() {
        // Pause only acts while PLAYING; a PAUSE during PREPARING is ignored and the track still
        // starts once prepared.
        if (state == State.PLAYING) {
            player.pause();
            setState(State.PAUSED);
            // Sends the paused position so views can show where playback stopped.
            broadcastPosition(player.getCurrentPosition());
        }
    }

    private void stop() {
        // Works in any state, including while preparing, and always reports position 0 and a
        // changed now-playing text.
        releasePlayer();
        currentItem = null;
        setState(State.STOPPED);
        broadcastPosition(0);
        broadcast(new Intent(BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED"));
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Only the current player may start; a prepare finishing for a released player does
        // nothing.
        if (mp == player) {
            mp.start();
            setState(State.PLAYING);
        }
    }

    /**
     * At the end of a track the repeat mode decides: OFF stops after the last track, ONE_TRACK
     * plays the track again, ALL_TRACKS wraps to the first.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != player) {
            return;
        }
        // AUTOMATIC lets the playlist apply its repeat mode; when it reports no next track,
        // playback stops.
        if (playlist != null && playlist.next(Playlist.TrackAdvance.AUTOMATIC)) {
            playTrack(playlist.getCurrentIndex(), true);
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp == player) {
            releasePlayer();
            currentItem = null;
            setState(State.STOPPED);
            broadcastError(getString(R.string.error_playing_track));
        }
        // Returning true marks the error as handled, so MediaPlayer does not go on to call
        // onCompletion.
        return true;
    }

    private void setState(State newState) {
        // The field is set before the broadcast so receivers that query isPlaying or isPaused see
        // the new state.
        state = newState;
        broadcast(new Intent(BROADCAST_PREFIX + "STATE_CHANGED")
                .putExtra(EXTRA_PREFIX + "STATE", newState.name())
                .putExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType));
    }

    private void broadcastPosition(int position) {
        broadcast(new Intent(BROADCAST_PREFIX + "POSITION_CHANGED")
                .putExtra(EXTRA_PREFIX + "SEEK_POSITION", position));
    }

    private void broadcastError(String message) {
        broadcast(new Intent(BROADCAST_PREFIX + "ERROR").putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", message));
    }

    private void broadcast(Intent intent) {
        // Every broadcast carries CATEGORY_DEFAULT so that filters registered with that category
        // match it.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }
}
