/*
 * Presents a fixed set of audio tracks as a scrollable list and drives playback through a bound
 * player service, while a second bound cache service tracks downloads and cached files. The
 * playlist comes either straight from resource arrays or, when expandable, from a playlist manager
 * service that loads, expands and saves it and answers through local broadcasts. Bindings and
 * broadcast receivers are set up in onStart and torn down in onStop, so service references and
 * receivers only exist between those two calls. Per-track context menu actions start playback,
 * downloads and cache removal, open a track info dialog filled by background tasks, or set the
 * track as a ringtone, notification or alarm sound after the write-settings and storage permission
 * checks.
 */
package com.mivorio.dev58853.app253616;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.WindowManager;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for the transport buttons and as the adapter's track click and
 * context menu listener, so list rows report back here by track index.
 */
public class Audio614712 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.TrackClickListener, AudioListAdapter.TrackContextMenuListener {

    /**
     * Local broadcast actions matched by AudioServiceReceiver; the same constants build the intent
     * filter in onStart, so the two must stay in step.
     */
    private static final String ACTION_POSITION_CHANGED =
            "com.mivorio.dev58853.app253616.broadcast.POSITION_CHANGED";
    private static final String ACTION_STATE_CHANGED =
            "com.mivorio.dev58853.app253616.broadcast.STATE_CHANGED";

    /**
     * Resource index from ThemeHelper.getThemeIndex, fetched in onCreate only while still -1; the
     * share actions pass it to ThemeHelper.getThemeName for their fallback text.
     */
    int appLabelRes = -1;
    /**
     * Last text given to setTrackTitle; it is saved as "StatusText" and reapplied in onCreate so
     * an error message survives recreation.
     */
    private String statusText = null;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the track info dialog; read from the live view in
     * onSaveInstanceState and applied by a posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * True while the track info dialog is meant to be open; the dialog's OK button and cancel
     * clear it, and onCreate uses it to force a fresh playlist load.
     */
    boolean showingTrackInfo;
    /**
     * Item whose track info is being fetched; onPrepareDialog reads it to pick a task, and it is
     * saved as a parcelable so a recreated activity can show the progress dialog again.
     */
    AudioItem pendingItem;
    /**
     * The running track info task, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it.
     */
    BackgroundTask trackInfoTask;
    /**
     * URI of the last live stream whose stats lookup came back empty; isNewHtml compares against
     * it so the same stream is not queried again until a lookup succeeds.
     */
    volatile String lastBadHtml;
    /**
     * Request code of a ringtone, notification or alarm action waiting on a permission; -1 means
     * none is pending.
     */
    private int pendingPermissionRequest = -1;
    /**
     * Track index paired with pendingPermissionRequest; both are set together and reset to -1
     * together.
     */
    private int pendingPermissionTrack = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra; consumed once by
     * onServiceConnected or refreshPlaylistView and then reset to -1.
     */
    private int autoPlayTrack = -1;
    private boolean startPlaybackPending;
    private PlayerMode playerMode = PlayerMode.STREAM;
    /**
     * One Toast reused by setRepeatMode so a new repeat message replaces the one on screen instead
     * of queueing behind it.
     */
    private Toast toast = null;
    private int lastProgress = -536870913;
    private int lastDuration = -536870913;
    /**
     * Toolbar colour recorded by onToolbarSwatchReady.
     */
    private int toolbarColor;

    /**
     * True between onServiceConnected and onServiceDisconnected or onStop for the player
     * connection.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called for the player, before the connection arrives, so
     * onStart and playTrack do not bind twice and onStop still unbinds a bind that has not
     * connected yet.
     */
    private boolean bindRequested = false;
    /**
     * Holds bindService's return value for the cache service, set true again on connect and false
     * on disconnect or onStop.
     */
    private boolean cacheBound;

    /**
     * Feature switches for the context menu entries and the toolbar share action;
     * onCreateTrackContextMenu and onContextItemSelected both check them.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Visibility the next blinker tick applies to the current-time view.
     */
    private boolean blinkVisible = false;

    /**
     * Handler bound to the thread that creates the activity; task callbacks post through it so
     * dialog work runs on that thread.
     */
    private final Handler handler = new Handler();

    /**
     * Refresh menu item, non-null only after onCreateOptionsMenu kept it because needRefreshAction
     * was set.
     */
    private MenuItem refreshItem;
    /**
     * True when the refresh spinner should be running but could not be started because the menu
     * did not exist yet; saved as "StartProgressWhenActionReady".
     */
    private boolean progressActive;
    /**
     * Whether the refresh menu item stays in the options menu; set when the playlist is
     * expandable.
     */
    private boolean needRefreshAction;

    /**
     * Player service taken from the binder in onServiceConnected; nulled in onDestroy, and every
     * use checks it for null.
     */
    private AudioService audioService;
    /**
     * Cache service taken from its binder; CacheSyncTask and the download and delete menu actions
     * call it directly when it is set and fall back to start intents when it is not.
     */
    private AudioCacheService audioCacheService;

    /**
     * Playlist shown in the list; replaced by the playlist manager's broadcasts and possibly
     * swapped for the service's own instance on connect.
     */
    private Playlist playlist;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private View trackInfoView;
    private TextView trackTitleView;

    /**
     * Whether the track resources describe a playlist that must be expanded by the playlist
     * manager rather than built in place; saved across recreation.
     */
    private boolean playlistExpandable;

    private AudioCacheInterface playlistCallback;
    /**
     * Set in onRetainCustomNonConfigurationInstance during a configuration change and reset in
     * onPause; onDestroy and onUserLeaveHint stop playback only while it is false.
     */
    private boolean activityRetained;
    /**
     * Current cache sync task, replaced by startCacheSync and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Display rotation recorded in onCreate; onPause compares against it to tell a rotation from a
     * real pause.
     */
    private int displayRotation = -1;

