/*
 * Holds the mutable cache record for one URL: whether its download is kept, where the file is, its
 * CacheState and the playback position. copy() builds an independent record with the same four
 * values, so a caller can change the copy without changing the map's entry.
 */
package com.zallerel.gheayoubi;

/**
 * One entry of an AudioCacheMap: what the cache knows about one URL.
 */
public class CacheItem {

    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
    }

    /** The downloaded file is held in the cache (set by setDownloaded). */
    public boolean keep;

    /**
     * The cached file: a name inside the map's directory, or an absolute path for a file outside
     * it. AudioCacheController.getPath turns it into a full path.
     */
    public String file = "";

    public CacheState state = CacheState.NONE;

    /** Playback position in milliseconds. */
    public int progress;

    /** A new entry that is not in any map. */
    public static CacheItem empty() {
        return new CacheItem();
    }

    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.keep = keep;
        item.file = file;
        item.state = state;
        item.progress = progress;
        return item;
    }
}
