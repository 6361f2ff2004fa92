/*
 * Keeps the audio cache for the selected playlist, named by a cache file, as an in-memory map. It
 * also starts file downloads into that cache and persists or restores caches by starting separate
 * saver, loader and updater services. Commands arrive through onStartCommand or the bound
 * AudioCacheController methods; results come back as local broadcasts that four inner receivers
 * turn into status updates and re-broadcasts under the AudioCache action names. Each download is
 * tagged with the cache name current when it was queued, so a completion for a cache that is no
 * longer selected is forwarded to the updater instead of the current map. While any download this
 * service queued is unfinished, it runs in the foreground with a progress notification; when the
 * count drops to zero it saves the current cache if it changed and leaves the foreground. The
 * static cacheMaps registry shares maps by file name across service instances, and savingFile and
 * loadingFile keep one save or load per name in flight.
 */
package com.zallerel.gheayoubi;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements AudioCacheController mostly by delegating to cacheMap, guarding each call with a null
 * check because onDestroy sets cacheMap to null.
 */
public class AudioCacheService extends Service implements AudioCacheController {

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of downloads queued by enqueueDownload whose DOWNLOADED, CANCELLED or ERROR outcome
     * has not yet been counted; each handler decrements it and clamps at zero, and reaching zero
     * triggers saveCurrent and stopForeground(true).
     */
    private int activeDownloads;
    /**
     * URLs queued or reported downloading by this service and not yet finished; kept null instead
     * of empty once the last one is removed, so every reader goes through isPending or a null
     * check.
     */
    private Set<String> pendingUrls;

    /**
     * Name of the selected cache file, empty until select runs; it is written into download and
     * cancel intents so later broadcasts can be matched against the cache that was current when
     * they were sent.
     */
    private String currentFile = "";
    /**
     * Name handed to AudioCacheLoader by startLoader; a second startLoader for the same name is
     * skipped, and loader CANCELLED, FILE_NOT_FOUND and ERROR broadcasts are acted on only when
     * their name matches it.
     */
    private String loadingFile;
    /**
     * A load waiting on a save: each saver outcome starts a loader for it when it is non-empty,
     * and startLoader and the LOADED handler clear it once that name is being or has been loaded.
     */
    private String pendingFile = "";
    /**
     * Name of the save in flight; startSaver refuses to start a second save of the same name, and
     * saver broadcasts for any other name are ignored.
     */
    private String savingFile;

    /**
     * Millisecond timestamps compared by isStale: lastActivity moves on every status change and
     * every LOADED handled, lastSave only on a matching saver SAVED, so a status change at 1000
     * after a save at 900 makes the cache stale.
     */
    private long lastSave;
    private long lastActivity;

    /**
     * Created in onCreate; every broadcast helper and receiver registration uses it, so none of
     * them may run before onCreate.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Static, so it outlives any single service instance; putCache creates it lazily as a
     * ConcurrentHashMap, and getCache returns null for every name until the first put.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Each receiver is registered in onCreate only when its field is still null and is
     * unregistered and nulled in onDestroy.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Passed to every AudioCacheMap the service creates or adopts; the map reports a file deletion
     * here and the callback turns it into a DELETED broadcast or an ERROR broadcast with a
     * localized message naming the path.
     */
    private AudioCacheMap.FileCallback fileCallback = new AudioCacheMap.FileCallback() {
        @Override
        public final void onFileDeleted(String fromUri, String toPath, boolean result) {
            if (result) {
                broadcastDeleted(fromUri, toPath);
            } else {
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
            }
        }
    };
    /**
     * The map for currentFile; setCurrent and the merge branch of the loader receiver replace it,
     * and onDestroy detaches its listeners and drops it.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(fileCallback);
    private AudioCacheController.StatusListener externalListener;
    /**
     * Attached to each map made current; stamping lastActivity here is what makes isStale true
     * after any status change, and the change is rebroadcast as STATUS_CHANGE before reaching
     * externalListener when one is set.
     */
    private AudioCacheController.StatusListener statusListener = new AudioCacheController.StatusListener() {
        @Override
        public final void onStatusChanged(String filename, CacheItem.CacheState status) {
            lastActivity = System.currentTimeMillis();
            broadcastStatusChange(filename, status);
            if (externalListener != null) {
                externalListener.onStatusChanged(filename, status);
            }
        }
    };

