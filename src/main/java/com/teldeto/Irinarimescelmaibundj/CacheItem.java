/*
 * Mutable per-track cache record: whether the file is kept, its download or playback Status, the
 * file path and a saved play position.
 */
package com.teldeto.Irinarimescelmaibundj;

/**
 * One entry of an AudioCacheMap: the download state of a track, keyed by its URI in the map.
 */
public class CacheItem {
    /** Stored by name() in the cache files and sent as the STATUS extra. */
    public enum Status { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

    /** True while a downloaded file for this key is kept. */
    public boolean persistent;
    /** Never null. */
    public Status status = Status.NONE;
    /** Absolute path of the cached file, "" when there is none. */
    public String path = "";
    /** Saved play position of the track. */
    public int progress;

    /** A fresh item: not persistent, NONE, no path. */
    public static CacheItem empty() {
        return new CacheItem();
    }

    /**
     * The fields are primitives, an enum and an immutable String. This field-by-field copy can
     * therefore be changed without touching the entry it came from.
     */
    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.persistent = this.persistent;
        item.status = this.status;
        item.path = this.path;
        item.progress = this.progress;
        return item;
    }
}
