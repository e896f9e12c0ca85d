/*
 * Loads one cache file on the IntentService worker thread, which handles requests one at a time. A
 * missing file answers FILE_NOT_FOUND at once. Otherwise the file is read into a fresh map sized
 * by AudioCacheService, and a read failure answers ERROR. A service destroyed during the read
 * answers CANCELLED. Only when all of these pass is the map registered and LOADED sent, so a
 * receiver of LOADED can look the map up by its name.
 */
package com.mivorio.dev58853.app253616;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a cache file (FILENAME, in the app's private files) into a new AudioCacheMap, registers it
 * with AudioCacheService under that name and answers LOADED, FILE_NOT_FOUND, ERROR or CANCELLED,
 * each with FILENAME and MERGE_AND_DELETE as they were asked.
 */
public class AudioCacheLoader extends IntentService {

    public static final String BROADCAST_LOADED = "com.mivorio.dev58853.app253616.AudioCacheLoader.broadcast.LOADED";
    public static final String BROADCAST_FILE_NOT_FOUND = "com.mivorio.dev58853.app253616.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    public static final String BROADCAST_CANCELLED = "com.mivorio.dev58853.app253616.AudioCacheLoader.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev58853.app253616.AudioCacheLoader.broadcast.ERROR";

    public static final String EXTRA_FILENAME = "com.mivorio.dev58853.app253616.extra.FILENAME";
    public static final String EXTRA_MERGE_AND_DELETE = "com.mivorio.dev58853.app253616.extra.MERGE_AND_DELETE";

    /**
     * Written on the main thread in onDestroy and read on the worker thread, hence volatile. It is
     * checked only after the read, so a stopped load still reads the whole file but the map is
     * then dropped.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The name is resolved in the app's private files directory by getFileStreamPath, which
        // rejects a name that holds a path separator.
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // The loader never acts on this flag; it is only echoed back in every answer so the
        // receiver knows what the request asked for.
        boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);

        File file = getFileStreamPath(filename);
        if (!file.exists()) {
            broadcast(BROADCAST_FILE_NOT_FOUND, filename, mergeAndDelete);
            return;
        }

        // There is no delete callback, so if the file holds more entries than the capacity, the
        // oldest ones are evicted during the read and their cached files are deleted without
        // notice.
        AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getCacheCapacity(), null);
        try (InputStream in = new FileInputStream(file)) {
            cache.readFrom(in);
        } catch (IOException e) {
            e.printStackTrace();
            broadcast(BROADCAST_ERROR, filename, mergeAndDelete);
            return;
        }

        if (cancelled) {
            broadcast(BROADCAST_CANCELLED, filename, mergeAndDelete);
            return;
        }

        // Registering happens before the broadcast, so the map can already be found when LOADED
        // arrives.
        AudioCacheService.registerCache(filename, cache);
        broadcast(BROADCAST_LOADED, filename, mergeAndDelete);
    }

    /**
     * The answer stays inside the app through LocalBroadcastManager. Because the intent carries
     * the default category, a receiver's IntentFilter must list that category too, or it will not
     * match.
     */
    private void broadcast(String action, String filename, boolean mergeAndDelete) {
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE, mergeAndDelete);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
