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

/**
 * A background service that loads, expands and saves playlists.
 */
public class Audio26476_PlaylistManager extends IntentService
{
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread. setStatus also mirrors the value into preferences for
	 * getStoredStatus.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile boolean cancelled;
	/**
	 * Static so it outlives single intents. Expand and save act on whatever is stored here.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;
	
	private static String ACTION_PREFIX = "com.mivorio.dev58853.app253616.Audio26476.PlaylistManager.";

	private static final String EXTRA_PREFIX = "com.mivorio.dev58853.app253616.PlaylistManager.extra.";
	private static final String BROADCAST_PREFIX = "com.mivorio.dev58853.app253616.Audio26476.PlaylistManager.broadcast.";
	
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	private static final String BROADCAST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	private static final String BROADCAST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    public Audio26476_PlaylistManager()
    {
        // Name given to the worker thread.
        super("Audio26476_PlaylistManager");
    }

	/**
	 * Makes an Intent to load the playlist. Returns immediately without
	 * getting the playlist.
	 *
	 * @param context
	 *            a context
	 * @param filename
	 *            the filename of the saved playlist
	 * @return an Intent to load the playlist in the background
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio26476_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 means no age limit. An intent without this extra gets one day (86400000
		// ms) in onHandleIntent.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Loads a playlist from a file and returns it. If an error occurs getting
	 * the playlist an ERROR_LOADING status is set and null is returned. If the
	 * file is not found a NOT_FOUND status is set and null is returned. If the
	 * playlist is older than the maximum age a STALE status is set and null
	 * is returned.
	 *
	 * @param filename
	 *            the filename of the saved playlist
	 * @param maxAgeMilliseconds
	 *            the maximum age of the playlist in milliseconds, or zero for
	 *            no maximum
	 * @return the playlist, or null on error
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		Playlist playlist = null;

		// Kept in a field so a cancel from onStartCommand or onDestroy can reach the load in
		// progress.
		loader = new Playlist.PlaylistFile();
		if (loader != null)
		{
			try
			{
				// Taken before loading, so read time does not add to the age.
				long now = System.currentTimeMillis();

				// Load the playlist from the file
				loader.load(this, filename);

				if (loader.isFailed() || loader.isCancelled())
				{
					// A file that holds no playlist is an error; the caller reports a cancel.
					if (loader.isFailed())
					{
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					playlist = null;
				} else {
					long age = now - loader.timestamp;

					// With a limit, a negative age (timestamp in the future) also counts as stale.
					// For example, a limit of 86400000 and a 25-hour-old file gives age 90000000,
					// so STALE.
					if (maxAgeMilliseconds > 0 && (age < 0 || age > maxAgeMilliseconds))
					{
						// Playlist is too old
						setStatus(PlaylistStatus.STALE);

						playlist = null;
					} else {
						// Playlist is fresh, read it and return it
						playlist = loader.read(this);

						setStatus(PlaylistStatus.FRESH);
						
						// AudioService is told before onHandleIntent broadcasts the result.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				// Playlist file was not found
				playlist = null;
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				playlist = null;
				// Unable to get the playlist due to an error
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Gets the status of the playlist being loaded or expanded.
	 *
	 * @param context
	 *            a context
	 * @return the current playlist manager status
	 */
	static PlaylistStatus getStoredStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		// The file name and "STATUS" key must match saveStatus.
		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev58853.app253616.Audio26476.PlaylistManager", Context.MODE_PRIVATE);

		if (prefs != null && prefs.contains("STATUS"))
		{
			// The stored string must be a PlaylistStatus name, or valueOf throws
			// IllegalArgumentException.
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Sets the current playlist, which is the one that gets expanded or saved.
	 *
	 * @param playlist the current playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	// Saves a playlist to a file
	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;

		// A null playlist, or a null or empty filename, skips saving and falls through to
		// ERROR_SAVING. An IOException does the same.
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);

