/*
 * Reports each changed AudioCacheMap entry, by its source URI, with that entry's new cache status.
 */
package com.mivorio.dev58853.app253616;

import com.mivorio.dev58853.app253616.CacheItem.CacheStatus;

/**
 * Told by an AudioCacheMap each time one of its entries is changed, with the entry's status.
 */
public interface StatusCallback {
    void onStatusChanged(String fromUri, CacheStatus status);
}
