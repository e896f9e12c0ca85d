/*
 * Runs a bound and started Android service that keeps a map of audio URIs to locally cached files,
 * starts downloads, loads and saves named cache files, and turns the replies of helper services
 * into its own local broadcasts. Requests arrive through the public methods or through
 * onStartCommand, and work is handed to FileDownloader, AudioCacheLoader, AudioCacheSaver and
 * AudioCacheUpdater by intents. Their results come back as local broadcasts, caught by four inner
 * receivers that update the same fields. The active map lives in currentCache under
 * currentFilename, while a static registry shares maps by filename. Downloads started here are
 * counted in pendingCount, and the service stays in the foreground until that count falls to zero,
 * then saves if the map changed since the last save.
 */
package com.mivorio.dev58853.app253616;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.mivorio.dev58853.app253616.AudioCacheMap.DeleteCallback;
import com.mivorio.dev58853.app253616.CacheItem.CacheStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements AudioCacheInterface, so clients bound through LocalBinder call the same download,
 * delete and query methods that onStartCommand uses for started intents. Its state lives in
 * instance fields shared by these methods, the receivers and the two callbacks.
 */
public class AudioCacheService extends Service implements AudioCacheInterface
{
    /**
     * Reacts to the five downloader broadcasts. A broadcast is handled only when its cache
     * filename equals currentFilename or currentCache already holds the URI. The terminal ones
     * (DOWNLOADED, CANCELLED, ERROR) take the URI off pendingDownloads and, when the download was
     * counted, lower pendingCount.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            String audioCacheFilename = intent.getStringExtra("com.mivorio.dev58853.app253616.extra.AUDIO_CACHE_FILENAME");
            // Example: a download started while currentFilename was "a" carries "a"; after
            // setCurrentFile("b") it no longer matches and is handled below only if the new map
            // also has the URI.
            boolean forCurrentCache = audioCacheFilename != null && audioCacheFilename.equals(currentFilename);

            if ("com.mivorio.dev58853.app253616.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String fromUri = intent.getStringExtra("com.mivorio.dev58853.app253616.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    // Marks the URI DOWNLOADING and pending; adding a URI that is already in the
                    // set has no effect.
                    if (forCurrentCache || currentCache.hasItem(fromUri))
                    {
                        String toPath = intent.getStringExtra("com.mivorio.dev58853.app253616.extra.TO_PATH");
                        currentCache.setStatus(fromUri, CacheStatus.DOWNLOADING);
                        addPending(fromUri);
                        broadcastDownloading(fromUri, toPath);
                    }
                }
                return;
            }
            if ("com.mivorio.dev58853.app253616.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.mivorio.dev58853.app253616.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (forCurrentCache || currentCache.hasItem(fromUri))
                    {
                        String toPath = intent.getStringExtra("com.mivorio.dev58853.app253616.extra.TO_PATH");
                        // Both the cached flag and the DOWNLOADED status are set before anything
                        // is broadcast.
                        currentCache.setCached(fromUri, true);
                        currentCache.setStatus(fromUri, CacheStatus.DOWNLOADED);
                        // decPending must be taken before pendingDownloads is changed below; once
                        // the URI is removed, isPending returns false and the count would not
                        // drop.
                        boolean decPending = forCurrentCache || isPending(fromUri);
                        // When autoplay was asked for, the PendingIntent passed along from
                        // downloadFile is fired; a cancelled PendingIntent is ignored.
                        if (intent.getBooleanExtra("com.mivorio.dev58853.app253616.extra.AUTOPLAY", false))
                        {
                            PendingIntent pi = intent.getParcelableExtra("com.mivorio.dev58853.app253616.extra.AUTOPLAY_INTENT");
                            if (pi != null)
                            {
                                try
                                {
                                    pi.send();
                                }
                                catch (PendingIntent.CanceledException e)
                                {
                                }
                            }
                        }
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(fromUri, toPath);
                        // Example: two started downloads give pendingCount 2; the first DOWNLOADED
                        // leaves 1 and the service stays in the foreground, the second reaches 0,
                        // saves the map if dirty and removes the notification. The clamp to 0
                        // keeps extra terminal broadcasts from driving the count negative.
                        if (decPending)
                        {
                            pendingCount--;
                            if (pendingCount <= 0)
                            {
                                pendingCount = 0;
                                saveIfModified();
                                stopForeground(true);
                            }
                        }
                    }
                    if (!forCurrentCache)
                    {
                        // the file belongs to another cache: let the updater record it there
                        String toPath = intent.getStringExtra("com.mivorio.dev58853.app253616.extra.TO_PATH");
                        // The cache filename, URI and path must all be non-empty; otherwise
                        // nothing is forwarded and the other cache is not updated.
                        if (audioCacheFilename != null && !audioCacheFilename.isEmpty() && fromUri != null && !fromUri.isEmpty() && toPath != null && !toPath.isEmpty())
                        {
                            // Every extra of the downloader broadcast, AUTOPLAY and
                            // AUTOPLAY_INTENT included, is copied, and then the filename, KEY and
                            // PATH extras are put on top. The updater's SAVED, CANCELLED and ERROR
                            // broadcasts are handled by AudioCacheUpdaterReceiver.
                            Intent foreignIntent = new Intent("com.mivorio.dev58853.app253616.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null)
                                foreignIntent.putExtras(intent.getExtras());
                            foreignIntent.putExtra("com.mivorio.dev58853.app253616.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
                            foreignIntent.putExtra("com.mivorio.dev58853.app253616.extra.KEY", fromUri);
                            foreignIntent.putExtra("com.mivorio.dev58853.app253616.extra.PATH", toPath);
                            // Started as a foreground service so it may be launched while the app
                            // is in the background on API 26 and later.
                            ContextCompat.startForegroundService(AudioCacheService.this, foreignIntent);
                        }
                    }
                }
                return;
            }
            if ("com.mivorio.dev58853.app253616.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String fromUri = intent.getStringExtra("com.mivorio.dev58853.app253616.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (forCurrentCache || currentCache.hasItem(fromUri))
                    {
                        // Missing byte extras default to 0.
                        long progressBytes = intent.getLongExtra("com.mivorio.dev58853.app253616.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.mivorio.dev58853.app253616.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra("com.mivorio.dev58853.app253616.extra.TO_PATH");
                        // Only the last path segment is shown, split on '/' or, when there is
                        // none, on '\\'. Example: "/files/audio_cache/x.mp3" becomes "x.mp3"; a
                        // null path shows empty text.
                        String filename = "";
                        if (toPath != null)
                        {
                            String path = toPath;
                            int slash = path.lastIndexOf('/');
                            if (slash < 0)
                                slash = path.lastIndexOf('\\');
                            if (slash >= 0)
                                path = path.substring(slash + 1);
                            filename = path;
                        }
                        // Reuses the shared builder and the same notification id as
                        // startForeground, so each update replaces the foreground notification
                        // instead of adding a second one.
                        Notification notification = getNotificationBuilder()
                                .setContentText(filename)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
                return;
            }
            if ("com.mivorio.dev58853.app253616.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.mivorio.dev58853.app253616.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (forCurrentCache || currentCache.hasItem(fromUri))
                    {
                        // CANCELLED and ERROR change the status only; the cached flag is left as
                        // it was.
                        currentCache.setStatus(fromUri, CacheStatus.CANCELLED);
                        // decPending is true for any broadcast of the current cache, and otherwise
                        // only when the URI was recorded as pending.
                        boolean decPending = forCurrentCache || isPending(fromUri);
                        if (decPending)
                        {
                            if (pendingDownloads != null)
                            {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty())
                                    pendingDownloads = null;
                            }
                            pendingCount--;
                            if (pendingCount <= 0)
                            {
                                pendingCount = 0;
                                saveIfModified();
                                stopForeground(true);
                            }
                        }
                    }
                }
                return;
            }
            if ("com.mivorio.dev58853.app253616.FileDownloader.broadcast.ERROR".equals(action))
            {
                String fromUri = intent.getStringExtra("com.mivorio.dev58853.app253616.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (forCurrentCache || currentCache.hasItem(fromUri))
                    {
                        currentCache.setStatus(fromUri, CacheStatus.ERROR);
                        boolean decPending = forCurrentCache || isPending(fromUri);
                        String errMsg = intent.getStringExtra("com.mivorio.dev58853.app253616.extra.ERROR_MESSAGE");
                        // A non-empty ERROR_MESSAGE is sent through the one-argument variant,
                        // which puts the text in the FILE extra; otherwise an ERROR with an empty
                        // FILE extra goes out.
                        if (errMsg != null && errMsg.length() > 0)
                            broadcastErrorMessage(errMsg);
                        else
                            broadcastError();
                        if (decPending)
                        {
                            if (pendingDownloads != null)
                            {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty())
                                    pendingDownloads = null;
                            }
                            pendingCount--;
                            if (pendingCount <= 0)
                            {
                                pendingCount = 0;
                                saveIfModified();
                                stopForeground(true);
                            }
                        }
                    }
                }
                return;
            }
        }
    }

    /**
     * Finishes a save started by saveCache. Replies for any name other than savingFilename are
     * ignored, so a stale reply cannot end the save in flight. SAVED, CANCELLED and ERROR all
     * clear savingFilename, allowing a new saveCache for that name, and then start a load queued
     * in pendingFilename.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev58853.app253616.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String filename = intent.getStringExtra("com.mivorio.dev58853.app253616.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename))
                {
                    // Only a successful save advances lastSaveTime; after CANCELLED or ERROR
                    // isDirty stays true and the next saveIfModified tries again.
                    lastSaveTime = System.currentTimeMillis();

                    broadcastSaved(filename);

                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0)
                    {
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
                return;
            }
            if ("com.mivorio.dev58853.app253616.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("com.mivorio.dev58853.app253616.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename))
                {
                    broadcastCancelled(filename);

                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0)
                    {
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
                return;
            }
            if ("com.mivorio.dev58853.app253616.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("com.mivorio.dev58853.app253616.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename))
                {
                    broadcastError();

                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0)
                    {
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
                return;
            }
        }
    }

    /**
     * Handles replies to loadFile and mergeFile. The MERGE_AND_DELETE extra tells them apart:
     * merge replies fold another cache file into the current map, while plain replies finish
     * loading currentFilename.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev58853.app253616.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String filename = intent.getStringExtra("com.mivorio.dev58853.app253616.extra.FILENAME");
                if (filename != null && filename.length() > 0)
                {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev58853.app253616.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete)
                    {
                        boolean merged = false;

                        if (filename != null && filename.length() > 0 && !filename.equals(currentFilename))
                        {
                            // Looks up the map registered under the loaded filename; when none is
                            // registered, nothing is merged, deleted or broadcast.
                            AudioCacheMap newCache = AudioCacheService.findCache(filename);
                            if (newCache != null)
                            {
                                if (newCache != null)
                                {
                                    newCache.deleteCallback = deleteCallback;
                                    newCache.statusCallback = statusCallback;
                                    // The current entries are merged into the loaded map, which
                                    // then becomes current and is registered under
                                    // currentFilename, so the other file's entries now belong to
                                    // the current cache name.
                                    if (newCache != currentCache && currentCache != null)
                                        newCache.merge(currentCache);
                                    currentCache = newCache;
                                    registerCache(currentFilename, currentCache);
                                }

                                // getFileStreamPath resolves the name inside the app's private
                                // files directory.
                                File cacheFile = getFileStreamPath(filename);
                                if (cacheFile.exists())
                                {
                                    // the merged cache file is removed, the result is ignored
                                    new FileDeleteTask(new FileDeleteTask.DeleteResultListener()
                                    {
                                        @Override
                                        public final void onResult(boolean result)
                                        {
                                        }
                                    }).execute(cacheFile.getAbsolutePath());
                                }

                                // Marking the file not found makes later mergeFile calls for it
                                // return at once, since its content now lives in the current
                                // cache.
                                markNotFound(AudioCacheService.this, filename);

                                // The registry entry under the merged file's own name is dropped;
                                // the map stays reachable under currentFilename.
                                if (filename != null && filename.length() > 0 && caches != null)
                                    caches.remove(filename);

                                merged = true;
                            }
                        }

                        if (merged)
                        {
                            // Raising lastChangeTime makes isDirty true, so the next
                            // saveIfModified writes the merged entries.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    }
                    else
                    {
                        // A plain load is applied only while its filename is still the current
                        // one.
                        if (filename.equals(currentFilename))
                        {
                            // switchCache with merge true finds the map registered under the name
                            // and folds the current map into it when they are different objects,
                            // so entries set while loading are kept.
                            switchCache(filename, true);
                            if (filename.equals(pendingFilename))
                                pendingFilename = "";

                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            // Clearing loadingFilename lets loadFile request the same name again.
                            loadingFilename = "";
                        }
                    }
                }
                return;
            }
            if ("com.mivorio.dev58853.app253616.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("com.mivorio.dev58853.app253616.extra.FILENAME");
                // Only the load in flight is reported; merge loads never set loadingFilename.
                if (filename != null && filename.equals(loadingFilename))
                {
                    broadcastCancelled(filename);

                    loadingFilename = "";
                }
                return;
            }
            if ("com.mivorio.dev58853.app253616.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                String filename = intent.getStringExtra("com.mivorio.dev58853.app253616.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev58853.app253616.extra.MERGE_AND_DELETE", false);
                // A missing file during a merge is only recorded, so mergeFile stops asking for
                // it; no error is broadcast.
                if (mergeAndDelete)
                {
                    markNotFound(AudioCacheService.this, filename);
                }
                else
                {
                    if (filename != null && filename.equals(loadingFilename))
                    {
                        broadcastError();

                        loadingFilename = "";
                    }
                }
                return;
            }
            if ("com.mivorio.dev58853.app253616.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("com.mivorio.dev58853.app253616.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev58853.app253616.extra.MERGE_AND_DELETE", false);
                // Errors of merge loads are dropped without a broadcast and without marking the
                // file, so a later mergeFile may try it again.
                if (!mergeAndDelete)
                {
                    if (filename != null && filename.equals(loadingFilename))
                    {
                        broadcastError();

                        loadingFilename = "";
                    }
                }
                return;
            }
        }
    }

    /**
     * Handles replies from AudioCacheUpdater, which records downloads that belonged to another
     * cache file; the URI arrives in KEY. Only URIs still in pendingDownloads lower pendingCount,
     * while SAVED is broadcast as DOWNLOADED either way.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev58853.app253616.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                String key = intent.getStringExtra("com.mivorio.dev58853.app253616.extra.KEY");
                if (key != null && key.length() > 0)
                {
                    String path = intent.getStringExtra("com.mivorio.dev58853.app253616.extra.PATH");
                    if (intent.getBooleanExtra("com.mivorio.dev58853.app253616.extra.AUTOPLAY", false))
                    {
                        PendingIntent pi = intent.getParcelableExtra("com.mivorio.dev58853.app253616.extra.AUTOPLAY_INTENT");
                        if (pi != null)
                        {
                            try
                            {
                                pi.send();
                            }
                            catch (PendingIntent.CanceledException e)
                            {
                            }
                        }
                    }
                    // When the DOWNLOADED handler already took the URI off the pending set,
                    // isPending is false here and the count is not lowered a second time.
                    boolean decPending = isPending(key);
                    if (decPending)
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(key, path);
                        pendingCount--;
                        if (pendingCount <= 0)
                        {
                            pendingCount = 0;
                            saveIfModified();
                            stopForeground(true);
                        }
                    }
                    else
                    {
                        broadcastDownloaded(key, path);
                    }
                }
                return;
            }
            if ("com.mivorio.dev58853.app253616.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                String key = intent.getStringExtra("com.mivorio.dev58853.app253616.extra.KEY");
                if (key != null && key.length() > 0)
                {
                    boolean decPending = isPending(key);
                    if (decPending)
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        pendingCount--;
                        if (pendingCount <= 0)
                        {
                            pendingCount = 0;
                            saveIfModified();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }
            if ("com.mivorio.dev58853.app253616.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                String key = intent.getStringExtra("com.mivorio.dev58853.app253616.extra.KEY");
                if (key != null && key.length() > 0)
                {
                    boolean decPending = isPending(key);
                    if (decPending)
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        pendingCount--;
                        if (pendingCount <= 0)
                        {
                            pendingCount = 0;
                            saveIfModified();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }
        }
    }

    /**
     * Name of the cache file backing currentCache; empty until setCurrentFile or a switch gives
     * one.
     */
    private String currentFilename = "";
    /**
     * Name of the load in flight, or empty; null until onCreate. loadFile skips a request for the
     * same name while it is set.
     */
    private String loadingFilename;
    /**
     * Name of the save in flight, or empty; saveCache will not start a second save of the same
     * name while it is set.
     */
    private String savingFilename;
    /**
     * A load to start once the running save ends; cleared when that load starts.
     */
    private String pendingFilename = "";
    /**
     * lastSaveTime is set on each SAVED reply, lastChangeTime on each status change, load and
     * merge; both start at 0, so a fresh instance is not dirty.
     */
    private long lastSaveTime;
    private long lastChangeTime;

