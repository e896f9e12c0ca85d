/*
 * Saves one registered cache map to its file on the IntentService worker thread. Each start first
 * puts the service in the foreground, then the queued request looks up the map by name and writes
 * it. The answer is chosen in order: SAVED by default, ERROR when no map is registered or the
 * write fails, and CANCELLED over either when the service was destroyed meanwhile.
 */
package com.mivorio.dev58853.app253616;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the AudioCacheMap that AudioCacheService registered under FILENAME to that file in the
 * app's private files and answers SAVED, ERROR or CANCELLED with FILENAME. It is started as a
 * foreground service, so it shows a notification while it runs.
 */
public class AudioCacheSaver extends IntentService {

    public static final String BROADCAST_SAVED = "com.mivorio.dev58853.app253616.AudioCacheSaver.broadcast.SAVED";
    public static final String BROADCAST_CANCELLED = "com.mivorio.dev58853.app253616.AudioCacheSaver.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev58853.app253616.AudioCacheSaver.broadcast.ERROR";

    public static final String EXTRA_FILENAME = "com.mivorio.dev58853.app253616.extra.FILENAME";

    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread for every start, before the request is queued for
        // onHandleIntent, so the service is in the foreground before the write begins.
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
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        String action = BROADCAST_SAVED;
        AudioCacheMap cache = AudioCacheService.findCache(filename);
        if (cache == null) {
            action = BROADCAST_ERROR;
        } else {
            // MODE_PRIVATE replaces the file's earlier contents with the map's current entries.
            try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
                cache.writeTo(out);
            } catch (IOException e) {
                e.printStackTrace();
                action = BROADCAST_ERROR;
            }
        }
        // The check comes after the write, so CANCELLED can be sent even though the file was
        // written in full.
        if (cancelled) {
            action = BROADCAST_CANCELLED;
        }

        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
