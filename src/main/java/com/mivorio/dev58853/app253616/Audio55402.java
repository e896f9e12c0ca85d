/*
 * Runs a soundboard screen that shows a playlist of audio tracks in a RecyclerView and controls
 * playback through a bound AudioService, while a bound AudioCacheService keeps track of downloaded
 * copies. The playlist is either built at once from resource arrays or, when it is expandable,
 * loaded, expanded and saved by the Audio55402_PlaylistManager service, whose replies come back as
 * local broadcasts to PlaylistManagerReceiver. Binding, receiver registration and the first cache
 * sync happen in onStart and are undone in onStop, and every list refresh reruns CacheSyncTask to
 * bring each track's cache record in line with connectivity and the player. Context menu entries
 * start track detail lookups shown in managed dialogs, and ringtone, notification or alarm
 * assignments that first pass through write-settings and storage permission requests. onPause,
 * onUserLeaveHint and onDestroy stop playback unless the screen is only rotating or being kept for
 * a configuration change.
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
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mivorio.dev58853.app253616.Playlist.RepeatMode;
import com.mivorio.dev58853.app253616.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Audio55402 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.TrackClickListener, AudioListAdapter.TrackContextMenuListener {

	/**
	 * Ids of the managed dialogs built in onCreateDialog and filled in onPrepareDialog: the track
	 * details dialog and the spinner shown while details are fetched.
	 */
	private static final int TRACK_INFO_DIALOG_ID = 2;
	private static final int TRACK_INFO_PROGRESS_DIALOG = 3;

	/**
	 * Preference key under which saveScrollPosition stores the first fully visible row, read back
	 * by restoreScrollPosition.
	 */
	private static final String LIST_INDEX = "listIndex";
	/**
	 * Key for the repeat mode name in the shared preferences file that setRepeatMode writes and
	 * loadRepeatMode reads.
	 */
	private static final String REPEAT_MODE = "REPEAT_MODE";

	/**
	 * Cache file selected on the cache service once it connects; a second file for this screen is
	 * merged into it right after.
	 */
	private static final String CACHE_FILE = "audio_cache.dat";

	/**
	 * Request types for setting a track as a system sound. They double as permission request
	 * codes, so onRequestPermissionsResult can tell which sound to set from the code alone, and
	 * they are the values held in pendingRequestType.
	 */
	private static final int RINGTONE = 1;
	private static final int NOTIFICATION_SOUND = 2;
	private static final int ALARM_SOUND = 3;
	/**
	 * Request code for the system write-settings screen, matched in onActivityResult.
	 */
	private static final int WRITE_SETTINGS_PERMISSION_REQUEST_CODE = 50;

	/**
	 * track to autostart when music starts
	 */
	private int autoPlayTrack = -1;

	/**
	 * -1 until onCreate looks up the app's label.
	 */
	int appLabelRes = -1;

	/**
	 * Last status message shown in the title view; saved and restored with the instance state so
	 * it survives recreation.
	 */
	private String statusText;

	/**
	 * Views looked up lazily; onStop and playTrack null some of them so the next use looks them up
	 * again.
	 */
	private TextView titleView;
	private SeekBar seekBar;
	private TextView currentTimeView;

	/**
	 * Sound request waiting for a permission answer: the request type and the row it applies to.
	 * Both are -1 when nothing waits, every declining path resets them to -1, and onActivityResult
	 * goes on only when both are set.
	 */
	private int pendingRequestType = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Local broadcast receivers registered in onStart and unregistered and nulled in onStop; a
	 * null field means the receiver is not registered.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Audio service interface.
	 */
	private AudioService audioService;

	/**
	 * Cache service interface.
	 */
	private AudioCacheService audioCacheService;

	private AudioCacheInterface serviceConnectionListener;

	/**
	 * Set from the result of bindService in onStart, so it turns true as soon as the bind is
	 * accepted, before the connection callback arrives; onStop uses it to decide whether to
	 * unbind.
	 */
	private boolean cacheConnected;
	/**
	 * Running reconciliation task; startCacheSync cancels it before replacing it and onStop
	 * cancels and drops it.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * Content view of the track details dialog, inflated once in onCreateDialog; onPrepareDialog
	 * fills it and onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;

	/**
	 * Texts and scroll offset of the track details dialog, kept as fields so onSaveInstanceState
	 * can save them and the dialog can be shown again after recreation.
	 */
	int trackInfoScrollY;

	String trackInfoTitle;

	String trackInfoAlbum;

	String trackInfoArtist;

	String trackInfoYear;

	String trackInfoShoutcast;

	String trackInfoDescription;
	/**
	 * Track whose details are being fetched; saved as a parcelable across recreation and cleared
	 * when the fetch finishes, fails or is cancelled.
	 */
	AudioItem gettingTrackInfo;

	/**
	 * Background fetch of track details, cancelled when the spinner dialog is cancelled and in
	 * onDestroy.
	 */
	BackgroundTask trackInfoTask;

	/**
	 * Uri of the last live stream whose listener stats came back empty; isNewError compares
	 * against it so that stream is not queried again. Saved across recreation under the
	 * LastBad7Html key.
	 */
	volatile String lastBadHtml;

	/**
	 * True only between onRetainCustomNonConfigurationInstance and the next onPause, that is while
	 * the activity is torn down for a configuration change; onDestroy and onUserLeaveHint then
	 * leave playback running.
	 */
	private boolean retainedForConfigChange;

	private static boolean trackInfoShown = true;

	protected RecyclerView recycler;
	protected LinearLayoutManager layoutManager;

	/**
	 * Refresh menu item cached by onCreateOptionsMenu; null while the menu has not been built or
	 * has no refresh entry.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Set when refresh progress should show but the menu item does not exist yet;
	 * onCreateOptionsMenu shows the progress once it has cached the item.
	 */
	private boolean progressWhenReady;

	/**
	 * refreshNeeded decides whether the refresh entry stays in the options menu;
	 * playlistExpandable says the playlist comes from the playlist manager rather than straight
	 * from the resource arrays. Both survive recreation through the instance state.
	 */
	private boolean refreshNeeded;
	private boolean playlistExpandable;

	// Checks whether the parent screen can be reached
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	/**
	 * serviceBound turns true in onServiceConnected; serviceBindRequested marks a bind that was
	 * started but may not have connected yet. Together they keep onStart from binding twice and
	 * let onStop unbind in either state.
	 */
	private boolean serviceBound = false;

	private boolean serviceBindRequested = false;

	/**
	 * True while the track details dialog is meant to be shown; the dialog's button and cancel
	 * clear it, and onPrepareDialog fills the dialog only while it is set.
	 */
	boolean trackInfoShowing;

	/**
	 * Toast object used to display status messages
	 */
	private Toast toast = null;

	/**
	 * playlist
	 */
	private Playlist playlist;

	private int lastProgress = -536870913;

	private int lastDuration = -536870913;

	/**
	 * player mode
	 */
	private PlayerMode playerMode = PlayerMode.STREAM;

	/**
	 * Switches that decide which entries onCreateTrackContextMenu adds and which ones
	 * onContextItemSelected acts on; the ringtone entry also needs a phone radio.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;

	/**
	 * When true, onCreateOptionsMenu pins the share action to the toolbar with its icon; when
	 * false the entry is removed.
	 */
	private boolean shareActionEnabled = true;

	/**
	 * toolbar color
	 */
	private int toolbarColor;

	/**
	 * Asks for track 0 to start once both the playlist and the service are ready; cleared after it
	 * has been acted on.
	 */
	private boolean autoPlayPending;

	/**
	 * Created while the activity is built on the main thread, so runnables posted to it run on the
	 * main thread after the current callback.
	 */
	private final Handler handler = new Handler();

	/**
	 * Rotation of the default display recorded in onCreate; onPause compares it with the current
	 * rotation to tell a rotation from leaving the screen. It stays -1 when no display was found.
	 */
	private int displayRotation = -1;

	/**
	 * On connect the service's playlist is adopted when it is the same playlist and not empty, so
	 * rows show the service's own current track and status; a service with no or an empty playlist
	 * is given this screen's playlist, and a different non-empty playlist is left alone. Pending
	 * auto play then starts, with an explicit track taking precedence over the first track.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {

			// get the service object
			LocalBinder binder = (LocalBinder) service;
			// Casting to LocalBinder works because the service is bound within this process, as
			// local binding requires.
			audioService = (AudioService) binder.serviceReference.get();
			serviceBound = true;

			// set player playlist
			if (playlist != null && audioService != null) {
				// Nothing here runs while the playlist is still loading; refreshList performs any
				// pending auto play once the playlist arrives.
				Playlist current = audioService.getPlaylist();
				if (current != null && current.size() != 0) {
					if (playlist.isSamePlaylist(current)) {
						// refresh the local playlist
						playlist = current;
						audioService.playerType = 1;
						audioService.setAutoStart(false);

						// refresh the item's play status
						AudioListAdapter adapter = (AudioListAdapter) Audio55402.this.recycler.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(current);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 1;
					audioService.setAutoStart(false);
				}

				// An explicit track from the AutoPlayTrack extra wins and also clears
				// autoPlayPending; returning here skips the start-from-the-first-track case.
				// Example: extra 2 plays track 2 and leaves no request behind.
				if (autoPlayTrack >= 0) {
					// autostart track
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
					return;
				}

				if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}

		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			// Only the flag is cleared; audioService keeps its last reference until onDestroy
			// nulls it.
			serviceBound = false;
		}
	};

	/**
	 * Once the cache service connects, the cache file is chosen, this screen's own file is merged
	 * in and a reconciliation run starts, so rows show cache state even when the playlist loaded
	 * before the service.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {

			LocalBinder localBinder = (LocalBinder) binder;
			audioCacheService = (AudioCacheService) localBinder.serviceReference.get();
			cacheConnected = true;

			// set current file
			audioCacheService.setCurrentFile(CACHE_FILE);
			audioCacheService.mergeFile("Audio55402_cache.dat");
			startCacheSync();
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			cacheConnected = false;
			serviceConnectionListener = null;
		}
	};

	/**
	 * Next visibility the blinker applies; it flips on every tick so the time view alternates
	 * between shown and hidden.
	 */
	private boolean blinkVisible = false;

	/**
	 * Runnable handed to BlinkTimer; it does nothing while the time view has not been looked up
	 * yet.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			// blink the time display
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Copies the service position to the seek bar and the time text and reposts itself every 1000
	 * ms only while the service reports playing, so the loop ends by itself when playback stops or
	 * pauses. A position of -1 shows 0:00 as the time.
	 */
	private Runnable seekBarUpdater = new Runnable() {
		@Override
		public final void run() {
			// update the seek bar and time display while playing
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
						seekBar.postDelayed(Audio55402.this.seekBarUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Reconciles each playlist item's cache record with the current state on a background thread
	 * and returns whether any record changed, so onPostExecute redraws the list only then. A
	 * flagged item loses its flag when cacheOn is false or its file is missing; a downloaded,
	 * unflagged item becomes flagged when its file exists and drops to NONE otherwise. With the
	 * audio service present it also requeues QUEUED downloads, marks stale PLAYING or STREAMING
	 * records STOPPED and sets the current item's record from the player state.
	 */
	final class CacheSyncTask extends AsyncTask {

		/**
		 * Activity whose playlist and services are read from the background thread; startCacheSync
		 * sets it before execute.
		 */
		Audio55402 owner;

		@Override
		protected void onCancelled() {
		}

		@Override
		protected Object doInBackground(Object[] params) {
			Playlist ownerPlaylist = owner.playlist;
			boolean needsRefresh = false;

			// With no playlist or no cache service nothing is checked and false is returned, so
			// the list is not redrawn.
			if (ownerPlaylist != null && owner.audioCacheService != null) {
				// cacheOn is the result of the Wi-Fi check and decides whether cached files are
				// kept; autoDL is the result of the connectivity check and decides whether queued
				// downloads are restarted.
				boolean cacheOn = ConnectivityChecker.isWifi();
				boolean autoDL = ConnectivityChecker.isConnected();
				if (owner.audioService != null) {
					// check playlist
					boolean currentPlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());

					// get the current item
					AudioItem current = currentPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();

					// currentPlaylist is true only when the service holds the same playlist;
					// otherwise current is AudioItem.empty() and the playing checks below are
					// skipped anyway, since they also require currentPlaylist.
					int size = owner.playlist.size();

					// The loop stops early once the task is cancelled, for example when
					// startCacheSync replaces it.
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = owner.playlist.getItem(i);
						if (item != null) {
							// get the item info
							String url = item.uri;
							boolean thisItem = item.matches(current);

							// get the status
							if (owner.audioCacheService.hasItem(url)) {
								CacheItem ci = owner.audioCacheService.getItem(url);
								// A flagged record keeps its flag only while cacheOn is true and
								// its file exists in the cache directory.
								if (ci.cached) {
									// found a favorite
									if (!cacheOn) {
										// clear the flag
										owner.audioCacheService.setItemFlag(url, false);
										needsRefresh = true;
									} else {
										// cache turned on
										File f;
										// The check needs a non-empty file name, so a record
										// without one counts like a missing file. Example:
										// fileName "a.mp3" with no such file under the cache
										// directory clears the flag and asks for a redraw.
										boolean ok = cacheOn && owner.audioCacheService != null && ci.fileName != null && ci.fileName.length() > 0
												&& (f = new File(owner.audioCacheService.getCacheDirectory(), ci.fileName)) != null && f.exists();
										if (!ok) {
											// file not found
											owner.audioCacheService.setItemFlag(url, false);
											needsRefresh = true;
										}
									}
								} else if (ci.status == CacheItem.CacheStatus.DOWNLOADED) {
									// found a cached item that's not a favorite
									if (!cacheOn) {
										owner.audioCacheService.setItemStatus(url, CacheItem.CacheStatus.NONE);
										needsRefresh = true;
									} else {
										// cache turned on
										File f;
										boolean ok = cacheOn && owner.audioCacheService != null && ci.fileName != null && ci.fileName.length() > 0
												&& (f = new File(owner.audioCacheService.getCacheDirectory(), ci.fileName)) != null && f.exists();
										// A downloaded but unflagged item with its file present is
										// promoted to flagged; without the file it drops to NONE.
										// Either way the record changed, so a redraw follows.
										if (ok) {
											// converting from downloaded to favorite
											owner.audioCacheService.setItemFlag(url, true);

										} else {
											// file not found
											owner.audioCacheService.setItemStatus(url, CacheItem.CacheStatus.NONE);
										}
										needsRefresh = true;
									}
								}

								// check for auto-download queue items
								CacheItem.CacheStatus cacheStatus = ci.status;
								// QUEUED downloads go back into the download queue when connected,
								// skipping live streams and items that cannot be cached; this does
								// not count as a change for the redraw.
								if (autoDL && cacheStatus == CacheItem.CacheStatus.QUEUED) {
									// toss back into the queue
									if (item.isCacheable() && !item.type.isLiveStream()) {
										owner.audioCacheService.enqueueDownload(url);
									}
								} else if (cacheStatus == CacheItem.CacheStatus.PLAYING || cacheStatus == CacheItem.CacheStatus.STREAMING) {
									// unless it is being played, mark it as stopped
									if (!currentPlaylist || !thisItem) {
										owner.audioCacheService.setItemStatus(url, CacheItem.CacheStatus.STOPPED);
										needsRefresh = true;
									}
								}
							}

							// is it playing?
							if (currentPlaylist && thisItem) {
								if (owner.audioService.isPlaying()) {
									if (owner.audioService.isStreaming()) {
										// streaming playback
										owner.audioCacheService.setItemStatus(url, CacheItem.CacheStatus.STREAMING);
										needsRefresh = true;
									} else {
										// local playback
										owner.audioCacheService.setItemStatus(url, CacheItem.CacheStatus.PLAYING);
										needsRefresh = true;
									}
								} else if (owner.audioService.isPaused()) {
									owner.audioCacheService.setItemStatus(url, CacheItem.CacheStatus.PAUSED);
									needsRefresh = true;
								}
							}
						}
					}
				} else {
					// no audio service, so playing items can't be handled
					int size = owner.playlist.size();

					// Without the audio service only the flag and download checks run; queue and
					// playback statuses are left untouched.
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = owner.playlist.getItem(i);
						if (item != null) {
							// get the item info
							String url = item.uri;

							// get the status
							if (owner.audioCacheService.hasItem(url)) {
								CacheItem ci = owner.audioCacheService.getItem(url);
								if (ci.cached) {
									// found a favorite
									if (!cacheOn) {
										// clear the flag
										owner.audioCacheService.setItemFlag(url, false);
										needsRefresh = true;
									} else {
										// cache turned on
										File f;
										boolean ok = cacheOn && owner.audioCacheService != null && ci.fileName != null && ci.fileName.length() > 0
												&& (f = new File(owner.audioCacheService.getCacheDirectory(), ci.fileName)) != null && f.exists();
										if (!ok) {
											// file not found
											owner.audioCacheService.setItemFlag(url, false);
											needsRefresh = true;
										}
									}
								} else if (ci.status == CacheItem.CacheStatus.DOWNLOADED) {
									// found a cached item that's not a favorite
									if (!cacheOn) {
										owner.audioCacheService.setItemStatus(url, CacheItem.CacheStatus.NONE);
										needsRefresh = true;
									} else {
										// cache turned on
										File f;
										boolean ok = cacheOn && owner.audioCacheService != null && ci.fileName != null && ci.fileName.length() > 0
												&& (f = new File(owner.audioCacheService.getCacheDirectory(), ci.fileName)) != null && f.exists();
										if (ok) {
											// converting from downloaded to favorite
											owner.audioCacheService.setItemFlag(url, true);

										} else {
											// file not found
											owner.audioCacheService.setItemStatus(url, CacheItem.CacheStatus.NONE);
										}
										needsRefresh = true;
									}
								}
							}
						}
					}
				}
			} else if (owner.playlist != null) {
				AudioCacheService svc = owner.audioCacheService;
			}

			// notify, if needed
			return needsRefresh;
		}

		@Override
		protected void onPostExecute(Object result) {
			// Runs on the main thread, so the adapter may be notified here; the Boolean always
			// comes from doInBackground.
			Boolean needsRefresh = (Boolean) result;
			if (!isCancelled()) {
				if (needsRefresh.booleanValue() && owner.recycler != null) {
					RecyclerView.Adapter adapter = owner.recycler.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * Returning from the write-settings screen, the permission is checked again because the result
	 * code does not say whether it was granted; a stored request then goes on to the storage
	 * permission step, and a refusal drops it.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {

			case WRITE_SETTINGS_PERMISSION_REQUEST_CODE:
				if (canWriteSettings()) {
					if (pendingRequestType != -1 && pendingTrackIndex != -1) {
						// save the ringtone
						requestStoragePermissionAndSet(pendingRequestType, pendingTrackIndex);
					}
				} else {
					// user has declined to allow this app to alter the system settings
					pendingRequestType = -1;
					pendingTrackIndex = -1;
				}
				break;

			default:
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts from playback of any other playlist are ignored, so this list never shows
			// another playlist's position or errors.
			if (!isPlayingThisPlaylist()) {
				return;
			}

			if ("com.mivorio.dev58853.app253616.broadcast.STATE_CHANGED".equals(action)) {
				// A state change redraws every row so each shows its new play status.
				RecyclerView.Adapter adapter = recycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			} else if ("com.mivorio.dev58853.app253616.broadcast.POSITION_CHANGED".equals(action)) {
				// update the time
				if (seekBar != null) {
					// The position extra defaults to 0 when missing and feeds both the seek bar
					// and, formatted, the time text.
					int position = intent.getIntExtra("com.mivorio.dev58853.app253616.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}

			} else if ("com.mivorio.dev58853.app253616.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

			} else if ("com.mivorio.dev58853.app253616.broadcast.TRACK_CHANGED".equals(action)) {

			} else if ("com.mivorio.dev58853.app253616.broadcast.ERROR".equals(action)) {

				// Error messages replace the title text through showStatusText, which also stores
				// them for recreation.
				String msg = intent.getStringExtra("com.mivorio.dev58853.app253616.extra.ERROR_MESSAGE");
				if (msg != null) {
					showStatusText(msg);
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

			} else if ("com.mivorio.dev58853.app253616.SetRingtoneService.ERROR".equals(action)) {

			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev58853.app253616.Audio55402.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

				// Whether the service takes the new playlist is decided before the field is
				// replaced, against the old playlist: true when the service has none or holds the
				// same one.
				boolean playlistMatchesService = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				// The modes are read before the swap because getRepeatMode falls back to the
				// current playlist; the loaded playlist then takes over the screen's modes instead
				// of its saved ones.
				RepeatMode currentRepeatMode = getRepeatMode();
				ShuffleMode currentShuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio55402_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = currentRepeatMode;
					playlist.shuffleMode = currentShuffleMode;
					// setCurrentPlaylistIfNeeded carries the service's current track and shuffle
					// order into the loaded playlist, refreshList redraws and reruns the cache
					// sync, and savePlaylist writes it back.
					setCurrentPlaylistIfNeeded(playlist);
					refreshList();
					savePlaylist();

					if (playlistMatchesService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 1;
					}
				}

			} else if ("com.mivorio.dev58853.app253616.Audio55402.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

				// need to expand the playlist
				expandPlaylist();

			} else if ("com.mivorio.dev58853.app253616.Audio55402.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same hand-over as for a loaded playlist but without saving here, since the
				// expand request asks the manager to save after expanding; the refresh progress is
				// hidden afterwards.
				boolean playlistMatchesService = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				RepeatMode currentRepeatMode = getRepeatMode();
				ShuffleMode currentShuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio55402_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = currentRepeatMode;
					playlist.shuffleMode = currentShuffleMode;
					setCurrentPlaylistIfNeeded(playlist);
					refreshList();

					if (playlistMatchesService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 1;
					}
				}

				hideRefreshAction();

			} else if ("com.mivorio.dev58853.app253616.Audio55402.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			} else if ("com.mivorio.dev58853.app253616.Audio55402.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status name becomes a PlaylistStatus through valueOf, which throws for a
				// name that is not a constant; only ERROR_EXPANDING has an effect, ending the
				// refresh progress.
				String statusName = intent.getStringExtra("com.mivorio.dev58853.app253616.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);

					switch (status) {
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

	/**
	 * Hands the given playlist to the player, carrying over the current track when the player holds the same
	 * playlist.
	 * 
	 * @param newPlaylist
	 *            the playlist to set
	 */
	private void setCurrentPlaylistIfNeeded(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			// Without a previous playlist on the service the new one is handed over as is, keeping
			// its own index and shuffle order.
			Playlist prev = audioService.getPlaylist();
			if (prev != null) {
				Playlist.prepare();
				// When the service's playlist matches this screen's playlist field the index
				// search is skipped; when it is some other playlist entirely nothing is handed
				// over at all.
				if (!prev.matches(playlist)) {
					if (!prev.isSamePlaylist(newPlaylist)) {
						return;
					}

					// find the current track in the new playlist
					int newTrackIndex = prev.getCurrentIndex();
					if (newTrackIndex == -1
							|| !AudioItem.isSameTrack(prev.getItem(newTrackIndex), audioService.getCurrentItem())) {
						AudioItem tmpCurTrack = audioService.getCurrentItem();
						if (tmpCurTrack != null) {
							newTrackIndex = newPlaylist.indexOf(tmpCurTrack);
							if (newTrackIndex == -1) {
								newTrackIndex = newPlaylist.indexOfUri(tmpCurTrack.uri);
							}
						} else {
							newTrackIndex = -1;
						}
					}

					// An item not found leaves the index at -1, which isValidIndex rejects, so the
					// new playlist keeps its own current index.
					if (newPlaylist.isValidIndex(newTrackIndex)) {
						newPlaylist.setCurrentIndex(newTrackIndex);
					}
				}

				// The shuffle order is carried over whenever the player had a playlist, including
				// when it was equal to this one.
				newPlaylist.shuffleOrder = audioService.getShuffleOrder();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 1;
		}
	}

	/**
	 * Stores the text for recreation first, then shows it in the track title view when the layout
	 * has one.
	 */
	private void showStatusText(String text) {
		statusText = text;
		// display status
		if (titleView == null) {
			titleView = findViewById(R.id.track_title);
		}

		if (titleView != null) {
			titleView.setText(text);
		}
	}

	/**
	 * Looks the time view up on first use; nothing is shown when the layout lacks it.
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
	 * Builds the sentence used for sharing: the item's title, then a bracketed list of its
	 * non-empty artist, album and year, then the uri for remote items. Example: title "Rain",
	 * artist "Ann", no album and year "1999" on a local item gives "Rain (Ann, 1999)" inside the
	 * listening_to text. Without a title only the uri is used; a null item or an empty uri leaves
	 * the title part empty.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String trackTitle = "";
		if (item != null) {
			// get the description
			String title = item.title;
			if (title != null && title.length() > 0) {
				trackTitle = title;

				// append track artist, album and year
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				if (hasArtist || hasAlbum || hasYear) {
					String suffix = "";
					if (hasArtist) {
						suffix += artist;
						if (hasAlbum) {
							suffix += ", " + album;
						}

						if (hasYear) {
							suffix += ", " + year;
						}
					} else if (hasAlbum) {
						suffix += album;

						if (hasYear) {
							suffix += ", " + year;
						}

					} else if (hasYear) {
						suffix += year;
					}

					trackTitle += " (" + suffix + ")";
				}

				// Remote items also carry their uri, separated from any title text by a space.
				if (item.isRemote()) {
					// append the uri
					if (trackTitle.length() > 0) {
						trackTitle += " ";
					}

					trackTitle += item.uri;
				}

			} else {
				// no title, so just use the URI
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					trackTitle = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, trackTitle);
	}

	/**
	 * Shows a dialog box to confirm an action.
	 * 
	 * @param msg
	 *            the message to display in the dialog box
	 * @param pListener
	 *            the click listener
	 * @param cancelListener
	 *            the cancel listener
	 */
	private void showConfirmDialog(String msg, DialogInterface.OnClickListener pListener,
			DialogInterface.OnCancelListener cancelListener) {
		// Both buttons share one click listener, which tells them apart by the button constant it
		// receives; a back press or outside touch reaches the cancel listener instead.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(msg);
		builder.setPositiveButton(android.R.string.ok, pListener);
		builder.setNegativeButton(android.R.string.cancel, pListener);
		builder.setOnCancelListener(cancelListener);
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * True for a non-null value other than the last one recorded as failing, so null never counts
	 * as new. onPrepareDialog passes a stream uri here.
	 */
	private boolean isNewError(String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * Fills the track details fields and opens the details dialog, posted through the handler so
	 * the dialog calls run on the main thread after the current callback, with any spinner removed
	 * first. Listener stats, when present, add the song title as a second title line and a block
	 * of status, listener, peak, maximum and bitrate lines; artist, album and year are cleared
	 * because stats carry none.
	 */
	void showTrackInfo(final AudioItem item, final ListenerStats stats) {
		// The fetch is over once this is called, so the task and the pending track are dropped
		// before the dialog is shown.
		this.trackInfoTask = null;
		this.gettingTrackInfo = null;

		if (handler != null) {
			handler.post(new Runnable() {

				@Override
				public final void run() {
					// dismiss any extant streamer info dialog
					removeDialog(TRACK_INFO_PROGRESS_DIALOG);

					String trackInfo;
					// Stats are compared by reference with ListenerStats.empty(), so only that
					// exact object counts as no stats.
					if (stats != null && stats != ListenerStats.empty()) {
						String terminator = System.getProperty("line.separator");
						if (stats.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + terminator + terminator + stats.getSongTitle();

						} else {
							trackInfoTitle = item.title;
						}

						trackInfo = getString(stats.online != 0 ? R.string.metadata_status_online
								: R.string.metadata_status_offline)
								+ terminator
								+ getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners)
								+ terminator
								+ getString(R.string.metadata_peak_listeners, stats.peakListeners)
								+ terminator
								+ getString(R.string.metadata_max_listeners, stats.maxListeners)
								+ terminator
								+ getString(R.string.metadata_bitrate, stats.bitrate);

					} else {
						trackInfoTitle = item.title;
						trackInfo = "";
					}
					trackInfoShoutcast = trackInfo;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					// A newly shown dialog starts at the top; a saved scroll offset applies only
					// to a dialog restored after recreation.
					trackInfoScrollY = 0;

					// show info
					trackInfoShowing = true;
					Audio55402.this.showDialog(TRACK_INFO_DIALOG_ID);
				}
			});
		}

	}

	/**
	 * Initializes the activity when first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		// set the toolbar title
		this.setToolbarTitle(R.string.Audio55402_activity_title);

		// display the player
		recycler = findViewById(R.id.recycler);
		// setHasFixedSize says the list's own size does not depend on its contents, so adapter
		// changes do not relayout the whole view.
		recycler.setHasFixedSize(true);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recycler.setLayoutManager(layoutManager);

		// look up the app's label
		if (appLabelRes == -1) {
			// The index from ThemeHelper is later passed to ThemeHelper.getThemeName for the
			// default share text.
			appLabelRes = ThemeHelper.getThemeIndex(this);
		}

		// restore
		boolean dialogAddedOnStart = false;
		// Restores the dialog texts, status and refresh-action state saved by onSaveInstanceState;
		// a restored pending track means a details fetch was under way.
		if (savedInstanceState != null) {

			trackInfoShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
			if (gettingTrackInfo != null) {
				dialogAddedOnStart = true;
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
				showStatusText(statusText);
			}

			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// check intent
		Intent intent = getIntent();
		if (intent != null) {
			// AutoPlayTrack names a row to start once the playlist and the service are ready; -1
			// means none.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
		}

		autoPlayPending = false;

		// check for a playlist
		if (!Audio55402_PlaylistManager.isLoading(this)) {
			// Runs only when the playlist manager is not already loading for this screen, so no
			// second load is started; an expandable playlist is then loaded through the manager,
			// otherwise built here.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio55402_track_types, R.array.Audio55402_track_files);
			if (playlistExpandable) {
				// load a download streaming playlist
				refreshNeeded = true;
				// The load is given a maximum age of a day normally, and 0 when the details dialog
				// was showing or a details fetch was restored. Example: a fresh launch passes
				// DateUtils.DAY_IN_MILLIS.
				long pMaxAge = !trackInfoShowing && !dialogAddedOnStart ? DateUtils.DAY_IN_MILLIS : 0L;
				this.loadPlaylist(pMaxAge);

			} else {
				// A non-expandable playlist is built synchronously from the resource arrays with
				// the stored shuffle and repeat modes and shown at once.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.path = "Audio55402/playlist_0";
				Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(this, R.array.Audio55402_track_files,
						R.array.Audio55402_track_titles, R.array.Audio55402_track_descriptions,
						R.array.Audio55402_track_types);
				tracksBuilder.origin = Playlist.PlaylistOrigin.MANUAL;
				tracksBuilder.shuffleMode = getShuffleMode();
				tracksBuilder.repeatMode = getRepeatMode();
				tracksBuilder.id = getClass().getName();
				playlist = tracksBuilder.build();
				refreshList();
			}

		} else {
			// Expandability is computed only on a fresh start here; after recreation the saved
			// flags already hold it.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio55402_track_types, R.array.Audio55402_track_files);
				refreshNeeded = playlistExpandable;
			}

			// An expansion in progress shows the refresh progress, deferred until the menu exists
			// if needed.
			if (Audio55402_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		// Set the volume control stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdLoader.loadAd(this, findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);

		// The starting rotation is kept so onPause can tell a rotation from leaving the screen.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
	}

	/**
	 * Asks the playlist manager service to load the saved playlist file, passing maxAge as its
	 * maximum age in milliseconds; PlaylistManagerReceiver handles the LOADED and NOT_LOADED
	 * broadcasts that answer it.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.mivorio.dev58853.app253616.Audio55402.PlaylistManager.action.LOAD", null, this,
				Audio55402_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev58853.app253616.PlaylistManager.extra.FILENAME", "Audio55402_playlist.json");
		intent.putExtra("com.mivorio.dev58853.app253616.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		this.startService(intent);
	}

	/**
	 * The playlist is published to the manager's static slot before the service starts, so the
	 * save request has the current playlist to write.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev58853.app253616.Audio55402.PlaylistManager.action.SAVE", null, this,
				Audio55402_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev58853.app253616.PlaylistManager.extra.FILENAME", "Audio55402_playlist.json");
		Audio55402_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	@Override
	public void onPause() {
		super.onPause();

		// stop the player unless the display is only rotating
		if (audioService != null && audioService.isPlaying()) {
			// Playback stops on pause only when the display rotation equals the one recorded at
			// creation. Example: created at ROTATION_0 and paused at ROTATION_90 keeps playing,
			// since the screen is being rotated.
			Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			if (display != null) {
				int rotation = display.getRotation();
				if (displayRotation == rotation) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			}
		}

		// The scroll position is saved on every pause so restoreScrollPosition can put the list
		// back after recreation or a reload.
		saveScrollPosition();
		// Cleared here so only a configuration change following this pause sets it again.
		retainedForConfigChange = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Called only when the activity is recreated for a configuration change, before onDestroy,
		// so onDestroy sees the flag set.
		retainedForConfigChange = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Coming back to an expandable playlist rereads the manager's stored status: EXPANDED
		// expands again and SAVED reloads a playlist up to a day old.
		if (playlistExpandable) {
			AdLoader.reset();
			PlaylistStatus status = Audio55402_PlaylistManager.loadStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		// save the getting track info stuff
		if (gettingTrackInfo != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackInfo);
		}

		// save the last item with an error
		savedInstanceState.putString("LastBad7Html", lastBadHtml);

		// save dialog info
		savedInstanceState.putBoolean("ShowingTrackInfo", trackInfoShowing);
		// The scroll offset is read from the live dialog only while it shows; otherwise no offset
		// is saved and the restore falls back to 0.
		if (trackInfoShowing && trackInfoView != null) {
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

		// refresh action status
		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);

		// save info for refresh action
		savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		// save status text
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Looked up again on every start because onStop clears it.
		seekBar = findViewById(R.id.seekbar);

		this.playerMode = PodcastPreferences.getPlayerMode(this);

		// bind the service
		if (!serviceBound && !serviceBindRequested) {
			// Binding is skipped while a bind is connected or pending, so repeated starts never
			// bind twice. PLAYER_TYPE 1 matches the value every play request of this class sends.
			serviceBindRequested = true;
			Intent intent = new Intent("com.mivorio.dev58853.app253616.soundboard.action.START", null, this,
					SoundboardService.class);
			intent.putExtra("com.mivorio.dev58853.app253616.extra.PLAYER_TYPE", 1);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// The cache service is bound once per start; its connection callback then picks the cache
		// file and starts a sync.
		if (!cacheConnected) {
			cacheConnected = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// setup the now playing receivers
		if (this.audioServiceReceiver == null) {
			// Registered only when not yet registered, matching the unregister-and-null in onStop.
			IntentFilter statusFilter = new IntentFilter();
			statusFilter.addAction("com.mivorio.dev58853.app253616.broadcast.STATE_CHANGED");
			statusFilter.addAction("com.mivorio.dev58853.app253616.broadcast.NOW_PLAYING_TEXT_CHANGED");
			statusFilter.addAction("com.mivorio.dev58853.app253616.broadcast.POSITION_CHANGED");
			statusFilter.addAction("com.mivorio.dev58853.app253616.broadcast.TRACK_CHANGED");
			statusFilter.addAction("com.mivorio.dev58853.app253616.broadcast.ERROR");
			statusFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioServiceReceiver = new AudioServiceReceiver();
			if (this.audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, statusFilter);
			}
		}

		// setup the set ringtone receivers
		if (this.setRingtoneReceiver == null) {
			IntentFilter statusFilter = new IntentFilter();
			statusFilter.addAction("com.mivorio.dev58853.app253616.SetRingtoneService.RINGTONE_SET");
			statusFilter.addAction("com.mivorio.dev58853.app253616.SetRingtoneService.ERROR");
			statusFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.setRingtoneReceiver = new SetRingtoneReceiver();
			if (this.setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, statusFilter);
			}
		}

		// setup the playlist manager receivers
		if (this.playlistManagerReceiver == null) {
			IntentFilter statusFilter = new IntentFilter();
			statusFilter.addAction("com.mivorio.dev58853.app253616.Audio55402.PlaylistManager.broadcast.PLAYLIST_LOADED");
			statusFilter.addAction("com.mivorio.dev58853.app253616.Audio55402.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			statusFilter.addAction("com.mivorio.dev58853.app253616.Audio55402.PlaylistManager.broadcast.PLAYLIST_SAVED");
			statusFilter.addAction("com.mivorio.dev58853.app253616.Audio55402.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			statusFilter.addAction("com.mivorio.dev58853.app253616.Audio55402.PlaylistManager.broadcast.ERROR");
			statusFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.playlistManagerReceiver = new PlaylistManagerReceiver();
			if (this.playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, statusFilter);
			}
		}

	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public void onStop() {
		super.onStop();

		// An expandable playlist is saved on stop unless the manager is already saving it.
		if (playlistExpandable) {
			if (!Audio55402_PlaylistManager.isSaving(this)) {
				// save the playlist
				savePlaylist();
			}
		}

		// A running reconciliation is cancelled and dropped; the next start's cache connection or
		// list refresh starts a new one.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound || serviceBindRequested) {
			// Unbind from the service, also while the bind waits for its connection
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}

		if (cacheConnected) {
			unbindService(cacheServiceConnection);
			cacheConnected = false;
		}

		if (this.audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (this.setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (this.playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// clear the controls
		titleView = null;
		// Dropped so the views are looked up again after the next start.
		seekBar = null;

		// Collapses any refresh progress and clears progressWhenReady as well.
		this.hideRefreshAction();
	}

	@Override
	public void onBackPressed() {

		super.onBackPressed();
	}

	/**
	 * Sets the repeat mode on the player and the playlist, stores it in the preferences and shows the optional
	 * message.
	 */
	private void setRepeatMode(RepeatMode mode, String message) {
		if (this.audioService != null) {
			this.audioService.setRepeatMode(mode);
		}

		if (this.playlist != null) {
			this.playlist.repeatMode = mode;
		}

		// Stored in the same preferences file and key that loadRepeatMode reads, so the choice
		// outlives the screen; commit writes synchronously.
		SharedPreferences shared = getSharedPreferences("com.mivorio.dev58853.app253616.SoundBoardActivity",
				MODE_PRIVATE);
		if (shared != null) {
			SharedPreferences.Editor editor = shared.edit();
			if (editor != null) {
				editor.putString(REPEAT_MODE, mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			if (message != null && message.length() > 0) {
				// One Toast is reused, so a new message replaces the shown one instead of queueing
				// another.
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
	 * Plays the track at the specified index.
	 * 
	 * @param pTrackIndex
	 *            the track index
	 */
	private void playTrack(int pTrackIndex) {
		// The local index moves first so the playlist handed to the service already points at the
		// chosen track.
		if (playlist != null) {
			playlist.setCurrentIndex(pTrackIndex);
		}

		AudioListAdapter adapter = (AudioListAdapter) recycler.getAdapter();
		// The track is taken from the adapter, so nothing plays before the list has an adapter or
		// when the index has no item.
		AudioItem item = adapter != null ? adapter.getItem(pTrackIndex) : null;
		if (item != null && audioService != null) {
			// set the playlist
			audioService.setPlaylist(playlist);
			audioService.playerType = 1;
			audioService.setAutoStart(false);

			// start the player
			Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			serviceIntent.putExtra("com.mivorio.dev58853.app253616.extra.TRACK_INDEX", pTrackIndex);

			this.startService(serviceIntent);

			// Dropped so the title view is looked up again on next use.
			titleView = null;

			// Binding with the play intent when not yet bound lets onServiceConnected pick up the
			// service that was just started.
			if (!serviceBound) {
				// Bind to the service
				serviceBindRequested = true;
				bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	private boolean isPlayingThisPlaylist() {
		// True only with both a service and a playlist present and the service holding the same
		// playlist according to isSamePlaylist.
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * Handles all button clicks for the activity.
	 * 
	 * @param v
	 *            the View object that was clicked
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int viewId = v.getId();

			// Play hands the playlist to the service, sends the playlist's current index, or 0
			// without a playlist, as TRACK_INDEX and logs a Play event.
			if (viewId == R.id.play) {
				if (audioService != null) {
					// set the playlist
					audioService.setPlaylist(playlist);
					audioService.playerType = 1;

					// start the player
					Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
					serviceIntent.putExtra("com.mivorio.dev58853.app253616.extra.TRACK_INDEX", trackIndex);
					serviceIntent.putExtra("com.mivorio.dev58853.app253616.extra.PLAYER_TYPE", 1);
					startService(serviceIntent);

					Analytics.trackEvent("Soundboard", "Play", "Audio55402");
				}

			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}

			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}

			} else if (viewId == R.id.prev) {
				// Previous and next go through the service only when it plays this playlist;
				// otherwise only the local current index moves and the rows are redrawn.
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recycler.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}

			} else if (viewId == R.id.next) {
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else {
					if (playlist != null) {
						playlist.next(Playlist.TrackAdvance.MANUAL);
						RecyclerView.Adapter adapter = recycler.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}

			} else if (viewId == R.id.indicator_shuffle) {
				// toggle shuffle mode
				ShuffleMode shuffle = getShuffleMode();
				if (shuffle == ShuffleMode.SEQUENTIAL) {
					// switch to shuffle
					shuffle = ShuffleMode.SHUFFLE;
					String shuffleDisplayText = getString(R.string.audio_shuffle_is_on);

				} else {
					// turn off shuffle
					shuffle = ShuffleMode.SEQUENTIAL;
					String shuffleDisplayText = getString(R.string.audio_shuffle_is_off);
				}

			} else if (viewId == R.id.indicator_repeat) {
				// Each tap moves repeat one step through OFF, ONE_TRACK and ALL_TRACKS and back to
				// OFF, announcing the new mode in a toast.
				RepeatMode repeat = getRepeatMode();
				switch (repeat) {
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;

				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;

				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;

				default:
					break;
				}
			}
		}
	}

	/**
	 * Sets up the options for the options menu.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.soundboard_list_options_menu, menu);
		if (shareActionEnabled) {

			// update the share menuitem for the new toolbar
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}

		} else {
			// remove it
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept for showRefreshAction and hideRefreshAction, and a progress
		// request made before the menu existed is honoured now.
		if (refreshNeeded) {
			// cache the refresh menuitem
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (this.progressWhenReady) {
				showRefreshAction();
			}

		} else {
			// remove it
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		// load banner ad(s)
		AdLoader.loadAd(this, findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}

	@Override
	public void onDestroy() {

		// Playback stops unless the activity is being destroyed for a configuration change.
		if (this.audioService != null && !this.retainedForConfigChange) {
			if (audioService.isPlaying()) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		}

		// cancel track info tasks
		if (trackInfoTask != null) {
			// The details fetch is cancelled and the pending track dropped along with the screen.
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackInfo = null;

		this.audioService = null;
		super.onDestroy();
	}

	/**
	 * Handles menu item selections.
	 * 
	 * @param item
	 *            the menu item that was selected
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		int itemId = item.getItemId();
		// The go-to-current-track entry only shows a message.
		if (itemId == R.id.goto_current_track) {
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;

		} else if (itemId == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			handled = true;

		} else if (itemId == R.id.shuffle_mode_on) {
			ShuffleMode shuffle = ShuffleMode.SHUFFLE;

		} else if (itemId == R.id.shuffle_mode_off) {
			ShuffleMode shuffle = ShuffleMode.SEQUENTIAL;

		} else if (itemId == R.id.repeat_mode_off) {
			// The repeat entries change the mode only with a playlist; without one the item falls
			// through to the superclass.
			if (playlist != null) {
				handled = true;
				setRepeatMode(RepeatMode.OFF, null);
			}
		} else if (itemId == R.id.repeat_mode_single) {
			if (playlist != null) {
				handled = true;
				setRepeatMode(RepeatMode.ONE_TRACK, null);
			}
		} else if (itemId == R.id.repeat_mode_all) {
			if (playlist != null) {
				handled = true;
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
			}
		} else if (itemId == R.id.refresh) {
			// Refreshing saves the scroll position first, then asks the manager to expand the
			// playlist again.
			saveScrollPosition();
			expandPlaylist();

			Analytics.trackEvent("Soundboard", "Refresh", "Audio55402");
			handled = true;

		} else if (itemId == R.id.share) {
			// build message and share
			String shareMessage = "";
			// The share text is chosen in order: the service's track title, skipped when it equals
			// the no_track text, plus the uri for remote items; then the local current item
			// through buildNowPlayingText; then a default built from ThemeHelper.getThemeName.
			if (audioService != null && audioService.hasCurrentTrack()) {
				String trackTitle = audioService.getTrackTitle();
				if (trackTitle != null && trackTitle.length() > 0
						&& !trackTitle.equals(getString(R.string.no_track))) {
					shareMessage = getString(R.string.listening_to, trackTitle);
				}

				AudioItem currentItem;

				currentItem = audioService.getCurrentItem();
				if (currentItem != null) {
					if (currentItem.isRemote()) {
						// append the uri
						if (shareMessage.length() > 0) {
							shareMessage += " ";
						}

						shareMessage += currentItem.uri;
					}
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				shareMessage = buildNowPlayingText(playlist.getCurrentItem());

			}

			// add a default message
			if (shareMessage.length() == 0) {
				shareMessage = getString(R.string.listening_to, ThemeHelper.getThemeName(this, appLabelRes));
			}

			// send the message
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, shareMessage);
			startActivity(intent);

			handled = true;
		}

		// Items not handled above go to the superclass.
		return handled ? true : super.onOptionsItemSelected(item);
	}

	/**
	 * Prepares the options menu.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem repeatModeItem;

		// The submenu entry matching the current repeat mode is checked; any mode other than
		// ALL_TRACKS and ONE_TRACK maps to the off entry.
		MenuItem item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				// select the repeat mode item
				RepeatMode repeat = getRepeatMode();

				int repeatId = R.id.repeat_mode_off;
				switch (repeat) {
				case ALL_TRACKS:
					repeatId = R.id.repeat_mode_all;
					break;

				case ONE_TRACK:
					repeatId = R.id.repeat_mode_single;
					break;

				default:
					break;
				}

				repeatModeItem = subMenu.findItem(repeatId);

				if (repeatModeItem != null) {
					repeatModeItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Creates a Dialog box with the specified dialog ID.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		// Managed dialogs are created once per id and then reused, so content that changes between
		// showings is set in onPrepareDialog rather than here.
		switch (id) {

		default:
			dialog = super.onCreateDialog(id);
			break;

		case TRACK_INFO_DIALOG_ID:
			// get the dialog layout
			LayoutInflater inflater = LayoutInflater.from(this);
			// The inflated view is kept in a field for onPrepareDialog and onSaveInstanceState.
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

			AlertDialog.Builder infoDialogBuilder = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title).setView(trackInfoView)

					// close the dialog
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialogInterface, int which) {
							// Closing or cancelling clears trackInfoShowing, so onPrepareDialog
							// stops filling the dialog and the saved state reports it closed.
							trackInfoShowing = false;
						}
					})

					// listen for a cancel
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialogInterface) {
							trackInfoShowing = false;
						}
					})

			;

			dialog = infoDialogBuilder.create();
			break;

		case TRACK_INFO_PROGRESS_DIALOG:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(this.getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Cancelling the spinner cancels a running fetch and removes the dialog, so the next
			// showDialog creates and prepares it anew.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					if (trackInfoTask != null) {
						// cancel the running track info task
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						gettingTrackInfo = null;
						removeDialog(TRACK_INFO_PROGRESS_DIALOG);
					}
				}
			});

			break;

		}

		return dialog;
	}

	/**
	 * Prepares the dialog to be displayed.
	 */
	@Override
	protected void onPrepareDialog(int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		// prepare the dialog
		switch (id) {

		case TRACK_INFO_DIALOG_ID:
			// fill in the selected track info
			if (trackInfoShowing && this.trackInfoView != null) {
				// Each optional section (artist, album, year, listener stats, description) shows
				// its heading, divider and text only when its text is non-empty and is set to GONE
				// otherwise, so empty sections take no space. The title falls back to the
				// track_has_no_title text.
				TextView textView = trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
							: getString(R.string.track_has_no_title));
				}

				// artist
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				textView = trackInfoView.findViewById(R.id.artist_text);
				if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(this.trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				// album
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				textView = trackInfoView.findViewById(R.id.album_text);
				if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(this.trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				// year
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				textView = trackInfoView.findViewById(R.id.year_text);
				if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(this.trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				// shoutcast "About"
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = trackInfoView.findViewById(R.id.shoutcast_text);
				if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(this.trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				// "Description"
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				textView = trackInfoView.findViewById(R.id.description_text);
				if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(this.trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						// set the scroll location
						final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll runs in a post so it happens after the text is laid out,
							// when the scroll view knows its content height.
							scrollView.post(new Runnable() {

								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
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
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}

				}
			}
			break;

		case TRACK_INFO_PROGRESS_DIALOG:
			// fetch the info for the selected track
			AudioItem track = this.gettingTrackInfo;
			// Preparing the spinner starts the fetch, so every showDialog of this id starts a new
			// lookup for gettingTrackInfo; with no track the spinner is just removed.
			if (track != null) {
				final AudioItem infoTrack = track;
				// Live streams get listener stats from a remote task; a uri that returned no stats
				// last time is shown straight away without stats.
				if (track.type.isLiveStream()) {
					// only query streams that have not failed before
					if (isNewError(track.uri)) {
						this.gettingTrackInfo = track;

						TrackInfoCallback statsListener = new TrackInfoCallback() {

							@Override
							public void onTaskComplete(AudioItem result, TrackInfo info, ListenerStats stats) {
								// Empty stats record the uri as failing, so the next request for
								// that stream skips the remote query.
								if (stats != ListenerStats.empty()) {
									showTrackInfo(infoTrack, stats);
								} else {
									// remember the failing stream
									lastBadHtml = infoTrack.uri;
									showTrackInfo(infoTrack, ListenerStats.empty());
								}
							}
						};

						RemoteTrackInfoTask statsTask = new RemoteTrackInfoTask(statsListener);

						this.trackInfoTask = statsTask;

						statsTask.execute(new String[] { track.uri });
					} else {
						// show the info without stream stats
						showTrackInfo(track, ListenerStats.empty());
					}

				} else {
					// Other tracks have their tags read, from the app assets for asset items and
					// from the uri otherwise.
					this.gettingTrackInfo = track;

					// receives the tag info read from the file
					TrackInfoCallback listener = new TrackInfoCallback() {

						@Override
						public void onTaskComplete(AudioItem result, TrackInfo info, ListenerStats stats) {
							trackInfoTask = null;
							gettingTrackInfo = null;
							// No tags (or a failed read) fall back to the item's own title and description.
							if (info == null) {
								showTrackInfo(infoTrack, ListenerStats.empty());
								return;
							}

							// A tag title wins over the item title only when non-empty; album,
							// artist and year come from the tags as they are, and the stats text
							// is cleared.
							removeDialog(TRACK_INFO_PROGRESS_DIALOG);

							// save the info
							trackInfoTitle = info.title != null && info.title.length() > 0 ? info.title
									: infoTrack.title;
							trackInfoAlbum = info.album;
							trackInfoArtist = info.artist;
							trackInfoYear = info.year;
							trackInfoDescription = infoTrack.description;
							trackInfoShoutcast = "";
							trackInfoScrollY = 0;

							// show it
							trackInfoShowing = true;
							Audio55402.this.showDialog(TRACK_INFO_DIALOG_ID);
						}
					};

					if (track.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(listener);

						this.trackInfoTask = task;
						try {
							String path = track.uri;
							// A folder on the playlist is put in front of the asset path. Example:
							// folder "sounds" and uri "a.mp3" give "sounds/a.mp3". A playlist still
							// loading after a recreation gives no folder.
							String folder = playlist != null ? playlist.folder : null;

							if (folder != null
									&& !"".equals(folder)) {
								path = folder + "/" + path;
							}

							// openFd throws an IOException for a missing asset or one stored
							// compressed in the package; the catch then shows the basic info
							// through the handler.
							AssetFileDescriptor afd = getAssets().openFd(path);
							task.execute(new AssetFileDescriptor[] { afd });

						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							gettingTrackInfo = null;
							if (handler != null) {
								handler.post(new Runnable() {

									@Override
									public final void run() {
										// show the basic info of the track
										showTrackInfo(infoTrack, ListenerStats.empty());
									}
								});
							}
						}

					} else {
						LocalTrackInfoTask task = new LocalTrackInfoTask(listener);
						this.trackInfoTask = task;
						task.execute(new String[] { track.uri });
					}
				}
			} else {
				// no track to show
				if (handler != null) {
					// The spinner is removed through the handler, after the current preparation
					// has returned.
					handler.post(new Runnable() {

						@Override
						public final void run() {
							removeDialog(TRACK_INFO_PROGRESS_DIALOG);
						}
					});
				}
			}
			break;

		default:
			break;
		}
	}

	/**
	 * The request code is the sound type passed to requestPermissions, so it selects which sound
	 * to set for the waiting row; a denial or an empty result sets nothing.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case RINGTONE:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;

		case NOTIFICATION_SOUND:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;

		case ALARM_SOUND:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		// done with the request
		pendingRequestType = -1;
		// The pending request is cleared in every case, granted or not, including codes handed to
		// the superclass.
		pendingTrackIndex = -1;
	}

	@Override
	protected void onUserLeaveHint() {
		// stop the player, if running
		if (this.audioService != null) {
			// Leaving the screen, for example with the home button, stops playback unless a
			// configuration change is under way.
			if (!this.retainedForConfigChange) {
				if (audioService.isPlaying()) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			}
		}
	}

	@Override
	protected void onToolbarSwatchReady(int color, int statusBarColor) {
		// get the color, if any
		if (color != -1) {
			// get the toolbar color
			toolbarColor = color;
		}
	}

	/**
	 * Shows the playlist, restores the scroll, reruns the cache sync and performs a pending auto
	 * play. The requested track, or track 0, plays only if the service is stopped or paused on
	 * another playlist, so a paused session of this playlist is left alone. Example: autoPlayTrack
	 * 3 with the service stopped plays track 3 and clears both requests.
	 */
	private void refreshList() {
		if (this.recycler == null) {
			return;
		}

		if (recycler.getAdapter() == null) {
			// The first call creates the adapter with this activity as its click and context menu
			// listener; later calls only swap in the playlist.
			recycler.setAdapter(new AudioListAdapter(this, this, this, playlist,
					R.layout.audio_list_row_audio55402));

		} else {
			AudioListAdapter adapter = (AudioListAdapter) recycler.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// update the scroll position
		restoreScrollPosition();
		startCacheSync();

		// update the playing status
		if (playlist != null && audioService != null) {
			boolean playing = false;
			boolean playingThisPlaylist = false;

			if (autoPlayTrack >= 0) {
				playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				playing = audioService.isStopped()
						|| (audioService.isPaused() && !playingThisPlaylist);
				if (playing) {
					playTrack(autoPlayTrack);

				}
				// The requested track is consumed even when nothing played, so it never fires
				// twice.
				autoPlayTrack = -1;

			} else if (autoPlayPending) {
				playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				playing = audioService.isStopped()
						|| (audioService.isPaused() && !playingThisPlaylist);
				if (playing) {
					playTrack(0);
				}

			} else {
				// Without a pending request nothing further runs and autoPlayPending stays as it
				// is.
				return;
			}

			autoPlayPending = false;
		}
	}

	@Override
	public final void playItem(int position) {
		// Negative positions are ignored.
		if (position < 0) {
			return;
		}

		playTrack(position);

		Analytics.trackEvent("Soundboard", "Play", "Audio55402");
	}

	/**
	 * Entries encode their action in the group id (1 ringtone, 2 notification sound, 3 alarm
	 * sound, 4 share) and the row in the item id, which onContextItemSelected decodes. An invalid
	 * row gets no entries, and the ringtone entry also needs a phone radio.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneMenuEnabled && hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationMenuEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmMenuEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareMenuEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	private boolean canWriteSettings() {
		// Below API level M the write-settings permission needs no runtime grant, so it counts as
		// held.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = item.getItemId();

		// The item id carries the row position; -1 marks entries that do not belong to a row and
		// go to the superclass.
		if (position == -1) {
			return super.onContextItemSelected(item);

		} else {
			Intent intent;

			switch (item.getGroupId()) {
			default:
				return super.onContextItemSelected(item);

			case 1:
				// ringtone
				if (ringtoneMenuEnabled) {
					// Each sound choice first needs write-settings access; without it the system
					// settings screen is requested and onActivityResult resumes the request.
					if (canWriteSettings()) {
						requestStoragePermissionAndSet(RINGTONE, position);
					} else {
						requestWriteSettingsPermission(RINGTONE, position);
					}
				}
				break;

			case 2:
				// notification sound
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						requestStoragePermissionAndSet(NOTIFICATION_SOUND, position);
					} else {
						requestWriteSettingsPermission(NOTIFICATION_SOUND, position);
					}
				}
				break;

			case 3:
				// alarm sound
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						requestStoragePermissionAndSet(ALARM_SOUND, position);
					} else {
						requestWriteSettingsPermission(ALARM_SOUND, position);
					}
				}
				break;

			case 4: {
				// share message to other apps
				if (shareMenuEnabled) {
					// The share text is built from the row's item like the now-playing text, with
					// the default text when it comes out empty.
					intent = null;
					if (playlist != null) {
						AudioItem item2 = playlist.getItem(position);
						if (item2 != null) {
							// build a snippet using the title
							String trackTitle = buildNowPlayingText(item2);

							// add a default message
							if (trackTitle.length() == 0) {
								trackTitle = getString(
										R.string.listening_to, ThemeHelper.getThemeName(this, appLabelRes));
							}

							// send the message
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, trackTitle);

						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			}

			case 11: {
				// download and play
				if (playlist != null) {
					AudioItem item2 = playlist.getItem(position);
					// Only cacheable, non-live items are downloaded. A play intent for this row is
					// wrapped in a PendingIntent for the cache service to fire after the download,
					// together with a PendingIntent that reloads the playlist file. Fresh request
					// codes from IdGenerator keep the two distinct, since PendingIntents that
					// differ only in extras are otherwise matched as the same one.
					if (item2 != null && item2.isCacheable() && !item2.type.isLiveStream()) {
						int requestCode = IdGenerator.nextId();
						Playlist currentPlaylist = playlist;
						String title = item2.title;
						intent = new Intent("com.mivorio.dev58853.app253616.audio.action.PLAY", null,
								this, AudioService.class);
						intent.putExtra("com.mivorio.dev58853.app253616.extra.TRACK_INDEX", position);
						intent.putExtra("com.mivorio.dev58853.app253616.extra.PLAYER_TYPE", 1);
						if (currentPlaylist != null) {
							intent.putExtra("com.mivorio.dev58853.app253616.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						intent.putExtra("com.mivorio.dev58853.app253616.extra.PLAYLIST_MANAGER_PREFIX",
								Audio55402_PlaylistManager.getActionPrefix());

						if (title != null && !title.isEmpty()) {
							intent.putExtra("com.mivorio.dev58853.app253616.extra.TITLE", title);
						}
						Intent loadIntent = Audio55402_PlaylistManager.newLoadIntent(this, "Audio55402_playlist.json");
						intent.putExtra("com.mivorio.dev58853.app253616.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));

						PendingIntent pendingIntent = PendingIntent.getService(this,
								requestCode, intent, 0);
						if (pendingIntent != null) {
							// With the cache service bound the download is requested directly;
							// otherwise a DOWNLOAD intent starts the service with the uri, the
							// autoplay flag and the play PendingIntent.
							if (audioCacheService != null) {
								audioCacheService.downloadFile(item2.uri, false, true, pendingIntent);

							} else {
								intent = new Intent("com.mivorio.dev58853.app253616.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev58853.app253616.extra.FROM_URI",
										item2.uri);
								intent.putExtra("com.mivorio.dev58853.app253616.extra.AUTOPLAY", true);
								intent.putExtra("com.mivorio.dev58853.app253616.extra.AUTOPLAY_INTENT",
										pendingIntent);
								startService(intent);
							}

							Analytics.trackEvent("Soundboard", "Play", "Audio55402");

						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			}

			case 12: {
				// download
				if (playlist != null) {
					AudioItem item2 = playlist.getItem(position);
					if (item2 != null && item2.isCacheable() && !item2.type.isLiveStream()) {
						// Download without playing, by intent when the cache service is not bound,
						// or by queueing on the bound service.
						if (audioCacheService == null) {
							intent = new Intent("com.mivorio.dev58853.app253616.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev58853.app253616.extra.FROM_URI", item2.uri);
							intent.putExtra("com.mivorio.dev58853.app253616.extra.AUTOPLAY", false);
							startService(intent);
						} else {
							audioCacheService.enqueueDownload(item2.uri);
						}
					}
				}
				break;
			}

			case 13: {
				// cancel download
				if (playlist != null && audioCacheService != null) {
					AudioItem item2 = playlist.getItem(position);
					if (item2 != null) {
						audioCacheService.cancelDownload(item2.uri);
					}
				}
				break;
			}

			case 14:
			case 15:
				// play
				playTrack(position);

				Analytics.trackEvent("Soundboard", "Play", "Audio55402");
				break;

			case 16:
				// pause the active track
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(position)) {
					// Pause and stop act only on the row the service is currently playing from
					// this playlist.
					audioService.playerType = 1;
					audioService.setAutoStart(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;

			case 17:
				// stop the active track
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(position)) {
					audioService.playerType = 1;
					audioService.setAutoStart(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;

			case 18:
				// reset the track position
				if (audioService != null && playlist != null) {
					boolean invalidate = false;

					// For the playing row the service restarts the track and its stored progress
					// is reset; for any other row only the stored progress is reset, which needs
					// the cache service. Rows are redrawn only when something changed.
					if (playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(position)) {
						audioService.playerType = 1;
						audioService.setAutoStart(false);
						audioService.restartTrack();
						if (audioCacheService != null) {
							audioCacheService.setItemProgress(playlist.getUri(position), 0);
						}
						invalidate = true;

					} else if (audioCacheService != null) {
						audioCacheService.setItemProgress(playlist.getUri(position), 0);
						invalidate = true;
					}

					if (invalidate) {
						RecyclerView.Adapter items = this.recycler.getAdapter();
						if (items != null) {
							items.notifyDataSetChanged();
						}
					}
				}
				break;

			case 19: {
				// delete cached item
				if (playlist != null) {
					AudioItem item2 = playlist.getItem(position);
					if (item2 != null) {
						// Deletes the cached copy, through a DELETE intent when the cache service
						// is not bound.
						if (audioCacheService == null) {
							intent = new Intent("com.mivorio.dev58853.app253616.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev58853.app253616.extra.FROM_URI", item2.uri);
							startService(intent);
						} else {
							audioCacheService.deleteCachedFile(item2.uri);
						}
					}
				}
				break;
			}

			case 6: {
				// track info
				if (this.playlist != null) {
					AudioItem item2 = playlist.getItem(position);
					if (item2 != null) {
						// The details fetch itself starts when the spinner dialog is prepared.
						gettingTrackInfo = item2;
						showDialog(TRACK_INFO_PROGRESS_DIALOG);
					}
				}
				break;
			}
			}

			// Every group handled in the switch reports the selection as consumed, even when its
			// conditions kept it from acting.
			return true;
		}

	}

	/**
	 * Remembers the request, then explains and opens the system screen for this package's
	 * write-settings access; the answer comes back in onActivityResult. Declining or cancelling
	 * the explanation drops the request.
	 */
	private void requestWriteSettingsPermission(final int requestType, final int trackIndex) {
		pendingRequestType = requestType;
		pendingTrackIndex = trackIndex;

		// request permission
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					// show the system settings screen
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.mivorio.dev58853.app253616"));
					startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST_CODE);
					break;

				case DialogInterface.BUTTON_NEGATIVE:
				default:
					// user has declined to allow this app to alter the system settings
					pendingRequestType = -1;
					pendingTrackIndex = -1;
					break;
				}
			}

		}, new DialogInterface.OnCancelListener() {

			@Override
			public final void onCancel(DialogInterface dialog) {
				// user has declined to allow this app to alter the system settings
				pendingRequestType = -1;
				pendingTrackIndex = -1;
			}

		});

	}

	/**
	 * Sets the sound right away when storage write access is held. Otherwise it asks for it, first
	 * showing an explanation when the platform says one is due, and leaves the request pending so
	 * onRequestPermissionsResult can finish it; the request type serves as the permission request
	 * code.
	 */
	private void requestStoragePermissionAndSet(int requestType, final int trackIndex) {
		pendingRequestType = requestType;
		pendingTrackIndex = trackIndex;

		// request permission, if needed
		if (ContextCompat.checkSelfPermission(
				this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(
					this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

					@Override
					public final void onClick(DialogInterface arg0, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							// The code is read from pendingRequestType when the button is pressed,
							// which holds this request's type unless another request replaced it
							// meanwhile.
							ActivityCompat.requestPermissions(Audio55402.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
									pendingRequestType);
							break;

						case DialogInterface.BUTTON_NEGATIVE:
						default:
							// user has declined to allow storage access
							pendingRequestType = -1;
							pendingTrackIndex = -1;
							break;
						}
					}

				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface arg0) {
						// user has declined to allow storage access
						pendingRequestType = -1;
						pendingTrackIndex = -1;
					}
				});

			} else {
				ActivityCompat.requestPermissions(
						this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						requestType);
				return;
			}

			// The asking paths return here and leave the request pending; only the direct path
			// below clears it.
			return;
		}

		// handle the ringtone request
		switch (requestType) {
		case RINGTONE:
			// ringtone
			setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
			break;

		case NOTIFICATION_SOUND:
			// notification sound
			setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
			break;

		case ALARM_SOUND:
			// alarm sound
			setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
			break;

		default:
			break;
		}

		// done with the request
		pendingRequestType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Checks in turn that external storage is mounted, that a playlist exists, that the row is
	 * valid, that it is not a live stream and, for ringtones, that the device has a phone radio,
	 * showing a toast on the first failure. Then SetRingtoneService gets the item, the playlist
	 * folder and the RingtoneManager type.
	 */
	private void setAsSound(int trackIndex, int type) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
								Toast.LENGTH_LONG).show();
						return;

					} else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
						return;
					}

					// launch the set ringtone service
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev58853.app253616.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.mivorio.dev58853.app253616.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivorio.dev58853.app253616.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);

				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}

			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}

		} else {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage,
							getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Reports a phone radio unless the telephony manager says PHONE_TYPE_NONE; without a telephony
	 * manager one is assumed.
	 */
	private boolean hasTelephony() {
		boolean telephony = true;

		// check if device has telephony
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			int phoneType = telephonyManager.getPhoneType();
			if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
				telephony = false;
			}
		}

		return telephony;
	}

	/**
	 * Names the sound type for toasts; only the three RingtoneManager types used in this class are
	 * accepted and any other value throws IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {
		String typeName;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			typeName = getString(R.string.ringtone);
			break;

		case RingtoneManager.TYPE_NOTIFICATION:
			typeName = getString(R.string.notification_sound);
			break;

		case RingtoneManager.TYPE_ALARM:
			typeName = getString(R.string.alarm_sound);
			break;

		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}

		return typeName;
	}

	/**
	 * Expands the playlist.
	 */
	private void expandPlaylist() {
		// Asks the playlist manager to build the playlist from the resource arrays into an empty
		// playlist with this screen's path, id and modes, and to save it afterwards;
		// PlaylistManagerReceiver handles the EXPANDED or ERROR reply while the refresh progress
		// shows.
		Intent intent = new Intent("com.mivorio.dev58853.app253616.Audio55402.PlaylistManager.action.EXPAND", null,
				this.getApplicationContext(), Audio55402_PlaylistManager.class);

		// empty template for expansion
		Playlist.PlaylistBuilder seed = new Playlist.PlaylistBuilder(this);
		seed.path = "Audio55402/playlist_0";
		seed.origin = Playlist.PlaylistOrigin.MANUAL;
		seed.shuffleMode = getShuffleMode();
		seed.repeatMode = getRepeatMode();
		seed.id = getClass().getName();

		// The empty playlist is published before the service starts so the manager fills this one.
		Audio55402_PlaylistManager.setCurrentPlaylist(seed.build());

		intent.putExtra("com.mivorio.dev58853.app253616.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio55402_track_files);
		intent.putExtra("com.mivorio.dev58853.app253616.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio55402_track_titles);
		intent.putExtra("com.mivorio.dev58853.app253616.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio55402_track_descriptions);
		intent.putExtra("com.mivorio.dev58853.app253616.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio55402_track_types);
		intent.putExtra("com.mivorio.dev58853.app253616.PlaylistManager.extra.FILENAME", "Audio55402_playlist.json");
		intent.putExtra("com.mivorio.dev58853.app253616.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		showRefreshAction();
	}

	/**
	 * Expands the refresh item's action view as progress; without the item yet, progressWhenReady
	 * defers this to onCreateOptionsMenu.
	 */
	private void showRefreshAction() {
		if (this.refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			progressWhenReady = false;
		} else {
			progressWhenReady = true;
		}
	}

	private void hideRefreshAction() {
		if (this.refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressWhenReady = false;
	}

	/**
	 * Runs a new CacheSyncTask in place of one still running.
	 */
	private void startCacheSync() {
		// An AsyncTask runs only once, so each sync gets a new task; cancel(true) may interrupt
		// the old one, whose loop also checks isCancelled.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
		}
		cacheSyncTask = new CacheSyncTask();
		cacheSyncTask.owner = this;
		cacheSyncTask.execute();
	}

	private void saveScrollPosition() {
		if (layoutManager != null) {
			// -1 means no row is completely visible, for example in an empty list, and is stored
			// as 0.
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == -1) {
				position = 0;
			}

			// check preferences
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt(LIST_INDEX, position);
					editor.commit();
				}
			}
		}
	}

	private void restoreScrollPosition() {
		// check preferences
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			// Without a saved value the list goes to the top.
			int position = prefs.getInt(LIST_INDEX, 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(position);
			}
		}
	}

	/**
	 * Retrieves the current repeat mode.
	 * 
	 * <ul>
	 * <li>The repeat mode stored in the preferences is returned first</li>
	 * <li>Otherwise the repeat mode of the loaded playlist is returned</li>
	 * <li>Otherwise the repeat mode of the service is returned, or OFF if there is no service</li>
	 * </ul>
	 * 
	 * @return the current repeat mode
	 */
	private RepeatMode getRepeatMode() {

		// first check the preferences
		RepeatMode repeatMode = loadRepeatMode();
		// loadRepeatMode returns the stored name or OFF whenever the preferences object exists, so
		// the playlist and service fallbacks apply only when it is null.
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;

			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();

			} else {
				repeatMode = RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	/**
	 * Retrieves the current shuffle mode, which is always sequential.
	 * 
	 * @return the current shuffle mode
	 */
	private ShuffleMode getShuffleMode() {
		ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;

		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;

			} else if (this.audioService != null) {
				shuffleMode = audioService.getShuffleMode();

			} else {
				shuffleMode = ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	private RepeatMode loadRepeatMode() {
		// check preferences
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev58853.app253616.SoundBoardActivity",
				MODE_PRIVATE);
		// The stored name defaults to OFF and is parsed with valueOf, which throws
		// IllegalArgumentException for a name that is not a RepeatMode constant.
		return prefs != null ? RepeatMode.valueOf(prefs.getString(REPEAT_MODE, RepeatMode.OFF.name())) : null;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio55402_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Soundboard";
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	private static boolean isExternalStorageMounted() {
		// True only in the MEDIA_MOUNTED state; read-only media does not count.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
