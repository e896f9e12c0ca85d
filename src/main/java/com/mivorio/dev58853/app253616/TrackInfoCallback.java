package com.mivorio.dev58853.app253616;

/**
 * Receives the result of a track-info task on the main thread. The task reads a file's tags
 * (info, null when it has none or could not be read) or a stream's listener stats (stats,
 * ListenerStats.empty() when there are none); the item is the one the task made, or null.
 */
public interface TrackInfoCallback {

    void onTaskComplete(AudioItem item, TrackInfo info, ListenerStats stats);
}
