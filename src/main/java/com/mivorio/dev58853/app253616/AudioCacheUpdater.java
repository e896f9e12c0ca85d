/*
 * Marks one downloaded track in the cache map of a given file and saves that file, one request at
 * a time on the IntentService worker thread. The registered map is used if there is one; otherwise
 * a new map is filled from the file if the file exists. Path, cached flag and DOWNLOADED status
 * are then set and the whole map is written back. The answer repeats the request's extras so the
 * receiver can match it.
 */
package com.mivorio.dev58853.app253616;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev58853.app253616.CacheItem.CacheStatus;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Records a finished download in a cache file other than the one AudioCacheService holds:
 * SET_DOWNLOADED marks KEY cached at PATH in the map of AUDIO_CACHE_FILENAME (the registered map,
 * else the one read from that file) and writes the file. Answers SAVED, ERROR or CANCELLED with
 * the request's extras and KEY and PATH. It is started as a foreground service, so it shows a
 * notification while it runs.
 */
public class AudioCacheUpdater extends IntentService {

    public static final String BROADCAST_SAVED = "com.mivorio.dev58853.app253616.AudioCacheUpdater.broadcast.SAVED";
    public static final String BROADCAST_CANCELLED = "com.mivorio.dev58853.app253616.AudioCacheUpdater.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev58853.app253616.AudioCacheUpdater.broadcast.ERROR";

    public static final String EXTRA_AUDIO_CACHE_FILENAME = "com.mivorio.dev58853.app253616.extra.AUDIO_CACHE_FILENAME";
    public static final String EXTRA_KEY = "com.mivorio.dev58853.app253616.extra.KEY";
    public static final String EXTRA_PATH = "com.mivorio.dev58853.app253616.extra.PATH";

    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    /**
     * Each start puts the service in the foreground before the request is queued for the worker
     * thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_file_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setContentTitle(getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .build());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // KEY is the track URI the entry is stored under; PATH is the downloaded file, of which
        // only the file name is kept.
        String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);

        String action = BROADCAST_SAVED;
        try {
            // Preferring the registered map keeps the file in step with the map in memory;
            // changing a separate copy would be overwritten when that map is saved later.
            AudioCacheMap cache = AudioCacheService.findCache(filename);
            if (cache == null) {
                // With no registered map and no file, this empty map gets only the one entry and
                // is written as a new file.
                cache = new AudioCacheMap(AudioCacheService.getCacheCapacity(), null);
                File file = getFileStreamPath(filename);
                if (file.exists()) {
                    try (InputStream in = new FileInputStream(file)) {
                        cache.readFrom(in);
                    }
                }
            }
            // Each setter reports to the map's status callback, which a freshly read map does not
            // have. Status comes last, so the final report carries DOWNLOADED.
            cache.setPath(key, path);
            cache.setCached(key, true);
            cache.setStatus(key, CacheStatus.DOWNLOADED);
            try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
                cache.writeTo(out);
            }
        } catch (IOException e) {
            e.printStackTrace();
            action = BROADCAST_ERROR;
        }
        // A destroyed service answers CANCELLED even if the file was saved.
        if (cancelled) {
            action = BROADCAST_CANCELLED;
        }

        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent.getExtras());
        broadcast.putExtra(EXTRA_KEY, key);
        broadcast.putExtra(EXTRA_PATH, path);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
