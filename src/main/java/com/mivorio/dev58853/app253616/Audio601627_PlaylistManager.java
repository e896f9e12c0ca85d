/*
 * Runs playlist work off the main thread as an IntentService: loading a playlist file, expanding
 * the current playlist with entries from string-array resources, and saving it back to a file.
 * Each step records a PlaylistStatus both in a field and in SharedPreferences, so other components
 * can query progress through the static readStatus-based helpers. Results go out as local
 * broadcasts, and the loaded or expanded playlist is kept in a static field shared across service
 * instances. Expanding and saving act on that static playlist, so a load or setCurrentPlaylist
 * must come first. A CANCEL intent is handled in onStartCommand on the main thread, which flags
 * the file and builder that the worker thread checks.
 */
package com.mivorio.dev58853.app253616;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio601627_PlaylistManager extends IntentService
{
    /**
     * Actions for startService intents; CANCEL is acted on in onStartCommand, not on the worker
     * thread.
     */
    public static final String ACTION_CANCEL = "com.mivorio.dev58853.app253616.Audio601627.PlaylistManager.action.CANCEL";
    public static final String ACTION_EXPAND = "com.mivorio.dev58853.app253616.Audio601627.PlaylistManager.action.EXPAND";
    public static final String ACTION_LOAD = "com.mivorio.dev58853.app253616.Audio601627.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE = "com.mivorio.dev58853.app253616.Audio601627.PlaylistManager.action.SAVE";

	/**
	 * Each broadcast is sent through LocalBroadcastManager with category CATEGORY_DEFAULT, and
	 * error-type broadcasts carry EXTRA_STATUS so receivers can tell the cause.
	 */
	static final String BROADCAST_ERROR = "com.mivorio.dev58853.app253616.Audio601627.PlaylistManager.broadcast.ERROR";
	static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev58853.app253616.Audio601627.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev58853.app253616.Audio601627.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev58853.app253616.Audio601627.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev58853.app253616.Audio601627.PlaylistManager.broadcast.PLAYLIST_SAVED";

	/**
	 * Resource ids of string arrays read by EXPAND; each is read with a default of 0 when the
	 * extra is absent.
	 */
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev58853.app253616.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_FILENAME = "com.mivorio.dev58853.app253616.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev58853.app253616.PlaylistManager.extra.FILES_RES_ID";
	// Maximum age before a loaded playlist is stale; defaults to one day
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev58853.app253616.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev58853.app253616.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev58853.app253616.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Holds PlaylistStatus.name(), not the enum itself.
	 */
	public static final String EXTRA_STATUS = "com.mivorio.dev58853.app253616.PlaylistManager.extra.STATUS";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev58853.app253616.PlaylistManager.extra.TITLES_RES_ID";

	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev58853.app253616.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Also names the private SharedPreferences file in which the status is stored.
	 */
	public static final String TAG = "com.mivorio.dev58853.app253616.Audio601627.PlaylistManager";
	/**
	 * Assigned in onCreate, so it is set before any onHandleIntent call.
	 */
	private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives a single service instance; replaced by a successful load, a
     * successful expand or setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

	public Audio601627_PlaylistManager() {
		super("Audio601627_PlaylistManager");
	}

	/**
	 * Volatile because onStartCommand and onDestroy write these on the main thread while
	 * onHandleIntent reads them on the worker thread; nothing in this class clears cancelled once
	 * set.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile Playlist.PlaylistFile playlistFile;
	/**
	 * Mirrors the last value setStatus wrote to preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * A max age of 0 fails the maxAgeMillisecs > 0 test in loadPlaylist, so files loaded through
	 * this intent are never treated as stale.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent result = new Intent(ACTION_LOAD, null, context, Audio601627_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, filename);
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
		return result;
	}

    static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading and as saving, because an expand request can also save
	 * afterwards.
	 */
	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns UNKNOWN when no status was ever stored; stored values come from putStatus via
	 * name(), so valueOf maps them back to the same constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
		{
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	/**
	 * Filename and playlist id are added only when non-null, so receivers must allow for either
	 * extra being absent.
	 */
	private void broadcastError(String filename, final String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		// Always sending just category "Intent.CATEGORY_DEFAULT" for broadcast
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, this.status.name());
		if (!(filename == null))
		{
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (!(playlistId == null))
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		// Always sending just category "Intent.CATEGORY_DEFAULT" for broadcast
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * The clock is read before the file loads, so load time does not count toward the age, and the
	 * file is kept in a field so a cancel can reach it. Example: with the one-day default of
	 * 86400000 ms and a timestamp two days old, age is 172800000, which exceeds the limit, so the
	 * status becomes STALE and null is returned. A timestamp in the future gives a negative age
	 * and is also treated as stale. When the file is cancelled but not failed, null comes back
	 * with the status left unchanged.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist result = null;
		playlistFile = new Playlist.PlaylistFile();
		if (playlistFile != null)
		{
			try
			{
				long now = System.currentTimeMillis();
				playlistFile.load(this, filename);
				if (!playlistFile.isCancelled() && !playlistFile.isFailed())
				{
					if (maxAgeMillisecs > 0L)
					{
						long age = now - playlistFile.timestamp;
						if (age < 0L || age > maxAgeMillisecs)
						{
							setStatus(PlaylistStatus.STALE);
							return result;
						}
					}
					result = playlistFile.read(this);

					setStatus(PlaylistStatus.FRESH);

					// AudioService hears of the playlist before onHandleIntent broadcasts it.
					AudioService.onPlaylistLoaded(result);
				}
				else if (playlistFile.isFailed())
				{
					// A file that holds no playlist is an error; the caller reports a cancel.
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				result = null;
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				result = null;
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}

	/**
	 * commit() writes synchronously, so a readStatus on another thread sees the new value as soon
	 * as this returns.
	 */
	private void putStatus(String preferenceName, PlaylistStatus status)
	{
		SharedPreferences prefs = getSharedPreferences(TAG, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(preferenceName, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * A null playlist, or a null or empty filename, skips the write and ends as ERROR_SAVING with
	 * an error broadcast. A successful save sets SAVED before broadcasting the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		boolean success = false;
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistFile(playlist);
			if (playlistFile != null)
			{
				try
				{
					playlistFile.save(this, filename);
					success = true;
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
				}
				catch (IOException e)
				{
					e.printStackTrace();
					success = false;
				}
			}
		}
		if (!success)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		putStatus("STATUS", status);
	}

	static void setCurrentPlaylist(Playlist currentPlaylist)
	{
		Audio601627_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * Matches the ACTION_ and BROADCAST_ constants; the EXTRA_ keys use a different prefix without
	 * the Audio601627 segment.
	 */
	public static String getActionPrefix()
	{
		return "com.mivorio.dev58853.app253616.Audio601627.PlaylistManager.";
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// The file is marked cancelled only while it reports loading or saving, and not when the
		// status is SAVING. A pending or running builder is cancelled too.
		if (!(this.status == PlaylistStatus.SAVING || this.playlistFile == null)
			&& (this.playlistFile.isLoading() || this.playlistFile.isSaving()))
		{
			this.playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
		}
		if (!(this.expander == null) && (this.expander.isPending() || this.expander.isRunning()))
		{
			this.expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * This method is invoked on the worker thread with a request to process.
	 * Only one Intent is processed at a time, but the processing happens on a
	 * worker thread that runs independently from other application logic.
	 * So, if this code takes a long time, it will hold up other requests to
	 * the same IntentService, but it will not hold up anything else.
	 * When all requests have been handled, the IntentService stops itself,
	 * so you should not call {@link #stopSelf}.
	 *
	 * @param intent The value passed to {@link
	 *               android.content.Context#startService(android.content.Intent)}.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is absent, the limit falls back to one day.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

				if (filename != null && !"".equals(filename))
				{
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation can come from the flag, the file or a builder left from an
					// earlier expand; any of these wins over a loaded result.
					if (cancelled
						|| (playlistFile != null && playlistFile.isCancelled())
						|| (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					if (playlist != null)
					{
						if (playlist != null)
						{
							Intent playlistLoadedIntent = new Intent();
							playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							// Always sending just category "Intent.CATEGORY_DEFAULT" for broadcast
							playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before the broadcast so receivers can fetch it through
                            // getCurrentPlaylist.
                            currentPlaylist = playlist;
							playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
							playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(playlistLoadedIntent);
						}
					}
					else
					{
						Intent intentNotLoaded = new Intent();
						intentNotLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						// Always sending just category "Intent.CATEGORY_DEFAULT" for broadcast
						intentNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
						// The status extra tells STALE, NOT_FOUND and ERROR_LOADING apart.
						intentNotLoaded.putExtra(EXTRA_STATUS, this.status.name());
						intentNotLoaded.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(intentNotLoaded);
					}
				}
				else
				{
					// A missing or empty filename is reported as a load error without touching any
					// file.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				Resources resources;
				boolean saveAfterExpanding = false;
				// A local snapshot, so a concurrent setCurrentPlaylist cannot swap the playlist
				// midway through the build.
				final Playlist currentPlaylist = Audio601627_PlaylistManager.currentPlaylist;
				Playlist expanded = null;

                String playlistId = null;
                String filename = null;

				if (currentPlaylist != null)
				{
                    playlistId = currentPlaylist.id;

					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the empty test, so saving can be requested with no
					// name; savePlaylist then reports ERROR_SAVING.
					saveAfterExpanding = (!"".equals(filename))
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						expanded = null;
					}
					else
					{
						if (currentPlaylist != null)
						{
							resources = getResources();
							if (resources != null)
							{
								// Stored in the field so onStartCommand and onDestroy can cancel
								// it; it copies the current playlist's id, title and metadata,
								// then adds entries from the four parallel arrays.
								expander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.title);
								if (expander != null)
								{
									String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);
									expander.description = currentPlaylist.description;
									expander.folder = currentPlaylist.folder;
									expander.path = currentPlaylist.path;
									expander.options = currentPlaylist.options;
									expanded = expander.withEntries(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					// Checked after build(), so a cancel arriving during the build discards the
					// result even if one was produced.
					if (!(this.expander == null) && this.expander.isCancelled())
					{
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else
					{
						if (expanded != null)
						{
							this.setStatus(PlaylistStatus.EXPANDED);

                            // AudioService is told before the static playlist is replaced and the
                            // broadcast is sent.
                            AudioService.onPlaylistExpanded(expanded);

							if (expanded != null)
							{
								Intent playlistExpandedIntent = new Intent();
								playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								// Always sending just category "Intent.CATEGORY_DEFAULT" for broadcast
								playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								Audio601627_PlaylistManager.currentPlaylist = expanded;
								playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
								broadcastManager.sendBroadcast(playlistExpandedIntent);
							}
							if (saveAfterExpanding)
							{
								// savePlaylist overwrites EXPANDED with SAVING, then SAVED or
								// ERROR_SAVING.
								savePlaylist(expanded, filename);
							}
						}
						else if (!cancelled)
						{
							// No error is sent here when cancelled, because the cancel branch
							// above has already reported CANCELLED_EXPANDING.
							this.setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				}
				else
				{
					// Nothing has been loaded yet, so there is no playlist id to report.
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// Saves the static current playlist; savePlaylist sets SAVING again itself.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Runs on the main thread before the intent is queued, so a cancel reaches work the worker
		// thread is already doing.
		if (intent != null)
		{
			if (ACTION_CANCEL.equals(intent.getAction()))
			{
                cancelled = true;
				if (this.playlistFile != null)
				{
					this.playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}
				// stopSelf() without a start id stops the service even with requests still queued,
				// so onDestroy follows; the CANCEL intent is still passed to super, and
				// onHandleIntent ignores it.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
