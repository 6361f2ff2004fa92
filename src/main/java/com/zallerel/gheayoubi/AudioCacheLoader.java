/*
 * Loads cache files into AudioCacheMap instances on one worker thread and reports each outcome as
 * a local broadcast. Each start request becomes a Load that is recorded on the main thread, parsed
 * on the executor, then handed back to the main thread through finish. On the main thread the map
 * is registered and the result broadcast. The loads list is the shared state: finish reports a
 * load only while it is still listed, and onDestroy reports every listed load as CANCELLED and
 * empties the list. Every load is therefore reported exactly once.
 */
package com.zallerel.gheayoubi;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Reads the cache file named by FILENAME from the app's files directory on a worker thread,
 * registers the map with AudioCacheService.putCache and broadcasts LOADED, or FILE_NOT_FOUND,
 * ERROR, or CANCELLED (the service was destroyed first), each echoing FILENAME and
 * MERGE_AND_DELETE. Loads run one at a time; the service stops itself after the last one.
 */
public class AudioCacheLoader extends Service {

    /**
     * A single thread, so queued loads read their files strictly in start order.
     */
    private ExecutorService executor;
    private Handler mainHandler;
    private LocalBroadcastManager broadcastManager;
    /** Loads started and not yet reported (main thread only). */
    private final List<Load> loads = new ArrayList<>();

    private static final class Load {
        final String filename;
        final boolean mergeAndDelete;
        final int startId;

        Load(String filename, boolean mergeAndDelete, int startId) {
            this.filename = filename;
            this.mergeAndDelete = mergeAndDelete;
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
        // A missing intent or extra leaves the name null, which makes the worker report ERROR.
        String filename = intent != null ? intent.getStringExtra("com.zallerel.gheayoubi.extra.FILENAME") : null;
        boolean mergeAndDelete = intent != null
                && intent.getBooleanExtra("com.zallerel.gheayoubi.extra.MERGE_AND_DELETE", false);
        final Load load = new Load(filename, mergeAndDelete, startId);
        // Listed before the task is queued, so onDestroy can report it as CANCELLED even if the
        // worker never runs it.
        loads.add(load);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                AudioCacheMap map = null;
                String result;
                try {
                    // The name is resolved inside the app's files directory, the same place
                    // AudioCacheSaver and AudioCacheUpdater write to.
                    map = AudioCacheMap.read(getFileStreamPath(load.filename));
                    result = "LOADED";
                } catch (FileNotFoundException e) {
                    result = "FILE_NOT_FOUND";
                } catch (Exception e) {
                    // A bad file, a read failure, or a missing or invalid name
                    result = "ERROR";
                }
                // The map is passed only for LOADED; every failure path hands finish a null map,
                // so nothing is registered.
                finish(load, result, map);
            }
        });
        // Not restarted after the process is killed; a lost load is simply never reported.
        return START_NOT_STICKY;
    }

    private void finish(final Load load, final String result, final AudioCacheMap map) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // A load that onDestroy already reported as cancelled is dropped.
                if (!loads.remove(load)) {
                    return;
                }
                // Registered on the main thread just before the broadcast, so AudioCacheService
                // finds this map under the name when LOADED arrives.
                if (map != null) {
                    AudioCacheService.putCache(load.filename, map);
                }
                broadcast(result, load);
                // Stops the service only if no later start request arrived, so queued loads keep
                // it alive.
                stopSelf(load.startId);
            }
        });
    }

    private void broadcast(String result, Load load) {
        Intent broadcast = new Intent("com.zallerel.gheayoubi.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.zallerel.gheayoubi.extra.FILENAME", load.filename);
        broadcast.putExtra("com.zallerel.gheayoubi.extra.MERGE_AND_DELETE", load.mergeAndDelete);
        broadcastManager.sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        // Interrupts a running read; if that read still completes, its posted finish finds the
        // list emptied and returns.
        executor.shutdownNow();
        for (Load load : loads) {
            broadcast("CANCELLED", load);
        }
        // Emptying the list makes any finish posted after this point a no-op.
        loads.clear();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