			try
			{
				loader = new Playlist.PlaylistFile(playlist);

				if (loader != null)
				{
					loader.save(this, filename);

					setStatus(PlaylistStatus.SAVED);

					broadcastPlaylistSaved(filename);

					saved = true;
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		if (!saved)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	// Sets the current status of the playlist manager
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		// The field is updated first because broadcasts read it. commit() writes synchronously, so
		// getStoredStatus sees the new value once this returns.
		saveStatus("STATUS", status);
	}

	private void broadcastPlaylistSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void saveStatus(String key, PlaylistStatus value) {
		// Save the status so we know if we are loading or expanding a playlist
		SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev58853.app253616.Audio26476.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reads the status field, so callers set the status before broadcasting.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
		    intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Gets the current playlist.
	 *
	 * @return the current Playlist, or null if there is none
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns true if the playlist manager is expanding.
	 *
	 * @param context
	 *            a context
	 * @return true if expanding the playlist
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStoredStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns true if the playlist is being loaded or is being expanded
	 *
	 * @param context
	 *            a context
	 * @return true if the playlist is being loaded or is being expanded
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStoredStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns true if the playlist is being saved or is being expanded
	 *
	 * @param context
	 *            a context
	 * @return true if the playlist is being saved or is being expanded
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStoredStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
    public void onCreate()
    {
    	super.onCreate();
    	
		// Every broadcast helper depends on this being set.
		broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
	@Override
	public void onDestroy()
	{
		// A save in progress is left to finish. The expander is cancelled whatever the status.
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null && (loader.isLoading() || loader.isSaving()))
			{
				loader.state = Playlist.PlaylistFile.State.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}

		super.onDestroy();
	}
	
	/**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
				Playlist loaded = null;

				// Mark the playlist as loading so we know when it is done
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

				if (filename != null && !"".equals(filename))
				{
					loaded = loadPlaylist(filename, maxAgeMilliseconds);

					// The cancel flag, a cancelled loader, or an expander left cancelled all end as
					// CANCELLED_LOADING rather than NOT_LOADED.
					if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled()))
					{
						if (loaded != null)
						{
							// Inform anyone who cares that the playlist has been loaded and is ready to use
							Intent broadcast = new Intent();
							
							broadcast.setAction(BROADCAST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before the broadcast, so receivers calling getCurrentPlaylist
							// get this playlist.
							currentPlaylist = loaded;
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, loaded.id);
							broadcastManager.sendBroadcast(broadcast);
						} else {
							// Inform listeners that there is no playlist
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Tells receivers why nothing loaded: STALE, NOT_FOUND or
							// ERROR_LOADING.
							broadcast.putExtra(EXTRA_STATUS, status.name());
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcast);
						}
					} else {
						// Inform anyone who cares that loading has been cancelled
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
            } else if (ACTION_EXPAND.equals(action)) {
				// Mark the playlist as expanding so we know when the expansion is complete
				setStatus(PlaylistStatus.EXPANDING);

				// The playlist to expand
				final Playlist playlist = currentPlaylist;
				Playlist expanded = null;
				String playlistId = null;
				Resources res;

				if (playlist != null)
				{
					playlistId = playlist.id;
					// The resource IDs from which we create the expanded playlist
					int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					// The save target comes from EXTRA_FILENAME, and EXTRA_SAVE_AFTER_EXPANDING is
					// the on/off switch. A null filename still reads the switch, and savePlaylist
					// then reports ERROR_SAVING.
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding = false;

					if (!"".equals(filename))
					{
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}

					// The cancel flag is checked only before building. A cancel during build() is
					// caught through expander.isCancelled below.
					if (cancelled)
					{
						// Inform anyone who cares that expanding has been cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					} else {
						if (playlist != null)
						{
							res = this.getResources();
							if (res != null)
							{
								// Stored in a field so onStartCommand can cancel it while it
								// builds.
								expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
								if (expander != null)
								{
									// Create the expanded playlist from the resource arrays
									String[] filesResource = res.getStringArray(filesResourceId);
									String[] titlesResource = res.getStringArray(titlesResourceId);
									String[] descriptionsResource = res.getStringArray(descriptionsResourceId);
									String[] trackTypesResource = res.getStringArray(trackTypesResourceId);

									// Use the same folder, path, description and options as the playlist we were expanded from
									expander.folder = playlist.folder;
									expander.path = playlist.path;
									expander.description = playlist.description;
									expander.options = playlist.options;

									expanded = expander.withEntries(filesResource, titlesResource, descriptionsResource, trackTypesResource).build();
								}
							}
						}
					}

					// A cancelled expander takes precedence over a playlist it may have produced.
					if (expander != null && expander.isCancelled())
					{
						// Inform anyone who cares that expanding has been cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (expanded != null)
						{
							setStatus(PlaylistStatus.EXPANDED);
							
							// AudioService receives the expanded playlist; currentPlaylist is
							// replaced with it afterwards.
							AudioService.onPlaylistExpanded(expanded);

							// Inform listeners that the playlist has been expanded
							if (expanded != null)
							{
								Intent broadcast = new Intent();
								broadcast.setAction(BROADCAST_EXPANDED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = expanded;
								broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
								broadcastManager.sendBroadcast(broadcast);
							}

							// Save the expanded playlist to a file
							if (saveAfterExpanding)
							{
								// Runs on the same worker thread, moving status from EXPANDED to
								// SAVING and then SAVED or ERROR_SAVING.
								savePlaylist(expanded, filename);
							}
						} else if (!cancelled) {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
            }
        }
    }

	/*
	 * Catches the cancel intent and cancels the playlist loader and expander
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				// Runs on the main thread, so it reaches the loader or expander of the intent the
				// worker is handling now. The flag stays set for the rest of this instance, so
				// later load and expand intents it handles report cancelled.
				cancelled = true;
				if (loader != null)
				{
					loader.state = Playlist.PlaylistFile.State.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}
				// onDestroy then cancels whatever is still loading or expanding.
				stopSelf();
			}
		}
		// The cancel intent is still queued for onHandleIntent, where ACTION_CANCEL does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
