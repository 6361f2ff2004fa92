/*
 * Marks a finished download as downloaded in a cache that may not be loaded, and persists it, as a
 * foreground service. On the main thread each request reads its extras into an Update and marks
 * the registered map right away if one exists. The single worker then either writes that map or
 * reads, marks and writes the map from the file. finish reports on the main thread, removing the
 * update from the shared list. That list drives stopForeground, and onDestroy reports CANCELLED
 * for every update still in it. Because AudioCacheMap.write takes a process-wide lock, a
 * concurrent AudioCacheSaver write of the same file is serialized with this one.
 */
package com.zallerel.gheayoubi;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Records a finished download in a cache other than the selected one. Action SET_DOWNLOADED with
 * AUDIO_CACHE_FILENAME (the cache file), KEY (the URL) and PATH (the downloaded file): the entry
 * is marked downloaded at PATH, in the map registered under the name if there is one, else in the
 * map read from the file (a new one if there is no file), and the map is written back to the
 * file. Broadcasts SAVED (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT), ERROR (KEY), or CANCELLED (KEY;
 * the service was destroyed first). It is started with startForegroundService, so it runs in the
 * foreground until its last update ends. Updates run one at a time.
 */
public class AudioCacheUpdater extends Service {

    /**
     * Distinct from AudioCacheSaver's id, so their foreground notifications do not replace each
     * other.
     */
    private static final int NOTIFICATION_ID = 1002;

    private ExecutorService executor;
    private Handler mainHandler;
    private LocalBroadcastManager broadcastManager;
    /** Updates started and not yet reported (main thread only). */
    private final List<Update> updates = new ArrayList<>();

    private static final class Update {
        String filename;
        String key;
        String path;
        boolean autoplay;
        PendingIntent autoplayIntent;
        int startId;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        executor = Executors.newSingleThreadExecutor();
        mainHandler = new Handler(Looper.getMainLooper());
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Required on each start because the service is started with startForegroundService; it
        // reuses the saver's notification.
        startForeground(NOTIFICATION_ID, AudioCacheSaver.buildNotification(this));

        final Update update = new Update();
        update.startId = startId;
        // Listed at once so that onDestroy can report CANCELLED for it even before the worker runs
        // it.
        updates.add(update);
        update.filename = intent.getStringExtra("com.zallerel.gheayoubi.extra.AUDIO_CACHE_FILENAME");
        update.key = intent.getStringExtra("com.zallerel.gheayoubi.extra.KEY");
        update.path = intent.getStringExtra("com.zallerel.gheayoubi.extra.PATH");
        update.autoplay = intent.getBooleanExtra("com.zallerel.gheayoubi.extra.AUTOPLAY", false);
        update.autoplayIntent = intent.getParcelableExtra("com.zallerel.gheayoubi.extra.AUTOPLAY_INTENT");

        // A registered map is marked here on the main thread, where AudioCacheService uses it.
        final AudioCacheMap registered = AudioCacheService.getCache(update.filename);
        // The registered map is changed here, not on the worker, because AudioCacheService uses it
        // on the main thread; the change stays even if the later write fails.
        if (registered != null) {
            markDownloaded(registered, update);
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                String result;
                try {
                    File file = getFileStreamPath(update.filename);
                    // With a registered map the worker only writes; otherwise it reads the file
                    // and marks the entry itself.
                    AudioCacheMap map = registered;
                    if (map == null) {
                        try {
                            map = AudioCacheMap.read(file);
                        } catch (FileNotFoundException e) {
                            // A missing file starts an empty map. Any other read failure, such as
                            // bad JSON, skips marking and writing and ends as ERROR.
                            map = new AudioCacheMap(null);
                        }
                        markDownloaded(map, update);
                    }
                    // A registered map is written as it is at this moment, so changes made on the
                    // main thread since the mark are saved too.
                    map.write(file);
                    result = "SAVED";
                } catch (Exception e) {
                    result = "ERROR";
                }
                finish(update, result);
            }
        });
        return START_NOT_STICKY;
    }

    private static void markDownloaded(AudioCacheMap map, Update update) {
        // The path is stored first, so listeners notified by the next two calls already see the
        // file; a path inside getDirectory() is stored as its bare name.
        map.setPath(update.key, update.path);
        map.setDownloaded(update.key, true);
        // Each of the last two calls notifies the map's status listener only if it actually
        // changes the entry.
        map.setStatus(update.key, CacheItem.CacheState.DOWNLOADED);
    }

    private void finish(final Update update, final String result) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // An update that onDestroy already reported as cancelled is dropped.
                if (!updates.remove(update)) {
                    return;
                }
                broadcast(result, update);
                // The foreground notification is kept until the last pending update is reported.
                if (updates.isEmpty()) {
                    stopForeground(true);
                }
                // Stops the service only when this is the latest start id, so later queued updates
                // keep it alive.
                stopSelf(update.startId);
            }
        });
    }

    private void broadcast(String result, Update update) {
        Intent broadcast = new Intent("com.zallerel.gheayoubi.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.zallerel.gheayoubi.extra.AUDIO_CACHE_FILENAME", update.filename);
        broadcast.putExtra("com.zallerel.gheayoubi.extra.KEY", update.key);
        // ERROR and CANCELLED carry only the cache name and KEY; PATH and the autoplay extras go
        // only with SAVED.
        if ("SAVED".equals(result)) {
            broadcast.putExtra("com.zallerel.gheayoubi.extra.PATH", update.path);
            broadcast.putExtra("com.zallerel.gheayoubi.extra.AUTOPLAY", update.autoplay);
            // Left out when absent, so receivers get null from getParcelableExtra.
            if (update.autoplayIntent != null) {
                broadcast.putExtra("com.zallerel.gheayoubi.extra.AUTOPLAY_INTENT", update.autoplayIntent);
            }
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        // A task interrupted here may still post its finish, which the emptied list turns into a
        // no-op.
        executor.shutdownNow();
        for (Update update : updates) {
            broadcast("CANCELLED", update);
        }
        updates.clear();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
