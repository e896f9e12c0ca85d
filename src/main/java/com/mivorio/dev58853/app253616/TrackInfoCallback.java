/*
 * Both lookups share one callback type, so a receiver must handle either info or stats being
 * absent, and item is always null.
 */
package com.mivorio.dev58853.app253616;

/**
 * Receives the result of a track-info task on the main thread: a file's tags (info, null when it
 * has none or could not be read) or a stream's listener stats (stats, ListenerStats.empty() when
 * the status page could not be read). The tasks are handed no item, so item is null.
 */
public interface TrackInfoCallback {

    void onTaskComplete(AudioItem item, TrackInfo info, ListenerStats stats);
}