    /**
     * Handed to every map made or adopted here; reports a file delete as DELETED, or as an ERROR
     * holding the URI and a message with the path.
     */
    private DeleteCallback deleteCallback = new DeleteCallback()
    {
        @Override
        public final void onDeleted(String fromUri, String path, boolean result)
        {
            if (result)
            {
                broadcastDeleted(fromUri, path);
            }
            else
            {
                String errMsg = getString(R.string.unable_to_delete_file, path);
                broadcastErrorMessage(fromUri, errMsg);
            }
        }
    };

    /**
     * Declared after deleteCallback, so that field is already set when this initializer runs;
     * statusCallback is declared last and is still null here, which is why onCreate sets it.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(getCacheCapacity(), deleteCallback);

    /**
     * URIs with a download in flight, or null when there are none; each removal nulls the set once
     * it empties, and addPending recreates it.
     */
    private Set<String> pendingDownloads;
    /**
     * Downloads started by downloadFile and not yet ended; kept at zero or above by the clamp in
     * each terminal handler.
     */
    private int pendingCount;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Used for every receiver registration and every broadcast, so this traffic stays inside the
     * app's process.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * Optional listener also told of each status change.
     */
    private StatusCallback listener;

    /**
     * Registry of maps by cache filename, shared by all instances and by any code calling
     * findCache or registerCache; created on the first registration as a ConcurrentHashMap.
     */
    private static Map<String, AudioCacheMap> caches;

