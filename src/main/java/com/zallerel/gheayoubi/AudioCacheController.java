/*
 * Declares the cache operations that screens reach through AudioCacheService, keyed by track URL,
 * together with StatusListener, the callback type that AudioCacheMap invokes whenever an entry's
 * state or downloaded flag changes.
 */
package com.zallerel.gheayoubi;

import android.app.PendingIntent;

/**
 * The cache API that the screens use through AudioCacheService. Keys are track URLs.
 */
public interface AudioCacheController {

    interface StatusListener {
        /**
         * AudioCacheMap passes the entry's URL key as filename and calls this after releasing its
         * own lock.
         */
        void onStatusChanged(String filename, CacheItem.CacheState status);
    }

    boolean enqueueDownload(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean delete(String url);

    boolean download(String url);

    CacheItem getItem(String key);

    boolean isDownloaded(String key);

    boolean isCached(String key);

    String getPath(String key);

    void setStatus(String fromUri, CacheItem.CacheState status);

    void setDownloaded(String fromUri, boolean downloaded);

    void cancelDownload(String fromUri);

    void setProgress(String fromUri, int progress);

    void select(String filename);

    void mergeAndDelete(String filename);
}
