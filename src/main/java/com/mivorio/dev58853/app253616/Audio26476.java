/*
 * Shows a list of audio tracks and plays them through a bound player service, with a bound cache
 * service for downloads. For an expandable playlist, Audio26476_PlaylistManager loads, expands and
 * saves it as JSON and reports back through local broadcasts to PlaylistManagerReceiver; otherwise
 * the playlist is built straight from resource arrays. Buttons, the options menu and the per-track
 * context menu become intents to those services, and AudioServiceReceiver keeps rows, seek bar and
 * status text current. Setting a sound as ringtone, notification or alarm goes through a
 * permission flow whose pending request lives in fields. CacheSyncTask matches cache entries
 * against files on disk in the background.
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
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio26476 extends MivorioActivity implements View.OnClickListener,
        AudioListAdapter.TrackClickListener, AudioListAdapter.TrackContextMenuListener {
    /**
     * Managed dialog ids for showDialog and removeDialog. onCreateDialog builds each dialog once,
     * and onPrepareDialog fills it each time it is shown.
     */
    private static final int TRACK_INFO_DLG_ID = 2;

    private static final int SHOW_PLEASE_WAIT_DLG_ID = 3;

    /**
     * Request code for the system write-settings screen. onActivityResult matches on it to resume
     * a pending ringtone request.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    private static boolean autoPlayEnabled = true;

    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Last text put in the track title view. onSaveInstanceState stores it and onCreate shows it
     * again after recreation.
     */
    private String statusText;

    private AudioService audioService;

    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Set from the return value of bindService in onStart. Cleared on disconnect and in onStop, so
     * the next onStart binds again.
     */
    private boolean cacheServiceBound;

    private AudioCacheService audioCacheService;

    private SetRingtoneReceiver setRingtoneReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;

    private LocalBroadcastManager broadcastManager;

    /**
     * Only one sync runs at a time: startCacheSync cancels the previous task before it starts a
     * new one, and onStop cancels it too.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * The inflated track-info layout. onPrepareDialog fills it, and onSaveInstanceState reads its
     * scroll position.
     */
    private View trackInfoView;

    /**
     * Vertical scroll offset of the track-info scroll view. It is saved across recreation and
     * applied again after layout.
     */
    int trackInfoScrollY;

    /**
     * Track-info texts are written by fillTrackInfo and read by onPrepareDialog. An empty or null
     * value hides that section's heading, line and text.
     */
    String trackInfoTitle;

    String trackInfoAlbum;

    String trackInfoArtist;

    String trackInfoYear;

    String trackInfoShoutcast;

    String trackInfoDescription;

    /**
     * Track whose details are being fetched. It is non-null from the context-menu request until
     * showTrackInfo or a cancel clears it, and it is saved as a parcelable so the lookup restarts
     * after recreation.
     */
    AudioItem pendingItem;

    /**
     * The running lookup task, so the please-wait dialog's cancel listener and onDestroy can
     * cancel it.
     */
    BackgroundTask trackInfoTask;

    /**
     * Compared by isNewErrorHtml. It is restored from and saved to instance state under the same
     * key.
     */
    volatile String lastErrorHtml;

    /**
     * True when the track resources describe a playlist the manager must expand. This enables JSON
     * load and save, the refresh menu item and reloading in onRestart.
     */
    private boolean playlistExpandable;

    private boolean autoPlayPending;

    /**
     * Set in onRetainCustomNonConfigurationInstance, which runs before onDestroy on a
     * configuration change. onDestroy and onUserLeaveHint then leave playback running; onPause
     * sets it back to false.
     */
    private boolean configurationChanging;

    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    private MenuItem refreshMenuItem;

    /**
     * Remembers that refresh progress was requested before the refresh menu item existed, so
     * onCreateOptionsMenu can show it once the menu is built.
     */
    private boolean progressWhenReady;

    /**
     * Whether the options menu keeps the refresh item. It follows playlistExpandable.
     */
    private boolean refreshNeeded;

    /**
     * True while the track-info dialog is visible. The OK and cancel listeners clear it, and it
     * decides whether onPrepareDialog fills the view.
     */
    boolean trackInfoShowing;

    private Playlist playlist;

    private AudioCacheInterface pendingLoader;

    private SeekBar seekBar;

    private TextView currentTimeView;

    private TextView trackTitleView;

    private int toolbarColor;

    /**
     * Theme index used to label shared text. -1 means it has not been resolved yet; onCreate
     * resolves it.
     */
    int appLabelRes = -1;

    // Requested action and item associated with a permissions request
    private int pendingRequestCode = -1;

    /**
     * A track index taken from the context menu item id, or -1 when nothing is pending. The
     * request code is 1, 2 or 3 for ringtone, notification or alarm.
     */
    private int pendingItemId = -1;

    private PlayerMode playerMode = PlayerMode.STREAM;

    /**
     * One Toast is reused, so repeated repeat-mode changes replace the shown text instead of
     * queueing new toasts.
     */
    private Toast toast = null;

    private int cachedPosition = -536870913;

    private int cachedDuration = -536870913;

    /**
     * serviceBound is true after onServiceConnected. serviceBinding is true from bindService until
     * onStop, so onStart and playTrack do not bind twice while a connection is pending.
     */
    private boolean serviceBound = false;

    private boolean serviceBinding = false;

    /**
     * Flags that decide which entries onCreateTrackContextMenu adds. onContextItemSelected checks
     * them again before it acts.
     */
    private boolean ringtoneMenuEnabled = true;

    private boolean notificationMenuEnabled = true;

    private boolean alarmMenuEnabled = true;

    private boolean shareMenuEnabled = true;

    private boolean shareActionVisible = true;

    private boolean timeBlinkVisible = false;

    /**
     * Created when the activity is constructed, so posted work runs on the main thread. Background
     * lookup callbacks rely on this to touch dialogs.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation seen in onCreate. onPause compares it with the current rotation to tell a
     * rotation apart from leaving the screen.
     */
    private int lastRotation = -1;

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none. It is consumed
     * once, either when the adapter is set up with a connected service or when the service
     * connects.
     */
    private int pendingAutoPlayTrack = -1;

    private ServiceConnection playerConnection = new ServiceConnection() {
        // Takes the service object from the LocalBinder's reference. If the service already holds
        // a non-empty copy of the same playlist, that copy is adopted so the list shows the
        // service's position; if its playlist is empty or missing, our playlist is handed over. A
        // pending auto-play track is then started, or track 0 when autoPlayPending is set.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Get the service from the binder
            audioService = (AudioService) ((LocalBinder) service).serviceReference.get();
            serviceBound = true;

            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    // Take over the service's copy of our playlist
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 1;
                        audioService.setAutoStart(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;
                    audioService.setAutoStart(false);
                }

                // The requested track wins over the generic autoPlayPending start. Both flags are
                // cleared, so a later reconnection does not replay.
                if (pendingAutoPlayTrack >= 0) {
                    playTrack(pendingAutoPlayTrack);

                    pendingAutoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
                if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        // Only the flag is cleared; audioService keeps its last reference until onDestroy sets it
        // to null.
        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        // After connecting, the cache service is pointed at "audio_cache.dat" and merges this
        // screen's "Audio26476_cache.dat" into it. Only then does a cache sync start, since
        // CacheSyncTask does nothing without audioCacheService.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Get the service from the binder
            audioCacheService = (AudioCacheService) ((LocalBinder) service).serviceReference.get();
            cacheServiceBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeFile("Audio26476_cache.dat");
            startCacheSync();
        }

        // pendingLoader is dropped together with the connection, so no loader outlives the service
        // that made it.
        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            pendingLoader = null;
        }
    };

    /**
     * Each tick flips the current-time view between visible and invisible, which makes the time
     * blink.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    /**
     * Updates the seek bar and time text from the service, then schedules itself again after 1000
     * ms only while the service reports playing. A position of -1 is shown as "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the "listening to" text for a track. For title "Song", empty album, artist "Band" and
     * year "1999" the inner text is "Song (Band, 1999)". A remote track gets " " and its uri
     * appended. With no title the uri alone is used, and with neither the format gets an empty
     * string.
     */
    private String describeNowPlaying(AudioItem selectedTrack) {
        String nowPlaying = "";
        if (selectedTrack != null) {
            String title = selectedTrack.title;
            if ((title != null) && (title.length() > 0)) {
                String tmpTitle;
                String album = selectedTrack.album;
                String artist = selectedTrack.artist;
                String year = selectedTrack.year;

                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));
                // Parentheses are added only when at least one of album, artist or year is
                // present. The first field present has no leading comma.
                if (hasAlbum || hasArtist || hasYear) {
                    tmpTitle = title + " (";
                    if (hasAlbum) {
                        tmpTitle += album;
                        if (hasArtist) {
                            tmpTitle += ", " + artist;
                        }
                        if (hasYear) {
                            tmpTitle += ", " + year;
                        }
                    } else {
                        if (hasArtist) {
                            tmpTitle += artist;
                            if (hasYear) {
                                tmpTitle += ", " + year;
                            }
                        } else if (hasYear) {
                            tmpTitle += year;
                        }
                    }
                    tmpTitle += ")";
                    title = tmpTitle;
                }
                if (selectedTrack.isRemote()) {
                    if (title.length() > 0) {
                        tmpTitle = title + " ";
                    } else {
                        tmpTitle = title;
                    }
                    tmpTitle += selectedTrack.uri;
                    title = tmpTitle;
                }
                nowPlaying = title;
            } else {
                String uri = selectedTrack.uri;
                if ((uri != null) && (uri.length() > 0)) {
                    nowPlaying = selectedTrack.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Stores the request so the permission result and rationale dialog can use it. If storage
     * write permission is already granted, the sound is set at once and the pending fields are
     * cleared. Otherwise either a rationale dialog asks first or the system prompt opens directly,
     * with requestCode 1, 2 or 3 also serving as the permission request code.
     */
    private void setAsRingtoneWithPermission(final int requestCode, int itemId) {
        pendingRequestCode = requestCode;
        pendingItemId = itemId;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED) {
            // Request codes 1, 2 and 3 are the context menu group ids for ringtone, notification
            // and alarm. Any other code sets nothing but still clears the pending fields.
            switch (requestCode) {
                case 1: {
                    setAsRingtone(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setAsRingtone(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setAsRingtone(itemId, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            pendingRequestCode = -1;
            pendingItemId = -1;

        } else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener okCancelListener =
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // pendingRequestCode is read when the button is pressed,
                                        // so onRequestPermissionsResult later sees the same code.
                                        ActivityCompat.requestPermissions(Audio26476.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        return;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default: {
                                        pendingRequestCode = -1;
                                        pendingItemId = -1;
                                        return;
                                    }
                                }
                            }
                        };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemId = -1;
                    }
                };
                showConfirmDialog(message, okCancelListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
    }

    /**
     * maxAgeMillis is passed on to the playlist manager unchanged. onCreate and onRestart pass
     * DateUtils.DAY_IN_MILLIS (one day), and onCreate passes 0 when restoring a
     * track-info dialog or lookup.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev58853.app253616.Audio26476.PlaylistManager.action.LOAD", null, this,
                Audio26476_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev58853.app253616.PlaylistManager.extra.FILENAME", "Audio26476_playlist.json");
        intent.putExtra("com.mivorio.dev58853.app253616.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Fills the track-info fields for the dialog. With stats, the stream's current song is added
     * after two line separators, and status, listener counts, peak, maximum and bitrate go into
     * the shoutcast section one per line. Artist, album and year are always set empty, so those
     * sections stay hidden.
     */
    private void fillTrackInfo(AudioItem trackItem, ListenerStats result) {
        String shoutcastText;
        // The empty result is recognised by reference, so only the ListenerStats.empty() instance
        // counts as "no data".
        if ((result != null) && (result != ListenerStats.empty())) {
            String lineSeparator = System.getProperty("line.separator");
            if (result.getSongTitle().length() > 0) {
                trackInfoTitle = trackItem.title + lineSeparator + lineSeparator + result.getSongTitle();
            } else {
                trackInfoTitle = trackItem.title;
            }
            shoutcastText = getString(result.online != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline) +
                    lineSeparator + getString(R.string.metadata_current_listeners,
                    result.currentListeners, result.uniqueListeners) +
                    lineSeparator + getString(R.string.metadata_peak_listeners, result.peakListeners) +
                    lineSeparator + getString(R.string.metadata_max_listeners, result.maxListeners) +
                    lineSeparator + getString(R.string.metadata_bitrate, result.bitrate);
        } else {
            trackInfoTitle = trackItem.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = trackItem.description;
    }

    /**
     * Task callbacks call this when a lookup ends. The task and pending item are cleared right
     * away, and the dialog work is posted to the main-thread handler: the please-wait dialog is
     * removed, fields are filled, scroll resets to the top, and the info dialog is shown.
     */
    void showTrackInfo(final AudioItem trackItem, final ListenerStats trackResult) {
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(SHOW_PLEASE_WAIT_DLG_ID);
                    fillTrackInfo(trackItem, trackResult);
                    trackInfoScrollY = 0;
                    trackInfoShowing = true;
                    showDialog(TRACK_INFO_DLG_ID);
                }
            });
        }
    }

    /**
     * Applies the repeat mode to the service and the playlist, then saves it under "REPEAT_MODE"
     * in the shared preferences file that loadRepeatMode reads. commit writes synchronously. A
     * null or empty toastText skips the toast; the options menu passes null.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev58853.app253616.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ((toastText != null) && (toastText.length() > 0)) {
            if (toastText != null && toastText.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(toastText);
                    toast.show();
                }
            }
        }
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by the button constant. Back
     * or an outside tap reaches cancelListener instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener okCancelListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, okCancelListener);
        builder.setNegativeButton(android.R.string.cancel, okCancelListener);
        builder.setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * False when the cache service is unbound or the name is null or empty. Otherwise it checks
     * the file inside the cache service's directory.
     */
    private boolean cachedFileExists(String fileName) {
        return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(audioCacheService.getCacheDirectory(), fileName).exists();
    }

    /**
     * Used before a live-stream lookup. Null, or a value equal to lastErrorHtml, returns false,
     * and then empty stats are shown without a network request.
     */
    private boolean isNewErrorHtml(String html) {
        // Ignore error responses that we've already seen
        return ((html != null) && !html.equals(lastErrorHtml));
    }

    /**
     * Stores the request, then asks the user to open the system write-settings page for this
     * package. The result comes back to onActivityResult under REQUEST_WRITE_SETTINGS. Cancel, or
     * closing the dialog, clears the pending request.
     */
    private void requestWriteSettingsPermission(final int requestCode, int itemId) {
        pendingRequestCode = requestCode;
        pendingItemId = itemId;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener okCancelListener =
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev58853.app253616"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                return;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingRequestCode = -1;
                                pendingItemId = -1;
                                return;
                            }
                        }
                    }
                };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingItemId = -1;
            }
        };
        showConfirmDialog(message, okCancelListener, cancelListener);
    }

    // Hands the freshly loaded playlist to the service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist newPlaylist) {
        // When the service already holds the current playlist, only the shuffle order is copied.
        // When it holds some other playlist, it returns and leaves the service alone. With no
        // service playlist, the new one is handed over directly.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service playlist's index is kept if the item there is the track the
                    // service is on. Otherwise the service's current item is searched for in the
                    // new list by item, then by uri; for example a track found at 5 sets index 5.
                    // An index that is not valid leaves the new list's index unchanged.
                    int newPosition = servicePlaylist.getCurrentIndex();
                    if ((newPosition == -1) ||
                            !AudioItem.isSameTrack(servicePlaylist.getItem(newPosition),
                                    audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            newPosition = newPlaylist.indexOf(current);
                            if (newPosition == -1) {
                                newPosition = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            newPosition = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(newPosition)) {
                        newPlaylist.setCurrentIndex(newPosition);
                    }
                }
                // Copying the service's shuffle order keeps a shuffled sequence going after the
                // list is replaced.
                newPlaylist.shuffleOrder = audioService.getShuffleOrder();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 1;
        }
    }

    private void setStatusText(String statusTxt) {
        statusText = statusTxt;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(statusTxt);
        }
    }

    /**
     * Selects the track, looks it up through the adapter, and sends the service's play action with
     * the index. Nothing is sent when there is no adapter, no item or no service. trackTitleView
     * is cleared so the next status update looks the view up again. If the service is not bound
     * yet, the same intent is used to bind.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem track = null;
        if (adapter != null) {
            track = adapter.getItem(trackIndex);
        }

        if ((track != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
            audioService.setAutoStart(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            intent.putExtra("com.mivorio.dev58853.app253616.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            trackTitleView = null;

            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Rules checked in order: external storage must be mounted, a playlist must exist, and the
     * index must be valid. Live streams are refused, and a device without telephony refuses only
     * the ringtone type. Otherwise SetRingtoneService gets the item, the playlist folder and the
     * type, and its result arrives as a broadcast to SetRingtoneReceiver.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem track = null;

                if (playlist.isValidIndex(trackIndex)) {
                    track = playlist.getItem(trackIndex);
                }
                if (track != null) {
                    if (track.type.isLiveStream()) {
                        String typeName = getRingtoneTypeName(ringtoneType);
                        String text = getString(R.string.unable_to_set_live_stream, typeName);
                        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                    } else if (!isPhoneDevice() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent =
                                new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev58853.app253616.SetRingtoneService.AUDIO_ITEM", track);
                        intent.putExtra("com.mivorio.dev58853.app253616.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev58853.app253616.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String typeName = getRingtoneTypeName(ringtoneType);
            String text = getString(R.string.unable_to_set_no_external_storage, typeName);
            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types used in this class are mapped. Any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * Gives the manager a playlist shell with path, MANUAL origin, current shuffle and repeat
     * modes, and this class name as id. It then sends EXPAND with the track resource arrays. The
     * shell is set before startService, since the intent carries only resource ids and the
     * filename.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev58853.app253616.Audio26476.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio26476_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio26476/playlist_2";
        builder.origin = Playlist.PlaylistOrigin.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();

        Audio26476_PlaylistManager.setCurrentPlaylist(builder.build());

        // Send a files resid, titles resid, descriptions resid, types resid, and playlist name
        intent.putExtra("com.mivorio.dev58853.app253616.PlaylistManager.extra.FILES_RES_ID", R.array.Audio26476_track_files);
        intent.putExtra("com.mivorio.dev58853.app253616.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio26476_track_titles);
        intent.putExtra("com.mivorio.dev58853.app253616.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio26476_track_descriptions);
        intent.putExtra("com.mivorio.dev58853.app253616.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio26476_track_types);

        intent.putExtra("com.mivorio.dev58853.app253616.PlaylistManager.extra.FILENAME", "Audio26476_playlist.json");
        // The manager saves the result to JSON after expanding, so the PLAYLIST_EXPANDED handler
        // does not call savePlaylist itself.
        intent.putExtra("com.mivorio.dev58853.app253616.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshProgress();
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, so scroll and view
     * holders are kept. The scroll position is restored and the cache sync restarted, because row
     * cache states depend on the new playlist.
     */
    private void setupRecyclerAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio26476));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListScroll();
        startCacheSync();

        // Auto-play needs both the playlist and the service; without the service it waits for
        // onServiceConnected. It starts only when the service is stopped, or paused on another
        // playlist, so a paused track from this list is not restarted.
        if ((playlist != null) && (audioService != null)) {
            if (pendingAutoPlayTrack >= 0) {
                boolean isOurPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isOurPlaylist)) {
                    // Play if stopped, or if paused on a track from another playlist
                    playTrack(pendingAutoPlayTrack);
                }

                pendingAutoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                boolean isOurPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isOurPlaylist)) {
                    // Play if stopped, or if paused on a track from another playlist
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * The stored preference wins. loadRepeatMode falls back to OFF when the key is missing and
     * returns null only without a preferences object, in which case the playlist's mode, then the
     * service's, then OFF is used.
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

    /**
     * Returns SEQUENTIAL. Playlist building and the shuffle indicator use this value.
     */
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

    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev58853.app253616.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null) {
            String repeatModeStr =
                    prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeStr);
        }
        return repeatMode;
    }

    /**
     * The view is looked up lazily and cached, because this can run before onStart.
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
     * Runs a new CacheSyncTask in place of one still running.
     */
    private void startCacheSync() {
        // cancel(true) also interrupts a running doInBackground, whose loops check isCancelled
        // between tracks. owner must be set before execute because doInBackground reads everything
        // through it.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.owner = this;
        cacheSyncTask.execute();
    }

    /**
     * Reads the "listIndex" row from this activity's private preferences, default 0, and scrolls
     * there.
     */
    private void restoreListScroll() {
        int index = 0;
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Saves the first fully visible row. When no row is fully visible, -1 is saved as 0.
     */
    private void saveListScroll() {
        if (layoutManager != null) {
            // Index of the first fully visible row
            int topView = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (topView == -1) {
                topView = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor pref_editor = prefs.edit();
                if (pref_editor != null) {
                    pref_editor.putInt("listIndex", topView);
                    pref_editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service's playlist is the same playlist as ours. Prev/next and player
     * broadcasts depend on it.
     */
    private boolean isPlaylistPlaying() {
        return ((audioService != null) && (playlist != null) &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Below API 23 there is no runtime grant for writing system settings, so it is treated as
     * allowed. Settings.System.canWrite exists only from API 23.
     */
    private boolean canWriteSettings() {
        boolean result = false;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            result = true;
        } else {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * PHONE_TYPE_NONE counts as not a phone. A missing TelephonyManager counts as a phone.
     */
    private boolean isPhoneDevice() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tm != null) {
            int phoneType = tm.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                return false;
            } else {
                return true;
            }
        } else {
            return true;
        }
    }

    private static boolean isExternalStorageMounted() {
        String mediaState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(mediaState)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * If the refresh item is not created yet, progressWhenReady remembers the request, and
     * onCreateOptionsMenu expands the item later.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * The intent holds only the filename, so the playlist itself is passed through
     * setCurrentPlaylist before the manager service starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev58853.app253616.Audio26476.PlaylistManager.action.SAVE", null, this,
                Audio26476_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev58853.app253616.PlaylistManager.extra.FILENAME", "Audio26476_playlist.json");

        Audio26476_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Row click from the adapter. A negative index, meaning no row, is ignored.
     */
    @Override
    public final void playItem(int trackIndex) {
        if (trackIndex < 0) {
            return;
        }
        playTrack(trackIndex);

        Analytics.trackEvent("Soundboard", "Play", "Audio26476");
    }

    /**
     * Each entry's group id names the action (1 ringtone, 2 notification, 3 alarm, 4 share) and
     * its item id is the track index. onContextItemSelected decodes both. The ringtone entry also
     * needs a telephony device.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int trackIndex) {
        if ((playlist != null) && playlist.isValidIndex(trackIndex)) {
            AudioItem track = playlist.getItem(trackIndex);
            if (track != null) {
                menu.setHeaderTitle(track.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && isPhoneDevice()) {
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio26476_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Soundboard";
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
     * After the write-settings screen, a granted permission resumes the pending request through
     * the storage-permission step. A denial drops the pending request.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS: {
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingItemId != -1) {
                        setAsRingtoneWithPermission(pendingRequestCode, pendingItemId);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingItemId = -1;
                }
                break;
            }
            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play sends the service's play action for the playlist's current index, or 0 without a
     * playlist. Pause and stop are sent only with a service.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int viewId = v.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    intent.putExtra("com.mivorio.dev58853.app253616.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev58853.app253616.extra.PLAYER_TYPE", 1);
                    startService(intent);

                    Analytics.trackEvent("Soundboard", "Play", "Audio26476");
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                // When the service plays our list, prev and next go to the service. Otherwise only
                // the list selection moves, and the rows redraw to show it.
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.TrackAdvance.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // The new shuffle mode and message are worked out here, but nothing is applied or
                // shown.
                Playlist.ShuffleMode newShuffleMode;
                int toastResId;
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    newShuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    toastResId = R.string.audio_shuffle_is_on;
                } else {
                    newShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    toastResId = R.string.audio_shuffle_is_off;
                }
                String msg = getString(toastResId);
            } else if (viewId == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. Each step saves the
                // mode and shows a toast.
                Playlist.RepeatMode newRepeatMode;
                int toastResId;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        newRepeatMode = Playlist.RepeatMode.ONE_TRACK;
                        toastResId = R.string.repeating_current_song;
                        break;
                    case ONE_TRACK:
                        newRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        toastResId = R.string.repeating_all_songs;
                        setRepeatMode(newRepeatMode, getString(toastResId));
                        return;
                    case ALL_TRACKS:
                        newRepeatMode = Playlist.RepeatMode.OFF;
                        toastResId = R.string.repeat_is_off;
                        break;
                    default:
                        return;
                }
                setRepeatMode(newRepeatMode, getString(toastResId));
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Item ids carry track indices from onCreateTrackContextMenu. An id of -1 is not a track, so
        // it goes to super.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        // Groups 1 to 4 come from onCreateTrackContextMenu. Every handled group returns true even
        // when a guard breaks early; unknown groups go to super.
        int itemGroupId = item.getGroupId();
        Intent intent = null;
        switch (itemGroupId) {
            case 1:
            case 2:
            case 3:
                // The enable flags are checked again, so a disabled action does nothing even if
                // its item exists.
                if ((itemGroupId == 1) && !ringtoneMenuEnabled) {
                    break;
                }
                if ((itemGroupId == 2) && !notificationMenuEnabled) {
                    break;
                }
                if ((itemGroupId == 3) && !alarmMenuEnabled) {
                    break;
                }
                // Ringtone setting needs write-settings access first. Once it is there, storage
                // permission is checked in setAsRingtoneWithPermission.
                if (canWriteSettings()) {
                    setAsRingtoneWithPermission(itemGroupId, itemId);
                } else {
                    requestWriteSettingsPermission(itemGroupId, itemId);
                }
                break;
            // Shares the track's "listening to" text as plain text. With no usable text, the theme
            // name is used. Without a playlist or item a toast is shown and no chooser opens.
            case 4: {
                if (!shareMenuEnabled) {
                    break;
                }
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null) {
                        String shareText = describeNowPlaying(selectedItem);
                        if (shareText.length() == 0) {
                            String label = ThemeHelper.getThemeName(this, appLabelRes);
                            shareText = getString(R.string.listening_to, label);
                        }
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
                break;
            }

            // Stores the track and shows the please-wait dialog. onPrepareDialog for that dialog
            // starts the lookup.
            case 6: {
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null) {
                        pendingItem = selectedItem;
                        showDialog(SHOW_PLEASE_WAIT_DLG_ID);
                    }
                }
                break;
            }

            // Downloads a cacheable, non-live track and plays it when ready. The play intent
            // carries index, player type, playlist id, manager action prefix, title, and a
            // PendingIntent that reloads the playlist JSON. It is wrapped in a PendingIntent for
            // the cache service to fire.
            case 11: {
                if (playlist == null) {
                    break;
                }
                AudioItem audioItem = playlist.getItem(itemId);
                if ((audioItem == null) || !audioItem.isCacheable() || audioItem.type.isLiveStream()) {
                    break;
                }
                // Each PendingIntent takes a fresh request code from IdGenerator. PendingIntents
                // whose intents match and share a request code are treated as the same one, so
                // fresh codes keep them apart.
                int requestCode = IdGenerator.nextId();
                Playlist playlist = this.playlist;
                String title = audioItem.title;
                Intent playIntent = new Intent("com.mivorio.dev58853.app253616.audio.action.PLAY", null, this,
                        AudioService.class);
                playIntent.putExtra("com.mivorio.dev58853.app253616.extra.TRACK_INDEX", itemId);
                playIntent.putExtra("com.mivorio.dev58853.app253616.extra.PLAYER_TYPE", 1);
                if (playlist != null) {
                    playIntent.putExtra("com.mivorio.dev58853.app253616.extra.PLAYLIST_ID", playlist.id);
                }
                playIntent.putExtra("com.mivorio.dev58853.app253616.extra.PLAYLIST_MANAGER_PREFIX",
                        Audio26476_PlaylistManager.getActionPrefix());
                if ((title != null) && !title.isEmpty()) {
                    playIntent.putExtra("com.mivorio.dev58853.app253616.extra.TITLE", title);
                }
                Intent loadIntent = Audio26476_PlaylistManager.createLoadIntent(this, "Audio26476_playlist.json");
                playIntent.putExtra("com.mivorio.dev58853.app253616.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                if (autoPlayIntent != null) {
                    // A bound cache service takes the request directly. Otherwise a DOWNLOAD
                    // intent with autoplay starts the service.
                    if (audioCacheService != null) {
                        audioCacheService.downloadFile(audioItem.uri, false, true, autoPlayIntent);
                    } else {
                        Intent downloadIntent = new Intent("com.mivorio.dev58853.app253616.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.mivorio.dev58853.app253616.extra.FROM_URI", audioItem.uri);
                        downloadIntent.putExtra("com.mivorio.dev58853.app253616.extra.AUTOPLAY", true);
                        downloadIntent.putExtra("com.mivorio.dev58853.app253616.extra.AUTOPLAY_INTENT", autoPlayIntent);
                        startService(downloadIntent);
                    }

                    Analytics.trackEvent("Soundboard", "Play", "Audio26476");

                    // Playback is started by the AudioCacheService once the download is ready
                } else {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                            Toast.LENGTH_LONG).show();
                }
                break;
            }
            // Queues a download without autoplay, through the bound service or a DOWNLOAD intent,
            // for cacheable non-live tracks only.
            case 12: {
                if (playlist == null) {
                    break;
                }
                AudioItem audioItem = playlist.getItem(itemId);
                if ((audioItem == null) || !audioItem.isCacheable() || audioItem.type.isLiveStream()) {
                    break;
                }
                if (audioCacheService != null) {
                    audioCacheService.enqueueDownload(audioItem.uri);
                } else {
                    intent = new Intent("com.mivorio.dev58853.app253616.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev58853.app253616.extra.FROM_URI", audioItem.uri);
                    intent.putExtra("com.mivorio.dev58853.app253616.extra.AUTOPLAY", false);
                    startService(intent);
                }
                break;
            }
            case 13: {
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            case 14:
            case 15: {
                playTrack(itemId);

                Analytics.trackEvent("Soundboard", "Play", "Audio26476");
                break;
            }

            // Pause and stop reach the service only when the chosen row is the current track of
            // the playlist the service is playing.
            case 16: {
                if (audioService == null) {
                    break;
                }
                if ((playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 1;
                    audioService.setAutoStart(false);

                    intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case 17: {
                if (audioService == null) {
                    break;
                }
                if ((playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 1;
                    audioService.setAutoStart(false);

                    intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                break;
            }

            // Restart rewinds the service when the row is the playing track, then sets the cached
            // progress of that uri to 0. For other rows only the progress is reset, and only with
            // a cache service. The rows redraw when something changed.
            case 18: {
                if ((audioService != null) && (playlist != null)) {
                    boolean dirty = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 1;
                        audioService.setAutoStart(false);

                        audioService.restartTrack();
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                        }
                        dirty = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                        dirty = true;
                    }
                    if (dirty) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            // Deletes the cached file for the track's uri, through the bound service or a DELETE
            // intent.
            case 19: {
                if (playlist == null) {
                    break;
                }
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem == null) {
                    break;
                }
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(audioItem.uri);
                } else {
                    intent = new Intent("com.mivorio.dev58853.app253616.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev58853.app253616.extra.FROM_URI", audioItem.uri);
                    startService(intent);
                }
                break;
            }

            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio26476_activity_title);

        recyclerView = findViewById(R.id.recycler);

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once per instance; -1 means not resolved yet.
        if (appLabelRes == -1) {
            appLabelRes = ThemeHelper.getThemeIndex(this);
        }

        boolean trackInfoRequested;
        // Restores dialog, status and menu state saved by onSaveInstanceState. setStatusText runs
        // early so the title view shows the restored text.
        if (savedInstanceState != null) {
            // trackInfoRequested becomes true when the track-info dialog was showing or a lookup was
            // in progress. Either case makes the load below use a maximum age of 0 instead of one
            // day.
            trackInfoRequested = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoShowing = trackInfoRequested;
            lastErrorHtml = savedInstanceState.getString("LastBad7Html");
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
            if (statusText != null) {
                setStatusText(statusText);
            }
            progressWhenReady =
                    savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoRequested = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }

        // Auto-play of the first track is not requested on creation; only an explicit
        // AutoPlayTrack index plays.
        autoPlayPending = false;

        // Create/update the playlist
        if (!Audio26476_PlaylistManager.isLoadingOrExpanding(this)) {
            // While the manager is already loading or expanding, no new load starts; its broadcast
            // delivers the result. An expandable playlist is loaded from JSON, and any other
            // playlist is built from the resource arrays and shown at once.
            playlistExpandable =
                    Playlist.isExpandable(this, R.array.Audio26476_track_types, R.array.Audio26476_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;

                // A maximum age of one day is used normally; 0 is used when track info was showing
                // or being fetched.
                loadPlaylist((!trackInfoShowing && !trackInfoRequested) ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                Playlist.PlaylistBuilder builder =
                        new Playlist.PlaylistBuilder(this);
                builder.path = "Audio26476/playlist_2";
                Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(this, R.array.Audio26476_track_files,
                        R.array.Audio26476_track_titles,
                        R.array.Audio26476_track_descriptions, R.array.Audio26476_track_types);
                tracksBuilder.origin = Playlist.PlaylistOrigin.MANUAL;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.id = getClass().getName();
                playlist = tracksBuilder.build();

                // Set the adapter
                setupRecyclerAdapter();
            }
        } else {
            // With saved state these flags were restored above. Only a fresh start computes them
            // again while the manager is busy.
            if (savedInstanceState == null) {
                playlistExpandable =
                        Playlist.isExpandable(this, R.array.Audio26476_track_types, R.array.Audio26476_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Audio26476_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        final LinearLayout container = findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, container, AdConfig.AdPlacement.CONTENT);

        // The starting rotation is stored for onPause, which uses it to tell rotation apart from
        // leaving the screen.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
            // onSaveInstanceState can read its scroll. Both OK and cancel clear trackInfoShowing.
            case TRACK_INFO_DLG_ID: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        trackInfoShowing = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        trackInfoShowing = false;
                    }
                });
                return builder.create();
            }

            case SHOW_PLEASE_WAIT_DLG_ID: {
                ProgressDialog progressDlg = new ProgressDialog(this);
                progressDlg.setMessage(getString(R.string.getting_track_info));
                progressDlg.setIndeterminate(true);
                // Cancelling the wait dialog cancels the lookup and removes the dialog, so it is
                // built fresh next time. Without a running task nothing is cleared here.
                progressDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(SHOW_PLEASE_WAIT_DLG_ID);
                        }
                    }
                });
                return progressDlg;
            }
        }
        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.soundboard_list_options_menu, menu);

        // The share action is pinned to the toolbar with its icon, or removed when share is
        // hidden.
        if (shareActionVisible) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }

            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                menuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when refreshNeeded is set. If progress was requested
        // before the menu existed, it is shown now.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        final LinearLayout container = findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, container, AdConfig.AdPlacement.CONTENT);
    }

    /**
     * Playback is stopped when the activity ends for good. On a configuration change
     * configurationChanging is true, so the music keeps playing across recreation. The lookup task
     * is cancelled so its callback does not open dialogs on a dead activity.
     */
    @Override
    public void onDestroy() {
        if (audioService != null) {
            if (!configurationChanging && audioService.isPlaying()) {
                Intent playerIntent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(playerIntent);
            }
        }
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }

            // The scroll is saved before expanding, so setupRecyclerAdapter can restore the same
            // row when the new list arrives.
            case R.id.refresh: {
                saveListScroll();
                expandPlaylist();

                Analytics.trackEvent("Soundboard", "Refresh", "Audio26476");
                break;
            }

            // Prefers the service's current track title, skipping the no-track text, and adds the
            // uri for remote tracks. Without a current service track it describes the playlist's
            // current item, and with nothing to say it shares the theme name.
            case R.id.share: {
                String info = "";
                if ((audioService != null) && audioService.hasCurrentTrack()) {
                    String text = audioService.getTrackTitle();
                    if ((text != null) && (text.length() > 0) &&
                            !text.equals(getString(R.string.no_track))) {
                        info = getString(R.string.listening_to, text);
                    }
                    AudioItem selectedTrack = audioService.getCurrentItem();
                    if ((selectedTrack != null) && selectedTrack.isRemote()) {
                        if (info.length() > 0) {
                            info += " ";
                        }
                        info += selectedTrack.uri;
                    }
                } else {
                    if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                        AudioItem selectedTrack = playlist.getCurrentItem();
                        info = describeNowPlaying(selectedTrack);
                    }
                }
                if (info.length() == 0) {
                    String label = ThemeHelper.getThemeName(this, appLabelRes);
                    info = getString(R.string.listening_to, label);
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, info);
                startActivity(intent);
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                break;
            }
            // Repeat choices need a playlist; without one they fall through to super. Shuffle
            // choices always go to super.
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.shuffle_mode_on: {
                handled = false;
                break;
            }
            case R.id.shuffle_mode_off: {
                handled = false;
                break;
            }
            default:
                handled = false;
                break;
        }
        return (handled || super.onOptionsItemSelected(item));
    }

    /**
     * Stops playback when the screen pauses without a rotation change, that is when the user
     * leaves. A paused screen with a different rotation is being rotated, so playback continues.
     */
    @Override
    public void onPause() {
        super.onPause();
        if ((audioService != null) && audioService.isPlaying()) {
            Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
            if (display != null) {
                int currentRotation = display.getRotation();
                if (lastRotation == currentRotation) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            }
        }
        saveListScroll();
        configurationChanging = false;
    }

    /**
     * Fills each section of the info dialog from the matching field and hides heading, line and
     * text when a field is empty. A missing title shows a placeholder string.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case TRACK_INFO_DLG_ID: {
                if (trackInfoShowing && (trackInfoView != null)) {
                    TextView tv = trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        String trackInfoTitleText = trackInfoTitle;
                        if ((trackInfoTitleText == null) || (trackInfoTitleText.length() == 0)) {
                            trackInfoTitleText = getString(R.string.track_has_no_title);
                        }
                        tv.setText(trackInfoTitleText);
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    tv = trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    tv = trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    tv = trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    tv = trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);

                            // The scroll is posted because the new text has not been laid out yet,
                            // and a scroll before layout would be clamped to the old height.
                            final ScrollView sv = trackInfoView.findViewById(R.id.scrollview);
                            if (sv != null) {
                                sv.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        sv.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            // Starts the lookup for pendingItem. Live streams use RemoteTrackInfoTask, assets use
            // AssetInfoTask on a descriptor, and other tracks use LocalTrackInfoTask. Every path
            // ends in showTrackInfo, which removes this dialog.
            case SHOW_PLEASE_WAIT_DLG_ID: {
                final AudioItem trackItem = pendingItem;
                if (trackItem != null) {
                    if (trackItem.type.isLiveStream()) {
                        // Look up the stream's server statistics
                        if (isNewErrorHtml(trackItem.uri)) {
                            pendingItem = trackItem;
                            TrackInfoCallback listener = new TrackInfoCallback() {
                                @Override
                                public void onTaskComplete(AudioItem item, TrackInfo info, ListenerStats result) {
                                    showTrackInfo(trackItem, result);
                                }
                            };
                            RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(listener);
                            trackInfoTask = remoteTask;
                            remoteTask.execute(new String[]{trackItem.uri});
                            return;
                        }
                        // With no new uri to check, empty stats are shown right away;
                        // fillTrackInfo treats that instance as no data.
                        showTrackInfo(trackItem, ListenerStats.empty());
                        return;
                    }

                    // Look up the local file's tags
                    pendingItem = trackItem;
                    TrackInfoCallback listener = new TrackInfoCallback() {
                        @Override
                        public void onTaskComplete(AudioItem item, TrackInfo info, ListenerStats result) {
                            showTrackInfo(trackItem, result);
                        }
                    };
                    if (trackItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            String file = trackItem.uri;
                            // A playlist still loading after a recreation gives no folder.
                            String fldr = playlist != null ? playlist.folder : null;
                            // An asset path is the playlist folder plus the file name, for example
                            // folder "sounds" and "a.mp3" give "sounds/a.mp3". The bare name is
                            // used when the folder is null or empty.
                            String path = (fldr != null && !"".equals(fldr)) ? fldr + "/" + file : file;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        showTrackInfo(trackItem, ListenerStats.empty());
                                    }
                                });
                            }
                            return;
                        }
                    }
                    LocalTrackInfoTask localTask = new LocalTrackInfoTask(listener);
                    trackInfoTask = localTask;
                    localTask.execute(new String[]{trackItem.uri});
                    return;
                }
                // With no pending item there is nothing to look up. Removal is posted because the
                // dialog is still being prepared.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(SHOW_PLEASE_WAIT_DLG_ID);
                        }
                    });
                }
                break;
            }
        }
    }

    /**
     * Checks the repeat submenu entry for the current mode; anything other than ALL_TRACKS or
     * ONE_TRACK checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
            if (repeatSubMenu != null) {
                int menuId = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    default:
                        break;
                }
                MenuItem repeatModeItem = repeatSubMenu.findItem(menuId);
                if (repeatModeItem != null) {
                    repeatModeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 match those given to requestPermissions in setAsRingtoneWithPermission. A
     * cancelled request comes back with empty results and sets nothing. The pending request is
     * cleared in every case, including other codes.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingItemId = -1;
    }

    /**
     * Coming back to an expandable list: a stored EXPANDED status expands again, a SAVED status
     * reloads JSON up to a day old, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus status = Audio26476_PlaylistManager.getStoredStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * The framework calls this only when the activity is recreated for a configuration change. The
     * flag lets onDestroy keep playback running.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configurationChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys here match those read in onCreate. The dialog's scroll offset is read from the live
     * view only while it is showing; otherwise the last stored value is not written.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastErrorHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", trackInfoShowing);
        if (trackInfoShowing && (trackInfoView != null)) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds the soundboard player service with an explicit START intent and player type 1, binds
     * the cache service, and registers the three local receivers. Each receiver is created only
     * when null; onStop sets them back to null, so every start pairs with one stop.
     */
    @Override
    public void onStart() {
        super.onStart();
        seekBar = findViewById(R.id.seekbar);

        playerMode = PodcastPreferences.getPlayerMode(this);

        if (!serviceBound && !serviceBinding) {
            // Bind to the soundboard player service
            serviceBinding = true;
            Intent startIntent = new Intent("com.mivorio.dev58853.app253616.soundboard.action.START", null, this,
                    SoundboardService.class);
            startIntent.putExtra("com.mivorio.dev58853.app253616.extra.PLAYER_TYPE", 1);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheServiceBound) {
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter playerFilter = new IntentFilter(
                    "com.mivorio.dev58853.app253616.broadcast.STATE_CHANGED");
            playerFilter.addAction("com.mivorio.dev58853.app253616.broadcast.NOW_PLAYING_TEXT_CHANGED");
            playerFilter.addAction("com.mivorio.dev58853.app253616.broadcast.POSITION_CHANGED");
            playerFilter.addAction("com.mivorio.dev58853.app253616.broadcast.TRACK_CHANGED");
            playerFilter.addAction("com.mivorio.dev58853.app253616.broadcast.ERROR");
            playerFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, playerFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev58853.app253616.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev58853.app253616.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev58853.app253616.Audio26476.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev58853.app253616.Audio26476.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev58853.app253616.Audio26476.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev58853.app253616.Audio26476.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev58853.app253616.Audio26476.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
            }
        }
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding it. Then it
     * cancels the sync, unbinds both services, unregisters receivers, drops cached views and hides
     * refresh progress.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio26476_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from the service, also while the bind waits for its connection
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    /**
     * -1 means no color, so the previous toolbar color is kept.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor) {
        if (bgColor != -1) {
            toolbarColor = bgColor;
        }
    }

    /**
     * Leaving through Home or a similar user action stops playback, except during a configuration
     * change.
     */
    @Override
    protected void onUserLeaveHint() {
        if ((audioService != null) && !configurationChanging && audioService.isPlaying()) {
            Intent playerIntent = new Intent(audioService.getStopAction(), null,
                    this, audioService.getClass());
            startService(playerIntent);
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev58853.app253616.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev58853.app253616.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles manager broadcasts. LOADED and EXPANDED install the new playlist with the current
     * repeat and shuffle modes, sync it to the service and rebuild the list. NOT_LOADED starts an
     * expansion, and an ERROR_EXPANDING status ends the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev58853.app253616.Audio26476.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before playlist is replaced: true when the service has no playlist or
                // holds the old one. Only then is the new list handed over again after the adapter
                // update.
                boolean isPlaying = (audioService != null) && ((audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist =
                        Audio26476_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    setupRecyclerAdapter();
                    // A freshly loaded list is saved again; the expanded branch skips this because
                    // expansion already saves.
                    savePlaylist();

                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
            } else if ("com.mivorio.dev58853.app253616.Audio26476.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so it is built by expanding the track
                // resources, which also shows refresh progress.
                expandPlaylist();
            } else if ("com.mivorio.dev58853.app253616.Audio26476.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlaying = (audioService != null) && ((audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist =
                        Audio26476_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    setupRecyclerAdapter();

                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
                hideRefreshProgress();
            } else if (!"com.mivorio.dev58853.app253616.Audio26476.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev58853.app253616.Audio26476.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra is an enum name. Only ERROR_EXPANDING does anything, which is
                // to close the refresh progress.
                String playlistStatusStr =
                        intent.getStringExtra("com.mivorio.dev58853.app253616.PlaylistManager.extra.STATUS");
                if (playlistStatusStr != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(playlistStatusStr);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            // There was an error expanding the playlist.
                            hideRefreshProgress();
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

    /**
     * Player broadcasts count only while the service plays this playlist. State changes redraw
     * rows, position changes move the seek bar and time, and errors go into the status text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaylistPlaying()) {
                return;
            }
            if ("com.mivorio.dev58853.app253616.broadcast.STATE_CHANGED".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev58853.app253616.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position from the extra feeds both the seek bar and the formatted time;
                    // a missing extra reads as 0.
                    int position =
                            intent.getIntExtra("com.mivorio.dev58853.app253616.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev58853.app253616.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                return;
            } else if (!"com.mivorio.dev58853.app253616.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev58853.app253616.broadcast.ERROR".equals(action)) {
                String errorMessage =
                        intent.getStringExtra("com.mivorio.dev58853.app253616.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setStatusText(errorMessage);
                }
            }
        }
    }

    // Brings the cache entries of the playlist's tracks in line with the files on disk and the player state
    final class CacheSyncTask extends AsyncTask {
        /**
         * The activity is reached through this field, not through captured state. It must be set
         * before execute.
         */
        Audio26476 owner;

        /**
         * Runs off the main thread and returns true when any cache entry changed. A cached flag
         * whose file is gone or unreadable is cleared. A DOWNLOADED entry is flagged cached if its
         * file exists, or reset to NONE. With the player service bound, queued downloads are sent
         * again and playback states are updated too.
         */
        @Override
        protected final Object doInBackground(Object[] objs) {
            Playlist playlist = owner.playlist;
            boolean dirty = false;
            if ((playlist != null) && (owner.audioCacheService != null)) {
                boolean storageReadable = ExternalStorage.isReadable();
                boolean storageWritable = ExternalStorage.isWritable();
                if (owner.audioService != null) {
                    boolean isOurPlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    // When the service holds another playlist, AudioItem.empty() is the current
                    // item. isCurrentItem is acted on only together with isOurPlaylist, so no row
                    // of this list is marked as playing.
                    AudioItem currentItem = isOurPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int count = owner.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrentItem = item.matches(currentItem);
                            if (owner.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(url);
                                if (cacheItem.cached) {
                                    if (!(storageReadable && owner.cachedFileExists(cacheItem.fileName))) {
                                        owner.audioCacheService.setItemFlag(url, false);
                                        dirty = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (storageReadable && owner.cachedFileExists(cacheItem.fileName)) {
                                        owner.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        owner.audioCacheService.setItemStatus(url, CacheItem.CacheStatus.NONE);
                                    }
                                    dirty = true;
                                }

                                CacheItem.CacheStatus status = cacheItem.status;
                                // A QUEUED entry is queued again only when storage is writable and
                                // the track is cacheable and not live. A PLAYING or STREAMING
                                // entry that is not the service's current track becomes STOPPED.
                                if (storageWritable && status == CacheItem.CacheStatus.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        owner.audioCacheService.enqueueDownload(item.uri);
                                    }
                                } else if (((status == CacheItem.CacheStatus.PLAYING) ||
                                        (status == CacheItem.CacheStatus.STREAMING)) && (!isOurPlaylist || !isCurrentItem)) {
                                    owner.audioCacheService.setItemStatus(url, CacheItem.CacheStatus.STOPPED);
                                    dirty = true;
                                }
                            }

                            // The current track of our playlist gets STREAMING or PLAYING while
                            // playing, or PAUSED when paused. A stopped service leaves its status
                            // alone.
                            if (isOurPlaylist && isCurrentItem) {
                                CacheItem.CacheStatus newStatus;
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        newStatus = CacheItem.CacheStatus.STREAMING;
                                    } else {
                                        newStatus = CacheItem.CacheStatus.PLAYING;
                                    }
                                } else {
                                    if (!owner.audioService.isPaused()) {
                                        continue;
                                    }
                                    newStatus = CacheItem.CacheStatus.PAUSED;
                                }
                                owner.audioCacheService.setItemStatus(url, newStatus);
                                dirty = true;
                            }
                        }
                    }
                } else {
                    // Without the player service only file presence is checked. Entries that match
                    // their files, and entries not DOWNLOADED, are skipped and not marked changed.
                    int count = owner.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (owner.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(url);
                                if (cacheItem.cached) {
                                    if (storageReadable && owner.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    owner.audioCacheService.setItemFlag(url, false);
                                } else {
                                    if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReadable && owner.cachedFileExists(cacheItem.fileName)) {
                                        owner.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        owner.audioCacheService.setItemStatus(url, CacheItem.CacheStatus.NONE);
                                    }
                                }
                                dirty = true;
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService service = owner.audioCacheService;
            }

            return dirty;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the rows on the main thread when the background pass changed entries, unless the
         * task was cancelled or the list view is gone.
         */
        @Override
        protected final void onPostExecute(Object o) {
            Boolean result = (Boolean) o;
            if (!isCancelled() && result && (owner.recyclerView != null)) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
