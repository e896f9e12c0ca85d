/*
 * Runs playlist load, expand and save requests one at a time on a background worker, chosen by the
 * action of each incoming intent. Each step records its progress through setStatus, both in a
 * volatile field and in private shared preferences under the key "STATUS", so other components can
 * poll it through readStatus and the is* helpers. Outcomes go out as local broadcasts that carry
 * the filename, the playlist id or the status name. The last loaded or expanded playlist sits in a
 * static field that expand reads and replaces and save writes out. Cancel requests are caught in
 * onStartCommand and set flags that the worker checks after loading or building.
 */
package com.mivorio.dev58853.app253616;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio614712_PlaylistManager extends IntentService {
    /**
     * Written by the worker thread and read in onDestroy on the main thread, hence volatile;
     * broadcastError and the not-loaded broadcast send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only ever set to true, in onStartCommand, so once a cancel arrives every later load or
     * expand handled by this instance reports as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Holds the file object of the latest load or save so that onStartCommand and onDestroy can
     * mark it cancelled from the main thread.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    /**
     * Static, so it is shared by every instance of this service and outlives each one; it is not
     * volatile.
     */
    private static Playlist currentPlaylist = null;
    private LocalBroadcastManager broadcastManager;

    private static final String PREFERENCES_NAME = "com.mivorio.dev58853.app253616.Audio614712.PlaylistManager";
    private static final String EXTRA_PREFIX = "com.mivorio.dev58853.app253616.PlaylistManager.";

    /**
     * Actions and broadcasts use getActionPrefix(), which differs from EXTRA_PREFIX, so senders
     * and receivers must use these exact constants and not build the strings themselves.
     */
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";

    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

    private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

    public Audio614712_PlaylistManager() {
        super("Audio614712_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age is read.
     * A load intent without this extra falls back to 86400000 ms (one day) instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(Audio614712_PlaylistManager.ACTION_LOAD, null, context, Audio614712_PlaylistManager.class);
        intent.putExtra(Audio614712_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Audio614712_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns a playlist only when the file loads and is fresh enough, after setting FRESH. In
     * every other case it returns null, and the status says why, except on a cancel, where the
     * caller decides.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null) {
            try {
                // The clock is read before the load starts, so the file's age is measured against
                // the time of the request.
                long now = System.currentTimeMillis();
                playlistFile.load(this, filename);
                if (playlistFile.isCancelled() || playlistFile.isFailed()) {
                    // A file that holds no playlist is an error; the caller reports a cancel.
                    if (playlistFile.isFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }
                long fileAgeMillisecs = now - playlistFile.timestamp;
                // Example: maxAge 86,400,000 and timestamp = now − 90,000,000 gives age
                // 90,000,000, which is over the limit, so the result is STALE and null. A negative
                // age (timestamp in the future) is also treated as stale.
                if (maxAgeMillisecs > 0 && (fileAgeMillisecs < 0 || fileAgeMillisecs > maxAgeMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    // The playlist is read only after the age check passes, and AudioService hears
                    // of it before the caller broadcasts.
                    playlist = playlistFile.read(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Works from any component with a ContextWrapper, because it reads the same named preferences.
     * It returns UNKNOWN when no status was ever stored. Stored values come from name(), so
     * valueOf maps them back to the same constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            if (sharedPreferences.contains("STATUS")) {
                String statusString = sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                result = PlaylistStatus.valueOf(statusString);
            }
        }
        return result;
    }

    public static String getActionPrefix() {
        return "com.mivorio.dev58853.app253616.Audio614712.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename goes straight to ERROR_SAVING and an error
     * broadcast. Otherwise the status moves SAVING → SAVED with a saved broadcast, or to
     * ERROR_SAVING on an IOException.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the shared file object, so a later cancel or onDestroy acts on this save
            // and not on an earlier load.
            playlistFile = new Playlist.PlaylistFile(playlist);
            if (playlistFile != null) {
                try {
                    playlistFile.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Keeps the field and the stored value in step; broadcastError reads the field, so setStatus
     * must run before it.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        persistStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(Audio614712_PlaylistManager.EXTRA_FILENAME, filename);
        // LocalBroadcastManager delivers only within this app's process.
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void persistStatus(String key, PlaylistStatus status) {
        SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so once setStatus returns, readStatus in another
                // component sees the new value. The cost is blocking the worker thread until the
                // write finishes.
                editor.commit();
            }
        }
    }

    /**
     * The status name lets receivers tell apart the failure kinds (loading, saving, expanding,
     * cancelled). The filename and id extras are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            broadcastIntent.putExtra(Audio614712_PlaylistManager.EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(Audio614712_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These read the last recorded status, not whether the service is running, so a stored value
     * stays until the next setStatus.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        // EXPANDING counts as loading here and as saving in isSaving.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any broadcast; onCreate runs before onStartCommand and
        // onHandleIntent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // An in-progress load or save is marked cancelled unless the status is SAVING, so a save
        // under way is not interrupted. A pending or running builder is cancelled either way.
        if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isLoading() || playlistFile.isSaving())) {
            playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist;
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is recorded before the filename is checked, so a bad request passes
                // briefly through LOADING before ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked before the result, so a playlist that loaded just
                    // before a cancel is discarded and currentPlaylist keeps its old value.
                    if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before the broadcast, so receivers that call getCurrentPlaylist
                            // see the new playlist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(Audio614712_PlaylistManager.EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(Audio614712_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // Covers STALE, NOT_FOUND and ERROR_LOADING; the receiver tells them apart
                        // by the status extra.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(Audio614712_PlaylistManager.EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist oldPlaylist = getCurrentPlaylist();
                // Expanding needs a playlist loaded or expanded earlier, since the new one keeps
                // its id and title.
                if (oldPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    final String oldPlaylistId = oldPlaylist.id;
                    // Each of the four ids must name a string-array resource; the arrays are
                    // passed side by side to withEntries.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(Audio614712_PlaylistManager.EXTRA_FILENAME);
                    // A missing (null) filename passes this check, and savePlaylist then rejects
                    // it with ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(filename)
                            && intent.getBooleanExtra(Audio614712_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false));
                    // A cancel that arrived before building starts skips the build; the playlist
                    // stays null and the later null check is skipped because cancelled is set.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        playlist = null;
                    } else if (oldPlaylist == null) {
                        playlist = null;
                    } else {
                        Resources resources = this.getResources();
                        if (resources == null) {
                            playlist = null;
                        } else {
                            // The builder is stored in the field first, so a cancel from the main
                            // thread can reach it while withEntries and build run.
                            playlistExpander = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.title);
                            if (playlistExpander == null) {
                                playlist = null;
                            } else {
                                String[] audioFiles = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // Folder, path, description and options are copied from the old
                                // playlist; only the entries come from the resources.
                                this.playlistExpander.folder = oldPlaylist.folder;
                                this.playlistExpander.path = oldPlaylist.path;
                                this.playlistExpander.description = oldPlaylist.description;
                                this.playlistExpander.options = oldPlaylist.options;
                                playlist = this.playlistExpander.withEntries(audioFiles, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancel during the build wins over whatever build returned.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    } else if (playlist == null && !cancelled) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is given the expanded playlist, before currentPlaylist is
                        // replaced by it.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast, so receivers and a later save see the
                            // expanded playlist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(Audio614712_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // The save runs after the expanded broadcast, moving the status on from
                        // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever the static current playlist holds, that is the last successful
                // load or expand, which may come from another instance.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Stops the service, which triggers onDestroy and its own cancel of any active
                // file or builder.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
