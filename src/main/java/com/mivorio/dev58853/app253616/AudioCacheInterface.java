package com.mivorio.dev58853.app253616;

/**
 * The type under which the soundboards hold a listener of the cache service; AudioCacheService
 * implements it. Nothing is called through it.
 */
public interface AudioCacheInterface {
}