    private static boolean debugEnabled = true;
    /**
     * Shared by all instances and asked by isParentReachable.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Receiver fields are non-null exactly while registered: onStart creates and registers them,
     * onStop unregisters and clears them.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Local broadcasts stay inside the app process, so these receivers only hear the app's own
     * services.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Player connection: on connect it reconciles the activity's playlist with the service's and
     * starts any pending playback.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {

            // The service runs in the same process, so the binder holds a reference to it.
            LocalBinder binder = (LocalBinder) service;
            // The binder holds the service through serviceReference, and get() may give null,
            // which is why the block below checks audioService again.
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            if (Audio614712.this.playlist != null && audioService != null) {

                Playlist servicePlaylist = audioService.getPlaylist();

                // An idle service with no tracks simply takes this playlist; playerType 1 and
                // autoStart false are set with every hand-over in this class.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {

                    audioService.setPlaylist(Audio614712.this.playlist);
                    audioService.playerType = 1;
                    audioService.setAutoStart(false);
                } else if (Audio614712.this.playlist.isSamePlaylist(servicePlaylist)) {

                    // The service already holds this playlist; use its state.
                    Audio614712.this.playlist = servicePlaylist;
                    audioService.playerType = 1;
                    audioService.setAutoStart(false);

                    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // An explicit autoplay track wins over startPlaybackPending; both are cleared so
                // playback starts once only.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    startPlaybackPending = false;
                } else if (startPlaybackPending) {
                    playTrack(0);
                    startPlaybackPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {

            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {

            LocalBinder binder = (LocalBinder) service;
            // The cache service is fixed to one cache file and the activity-specific cache file is
            // merged into it before the sync task runs.
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeFile("Audio614712_cache.dat");
            // The sync task needs both the playlist and audioCacheService, so it is started here
            // as well as from refreshPlaylistView, whichever comes second.
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {

            cacheBound = false;
            playlistCallback = null;
        }
    };

    /**
     * Blink timer body: each tick flips the current-time view between visible and invisible, then
     * flips blinkVisible for the next tick.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {

        @Override
        public final void run() {

            if (currentTimeView != null) {

                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Runnable used to update the progress bar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {

            // Without a player service there is nothing to poll and the runnable ends without
            // rescheduling.
            if (audioService == null) {

                return;
            }

            if (seekBar != null) {
                int pos = audioService.getPosition();
                // A position of -1 from the service means no position; the bar is set to that
                // value and the time text shows "0:00".
                if (pos != -1) {

                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                } else {
                    seekBar.setProgress(pos);
                    setCurrentTimeText("0:00");
                }

                // Check again in a while
                if (audioService.isPlaying()) {

                    // Re-posts itself every 1000 ms only while playing, so polling ends on pause
                    // or stop and must be posted again from elsewhere to resume.
                    seekBar.postDelayed(this, 1000L);
                }
            }
        }
    };

    /**
     * Reacts to player broadcasts, ignoring all of them while the service plays some other
     * playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Ensure we are still playing our playlist
            if (!isPlayingOurPlaylist()) {
                return;
            }

            if (ACTION_STATE_CHANGED.equals(action)) {
                // Update list
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    // A state change can alter any row's playing or paused display, so the whole
                    // list is rebound.
                    adapter.notifyDataSetChanged();
                }
            } else if (ACTION_POSITION_CHANGED.equals(action)) {
                if (seekBar != null) {
                    // Position in the same units as the seek bar progress; 0 when the extra is
                    // absent.
                    int pos = intent.getIntExtra("com.mivorio.dev58853.app253616.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
            } else if ("com.mivorio.dev58853.app253616.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev58853.app253616.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev58853.app253616.broadcast.ERROR".equals(action)) {
                String msg = intent.getStringExtra("com.mivorio.dev58853.app253616.extra.ERROR_MESSAGE");
                if (msg != null) {
                    // The error text replaces the track title and, through setTrackTitle, is also
                    // stored in statusText for recreation.
                    setTrackTitle(msg);
                }
            }
        }
    }

    /**
     * Applies the playlist manager's results: loaded or expanded playlists replace the current
     * one, a failed load triggers expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev58853.app253616.Audio614712.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Computed before playlist is replaced, because it must compare the service's
                // playlist with the old one; the service is updated only if it had none or was
                // playing the same playlist.
                boolean updateService = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));

                // The user's repeat and shuffle modes are read before the swap and copied onto the
                // new playlist so loading does not reset them.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio614712_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Copies the service's current index and shuffle order onto the new playlist
                    // and hands it to the service when they describe the same tracks.
                    synchronizePlaylistToServiceState(playlist);

                    refreshPlaylistView();
                    // A loaded playlist is written back through the manager at once; the expanded
                    // case below relies on the expand request's own save flag instead.
                    savePlaylist();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
            }
            else if ("com.mivorio.dev58853.app253616.Audio614712.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so it is rebuilt from the track resources;
                // the result arrives later as PLAYLIST_EXPANDED.
                expandPlaylist();
            }
            else if ("com.mivorio.dev58853.app253616.Audio614712.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                boolean updateService = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio614712_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    synchronizePlaylistToServiceState(playlist);
                    refreshPlaylistView();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }

                // Expansion is finished whether or not a playlist came back, so the refresh
                // spinner is stopped.
                hideRefreshAction();
            }
            else if ("com.mivorio.dev58853.app253616.Audio614712.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev58853.app253616.Audio614712.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev58853.app253616.PlaylistManager.extra.STATUS");
                if (statusName != null) {

                    // Enum.valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        // Only an expansion error stops the spinner; other statuses leave the UI
                        // as it is.
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev58853.app253616.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.mivorio.dev58853.app253616.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Aligns the given playlist with what the service is playing and then makes it the service's
     * playlist. Nothing happens without a service or playlist; if the service holds a different
     * playlist, the method returns before handing over.
     */
    private void synchronizePlaylistToServiceState(Playlist playlist) {

        if (audioService == null || playlist == null) {

            return;
        }

        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            Playlist.prepare();

            // When the service's playlist matches the activity's, the index is kept as is and only
            // the shuffle order is copied; the index search below runs only for a non-matching but
            // same playlist.
            if (!servicePlaylist.matches(this.playlist)) {
                if (!servicePlaylist.isSamePlaylist(playlist)) {

                    return;
                }

                // Starts from the service's current index; it is trusted only if it is valid and
                // the item there is the service's current item. Otherwise the current item is
                // searched in the given playlist, first with indexOf and then by URI. Example:
                // service index 3 but its current item sits at position 5 here, giving i = 5.
                int i = servicePlaylist.getCurrentIndex();
                if (i == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(i), audioService.getCurrentItem())) {
                    AudioItem serviceItem = audioService.getCurrentItem();
                    if (serviceItem != null) {
                        i = playlist.indexOf(serviceItem);
                        if (i == -1) {
                            i = playlist.indexOfUri(serviceItem.uri);
                        }
                    } else {
                        // No current item in the service leaves i at -1, which isValidIndex
                        // rejects, so the playlist keeps its own index.
                        i = -1;
                    }
                }
                if (playlist.isValidIndex(i)) {
                    playlist.setCurrentIndex(i);
                }
            }
            // The shuffle order is taken from the service so next and previous follow the same
            // sequence as the running playback.
            playlist.shuffleOrder = audioService.getShuffleOrder();
        }

        // Reached when the service has no playlist or holds the same one; either way the given
        // playlist becomes the service's.
        audioService.setPlaylist(playlist);
        audioService.playerType = 1;
    }

    @Override
    protected void setContentView() {

        setContentView(R.layout.audio_main);
    }

    /**
     * Runs a new CacheSyncTask in place of one still running.
     */
    private void startCacheSync() {
        if (cacheSyncTask != null) {
            // cancel(true) lets the old task stop its loop early; its onPostExecute then skips the
            // list refresh because isCancelled is true.
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        // The task reads all state through this field, so it must be set before execute.
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /**
     * Synchronizes the cache state of the playlist items with the cache and player services.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        /**
         * Activity whose playlist and services are checked; the task holds it strongly until it
         * finishes.
         */
        Audio614712 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {

            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.audioCacheService != null) {

                // Connectivity is sampled once per run, so a change mid-run takes effect only on
                // the next sync.
                boolean wifiEnabled = ConnectivityChecker.isWifi();
                boolean networkAvailable = ConnectivityChecker.isConnected();

                if (activity.audioService != null) {
                    boolean isOurPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // AudioItem.empty() stands in when another playlist is playing, so no item
                    // here counts as the current item.
                    AudioItem currentItem = isOurPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    changed = false;
                    // The loop checks isCancelled on every step so a replaced or stopped task ends
                    // quickly.
                    for (int i = 0; i < count && !isCancelled(); ++i) {

                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {

                            continue;
                        }

                        String uri = item.uri;
                        boolean isCurrentItem = item.matches(currentItem);

                        if (activity.audioCacheService.hasItem(uri)) {

                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            // A flagged item keeps its cached flag only while wifi is on and its
                            // file is present in the cache directory; otherwise the flag is
                            // cleared.
                            if (cacheItem.cached) {

                                // The downloaded file may have been lost (cache cleared, storage removed, etc.)
                                if (!(wifiEnabled && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                    activity.audioCacheService.setItemFlag(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {

                                // A finished download without the flag gets the flag when its file
                                // is present on wifi; otherwise its status drops to NONE.
                                if (wifiEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {

                                    activity.audioCacheService.setItemFlag(uri, true);
                                } else {

                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheStatus.NONE);
                                }
                                changed = true;
                            }

                            CacheItem.CacheStatus status = cacheItem.status;

                            // Restart any downloads that should be running
                            if (networkAvailable && status == CacheItem.CacheStatus.QUEUED) {

                                if (item.isCacheable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.enqueueDownload(item.uri);
                                }
                            } else if ((status == CacheItem.CacheStatus.PLAYING ||
                                    status == CacheItem.CacheStatus.STREAMING) &&
                                    (!isOurPlaylist || !isCurrentItem)) {

                                // Restore inactive states
                                activity.audioCacheService.setItemStatus(uri, CacheItem.CacheStatus.STOPPED);
                                changed = true;
                            }
                        }

                        if (isOurPlaylist && isCurrentItem) {

                            // Update the status of the current item
                            CacheItem.CacheStatus newStatus;
                            // The current item's status mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused.
                            if (activity.audioService.isPlaying()) {

                                newStatus = activity.audioService.isStreaming() ? CacheItem.CacheStatus.STREAMING :
                                        CacheItem.CacheStatus.PLAYING;
                            } else if (activity.audioService.isPaused()) {

                                newStatus = CacheItem.CacheStatus.PAUSED;
                            } else {

                                // Neither playing nor paused leaves the stored status alone and
                                // skips the changed flag for this item.
                                continue;
                            }

                            activity.audioCacheService.setItemStatus(uri, newStatus);
                            changed = true;
                        }
                    }
                } else {

                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {

                            continue;
                        }

                        String uri = item.uri;
                        if (!activity.audioCacheService.hasItem(uri)) {

                            continue;
                        }

                        CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                        if (cacheItem.cached) {

                            // A flagged item whose file is present on wifi needs no change and
                            // skips the changed flag.
                            if (wifiEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {

                                continue;
                            }

                            activity.audioCacheService.setItemFlag(uri, false);
                        } else {

                            // Unflagged items are touched only in the DOWNLOADED state.
                            if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {

                                continue;
                            }

                            if (wifiEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {

                                activity.audioCacheService.setItemFlag(uri, true);
                            } else {

                                activity.audioCacheService.setItemStatus(uri, CacheItem.CacheStatus.NONE);
                            }
                        }

                        // Any item reaching this point had its flag or status rewritten.
                        changed = true;
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            // Autoboxed to Boolean; onPostExecute unboxes it.
            return changed;
        }

        @Override
        protected final void onPostExecute(Object result) {

            Boolean changed = (Boolean) result;

            // The list is rebound only for a run that was not cancelled and changed something.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {

                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * True only with a cache service, a non-empty file name, and an existing file of that name in
     * the service's cache directory.
     */
    private boolean isCachedFileAvailable(String fileName) {

        return audioCacheService != null && fileName != null && fileName.length() > 0 &&
                new File(audioCacheService.getCacheDirectory(), fileName).exists();
    }

    /**
     * Looks the view up lazily and skips the update if the layout has no such view.
     */
    private void setCurrentTimeText(String text) {

        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Selects the track in the playlist, hands the playlist to the service and sends a play intent
     * carrying the index. The adapter must hold an item at that index, and a service must be
     * connected, or nothing is started.
     */
    private void playTrack(int which) {

        if (playlist != null) {

            // The index is set before the hand-over so the service receives the playlist already
            // pointing at the chosen track.
            playlist.setCurrentIndex(which);
        }

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem selectedItem = adapter != null ? adapter.getItem(which) : null;

        if (selectedItem != null && audioService != null) {

            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
            audioService.setAutoStart(false);

            Intent serviceIntent = new Intent(audioService.getPlayAction(),
                    null, Audio614712.this, audioService.getClass());
            serviceIntent.putExtra("com.mivorio.dev58853.app253616.extra.TRACK_INDEX", which);
            startService(serviceIntent);

            // Dropping the cached view makes the next setTrackTitle look it up again.
            trackTitleView = null;

            // Binding here covers the case where the service connection was lost after playback
            // had been requested.
            if (!serviceBound) {

                bindRequested = true;
                bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its display name; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resId);
    }

    private static boolean isExternalStorageMounted() {

        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Checks, in order, external storage, a playlist, a valid index, a non-live-stream item and,
     * for a ringtone, a phone radio; the first failure shows a toast and stops. Only when all pass
     * does it start SetRingtoneService with the item, the playlist folder and the type.
     */
    private void setRingtoneFromItem(int which, int type) {

        // Check if we have storage
        if (!isExternalStorageMounted()) {

            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {

            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = playlist.isValidIndex(which) ? playlist.getItem(which) : null;
        if (item == null) {

            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (item.type.isLiveStream()) {

            Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                    getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {

            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        // The service does the actual work; its outcome comes back on the RINGTONE_SET or ERROR
        // broadcasts.
        Intent serviceIntent = new Intent(this, SetRingtoneService.class);
        serviceIntent.putExtra("com.mivorio.dev58853.app253616.SetRingtoneService.AUDIO_ITEM", item);
        serviceIntent.putExtra("com.mivorio.dev58853.app253616.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        serviceIntent.putExtra("com.mivorio.dev58853.app253616.SetRingtoneService.RINGTONE_TYPE", type);
        startService(serviceIntent);
    }

    /**
     * Remembers the request and track first, because the rationale dialog and the permission
     * result only receive a request code. requestCode is used as that request code, so
     * onRequestPermissionsResult can map it back to a sound type. With the permission already
     * granted, the sound is set at once and the pending state is cleared.
     */
    private void setRingtoneAfterPermission(int requestCode, int track) {

        pendingPermissionRequest = requestCode;
        pendingPermissionTrack = track;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int button) {
                                switch (button) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The field still holds requestCode here, so
                                        // onRequestPermissionsResult receives the same code.
                                        ActivityCompat.requestPermissions(Audio614712.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:

                                        // Declining, like cancelling, drops the pending request so
                                        // a later settings or permission result does not act on
                                        // it.
                                        pendingPermissionRequest = -1;
                                        pendingPermissionTrack = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {

                                pendingPermissionRequest = -1;
                                pendingPermissionTrack = -1;
                            }
                        }
                );
            } else {
                // No rationale is needed, so the system prompt is shown at once; its answer
                // arrives in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this,
                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        } else {

            // Request codes map one to one onto sound types; an unknown code does nothing but
            // still clears the pending state below.
            switch (requestCode) {
                case PERMISSION_REQUEST_SET_RINGTONE:
                    setRingtoneFromItem(track, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_REQUEST_SET_NOTIFICATION:
                    setRingtoneFromItem(track, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_REQUEST_SET_ALARM:
                    setRingtoneFromItem(track, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingPermissionRequest = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the button value it receives; the
     * back key or an outside touch goes to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {

        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Asks the playlist manager to load the saved playlist file if it is no older than
     * maxAgeMillis; the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylistWithMaxAge(long maxAgeMillis) {

        Intent serviceIntent = new Intent(
                "com.mivorio.dev58853.app253616.Audio614712.PlaylistManager.action.LOAD",
                null, this, Audio614712_PlaylistManager.class);

        serviceIntent.putExtra(
                "com.mivorio.dev58853.app253616.PlaylistManager.extra.FILENAME",
                "Audio614712_playlist.json");

        serviceIntent.putExtra(
                "com.mivorio.dev58853.app253616.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);

        startService(serviceIntent);
    }

    /**
     * Formats an item for sharing. Example: title "Song", album empty, artist "Band", year "1999"
     * gives "Song (Band, 1999)". With no title the URI is used alone. A null item gives the
     * listening_to text with an empty title.
     */
    private String buildNowPlayingText(AudioItem item) {
        String title = "";
        if (item != null) {

            String trackName = item.title;
            if (trackName != null && trackName.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean albumFound = album != null && album.length() > 0;
                boolean artistFound = artist != null && artist.length() > 0;
                boolean yearFound = year != null && year.length() > 0;
                StringBuilder sb = new StringBuilder();
                if (albumFound || artistFound || yearFound) {
                    // Title (Album, Artist, Year), leaving out missing parts

                    sb.append(trackName);
                    sb.append(" (");
                    if (albumFound) {
                        sb.append(album);
                        if (artistFound) {
                            sb.append(", ");
                            sb.append(artist);
                        }
                        if (yearFound) {
                            sb.append(", ");
                            sb.append(year);
                        }
                    } else if (artistFound) {
                        sb.append(artist);
                        if (yearFound) {
                            sb.append(", ");
                            sb.append(year);
                        }
                    } else {
                        if (yearFound) {
                            sb.append(year);
                        }
                    }

                    sb.append(")");
                    trackName = sb.toString();
                }

                title = trackName;

                // Remote items get their URI appended after a space so the shared text points at
                // the stream.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {

                    title = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, title);
    }

    /**
     * A null URI counts as not new, and so does the URI whose last lookup failed.
     */
    private boolean isNewHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Fills the track info fields for a live stream. Stats are compared by reference with
     * ListenerStats.empty(), so only real results add the song title, after two line separators,
     * and the status block. Artist, album and year are cleared so those dialog sections stay
     * hidden.
     */
    private void setStreamTrackInfo(AudioItem item, ListenerStats stats) {

        String trackStatus;
        if (stats != null && stats != ListenerStats.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            if (stats.getSongTitle().length() > 0) {

                trackInfoTitle = item.title + lineSeparator + lineSeparator + stats.getSongTitle();
            } else {

                trackInfoTitle = item.title;
            }

            // The status block is five lines: online or offline, current and unique listeners,
            // peak, maximum and bitrate.
            trackStatus = getString(stats.online != 0 ? R.string.metadata_status_online :
                            R.string.metadata_status_offline)
                    + lineSeparator
                    + getString(R.string.metadata_current_listeners,
                    stats.currentListeners, stats.uniqueListeners)
                    + lineSeparator
                    + getString(R.string.metadata_peak_listeners,
                    stats.peakListeners)
                    + lineSeparator
                    + getString(R.string.metadata_max_listeners,
                    stats.maxListeners)
                    + lineSeparator
                    + getString(R.string.metadata_bitrate,
                    stats.bitrate);
        } else {

            trackInfoTitle = item.title;
            trackStatus = "";
        }

        trackInfoShoutcast = trackStatus;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Ends a stream lookup: clears the task and pending item first, then on the handler's thread
     * replaces the progress dialog with the info dialog.
     */
    void showTrackInfo(final AudioItem item, final ListenerStats stats) {

        trackInfoTask = null;
        pendingItem = null;

        if (handler != null) {

            handler.post(new Runnable() {

                @Override
                public final void run() {

                    // removeDialog discards the managed progress dialog so a later request builds
                    // a fresh one.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setStreamTrackInfo(item, stats);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                }
            });
        }
    }

    /**
     * Reads the saved repeat mode, defaulting to OFF; a stored name that is not a RepeatMode
     * constant makes valueOf throw.
     */
    private Playlist.RepeatMode loadRepeatMode() {

        SharedPreferences prefs = getSharedPreferences(
                "com.mivorio.dev58853.app253616.SoundBoardActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            String mode = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            return Playlist.RepeatMode.valueOf(mode);
        }

        return null;
    }

    /**
     * Applies the mode to the service and the playlist, saves it, and shows the message when one
     * is given; the menu passes null, so only the repeat button shows a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {

        if (audioService != null) {

            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getSharedPreferences(
                "com.mivorio.dev58853.app253616.SoundBoardActivity", Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously, so the saved mode is in place before loadRepeatMode
                // next runs.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {

            if (message != null && message.length() > 0) {

                if (toast == null) {

                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }

                if (toast != null) {

                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    /**
     * The saved preference comes first; the playlist, then the service, then OFF are used only if
     * no preferences could be read.
     */
    private Playlist.RepeatMode getRepeatMode() {

        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null) {

            if (playlist != null) {

                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {

                repeatMode = audioService.getRepeatMode();
            } else {

                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {

        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null) {

            if (playlist != null) {

                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {

                shuffleMode = audioService.getShuffleMode();
            } else {

                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before onStart registers the receivers through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio614712_activity_title);

        recyclerView = findViewById(R.id.recycler);
        // The list's size does not depend on its content, so RecyclerView can skip full relayouts
        // on updates.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appLabelRes == -1) {
            appLabelRes = ThemeHelper.getThemeIndex(this);
        }

        boolean trackInfoRequested;

        // Restores the track info fields and flags; a saved pending item also counts as a track
        // info request so the playlist is reloaded at once.
        if (savedInstanceState != null) {
            trackInfoRequested = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoRequested;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                trackInfoRequested = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A saved status message is shown again immediately.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoRequested = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }

        // Cleared on each creation so no stale request starts track 0.
        startPlaybackPending = false;

        // Prepare playlist management
        if (!Audio614712_PlaylistManager.isLoading(this)) {
            // Only decided here when no load is running; otherwise the saved value or the branch
            // below sets it.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio614712_track_types,
                    R.array.Audio614712_track_files);

            if (playlistExpandable) {

                // Keeps the refresh item in the options menu for an expandable playlist.
                needRefreshAction = true;

                // Reload the playlist if it is more than a day old, or at once while track info is shown
                final long maxAgeMillis = !showingTrackInfo && !trackInfoRequested ?
                        1000L * 60L * 60L * 24L : 0L;
                loadPlaylistWithMaxAge(maxAgeMillis);
            } else {
                // A non-expandable playlist is built straight from the resource arrays, with the
                // saved modes and the class name as its id, and shown at once.
                Playlist.PlaylistBuilder playlistBuilder =
                        new Playlist.PlaylistBuilder(this);

                playlistBuilder.path =
                        "Audio614712/playlist_4";

                Playlist.PlaylistBuilder tracksBuilder = playlistBuilder.addTracks(this,
                        R.array.Audio614712_track_files,
                        R.array.Audio614712_track_titles,
                        R.array.Audio614712_track_descriptions,
                        R.array.Audio614712_track_types);

                tracksBuilder.origin = Playlist.PlaylistOrigin.MANUAL;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.id = getClass().getName();

                playlist = tracksBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // A playlist is still loading

            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio614712_track_types, R.array.Audio614712_track_files);
            }

            // Show the refresh spinner while the playlist is being expanded.
            if (Audio614712_PlaylistManager.isExpanding(this)) {

                showRefreshAction();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadAd(this, findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);

        // The rotation at creation is the baseline onPause compares against.
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {

            displayRotation = defaultDisplay.getRotation();
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {

        return "Soundboard";
    }

    @Override
    protected String getActivityTitleForAnalytics() {

        return getString(R.string.Audio614712_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {

        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {

        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {

        return false;
    }

    @Override
    protected boolean isParentReachable() {

        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {

        return true;
    }

    /**
     * Removes the share and refresh items when their features are off, and keeps a reference to
     * the refresh item so the spinner can be driven later.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.soundboard_list_options_menu, menu);

        if (shareActionEnabled) {

            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {

            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {

            refreshItem = menu.findItem(R.id.refresh);

            // A spinner requested before the menu existed is started now.
            if (progressActive) {

                showRefreshAction();
            }
        } else {

            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdLoader.loadAd(this, findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {

        // -1 means no colour, and the previous value is kept.
        if (color != -1) {

            toolbarColor = color;
        }
    }

    /**
     * Ticks the repeat submenu entry for the current mode, with the off entry as the default.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Check the repeat mode
        MenuItem item = menu.findItem(R.id.repeat_mode);
        if (item != null) {

            SubMenu menuRepeat = item.getSubMenu();
            if (menuRepeat != null) {

                Playlist.RepeatMode repeatMode = getRepeatMode();

                // Check a menu item based on the current repeat mode
                int itemId = R.id.repeat_mode_off;

                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                item = menuRepeat.findItem(itemId);
                if (item != null) {

                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // The scroll position is saved first because the expanded playlist replaces the list
            // and refreshPlaylistView restores the saved position.
            case R.id.refresh:
                saveScrollPosition();
                expandPlaylist();
                Analytics.trackEvent("Soundboard", "Refresh", "Audio614712");
                handled = true;
                break;

            // Repeat entries are handled only with a playlist; without one they fall through to
            // the superclass.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            // Prefers the service's current track, adding the URI for remote items; otherwise the
            // playlist's current item; with neither, the app name from the theme fills the
            // listening_to text.
            case R.id.share: {
                String trackTitle = "";
                if (audioService != null && audioService.hasCurrentTrack()) {

                    String audioTitle = audioService.getTrackTitle();
                    // A title equal to the no_track text is the service's placeholder and is not
                    // shared.
                    if (audioTitle != null && audioTitle.length() > 0 &&
                            !audioTitle.equals(getString(R.string.no_track))) {
                        trackTitle = getString(R.string.listening_to, audioTitle);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (trackTitle.length() > 0) {

                            trackTitle += " ";
                        }

                        trackTitle += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {

                    trackTitle = buildNowPlayingText(playlist.getCurrentItem());
                }

                String shareText = trackTitle.length() == 0 ?
                        getString(R.string.listening_to, ThemeHelper.getThemeName(this, appLabelRes)) : trackTitle;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            }

            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                break;
            }

            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                break;
            }

            // Counted as handled even without a service, so the superclass never sees it.
            case R.id.stop:
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(),
                            null, Audio614712.this, audioService.getClass());
                    startService(serviceIntent);
                }
                handled = true;
                break;

            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Each entry's item id is the track index and its group id is the action, so
     * onContextItemSelected can recover both.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int which) {

        if (playlist != null && playlist.isValidIndex(which)) {
            AudioItem item = playlist.getItem(which);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry needs both the feature switch and a phone radio.
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(CONTEXT_MENU_RINGTONE, which, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(CONTEXT_MENU_NOTIFICATION, which, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(CONTEXT_MENU_ALARM, which, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(CONTEXT_MENU_SHARE, which, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {

        int which = menuItem.getItemId();
        // An item id of -1 carries no track index and belongs to the superclass.
        if (which == -1) {

            return super.onContextItemSelected(menuItem);
        }

        int groupId = menuItem.getGroupId();
        switch (groupId) {
            // Only records the item and shows the progress dialog; onPrepareDialog then starts the
            // lookup.
            case CONTEXT_MENU_TRACK_INFO:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(which);
                    if (item != null) {

                        pendingItem = item;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;

            // Write-settings access is checked first; without it the user is sent to the system
            // settings, and onActivityResult resumes with the storage permission step.
            case CONTEXT_MENU_RINGTONE:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneAfterPermission(PERMISSION_REQUEST_SET_RINGTONE, which);
                    } else {
                        requestWriteSettings(PERMISSION_REQUEST_SET_RINGTONE, which);
                    }
                }
                break;

            case CONTEXT_MENU_NOTIFICATION:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneAfterPermission(PERMISSION_REQUEST_SET_NOTIFICATION, which);
                    } else {
                        requestWriteSettings(PERMISSION_REQUEST_SET_NOTIFICATION, which);
                    }
                }
                break;

            case CONTEXT_MENU_ALARM:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneAfterPermission(PERMISSION_REQUEST_SET_ALARM, which);
                    } else {
                        requestWriteSettings(PERMISSION_REQUEST_SET_ALARM, which);
                    }
                }
                break;

            case CONTEXT_MENU_SHARE:
                if (shareMenuEnabled) {

                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(which);
                        if (item != null) {
                            String trackText = buildNowPlayingText(item);
                            String shareText = trackText.length() == 0 ?
                                    getString(R.string.listening_to, ThemeHelper.getThemeName(this, appLabelRes)) :
                                    trackText;
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {

                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {

                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {

                        startActivity(intent);
                    }
                }
                break;

            // Downloads a cacheable, non-live item and plays it when done, through a PendingIntent
            // aimed at AudioService with the track index, player type, playlist id, manager
            // prefix, title, and a second PendingIntent that reloads the playlist file.
            case CONTEXT_MENU_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(which);
                    if (item != null && item.isCacheable() && !item.type.isLiveStream()) {

                        // Separate request codes from IdGenerator keep these PendingIntents from
                        // matching earlier ones, since PendingIntent matching ignores extras.
                        int requestCode = IdGenerator.nextId();
                        Playlist currentPlaylist = playlist;
                        String title = item.title;

                        // Intent that plays the track once it has been downloaded
                        Intent playIntent = new Intent("com.mivorio.dev58853.app253616.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev58853.app253616.extra.TRACK_INDEX", which);
                        playIntent.putExtra("com.mivorio.dev58853.app253616.extra.PLAYER_TYPE", 1);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev58853.app253616.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev58853.app253616.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio614712_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev58853.app253616.extra.TITLE", title);
                        }

                        Intent loadIntent = Audio614712_PlaylistManager.createLoadIntent(this,
                                "Audio614712_playlist.json");
                        playIntent.putExtra("com.mivorio.dev58853.app253616.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));

                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null) {

                            // A bound cache service is called directly; otherwise the same request
                            // goes to the service as a DOWNLOAD intent with autoplay.
                            if (audioCacheService != null) {

                                audioCacheService.downloadFile(item.uri, false, true, playPendingIntent);
                            } else {

                                Intent downloadIntent = new Intent(ACTION_DOWNLOAD,
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev58853.app253616.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.mivorio.dev58853.app253616.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev58853.app253616.extra.AUTOPLAY_INTENT",
                                        playPendingIntent);
                                startService(downloadIntent);
                            }

                            Analytics.trackEvent("Soundboard", "Play", "Audio614712");
                        } else {

                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Queues a download without playback, through the bound service or a start intent.
            case CONTEXT_MENU_DOWNLOAD:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(which);
                    if (item != null && item.isCacheable() && !item.type.isLiveStream()) {

                        if (audioCacheService == null) {
                            Intent serviceIntent = new Intent(ACTION_DOWNLOAD,
                                    null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.mivorio.dev58853.app253616.extra.FROM_URI", item.uri);
                            serviceIntent.putExtra("com.mivorio.dev58853.app253616.extra.AUTOPLAY", false);
                            startService(serviceIntent);
                        } else {

                            audioCacheService.enqueueDownload(item.uri);
                        }
                    }
                }
                break;

            // Needs the bound cache service; without it the request is dropped.
            case CONTEXT_MENU_STOP_DOWNLOADING:
                if (playlist != null && audioCacheService != null) {
                    AudioItem item = playlist.getItem(which);
                    if (item != null) {

                        audioCacheService.cancelDownload(item.uri);
                    }
                }
                break;

            case CONTEXT_MENU_PLAY:
            case CONTEXT_MENU_PLAY_ALTERNATE:
                playTrack(which);
                Analytics.trackEvent("Soundboard", "Play", "Audio614712");
                break;

            // Pause, stop and restart act only when the service plays this playlist and the chosen
            // row is its current track.
            case CONTEXT_MENU_PAUSE:
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(which)) {

                        audioService.playerType = 1;
                        audioService.setAutoStart(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;

            case CONTEXT_MENU_STOP:
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(which)) {

                        audioService.playerType = 1;
                        audioService.setAutoStart(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;

            // The restart resets the saved progress to 0 for the current track; for any other
            // track only the progress is reset, and only with a bound cache service.
            case CONTEXT_MENU_RESTART:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(which)) {

                        audioService.playerType = 1;
                        audioService.setAutoStart(false);
                        audioService.restartTrack();
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(which), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {

                        audioCacheService.setItemProgress(playlist.getUri(which), 0);
                        changed = true;
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case CONTEXT_MENU_DELETE_FROM_CACHE:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(which);
                    if (item != null) {

                        if (audioCacheService == null) {
                            Intent deleteIntent = new Intent(ACTION_DELETE,
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev58853.app253616.extra.FROM_URI", item.uri);
                            startService(deleteIntent);
                        } else {

                            audioCacheService.deleteCachedFile(item.uri);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(menuItem);
        }

        // Every handled group reports true, even when a check inside it stopped the action.
        return true;
    }

    @Override
    public final void playItem(int which) {

        // A negative index from the adapter means no track and is ignored.
        if (which < 0) {

            return;
        }

        playTrack(which);
        Analytics.trackEvent("Soundboard", "Play", "Audio614712");
    }

    /**
     * Stores the pending action, then asks the user to open the system screen that grants
     * write-settings access; the outcome is checked in onActivityResult under
     * WRITE_SETTINGS_REQUEST_CODE.
     */
    private void requestWriteSettings(final int requestCode, final int track) {

        pendingPermissionRequest = requestCode;
        pendingPermissionTrack = track;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int button) {

                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev58853.app253616"));
                                startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:

                                pendingPermissionRequest = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {

                        pendingPermissionRequest = -1;
                        pendingPermissionTrack = -1;
                    }
                }
        );
    }

    /**
     * Builds the managed dialogs: the track info dialog, whose content onPrepareDialog fills in,
     * and the indeterminate progress dialog shown during a lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll offset.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int button) {

                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {

                                showingTrackInfo = false;
                            }
                        });

                dialog = builder.create();

                break;

            // Cancelling the progress dialog cancels the running lookup, so no info dialog
            // follows.
            case DIALOG_GETTING_TRACK_INFO: {

                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface unused) {

                        if (trackInfoTask != null) {

                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;

                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });

                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * For the info dialog, fills each section from the stored fields and hides a section whose
     * field is null or empty. For the progress dialog, starts the lookup that matches the pending
     * item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {

                TextView titleTextView = trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {

                    String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle : getString(R.string.track_has_no_title);
                    titleTextView.setText(title);
                }

                // Artist
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView textView = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {

                    if (artistHeading != null) {

                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {

                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {

                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {

                        artistLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Album
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {

                    if (albumHeading != null) {

                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {

                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {

                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {

                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                // Year
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                textView = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {

                    if (yearHeading != null) {

                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {

                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {

                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {

                        yearLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Shoutcast
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {

                    if (shoutcastHeading != null) {

                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {

                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {

                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {

                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Description
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionTextView = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {

                    if (descriptionHeading != null) {

                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {

                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);

                        // Restore the saved scroll position
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the new text has been laid
                            // out; scrolling earlier would be clamped to the old height.
                            scrollView.post(new Runnable() {

                                @Override
                                public final void run() {

                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {

                        descriptionHeading.setVisibility(View.GONE);
                    }

                    if (descriptionLine != null) {

                        descriptionLine.setVisibility(View.GONE);
                    }

                    if (descriptionTextView != null) {

                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Live streams get a remote stats lookup unless the last lookup for this URI failed;
            // other items use an asset or local file task, and all paths end by showing the info
            // dialog.
            final AudioItem item = this.pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        this.pendingItem = item;
                        TrackInfoCallback streamCallback = new TrackInfoCallback() {

                            @Override
                            public final void onTaskComplete(AudioItem result, TrackInfo info, ListenerStats stats) {

                                // A successful lookup clears the failure marker; an empty one
                                // records this URI so the next request shows the dialog at once
                                // without querying.
                                if (stats != null && stats != ListenerStats.empty()) {
                                    lastBadHtml = null;
                                } else {
                                    lastBadHtml = item.uri;
                                }

                                showTrackInfo(item, stats);
                            }
                        };
                        RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(streamCallback);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{item.uri});
                        return;
                    }

                    // A known failing stream skips the network and shows only the item's own title
                    // and description.
                    showTrackInfo(item, ListenerStats.empty());
                    return;
                }

                this.pendingItem = item;
                TrackInfoCallback callback = new TrackInfoCallback() {

                    @Override
                    public final void onTaskComplete(AudioItem result, final TrackInfo info,
                                                     ListenerStats stats) {

                        // The task and pending item are cleared at completion so
                        // onSaveInstanceState does not save a finished request.
                        trackInfoTask = null;
                        pendingItem = null;
                        if (handler != null) {

                            handler.post(new Runnable() {

                                @Override
                                public final void run() {

                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    String trackTitle;
                                    String artist = "";
                                    String album = "";
                                    String year = "";

                                    // Metadata from the task wins; without it only the item's own
                                    // title is shown, with empty artist, album and year.
                                    if (info != null) {

                                        trackTitle = info.title;
                                        artist = info.artist != null ? info.artist : "";
                                        album = info.album != null ? info.album : "";
                                        year = info.year != null ? info.year : "";
                                    } else {

                                        trackTitle = item.title;
                                    }

                                    trackInfoTitle = trackTitle;
                                    trackInfoArtist = artist;
                                    trackInfoAlbum = album;
                                    trackInfoYear = year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                    }
                };

                // Asset files are read through an AssetFileDescriptor under the playlist folder,
                // for example folder "sounds" and URI "a.mp3" give "sounds/a.mp3".
                if (item.isAsset()) {

                    AssetInfoTask assetTask = new AssetInfoTask(callback);
                    trackInfoTask = assetTask;

                    try {
                        String filename = item.uri;
                        // A playlist still loading after a recreation gives no folder.
                        String folder = playlist != null ? playlist.folder : null;
                        if (folder != null && !"".equals(folder)) {

                            filename = folder + "/" + filename;
                        }
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();

                        trackInfoTask = null;
                        this.pendingItem = null;
                        if (handler != null) {

                            handler.post(new Runnable() {

                                @Override
                                public final void run() {

                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    trackInfoTitle = item.title;
                                    trackInfoArtist = "";
                                    trackInfoAlbum = "";
                                    trackInfoYear = "";
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                        return;
                    }
                }

                // Remaining items are read by URI in a LocalTrackInfoTask.
                LocalTrackInfoTask localTask = new LocalTrackInfoTask(callback);
                trackInfoTask = localTask;
                localTask.execute(new String[]{item.uri});
                return;
            }

            // No pending item means nothing to fetch, so the progress dialog is just removed.
            if (handler != null) {

                handler.post(new Runnable() {

                    @Override
                    public final void run() {

                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // On return to an expandable playlist: an EXPANDED status triggers another expansion, and
        // a SAVED status reloads the file if it is under a day old.
        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus status = Audio614712_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistWithMaxAge(1000L * 60L * 60L * 24L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * The playlist goes to the manager through its static current playlist while the intent
     * carries only the file name, so it is set before the service starts.
     */
    private void savePlaylist() {

        Intent serviceIntent = new Intent(
                "com.mivorio.dev58853.app253616.Audio614712.PlaylistManager.action.SAVE",
                null, this, Audio614712_PlaylistManager.class);

        serviceIntent.putExtra(
                "com.mivorio.dev58853.app253616.PlaylistManager.extra.FILENAME",
                "Audio614712_playlist.json");

        Audio614712_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }

    /**
     * Scrolls the list to the saved position.
     */
    private void restoreScrollPosition() {

        // getPreferences is private to this activity; with no saved value the list goes to
        // position 0.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {

                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Creates the adapter on first use and later only swaps its playlist, then restores the
     * scroll, resyncs the cache and starts pending playback.
     */
    private void refreshPlaylistView() {

        if (recyclerView == null) {

            return;
        }

        if (recyclerView.getAdapter() == null) {

            AudioListAdapter adapter =
                    new AudioListAdapter(this, this, this, playlist,
                            R.layout.audio_list_row_audio614712);
            recyclerView.setAdapter(adapter);
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {

                adapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();
        startCacheSync();

        // Start any pending playback once the playlist and the service are available
        if (playlist != null && audioService != null) {
            // Pending playback starts only when both playlist and service exist; otherwise it
            // waits for onServiceConnected.
            if (autoPlayTrack >= 0) {

                boolean isOurPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Reads as isStopped() || (isPaused() && !isOurPlaylist). Otherwise the request is
                // dropped, so a track already playing is not restarted.
                if (audioService.isStopped() || audioService.isPaused() && !isOurPlaylist) {

                    playTrack(autoPlayTrack);
                }

                // Cleared even when the request was dropped, so it never fires later.
                autoPlayTrack = -1;
            } else if (startPlaybackPending) {

                boolean isOurPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isOurPlaylist) {

                    playTrack(0);
                }
            } else {

                // With nothing pending the method ends here.
                return;
            }

            startPlaybackPending = false;
        }
    }

    /**
     * Stores the first fully visible row; when none is fully visible, NO_POSITION is stored as 0.
     */
    private void saveScrollPosition() {

        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {

                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service holds the same playlist, whichever track it plays.
     */
    private boolean isPlayingOurPlaylist() {

        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void setTrackTitle(String title) {
        // Stored even when no view is found, so it can still be saved and restored.
        statusText = title;
        if (trackTitleView == null) {

            trackTitleView = findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {

            trackTitleView.setText(title);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Looked up on each start because onStop clears it.
        seekBar = findViewById(R.id.seekbar);

        playerMode = PodcastPreferences.getPlayerMode(this);

        // Binds with the START action and player type 1; bindRequested prevents a second bind
        // while the first is still connecting.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent startIntent = new Intent(
                    "com.mivorio.dev58853.app253616.soundboard.action.START", null,
                    this, SoundboardService.class);

            startIntent.putExtra(
                    "com.mivorio.dev58853.app253616.extra.PLAYER_TYPE",
                    1);

            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound) {
            // The return value is used, so a failed bind leaves cacheBound false and the next
            // onStart retries.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only if not already held, which keeps one registration per
        // receiver between onStart and onStop.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(ACTION_STATE_CHANGED);
            filter.addAction("com.mivorio.dev58853.app253616.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction(ACTION_POSITION_CHANGED);
            filter.addAction("com.mivorio.dev58853.app253616.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev58853.app253616.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev58853.app253616.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev58853.app253616.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev58853.app253616.Audio614712.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev58853.app253616.Audio614712.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev58853.app253616.Audio614712.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev58853.app253616.Audio614712.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev58853.app253616.Audio614712.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // A configuration change keeps playback going; any other destruction stops it.
        if (audioService != null && !activityRetained && audioService.isPlaying()) {
            Intent serviceIntent = new Intent(audioService.getStopAction(),
                    null, Audio614712.this, audioService.getClass());
            startService(serviceIntent);
        }

        // A running lookup is cancelled so its callback does not touch a destroyed activity.
        if (trackInfoTask != null) {

            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        if (view == null) {

            return;
        }

        int id = view.getId();
        // Play hands over the playlist and resumes at its current index, or index 0 without a
        // playlist.
        if (id == R.id.play) {

            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 1;

                Intent serviceIntent = new Intent(audioService.getPlayAction(),
                        null, Audio614712.this, audioService.getClass());
                serviceIntent.putExtra("com.mivorio.dev58853.app253616.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                serviceIntent.putExtra("com.mivorio.dev58853.app253616.extra.PLAYER_TYPE", 1);
                startService(serviceIntent);

                Analytics.trackEvent("Soundboard", "Play", "Audio614712");
            }
        } else if (id == R.id.pause) {

            if (audioService != null) {
                Intent serviceIntent = new Intent(audioService.getPauseAction(),
                        null, Audio614712.this, audioService.getClass());
                startService(serviceIntent);
            }
        } else if (id == R.id.stop) {

            if (audioService != null) {
                Intent serviceIntent = new Intent(audioService.getStopAction(),
                        null, Audio614712.this, audioService.getClass());
                startService(serviceIntent);
            }
        } else if (id == R.id.prev) {

            // When the service plays this playlist, previous and next go through the service;
            // otherwise only the playlist's own index moves and the list is redrawn.
            if (isPlayingOurPlaylist()) {
                Intent serviceIntent = new Intent(audioService.getPreviousAction(),
                        null, Audio614712.this, audioService.getClass());
                startService(serviceIntent);
            } else if (playlist != null) {
                playlist.previous();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {

            if (isPlayingOurPlaylist()) {
                Intent serviceIntent = new Intent(audioService.getNextAction(),
                        null, Audio614712.this, audioService.getClass());
                startService(serviceIntent);
            } else if (playlist != null) {
                playlist.next(Playlist.TrackAdvance.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {

            String message;
            Playlist.ShuffleMode shuffleMode;

            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                message = getString(R.string.audio_shuffle_is_on);
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                message = getString(R.string.audio_shuffle_is_off);
            }
        } else if (id == R.id.indicator_repeat) {

            // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing the
            // new mode as a toast.
            Playlist.RepeatMode repeatMode = getRepeatMode();

            String message;
            switch (repeatMode) {
                case OFF:
                    message = getString(R.string.repeating_current_song);
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, message);
                    break;
                case ONE_TRACK:
                    message = getString(R.string.repeating_all_songs);
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, message);
                    break;
                case ALL_TRACKS:
                    message = getString(R.string.repeat_is_off);
                    setRepeatMode(Playlist.RepeatMode.OFF, message);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is saved on stop unless a save is already running.
        if (playlistExpandable && !Audio614712_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds when either flag is set, which covers a bind still in progress; both flags are
        // cleared so onStart binds again.
        if (serviceBound || bindRequested) {

            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // View references are dropped so the next onStart and setTrackTitle look them up again.
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    /**
     * Asks the playlist manager to expand the playlist and shows the refresh progress.
     */
    private void expandPlaylist() {
        // Passes the playlist manager a base playlist with path, modes and id through its static
        // field, plus the resource arrays to expand it from. The save flag makes the manager write
        // the file after expanding, and the result comes back as PLAYLIST_EXPANDED.
        Intent serviceIntent = new Intent(
                "com.mivorio.dev58853.app253616.Audio614712.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio614712_PlaylistManager.class);

        Playlist.PlaylistBuilder playlistBuilder =
                new Playlist.PlaylistBuilder(this);
        playlistBuilder.path =
                "Audio614712/playlist_4";

        playlistBuilder.origin = Playlist.PlaylistOrigin.MANUAL;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.id = getClass().getName();

        Audio614712_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

        serviceIntent.putExtra("com.mivorio.dev58853.app253616.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio614712_track_files);
        serviceIntent.putExtra("com.mivorio.dev58853.app253616.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio614712_track_titles);
        serviceIntent.putExtra("com.mivorio.dev58853.app253616.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio614712_track_descriptions);
        serviceIntent.putExtra("com.mivorio.dev58853.app253616.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio614712_track_types);
        serviceIntent.putExtra("com.mivorio.dev58853.app253616.PlaylistManager.extra.FILENAME",
                "Audio614712_playlist.json");
        serviceIntent.putExtra("com.mivorio.dev58853.app253616.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(serviceIntent);
        showRefreshAction();
    }

    /**
     * Show an animated progress bar, or remember to do so once the menu exists
     */
    private void showRefreshAction() {
        // Without a menu item progressActive stays true, so onCreateOptionsMenu starts the spinner
        // once the menu exists.
        boolean needFlag = true;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            needFlag = false;
        }

        progressActive = needFlag;
    }

    /**
     * Hide any animated progress bar
     */
    private void hideRefreshAction() {

        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }

        progressActive = false;
    }

    private boolean canWriteSettings() {

        // Before API 23 (M) there is no write-settings grant, so access counts as given.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The bundle carries the pending lookup, the failed stream URI, dialog content and scroll,
        // spinner and menu flags, and the status text, all read back in onCreate.
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {

            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {

            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {

                // Read from the live view so the restored dialog opens at the same scroll point.
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressActive);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stop playback unless the pause is caused by a rotation of the screen.
        if (audioService != null && audioService.isPlaying()) {
            Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            if (defaultDisplay != null) {
                // An unchanged rotation means a real pause and playback stops. Example: created at
                // ROTATION_0 and paused at ROTATION_90 keeps playing.
                int rotation = defaultDisplay.getRotation();
                if (displayRotation == rotation) {

                    Intent serviceIntent = new Intent(audioService.getStopAction(),
                            null, Audio614712.this, audioService.getClass());
                    startService(serviceIntent);
                }
            }
        }

        saveScrollPosition();
        // Cleared here so only a configuration change that follows this pause keeps playback alive
        // in onDestroy.
        activityRetained = false;
    }

    @Override
    protected void onUserLeaveHint() {
        // Leaving by user action, such as the home key, stops playback unless the activity is
        // being kept for a configuration change.
        if (audioService != null && !activityRetained && audioService.isPlaying()) {
            Intent serviceIntent = new Intent(audioService.getStopAction(),
                    null, Audio614712.this, audioService.getClass());
            startService(serviceIntent);
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        // Marks this stop as part of a configuration change for onDestroy and onUserLeaveHint.
        activityRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only a granted first result runs the stored track; the pending state is cleared
        // afterwards either way.
        switch (requestCode) {
            case PERMISSION_REQUEST_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setRingtoneFromItem(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case PERMISSION_REQUEST_SET_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setRingtoneFromItem(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case PERMISSION_REQUEST_SET_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setRingtoneFromItem(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:

                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionRequest = -1;
        pendingPermissionTrack = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // After the settings screen, access is checked again; with access and a complete pending
        // request the action resumes with the storage permission step.
        if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
            if (canWriteSettings()) {

                if (pendingPermissionRequest != -1 && pendingPermissionTrack != -1) {

                    // Continue with the selection made before the settings screen
                    setRingtoneAfterPermission(pendingPermissionRequest, pendingPermissionTrack);
                }
            } else {

                pendingPermissionRequest = -1;
                pendingPermissionTrack = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        // A missing TelephonyManager is treated as having a phone radio; only PHONE_TYPE_NONE
        // counts as none.
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Intent action used to enqueue downloads to the cache.
     */
    private static final String ACTION_DOWNLOAD =
            "com.mivorio.dev58853.app253616.AudioCache.action.DOWNLOAD";

    /**
     * Intent action used to delete downloaded files.
     */
    private static final String ACTION_DELETE =
            "com.mivorio.dev58853.app253616.AudioCache.action.DELETE";

    /**
     * Dialog ids for showDialog, onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    private static final int DIALOG_TRACK_INFO = 2;

    /**
     * Context menu group ids; the item id of each entry holds the track index instead.
     */
    private static final int CONTEXT_MENU_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_SHARE = 4;
    private static final int CONTEXT_MENU_RINGTONE = 1;
    private static final int CONTEXT_MENU_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_ALARM = 3;
    private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_STOP_DOWNLOADING = 13;
    private static final int CONTEXT_MENU_PLAY = 14;
    private static final int CONTEXT_MENU_PLAY_ALTERNATE = 15;
    private static final int CONTEXT_MENU_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_RESTART = 18;
    private static final int CONTEXT_MENU_DELETE_FROM_CACHE = 19;

    /**
     * Request codes for the storage permission and the pending action; onRequestPermissionsResult
     * and setRingtoneAfterPermission switch on them.
     */
    private static final int PERMISSION_REQUEST_SET_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_SET_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_SET_ALARM = 3;

    /**
     * Request code used to recognise the write-settings screen's result in onActivityResult.
     */
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

}