    /**
     * Handles the five FileDownloader broadcasts. Each branch needs a non-empty FROM_URI and only
     * touches the map when the download was tagged with currentFile or the current map already has
     * the URL marked downloaded.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Cache name the download was tagged with in enqueueDownload or cancelDownload;
            // isVisible is true only when it equals the cache selected now, so a null or different
            // tag counts as a download for an old playlist.
            String current = intent.getStringExtra("com.zallerel.gheayoubi.extra.AUDIO_CACHE_FILENAME");
            /* whether the download belongs to the currently selected cache */
            boolean isVisible = current != null && current.equals(currentFile);

            if ("com.zallerel.gheayoubi.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.zallerel.gheayoubi.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    /* ignore invalid downloads */
                    if (isVisible || cacheMap.isDownloaded(fromUri)) {
                        // Marks the item downloading, records the URL as pending (the set ignores
                        // a repeat of an URL already added at enqueue) and rebroadcasts under the
                        // AudioCache DOWNLOADING action.
                        String toPath = intent.getStringExtra("com.zallerel.gheayoubi.extra.TO_PATH");
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                        addPendingUrl(fromUri);
                        broadcastDownloading(fromUri, toPath);
                    }
                }
            }

            if ("com.zallerel.gheayoubi.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.zallerel.gheayoubi.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    /* ignore invalid downloads */
                    if (isVisible || cacheMap.isDownloaded(fromUri)) {
                        // Records the file as present, then fires the caller's autoplay
                        // PendingIntent when the downloader passed AUTOPLAY through; a cancelled
                        // PendingIntent is ignored so the rest of the bookkeeping still runs.
                        String toPath = intent.getStringExtra("com.zallerel.gheayoubi.extra.TO_PATH");
                        cacheMap.setDownloaded(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                        boolean pending = false;
                        if (intent.getBooleanExtra("com.zallerel.gheayoubi.extra.AUTOPLAY", false)) {
                            PendingIntent autoplay = intent.getParcelableExtra("com.zallerel.gheayoubi.extra.AUTOPLAY_INTENT");
                            if (autoplay != null) {
                                try {
                                    autoplay.send();
                                } catch (PendingIntent.CanceledException e) {
                                    /* ignore */
                                }
                            }
                        }
                        // Whether this completion counts against activeDownloads is decided before
                        // the URL is removed from pendingUrls, because after removal isPending
                        // would return false.
                        if (isVisible || isPending(fromUri)) {
                            pending = true;
                        }
                        // Dropping the set once empty lets isPending short-circuit on null and
                        // lets addPendingUrl start a fresh set for the next download.
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        // Counting example: two downloads enqueued give activeDownloads 2; the
                        // first completion leaves 1 and changes nothing else, the second reaches
                        // 0, saves the cache if stale and removes the foreground notification.
                        if (pending) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrent();
                                stopForeground(true);
                            }
                        }
                    }
                    if (!isVisible) {
                        /* download completed on an old playlist - add it to its cache */
                        String toPath = intent.getStringExtra("com.zallerel.gheayoubi.extra.TO_PATH");
                        // Runs whether or not the block above did; a completion tagged with
                        // another cache is handed to AudioCacheUpdater with all of the
                        // downloader's extras copied, so AUTOPLAY and its PendingIntent travel
                        // along, plus that cache's name, KEY and PATH. The updater reports back
                        // through AudioCacheUpdaterReceiver.
                        if (current != null && current.length() > 0
                                && fromUri != null && fromUri.length() > 0
                                && toPath != null && toPath.length() > 0) {
                            Intent setDownloaded = new Intent("com.zallerel.gheayoubi.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                setDownloaded.putExtras(intent.getExtras());
                            }
                            setDownloaded.putExtra("com.zallerel.gheayoubi.extra.AUDIO_CACHE_FILENAME", current);
                            setDownloaded.putExtra("com.zallerel.gheayoubi.extra.KEY", fromUri);
                            setDownloaded.putExtra("com.zallerel.gheayoubi.extra.PATH", toPath);
                            // Started as a foreground service, which on newer platforms obliges
                            // AudioCacheUpdater to call startForeground soon after it starts.
                            ContextCompat.startForegroundService(AudioCacheService.this, setDownloaded);
                        }
                    }
                }
            }

            if ("com.zallerel.gheayoubi.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.zallerel.gheayoubi.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    /* ignore invalid downloads */
                    if (isVisible || cacheMap.isDownloaded(fromUri)) {
                        // Both byte counts default to 0 when absent and are cast to int for the
                        // notification's progress bar.
                        long progress = intent.getLongExtra("com.zallerel.gheayoubi.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.zallerel.gheayoubi.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra("com.zallerel.gheayoubi.extra.TO_PATH");
                        String title = "";
                        // The title is the last path segment: "/data/cache/a.mp3" gives "a.mp3", a
                        // path with only backslashes such as "x\b.mp3" gives "b.mp3", and a path
                        // with neither separator is used whole.
                        if (toPath != null) {
                            title = toPath;
                            int pos = toPath.lastIndexOf('/');
                            if (pos < 0) {
                                pos = toPath.lastIndexOf('\\');
                            }
                            if (pos >= 0) {
                                title = toPath.substring(pos + 1);
                            }
                        }
                        // Reuses the shared builder, so this text and progress stay on it for the
                        // next build; notifying with the same id as startForeground updates the
                        // foreground notification in place.
                        Notification notification = getNotification()
                                .setContentText(title)
                                .setProgress((int) total, (int) progress, false)
                                .build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }

            if ("com.zallerel.gheayoubi.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.zallerel.gheayoubi.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    /* ignore invalid downloads */
                    if (isVisible || cacheMap.isDownloaded(fromUri)) {
                        // A cancelled download gets no AudioCache broadcast of its own here; only
                        // its status, the pending set and the counter change, with the same
                        // ordering as the DOWNLOADED branch.
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
                        boolean pending = false;
                        if (isVisible || isPending(fromUri)) {
                            pending = true;
                        }
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        if (pending) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrent();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }

            if ("com.zallerel.gheayoubi.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.zallerel.gheayoubi.extra.FROM_URI");
                /* ignore invalid downloads */
                if (fromUri != null && fromUri.length() > 0) {
                    // Sends the downloader's message when it has one, otherwise the generic ERROR
                    // broadcast with an empty FILE extra, then balances the counter like the other
                    // terminal states.
                    if (isVisible || cacheMap.isDownloaded(fromUri)) {
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.ERROR);
                        String error = intent.getStringExtra("com.zallerel.gheayoubi.extra.ERROR_MESSAGE");
                        if (error != null && error.length() > 0) {

                            broadcastErrorMessage(error);
                        } else {
                            broadcastError();
                        }
                        boolean pending = false;
                        if (isVisible || isPending(fromUri)) {
                            pending = true;
                        }
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        if (pending) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrent();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver outcomes for the save named in savingFile only; clearing savingFile
     * in each branch lets a later startSaver for the same name run, and a waiting pendingFile load
     * is started after any outcome.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.zallerel.gheayoubi.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.zallerel.gheayoubi.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    // Only a successful save moves lastSave, so after CANCELLED or ERROR the cache
                    // stays stale and the next saveCurrent tries again.
                    lastSave = System.currentTimeMillis();
                    broadcastCacheSaved(filename);
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        startLoader(pendingFile);
                        pendingFile = "";
                    }
                }
            }

            if ("com.zallerel.gheayoubi.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.zallerel.gheayoubi.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastCancelled(filename);
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        startLoader(pendingFile);
                        pendingFile = "";
                    }
                }
            }

            if ("com.zallerel.gheayoubi.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.zallerel.gheayoubi.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        startLoader(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader outcomes, separating loads started by mergeAndDelete, which carry
     * MERGE_AND_DELETE, from ordinary loads started by startLoader.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.zallerel.gheayoubi.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.zallerel.gheayoubi.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // Merge loads are accepted for any non-empty name except the current cache,
                    // and they never touch loadingFile, so they can run alongside an ordinary
                    // load.
                    boolean mergeAndDelete = intent != null && intent.getBooleanExtra("com.zallerel.gheayoubi.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        boolean canMerge = true;

                        /* if this was a merge and delete, check that the filename is valid
                         * and isn't the current cache
                         */
                        if (filename == null || filename.length() <= 0
                                || filename.equals(currentFile)) {
                            canMerge = false;
                        }
                        boolean merged = false;
                        if (canMerge) {
                            // The loaded name must already resolve through getCache; if it does
                            // not, nothing is merged, nothing is deleted and no LOADED broadcast
                            // is sent.
                            AudioCacheMap newCache = getCache(filename);
                            if (newCache != null) {
                                merged = true;
                                if (newCache != null) {
                                    // The loaded map takes over the service callbacks, receives
                                    // the current map through merge, becomes cacheMap and is
                                    // registered under currentFile, so afterwards the old file's
                                    // map serves as the selected cache.
                                    newCache.fileCallback = fileCallback;
                                    newCache.statusListener = statusListener;
                                    if (newCache != cacheMap) {
                                        if (cacheMap != null) {
                                            newCache.merge(cacheMap);
                                        }
                                    }
                                    cacheMap = newCache;
                                    putCache(currentFile, cacheMap);
                                }

                                // The merged file lives in the app's private files directory; it
                                // is deleted in the background and the result is ignored.
                                File toDelete = getFileStreamPath(filename);
                                final String path = toDelete.getAbsolutePath();
                                if (toDelete.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public final void onDeleted(boolean deleted) {
                                        }
                                    }).execute(path);
                                }

                                /* remember this file isn't needed to prevent deletes/cache loads */
                                markNotFound(AudioCacheService.this, filename);

                                /* invalidate new cache map after delete */
                                if (filename != null && filename.length() > 0) {
                                    // Recording the name as not found makes later mergeAndDelete
                                    // calls for it return early; removing it from the registry
                                    // means getCache no longer finds the map under the old name.
                                    if (cacheMaps != null) {
                                        cacheMaps.remove(filename);
                                    }
                                }
                            }
                        }

                        if (merged) {
                            lastActivity = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFile)) {
                        // An ordinary load counts only for the selected cache. setCurrent with
                        // update true adopts the map registered under the name and, when that is a
                        // different object from the placeholder made while loading, passes the
                        // placeholder to merge.
                        setCurrent(filename, true);
                        if (filename.equals(pendingFile)) {
                            pendingFile = "";
                        }
                        lastActivity = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFile = "";
                    }
                }
            }

            // A cancelled load clears loadingFile only when it was the load in flight, so
            // startLoader may request the same name again.
            if ("com.zallerel.gheayoubi.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.zallerel.gheayoubi.extra.FILENAME");
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            }

            if ("com.zallerel.gheayoubi.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.zallerel.gheayoubi.extra.FILENAME");
                boolean mergeAndDelete = intent != null && intent.getBooleanExtra("com.zallerel.gheayoubi.extra.MERGE_AND_DELETE", false);
                // A missing merge source is remembered so mergeAndDelete stops asking for it; only
                // a missing ordinary load that matches loadingFile is reported as an error.
                if (mergeAndDelete) {
                    /* remember this file isn't needed to prevent deletes/cache loads */
                    markNotFound(AudioCacheService.this, filename);
                }

                if (!mergeAndDelete && filename != null && filename.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            }

            if ("com.zallerel.gheayoubi.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.zallerel.gheayoubi.extra.FILENAME");
                boolean mergeAndDelete = intent != null && intent.getBooleanExtra("com.zallerel.gheayoubi.extra.MERGE_AND_DELETE", false);
                // Errors from merge loads are dropped without a broadcast; ordinary load errors
                // count only when they match loadingFile.
                if (!mergeAndDelete) {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater outcomes for downloads that finished after their cache stopped
     * being current. The counter is only balanced for keys still in pendingUrls, which are
     * downloads this service queued and whose DOWNLOADED handler did not already remove them.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.zallerel.gheayoubi.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.zallerel.gheayoubi.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.zallerel.gheayoubi.extra.PATH");
                    // Autoplay is fired here as well, since the updater receives the downloader's
                    // AUTOPLAY extras copied into its intent.
                    if (intent.getBooleanExtra("com.zallerel.gheayoubi.extra.AUTOPLAY", false)) {
                        PendingIntent autoplay = intent.getParcelableExtra("com.zallerel.gheayoubi.extra.AUTOPLAY_INTENT");
                        if (autoplay != null) {
                            try {
                                autoplay.send();
                            } catch (PendingIntent.CanceledException e) {
                                /* ignore */
                            }
                        }
                    }
                    boolean pending = false;
                    // Example: a download queued for cache A finishes after B is selected and the
                    // current map does not have it marked downloaded, so the DOWNLOADED handler
                    // skips its first block and the URL stays pending; this SAVED then removes it,
                    // rebroadcasts DOWNLOADED and decrements activeDownloads.
                    if (isPending(key)) {
                        pending = true;
                    }
                    if (pending) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            }

            if ("com.zallerel.gheayoubi.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.zallerel.gheayoubi.extra.KEY");
                // Cancelled or failed updates affect only pending keys; they send no broadcast but
                // release the counter so the foreground notification can end.
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(key);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrent();
                        stopForeground(true);
                    }
                }
            }

            if ("com.zallerel.gheayoubi.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.zallerel.gheayoubi.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(key);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrent();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Registers a map under a file name, or removes the entry when cache is null; a null or empty
     * name is ignored.
     */
    public static void putCache(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (cache != null) {
                    cacheMaps.put(filename, cache);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before anything was registered, or when the name has
     * no entry.
     */
    public static AudioCacheMap getCache(String filename) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps != null) {
                return cacheMaps.get(filename);
            }
        }
        return null;
    }

    /**
     * Stores a "notfound_" flag per file name in the service's private preferences; mergeAndDelete
     * reads it, and apply writes to disk asynchronously.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences settings = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Starts a save only when something happened since the last successful save, so onDestroy and
     * the end of downloads do not rewrite an unchanged cache.
     */
    private void saveCurrent() {
        if (isStale()) {
            startSaver(currentFile, cacheMap);
        }
    }

    private boolean isStale() {
        return lastActivity > lastSave;
    }

    /**
     * Makes filename current. A registered map is adopted and given the service callbacks; with
     * update true a different current map is merged into it first. An unregistered name gets an
     * empty placeholder that is registered at once and a loader is started for it, so getCache
     * finds a map while the load runs.
     */
    private void setCurrent(String filename, boolean update) {
        AudioCacheMap newCache = getCache(filename);
        if (newCache != null) {
            if (newCache != null) {
                newCache.fileCallback = fileCallback;
                newCache.statusListener = statusListener;
                if (update) {
                    if (newCache != cacheMap) {
                        if (cacheMap != null) {
                            newCache.merge(cacheMap);
                        }
                    }
                }
            }
            cacheMap = newCache;
        } else {
            cacheMap = new AudioCacheMap(fileCallback);
            cacheMap.statusListener = statusListener;
            putCache(filename, cacheMap);
            startLoader(filename);
        }
        currentFile = filename;
    }

    /**
     * Ignores null or empty names and a name already being loaded; loadingFile is set before the
     * service starts so a second call in between is skipped.
     */
    final void startLoader(String filename) {
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(loadingFile)) {
                Intent load = new Intent(this, AudioCacheLoader.class);
                load.putExtra("com.zallerel.gheayoubi.extra.FILENAME", filename);
                loadingFile = filename;
                startService(load);
                /* forget pending load */
                if (filename.equals(pendingFile)) {
                    pendingFile = "";
                }
            }
        }
    }

    /**
     * Registers the map under its file name before starting AudioCacheSaver, keeping it reachable
     * through getCache by that name even after this service drops it, and skips a name whose save
     * is already in flight.
     */
    private void startSaver(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0 && cache != null) {
            if (!filename.equals(savingFile)) {
                Intent save = new Intent(this, AudioCacheSaver.class);
                putCache(filename, cache);
                save.putExtra("com.zallerel.gheayoubi.extra.FILENAME", filename);
                savingFile = filename;
                // startForegroundService requires the saver to call startForeground shortly after
                // it starts on newer platforms.
                ContextCompat.startForegroundService(this, save);
            }
        }
    }

    /**
     * Always saves the current map, whatever name is passed, so callers pass the name the current
     * map belongs to.
     */
    private void saveCache(String filename) {
        startSaver(filename, cacheMap);
    }

    /**
     * Built once and reused for every foreground and progress notification on the "audio_cache"
     * channel created in onCreate; setOnlyAlertOnce keeps progress updates from alerting again.
     */
    private NotificationCompat.Builder getNotification() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * ArraySet keeps one entry per URL, so adding an URL twice needs only one removal.
     */
    private void addPendingUrl(String url) {
        if (pendingUrls == null) {
            pendingUrls = new ArraySet<>();
        }
        pendingUrls.add(url);
    }

    /**
     * Generic error with an empty FILE extra, used when no message or file applies.
     */
    final void broadcastError() {
        Intent broadcast = new Intent();
        broadcast.setAction("com.zallerel.gheayoubi.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.zallerel.gheayoubi.extra.FILE", "");
        broadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastDownloaded(String url, String path) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.zallerel.gheayoubi.AudioCache.broadcast.DOWNLOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.zallerel.gheayoubi.extra.FROM_URI", url);
        broadcast.putExtra("com.zallerel.gheayoubi.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastLoaded(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.zallerel.gheayoubi.AudioCache.broadcast.LOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.zallerel.gheayoubi.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastCacheSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.zallerel.gheayoubi.AudioCache.broadcast.SAVED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.zallerel.gheayoubi.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.zallerel.gheayoubi.AudioCache.broadcast.DELETED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.zallerel.gheayoubi.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.zallerel.gheayoubi.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastCancelled(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.zallerel.gheayoubi.AudioCache.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.zallerel.gheayoubi.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastErrorMessage(String filename, String message) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.zallerel.gheayoubi.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.zallerel.gheayoubi.extra.ERROR_MESSAGE", message);
        broadcast.putExtra("com.zallerel.gheayoubi.extra.FILE", filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastErrorMessage(String message) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.zallerel.gheayoubi.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.zallerel.gheayoubi.extra.ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastDownloading(String url, String path) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.zallerel.gheayoubi.AudioCache.broadcast.DOWNLOADING");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.zallerel.gheayoubi.extra.FROM_URI", url);
        broadcast.putExtra("com.zallerel.gheayoubi.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * The status travels as its enum name, so receivers compare against the names of
     * CacheItem.CacheState and status must not be null.
     */
    final void broadcastStatusChange(String file, CacheItem.CacheState status) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.zallerel.gheayoubi.AudioCache.broadcast.STATUS_CHANGE");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.zallerel.gheayoubi.extra.STATUS", status.name());
        broadcast.putExtra("com.zallerel.gheayoubi.extra.FILE", file);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * False for a null key and whenever the pending set has been dropped.
     */
    final boolean isPending(String key) {
        return pendingUrls != null && key != null && pendingUrls.contains(key);
    }

    /**
     * Clients receive a ServiceBinder around this instance; returning true from onUnbind asks the
     * platform to call onRebind when clients bind again.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * broadcastManager must be set before the receivers are registered. The notification channel
     * only exists on Android O and later, with low importance, no badge, lights or vibration, and
     * hidden on the lock screen.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String name = getString(R.string.audio_manager_notification_channel);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel("audio_cache", name, importance);
            channel.setLockscreenVisibility(android.app.Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // A missing map or the shared EMPTY map is replaced by a fresh one, so the status listener
        // below is never attached to EMPTY.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(fileCallback);
        }
        cacheMap.statusListener = statusListener;

        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.zallerel.gheayoubi.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.zallerel.gheayoubi.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.zallerel.gheayoubi.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.zallerel.gheayoubi.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.zallerel.gheayoubi.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.zallerel.gheayoubi.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.zallerel.gheayoubi.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.zallerel.gheayoubi.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, intentFilter);
                // Registering the saver and loader receivers also resets savingFile and
                // loadingFile, since broadcasts for earlier requests could not have been received.
                savingFile = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.zallerel.gheayoubi.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.zallerel.gheayoubi.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.zallerel.gheayoubi.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.zallerel.gheayoubi.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, intentFilter);
                loadingFile = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.zallerel.gheayoubi.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.zallerel.gheayoubi.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.zallerel.gheayoubi.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    /**
     * Expects an intent with an action; START_NOT_STICKY means the system does not restart the
     * service with a null intent after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        String action = intent.getAction();

        if (action.equals("com.zallerel.gheayoubi.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.zallerel.gheayoubi.extra.FILENAME");
            // An empty FILENAME falls back to the current cache; with ONLY_IF_CHANGED set the save
            // is skipped unless isStale, so a request with lastActivity 1000 and lastSave 1200
            // does nothing.
            if ((filename == null || filename.length() == 0)
                    && currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }
            boolean changedOnly = intent.getBooleanExtra("com.zallerel.gheayoubi.extra.ONLY_IF_CHANGED", false);
            if (!changedOnly || isStale()) {
                saveCache(filename);
            }
        }
        if (action.equals("com.zallerel.gheayoubi.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.zallerel.gheayoubi.extra.FILENAME");
            if ((filename == null || filename.length() == 0)
                    && currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }
            startLoader(filename);
        }

        // DOWNLOAD and DELETE reuse the public API, so commands by intent and by binder follow the
        // same rules.
        if (action.equals("com.zallerel.gheayoubi.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.zallerel.gheayoubi.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.zallerel.gheayoubi.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.zallerel.gheayoubi.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.zallerel.gheayoubi.extra.AUTOPLAY_INTENT");
            enqueueDownload(fromUri, overwrite, autoplay, autoplayIntent);
        }

        if (action.equals("com.zallerel.gheayoubi.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.zallerel.gheayoubi.extra.FROM_URI");
            delete(fromUri);
        }

        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Receivers are unregistered first so no late broadcast touches the map being detached;
     * saveCurrent runs before cacheMap is nulled, and startSaver's putCache keeps the map in the
     * static registry for the saver.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveCurrent();
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.fileCallback = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     *  Public API
     */
    @Override
    public boolean enqueueDownload(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // An URL already pending returns true without a second download. A cached, existing file
        // is reused unless overwrite is set. Otherwise, with caching enabled, the item is queued
        // and a download started. False means no current map, an empty URL or caching disabled.
        if (isPending(url)) {
            return true;
        }

        if (cacheMap != null && url != null && url.length() > 0) {
            if (!overwrite && cacheMap.isCached(url)) {
                String path = cacheMap.getPath(url);
                File file = new File(path);
                if (file.exists()) {
                    // The reused file is marked READY and announced with ALREADY_IN_CACHE; a
                    // cached entry whose file is gone falls through to a new download.
                    cacheMap.setStatus(url, CacheItem.CacheState.READY);
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.zallerel.gheayoubi.AudioCache.broadcast.ALREADY_IN_CACHE");
                    broadcast.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.zallerel.gheayoubi.extra.FROM_URI", url);
                    broadcast.putExtra("com.zallerel.gheayoubi.extra.TO_PATH", path);
                    broadcastManager.sendBroadcast(broadcast);
                    return true;
                }
            }

            if (CacheSettings.isCacheEnabled()) {

                cacheMap.setStatus(url, CacheItem.CacheState.QUEUED);
                // display notification
                Notification notification = getNotification()
                        .setContentText("")
                        .build();
                // The counter rises before startForeground and must be matched by exactly one
                // decrement from a downloader or updater outcome for this URL.
                activeDownloads++;
                startForeground(R.id.audio_download_notification, notification);

                // The cache directory is created on demand and the mkdirs result is not checked;
                // the path created for the URL is stored in the map and read back for the intent.
                File cacheDir = new File(cacheMap.getDirectory());
                cacheDir.mkdirs();
                String newPath = cacheMap.createPath(url);
                cacheMap.setPath(url, newPath);

                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra("com.zallerel.gheayoubi.extra.FROM_URI", url);
                String path = cacheMap.getPath(url);
                downloadIntent.putExtra("com.zallerel.gheayoubi.extra.TO_PATH", path);
                downloadIntent.putExtra("com.zallerel.gheayoubi.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.zallerel.gheayoubi.extra.AUTOPLAY", autoplay);
                // make sure receiver knows where to add item
                downloadIntent.putExtra("com.zallerel.gheayoubi.extra.AUDIO_CACHE_FILENAME", currentFile);
                downloadIntent.putExtra("com.zallerel.gheayoubi.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    downloadIntent.putExtra("com.zallerel.gheayoubi.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                // The downloader gets OVERWRITE false whatever the argument was; here overwrite
                // only decides whether an existing cached file is reused above.
                downloadIntent.putExtra("com.zallerel.gheayoubi.extra.OVERWRITE", false);
                ArrayList<String> unacceptable = new ArrayList<>();
                unacceptable.add("text/html");
                downloadIntent.putStringArrayListExtra("com.zallerel.gheayoubi.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
                startService(downloadIntent);
                // The URL is marked pending only after the downloader is started; a DOWNLOADING
                // broadcast re-adding it leaves the set unchanged.
                addPendingUrl(url);
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true whenever caching is enabled and the URL is cached, before the background delete
     * finishes; its outcome arrives as a DELETED or ERROR broadcast. A missing file just clears
     * the downloaded flag and sets READY without any broadcast.
     */
    @Override
    public boolean delete(String url) {
        boolean result = false;
        if (cacheMap != null && url != null && url.length() > 0) {
            if (CacheSettings.isCacheEnabled()) {
                if (cacheMap.isCached(url)) {
                    final String path = cacheMap.getPath(url);
                    if (path != null && path.length() > 0) {
                        final String fromUri = url;
                        File toDelete = new File(path);
                        if (toDelete.exists()) {
                            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                @Override
                                public final void onDeleted(boolean result) {
                                    if (result) {
                                        cacheMap.setDownloaded(fromUri, false);
                                        cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
                                        broadcastDeleted(fromUri, path);
                                    } else {
                                        broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            }).execute(path);
                        } else {
                            cacheMap.setDownloaded(fromUri, false);
                            cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
                        }
                    }
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * Plain download without overwrite or autoplay.
     */
    @Override
    public boolean download(String url) {
        return enqueueDownload(url, false, false, null);
    }

    /**
     * With no current map an empty CacheItem is returned instead of null.
     */
    @Override
    public CacheItem getItem(String key) {
        if (cacheMap != null) {
            return cacheMap.getItem(key);
        }
        return CacheItem.empty();
    }

    /**
     * Each query answers false or an empty string when the service has no current map.
     */
    @Override
    public boolean isDownloaded(String key) {
        boolean result = false;
        if (cacheMap != null) {
            result = cacheMap.isDownloaded(key);
        }
        return result;
    }

    @Override
    public boolean isCached(String key) {
        boolean result = false;
        if (cacheMap != null) {
            result = cacheMap.isCached(key);
        }
        return result;
    }

    @Override
    public String getPath(String key) {
        String result = "";
        if (cacheMap != null) {
            result = cacheMap.getPath(key);
        }
        return result;
    }

    @Override
    public void setStatus(String fromUri, CacheItem.CacheState status) {
        if (cacheMap != null) {
            cacheMap.setStatus(fromUri, status);
        }
    }

    @Override
    public void setDownloaded(String fromUri, boolean downloaded) {
        if (cacheMap != null) {
            cacheMap.setDownloaded(fromUri, downloaded);
        }
    }

    /**
     * Only items that are QUEUED or DOWNLOADING are cancelled; the state change arrives later as
     * the downloader's CANCELLED broadcast, which FileDownloaderReceiver matches through the
     * tagged cache name.
     */
    @Override
    public void cancelDownload(String fromUri) {
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.CacheState status = cacheMap.getStatus(fromUri);
            if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
                Intent intent = new Intent("com.zallerel.gheayoubi.FileDownloader.action.CANCEL", null, this.getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.zallerel.gheayoubi.extra.FROM_URI", fromUri);
                intent.putExtra("com.zallerel.gheayoubi.extra.TIMESTAMP", System.currentTimeMillis());
                // make sure receiver knows where to change item
                intent.putExtra("com.zallerel.gheayoubi.extra.AUDIO_CACHE_FILENAME", currentFile);
                startService(intent);
            }
        }
    }

    @Override
    public void setProgress(String fromUri, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(fromUri, progress);
        }
    }

    /**
     * filename must not be null. Selecting the current name does nothing. With a named cache
     * already current, that map is registered and saved before switching; with no name yet, a
     * registered map for filename takes in the unnamed map through merge.
     */
    @Override
    public void select(String filename) {
        if (filename.length() > 0) {
            if (cacheMap != null) {
                if (filename.equals(currentFile)) {
                    return;
                }
                /* existing cache loaded, save it */
                if (currentFile != null && currentFile.length() > 0) {
                    putCache(currentFile, cacheMap);
                    saveCache(currentFile);
                } else {
                    /* last loaded cache is empty, update it */
                    setCurrent(filename, true);
                    return;
                }
            }
            // Switches without merging; an unregistered name gets a placeholder map and a loader
            // request.
            setCurrent(filename, false);
        }
    }

    /**
     * filename must not be null. Names flagged not found by an earlier merge are skipped, as is
     * the current cache. The loader is started with MERGE_AND_DELETE, and AudioCacheLoaderReceiver
     * performs the merge, the file deletion and the registry removal once LOADED arrives.
     */
    @Override
    public void mergeAndDelete(String filename) {
        if (filename.length() > 0) {

            /* files that previously failed to load are non-existent - don't bother */
            boolean notFound = false;
            if (filename.length() > 0) {
                SharedPreferences settings = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if (settings != null) {
                    notFound = settings.getBoolean("notfound_" + filename, false);
                }
            }

            if (!notFound) {
                if (!filename.equals(currentFile)) {
                    Intent load = new Intent(this, AudioCacheLoader.class);
                    load.putExtra("com.zallerel.gheayoubi.extra.FILENAME", filename);
                    load.putExtra("com.zallerel.gheayoubi.extra.MERGE_AND_DELETE", true);
                    startService(load);
                }
            }
        }
    }
}