    /**
     * Asks AudioCacheLoader to load another cache file in merge mode; the LOADED reply then folds
     * the current map into it and deletes the file. Empty names, names marked not found and the
     * current name are skipped.
     */
    public void mergeFile(String filename)
    {
        if (filename.length() > 0 && !isNotFound(this, filename) && !filename.equals(currentFilename))
        {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev58853.app253616.extra.FILENAME", filename);
            intent.putExtra("com.mivorio.dev58853.app253616.extra.MERGE_AND_DELETE", true);
            startService(intent);
        }
    }

    /**
     * Records in private preferences that a cache file should not be merged again, under
     * "notfound_" plus the name; apply writes it in the background. Null or empty names are
     * ignored.
     */
    private static void markNotFound(Context context, String filename)
    {
        if (filename != null && filename.length() > 0)
        {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Returns false for null or empty names and for names never marked.
     */
    private static boolean isNotFound(Context context, String filename)
    {
        if (filename != null && filename.length() > 0)
        {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null)
            {
                return prefs.getBoolean("notfound_" + filename, false);
            }
        }
        return false;
    }

    /**
     * Switches the active cache to filename. Empty names are ignored and the current name returns
     * at once. When no name was set yet, the entries gathered so far are merged into the new
     * cache; otherwise the current cache is first saved under its own name and the switch is made
     * without merging. With currentCache null the switch happens without saving.
     */
    public void setCurrentFile(String filename)
    {
        if (filename.length() > 0)
        {
            if (currentCache != null)
            {
                if (filename.equals(currentFilename))
                    return;

                if (currentFilename == null || currentFilename.length() <= 0)
                {
                    switchCache(filename, true);
                    return;
                }

                saveCurrentCache();
            }

            switchCache(filename, false);
        }
    }

    /**
     * Dirty means a change was recorded after the last completed save; equal times count as clean.
     */
    private boolean isDirty()
    {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Called whenever pendingCount reaches zero and on destroy.
     */
    private void saveIfModified()
    {
        if (isDirty())
        {
            saveCache(currentFilename, currentCache);
        }
    }

    /**
     * Registers the map under its name before saving so the saver can find it through the
     * registry; saveCache registers again, replacing the entry with the same map.
     */
    private void saveCurrentCache()
    {
        registerCache(currentFilename, currentCache);
        saveFile(currentFilename);
    }

    /**
     * Starts AudioCacheSaver for a named map. The intent carries only the filename, so the map is
     * registered under that name first. Null or empty names, null maps and a name already being
     * saved do nothing.
     */
    private void saveCache(String filename, AudioCacheMap cache)
    {
        if (filename != null && filename.length() > 0)
        {
            if (cache != null)
            {
                if (!filename.equals(savingFilename))
                {
                    Intent intent = new Intent(this, AudioCacheSaver.class);

                    registerCache(filename, cache);

                    intent.putExtra("com.mivorio.dev58853.app253616.extra.FILENAME", filename);
                    savingFilename = filename;

                    // On API 26 and later a service started this way must call startForeground
                    // shortly after it starts.
                    ContextCompat.startForegroundService(this, intent);
                }
            }
        }
    }

    /**
     * Null-safe membership test on pendingDownloads; false for a null URI or when no download is
     * pending.
     */
    final boolean isPending(String fromUri)
    {
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }

    /**
     * The set is created on demand; ArraySet keeps a small set compact.
     */
    private void addPending(String fromUri)
    {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<String>();
        pendingDownloads.add(fromUri);
    }

    /**
     * This and the setItem methods below forward to currentCache and do nothing once onDestroy has
     * nulled it.
     */
    public void setItemStatus(String fromUri, CacheStatus status)
    {
        if (currentCache != null)
        {
            currentCache.setStatus(fromUri, status);
        }
    }

    public void setItemProgress(String fromUri, int progress)
    {
        if (currentCache != null)
        {
            currentCache.setProgress(fromUri, progress);
        }
    }

    public void setItemFlag(String fromUri, boolean flag)
    {
        if (currentCache != null)
        {
            currentCache.setCached(fromUri, flag);
        }
    }

    public void setItemState(String fromUri, int progress_perc, CacheStatus cacheStatus)
    {
        if (currentCache != null)
        {
            currentCache.setState(fromUri, progress_perc, cacheStatus);
        }
    }

    /**
     * Queues a plain download with no overwrite and no autoplay.
     */
    public boolean enqueueDownload(String fromUri)
    {
        return downloadFile(fromUri, false, false, null);
    }

    /**
     * Returns true when the URI is already pending, already cached with its file on disk, or a
     * download was started; false for a null or empty URI, no current cache, or no connection.
     */
    public boolean downloadFile(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
    {
        if (isPending(fromUri))
            return true;

        if (currentCache != null)
        {
            if (fromUri != null && fromUri.length() > 0)
            {
                if (!overwrite && currentCache.isCached(fromUri))
                {
                    // in cache already
                    String toPath = currentCache.getPath(fromUri);
                    File file = new File(toPath);
                    // Only a file that still exists counts as cached; a cached entry whose file is
                    // gone falls through and is downloaded again.
                    if (file.exists())
                    {
                        currentCache.setStatus(fromUri, CacheStatus.READY);

                        broadcastAlreadyInCache(fromUri, toPath);
                        return true;
                    }
                }

                if (ConnectivityChecker.isConnected())
                {
                    // Only a download that is started counts in pendingCount, since only it ends
                    // in a terminal broadcast that takes the count off again.
                    Notification notification = getNotificationBuilder().setContentText("").build();
                    // startForegroundNotification both raises pendingCount and puts the service in
                    // the foreground, so it runs once for each started download and before the
                    // downloader is started.
                    startForegroundNotification(notification);

                    currentCache.setStatus(fromUri, CacheStatus.QUEUED);

                    // The cache directory is created on demand; mkdirs just returns false when it
                    // already exists.
                    new File(currentCache.getDirectory()).mkdirs();
                    // The path is stored in the map before it is read back into the TO_PATH extra,
                    // so the entry and the downloader agree on it.
                    String toPath = currentCache.makePath(fromUri);
                    currentCache.setPath(fromUri, toPath);
                    Intent intent = new Intent(this, FileDownloader.class);
                    intent.putExtra("com.mivorio.dev58853.app253616.extra.FROM_URI", fromUri);
                    intent.putExtra("com.mivorio.dev58853.app253616.extra.TO_PATH", currentCache.getPath(fromUri));
                    intent.putExtra("com.mivorio.dev58853.app253616.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("com.mivorio.dev58853.app253616.extra.AUTOPLAY", autoplay);
                    // The cache filename travels with the request so later broadcasts can tell
                    // whether they belong to the cache that is current at that time.
                    intent.putExtra("com.mivorio.dev58853.app253616.extra.AUDIO_CACHE_FILENAME", currentFilename);
                    intent.putExtra("com.mivorio.dev58853.app253616.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoplayIntent != null)
                        intent.putExtra("com.mivorio.dev58853.app253616.extra.AUTOPLAY_INTENT", autoplayIntent);
                    intent.putExtra("com.mivorio.dev58853.app253616.extra.OVERWRITE", false);
                    // A text/html reply is listed as unacceptable for this audio download.
                    ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                    unacceptableMimeTypes.add("text/html");
                    intent.putStringArrayListExtra("com.mivorio.dev58853.app253616.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                    startService(intent);
                    // Added after startService; the DOWNLOADING broadcast adds the same URI again
                    // without effect.
                    addPending(fromUri);
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Without a current cache, an empty item is returned instead of null.
     */
    public CacheItem getItem(String fromUri)
    {
        if (currentCache != null)
            return currentCache.getItem(fromUri);
        return CacheItem.empty();
    }

    public String getCacheDirectory()
    {
        if (currentCache != null)
            return currentCache.getDirectory();
        return "";
    }

    public boolean hasItem(String fromUri)
    {
        if (currentCache != null)
            return currentCache.hasItem(fromUri);
        return false;
    }

    public boolean isCached(String fromUri)
    {
        if (currentCache != null)
            return currentCache.isCached(fromUri);
        return false;
    }

    /**
     * Deletes the cached file of a URI in the background and resets its entry to uncached and
     * READY. Returns true whenever the URI is cached, even when its path is empty and nothing is
     * done, and false for an empty URI, no cache, an uncached URI or no connection.
     */
    public boolean deleteCachedFile(String fromUri)
    {
        if (currentCache != null)
        {
            if (fromUri != null && fromUri.length() > 0 && ConnectivityChecker.isConnected())
            {
                if (currentCache.isCached(fromUri))
                {
                    // in cache already
                    final String path = currentCache.getPath(fromUri);
                    if (path != null && path.length() > 0)
                    {
                        File file = new File(path);
                        if (file.exists())
                        {
                            new FileDeleteTask(new FileDeleteTask.DeleteResultListener()
                            {
                                @Override
                                public final void onResult(boolean result)
                                {
                                    // On success the entry is reset and DELETED broadcast; on
                                    // failure the entry keeps its cached flag and an ERROR naming
                                    // the path goes out.
                                    if (result)
                                    {
                                        currentCache.setCached(fromUri, false);
                                        currentCache.setStatus(fromUri, CacheStatus.READY);
                                        broadcastDeleted(fromUri, path);
                                    }
                                    else
                                    {
                                        String errMsg = getString(R.string.unable_to_delete_file, path);
                                        broadcastErrorMessage(fromUri, errMsg);
                                    }
                                }
                            }).execute(path);
                        }
                        else
                        {
                            // A file that is already gone only resets the entry; no DELETED
                            // broadcast is sent.
                            currentCache.setCached(fromUri, false);
                            currentCache.setStatus(fromUri, CacheStatus.READY);
                        }
                    }

                    return true;
                }
            }
        }

        return false;
    }

    public String getFilePath(String fromUri)
    {
        if (currentCache != null)
            return currentCache.getPath(fromUri);
        return "";
    }

    public String getFileName(String fromUri)
    {
        if (currentCache != null)
            return currentCache.getFileName(fromUri);
        return "";
    }

    /**
     * Only QUEUED or DOWNLOADING items are cancelled; the downloader's CANCELLED broadcast then
     * lowers the pending count in FileDownloaderReceiver.
     */
    public void cancelDownload(String fromUri)
    {
        if (currentCache != null)
        {
            if (fromUri != null && fromUri.length() > 0)
            {
                CacheStatus status = currentCache.getStatus(fromUri);
                if (status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING)
                {
                    Intent intent = new Intent("com.mivorio.dev58853.app253616.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                    intent.putExtra("com.mivorio.dev58853.app253616.extra.FROM_URI", fromUri);
                    intent.putExtra("com.mivorio.dev58853.app253616.extra.TIMESTAMP", System.currentTimeMillis());
                    intent.putExtra("com.mivorio.dev58853.app253616.extra.AUDIO_CACHE_FILENAME", currentFilename);
                    startService(intent);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name or before anything was registered.
     */
    public static AudioCacheMap findCache(String filename)
    {
        if (filename != null && filename.length() > 0 && caches != null)
        {
            return caches.get(filename);
        }
        return null;
    }

    /**
     * Empty names are ignored; a null map removes the entry, as a ConcurrentHashMap does not
     * accept null values.
     */
    public static void registerCache(String filename, AudioCacheMap cache)
    {
        if (filename != null && filename.length() > 0)
        {
            if (caches == null)
                caches = new ConcurrentHashMap<String, AudioCacheMap>();
            if (caches != null)
            {
                if (cache != null)
                    caches.put(filename, cache);
                else
                    caches.remove(filename);
            }
        }
    }

    /**
     * Built once and reused, so each setContentText or setProgress call changes the shared
     * builder; downloadFile resets the text to empty. The channel id matches the one created in
     * onCreate.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null)
        {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Each call counts one more pending download; calling startForeground again with the same id
     * updates the one notification.
     */
    private void startForegroundNotification(Notification notification)
    {
        pendingCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Starts AudioCacheLoader for filename unless that name is already loading; the reply is
     * handled in AudioCacheLoaderReceiver. A queued pendingFilename of the same name is dropped,
     * since its load is now running.
     */
    final void loadFile(String filename)
    {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename))
        {
            Intent intent = new Intent(this, AudioCacheLoader.class);

            intent.putExtra("com.mivorio.dev58853.app253616.extra.FILENAME", filename);

            loadingFilename = filename;
            startService(intent);

            if (filename.equals(pendingFilename))
                pendingFilename = "";
        }
    }

    /**
     * Always saves currentCache, whatever map is registered under filename.
     */
    private void saveFile(String filename)
    {
        saveCache(filename, currentCache);
    }

    /**
     * An unregistered filename gets a new map, registered at once, and a load is started; its
     * LOADED broadcast then merges that map into the loaded one. Either map gets this instance's
     * callbacks and, when merge is true, the current entries.
     */
    private void switchCache(String filename, boolean merge)
    {
        // A map already registered is reused, so its entries in memory are not replaced by a fresh
        // load.
        AudioCacheMap cache = AudioCacheService.findCache(filename);
        if (cache == null)
        {
            AudioCacheMap previous = currentCache;
            // The constructor takes only the delete callback, so statusCallback is set on its own.
            currentCache = new AudioCacheMap(getCacheCapacity(), deleteCallback);
            currentCache.statusCallback = statusCallback;
            if (merge && previous != null)
                currentCache.merge(previous);

            // Registered before the load is started so the LOADED handling can find it by name.
            registerCache(filename, currentCache);

            loadFile(filename);
        }
        else
        {
            // The adopted map gets this instance's callbacks before it becomes current.
            cache.deleteCallback = deleteCallback;
            cache.statusCallback = statusCallback;
            if (merge && currentCache != null && cache != currentCache)
                cache.merge(currentCache);
            currentCache = cache;
        }

        // Set after the map changes; the plain LOADED handler accepts only a reply whose name
        // equals this.
        currentFilename = filename;
    }

    /**
     * Each bind returns a new LocalBinder wrapping this instance.
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        return new LocalBinder<>(this);
    }

    /**
     * Prepares helpers, the notification channel, a current map and the four receivers. Each
     * receiver is registered only if not yet set, and the loading and saving names start empty so
     * no reply matches until a request is made.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        ConnectivityChecker.init(this);
        // The directory is set statically, so every AudioCacheMap uses audio_cache under the app's
        // private files directory.
        AudioCacheMap.setDirectory(new File(getFilesDir(), "audio_cache").getAbsolutePath());

        // create channel for API >= 26
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // Low importance keeps the ongoing download notification silent.
            int importance = NotificationManager.IMPORTANCE_LOW;

            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), importance);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // After onDestroy nulls currentCache, or when it is the EMPTY sentinel, a new map is made;
        // otherwise the field-initialized map is kept and only given statusCallback.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY)
            currentCache = new AudioCacheMap(getCacheCapacity(), deleteCallback);
        currentCache.statusCallback = statusCallback;

        // start file downloader receiver
        if (downloaderReceiver == null)
        {
            IntentFilter downloaderIntentFilter = new IntentFilter("com.mivorio.dev58853.app253616.FileDownloader.broadcast.DOWNLOADED");
            downloaderIntentFilter.addAction("com.mivorio.dev58853.app253616.FileDownloader.broadcast.DOWNLOADING");
            downloaderIntentFilter.addAction("com.mivorio.dev58853.app253616.FileDownloader.broadcast.PROGRESS");
            downloaderIntentFilter.addAction("com.mivorio.dev58853.app253616.FileDownloader.broadcast.CANCELLED");
            downloaderIntentFilter.addAction("com.mivorio.dev58853.app253616.FileDownloader.broadcast.ERROR");
            // An intent matches a filter when all of its categories are in the filter, so listing
            // CATEGORY_DEFAULT accepts broadcasts with or without that category.
            downloaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                localBroadcastManager.registerReceiver(downloaderReceiver, downloaderIntentFilter);
        }

        // start audio cache saver receiver
        if (saverReceiver == null)
        {
            IntentFilter saverIntentFilter = new IntentFilter("com.mivorio.dev58853.app253616.AudioCacheSaver.broadcast.SAVED");
            saverIntentFilter.addAction("com.mivorio.dev58853.app253616.AudioCacheSaver.broadcast.CANCELLED");
            saverIntentFilter.addAction("com.mivorio.dev58853.app253616.AudioCacheSaver.broadcast.ERROR");
            saverIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null)
            {
                localBroadcastManager.registerReceiver(saverReceiver, saverIntentFilter);
                savingFilename = "";
            }
        }

        // start audio cache loader receiver
        if (loaderReceiver == null)
        {
            IntentFilter loaderIntentFilter = new IntentFilter("com.mivorio.dev58853.app253616.AudioCacheLoader.broadcast.LOADED");
            loaderIntentFilter.addAction("com.mivorio.dev58853.app253616.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderIntentFilter.addAction("com.mivorio.dev58853.app253616.AudioCacheLoader.broadcast.CANCELLED");
            loaderIntentFilter.addAction("com.mivorio.dev58853.app253616.AudioCacheLoader.broadcast.ERROR");
            loaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null)
            {
                localBroadcastManager.registerReceiver(loaderReceiver, loaderIntentFilter);
                loadingFilename = "";
            }
        }

        // start audio cache updater receiver
        if (updaterReceiver == null)
        {
            IntentFilter updaterIntentFilter = new IntentFilter("com.mivorio.dev58853.app253616.AudioCacheUpdater.broadcast.SAVED");
            updaterIntentFilter.addAction("com.mivorio.dev58853.app253616.AudioCacheUpdater.broadcast.CANCELLED");
            updaterIntentFilter.addAction("com.mivorio.dev58853.app253616.AudioCacheUpdater.broadcast.ERROR");
            updaterIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                localBroadcastManager.registerReceiver(updaterReceiver, updaterIntentFilter);
        }
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true makes the system call onRebind when a client binds again.
        return true;
    }

    /**
     * Unregisters the receivers so no late reply reaches this instance, saves a dirty map, and
     * detaches this instance's callbacks from currentCache, which may stay in the static registry.
     */
    @Override
    public void onDestroy()
    {
        if (downloaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Runs after the receivers are unregistered, so the SAVED reply for this save is not seen
        // by this instance.
        saveIfModified();

        if (currentCache != null)
        {
            currentCache.statusCallback = null;
            currentCache.deleteCallback = null;
        }
        currentCache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    /**
     * Dispatches started intents by action; START and SET_ITEM do nothing. START_NOT_STICKY means
     * the system does not recreate the service to redeliver an intent after a kill.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = intent.getAction();
        if (action.equals("com.mivorio.dev58853.app253616.AudioCache.action.START"))
        {
        }
        else if (action.equals("com.mivorio.dev58853.app253616.AudioCache.action.SAVE_CACHE"))
        {
            String filename = intent.getStringExtra("com.mivorio.dev58853.app253616.extra.FILENAME");
            // A missing or empty FILENAME falls back to the current name; ONLY_IF_CHANGED skips
            // the save unless isDirty.
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
                filename = currentFilename;
            boolean onlyIfModified = intent.getBooleanExtra("com.mivorio.dev58853.app253616.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfModified || isDirty())
                saveFile(filename);
        }
        else if (action.equals("com.mivorio.dev58853.app253616.AudioCache.action.LOAD_CACHE"))
        {
            String filename = intent.getStringExtra("com.mivorio.dev58853.app253616.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
                filename = currentFilename;
            loadFile(filename);
        }
        else if (action.equals("com.mivorio.dev58853.app253616.AudioCache.action.SET_ITEM"))
        {

        }
        else if (action.equals("com.mivorio.dev58853.app253616.AudioCache.action.DOWNLOAD"))
        {
            String fromUri = intent.getStringExtra("com.mivorio.dev58853.app253616.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.mivorio.dev58853.app253616.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.mivorio.dev58853.app253616.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev58853.app253616.extra.AUTOPLAY_INTENT");
            // The return value is dropped; results reach clients through the broadcasts.
            downloadFile(fromUri, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals("com.mivorio.dev58853.app253616.AudioCache.action.DELETE"))
        {
            String fromUri = intent.getStringExtra("com.mivorio.dev58853.app253616.extra.FROM_URI");
            deleteCachedFile(fromUri);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * This and the broadcasts below go out through the local broadcast manager with
     * CATEGORY_DEFAULT and name their subject in a FILENAME, FROM_URI or FILE extra.
     */
    final void broadcastLoaded(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev58853.app253616.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev58853.app253616.extra.FILENAME", filename);

        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev58853.app253616.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev58853.app253616.extra.FILENAME", filename);

        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev58853.app253616.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev58853.app253616.extra.FILENAME", filename);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * A generic error with an empty FILE extra and no message.
     */
    final void broadcastError()
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev58853.app253616.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev58853.app253616.extra.FILE", "");

        localBroadcastManager.sendBroadcast(intent);
    }

    // the message is sent in the FILE extra
    private void broadcastErrorMessage(String message)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev58853.app253616.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev58853.app253616.extra.FILE", message);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Unlike the one-argument form, the message goes in ERROR_MESSAGE and the URI in FILE.
     */
    final void broadcastErrorMessage(String fromUri, String message)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev58853.app253616.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev58853.app253616.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.mivorio.dev58853.app253616.extra.FILE", fromUri);

        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUri, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev58853.app253616.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev58853.app253616.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev58853.app253616.extra.TO_PATH", toPath);

        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloading(String fromUri, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev58853.app253616.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev58853.app253616.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev58853.app253616.extra.TO_PATH", toPath);

        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String fromUri, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev58853.app253616.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev58853.app253616.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev58853.app253616.extra.TO_PATH", toPath);

        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev58853.app253616.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev58853.app253616.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev58853.app253616.extra.TO_PATH", toPath);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Fixed capacity passed to every AudioCacheMap made here.
     */
    static int getCacheCapacity()
    {
        return 1024;
    }

    /**
     * Given to each map made or adopted here. Each status change marks the cache dirty by
     * advancing lastChangeTime, is broadcast as STATUS_CHANGE with the enum name and the URI, and
     * is passed on to listener when one is set.
     */
    private StatusCallback statusCallback = new StatusCallback()
    {
        @Override
        public final void onStatusChanged(String fromUri, CacheStatus status)
        {
            lastChangeTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev58853.app253616.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.mivorio.dev58853.app253616.extra.STATUS", status.name());
            intent.putExtra("com.mivorio.dev58853.app253616.extra.FILE", fromUri);

            localBroadcastManager.sendBroadcast(intent);

            if (listener != null)
                listener.onStatusChanged(fromUri, status);
        }
    };
}
