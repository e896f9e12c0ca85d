/*
 * One cache entry, serializable so an AudioCacheMap can be stored; a new entry is NONE, not
 * cached, with an empty file name and progress 0.
 */
package com.mivorio.dev58853.app253616;

import java.io.Serializable;

/**
 * One entry of an AudioCacheMap: the state of a track's download and play, whether its file is in
 * the cache, and the name of that file inside the cache folder.
 */
public class CacheItem implements Serializable {

    /**
     * A fixed id keeps stored entries readable as long as the fields stay compatible.
     */
    private static final long serialVersionUID = 1L;

    public enum CacheStatus {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public CacheStatus status = CacheStatus.NONE;
    public boolean cached;
    public String fileName = "";
    public int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
