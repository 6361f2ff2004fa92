/*
 * Writes a registered AudioCacheMap back to its file in the files directory as a foreground
 * service. Each start request calls startForeground, looks the map up on the main thread, queues a
 * Save, and lets the single worker write the file. finish then reports the result on the main
 * thread. The saves list decides when the notification goes away and which saves onDestroy reports
 * as CANCELLED. Writing goes through AudioCacheMap.write, so it is serialized with
 * AudioCacheUpdater's writes through the shared lock.
 */
package com.zallerel.gheayoubi;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Writes the map registered under FILENAME (AudioCacheService.getCache) to that file in the app's
 * files directory on a worker thread, and broadcasts SAVED, ERROR, or CANCELLED (no map is
 * registered under the name, or the service was destroyed first), each with FILENAME. It is
 * started with startForegroundService, so it runs in the foreground until its last save ends.
 */
public class AudioCacheSaver extends Service {

    /**
     * Differs from AudioCacheUpdater's id, so both can be in the foreground with separate
     * notifications.
     */
    private static final int NOTIFICATION_ID = 1001;

    private ExecutorService executor;
    private Handler mainHandler;
    private LocalBroadcastManager broadcastManager;
    /** Saves started and not yet reported (main thread only). */
    private final List<Save> saves = new ArrayList<>();

    private static final class Save {
        final String filename;
        final int startId;

        Save(String filename, int startId) {
            this.filename = filename;
            this.startId = startId;
        }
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
        // Called on every start, before any other work, because each startForegroundService call
        // needs its own startForeground.
        startForeground(NOTIFICATION_ID, buildNotification(this));

        final Save save = new Save(intent != null ? intent.getStringExtra("com.zallerel.gheayoubi.extra.FILENAME") : null, startId);
        // The map is looked up now, but the write happens later on the worker, so the file holds
        // the entries as they are at write time.
        final AudioCacheMap map = AudioCacheService.getCache(save.filename);
        saves.add(save);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                String result;
                if (map == null) {
                    // A null map, which includes a missing FILENAME extra, writes nothing and is
                    // reported as CANCELLED.
                    result = "CANCELLED";
                } else {
                    try {
                        // Goes through write, whose static lock keeps this write from interleaving
                        // with an AudioCacheUpdater write of the same file.
                        map.write(getFileStreamPath(save.filename));
                        result = "SAVED";
                    } catch (Exception e) {
                        result = "ERROR";
                    }
                }
                finish(save, result);
            }
        });
        return START_NOT_STICKY;
    }

    private void finish(final Save save, final String result) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // A save that onDestroy already reported as cancelled is dropped.
                if (!saves.remove(save)) {
                    return;
                }
                broadcast(result, save.filename);
                // The notification is removed only after the last pending save is reported.
                if (saves.isEmpty()) {
                    stopForeground(true);
                }
                // Only the latest start id stops the service, so newer queued saves keep it
                // running.
                stopSelf(save.startId);
            }
        });
    }

    private void broadcast(String result, String filename) {
        Intent broadcast = new Intent("com.zallerel.gheayoubi.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.zallerel.gheayoubi.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * A quiet notification on the "audio_cache" channel, which AudioCacheService (the only one that
     * starts the saver and AudioCacheUpdater) has made; both go foreground with it.
     */
    static Notification buildNotification(Context context) {
        return new NotificationCompat.Builder(context.getApplicationContext(), "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }

    @Override
    public void onDestroy() {
        // A save interrupted here may still post its finish; the emptied list turns that into a
        // no-op.
        executor.shutdownNow();
        for (Save save : saves) {
            broadcast("CANCELLED", save.filename);
        }
        saves.clear();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
