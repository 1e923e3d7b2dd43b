/*
 * Declares the callback through which an AudioCacheMap reports each new entry or changed status to
 * its listener.
 */
package com.teldeto.Irinarimescelmaibundj;

/**
 * The download cache as the screens see it. AudioCacheService implements it.
 */
public interface AudioCacheApi {
    /** Told of every status change in an AudioCacheMap. file is the cache key (the track URI). */
    interface StatusListener {
        void onStatusChanged(String file, CacheItem.Status status);
    }
}
