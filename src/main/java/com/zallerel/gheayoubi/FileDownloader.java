/*
 * Keeps the downloads list on the main thread and uses a single-thread executor for the transfers.
 * onStartCommand adds a Download and queues a Runnable; download() does the HTTP work and returns
 * a result name; finish() posts back to the main thread to remove the entry, broadcast the result
 * and stop the service once the list is empty. Cancelling sets Download.cancelled under the
 * Download's lock, and together with started this decides whether cancel() or the worker reports
 * the cancellation. onDestroy reports whatever is left as cancelled and interrupts the executor.
 */
package com.zallerel.gheayoubi;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads FROM_URI to TO_PATH over HTTP. Downloads run one at a time on a worker thread, in the
 * order they were started; the service stops itself when none is left.
 *
 * Start extras: FROM_URI, TO_PATH, ACCEPT_HEADER (sent as Accept), UNACCEPTABLE_MIME_TYPES (a
 * response of one of these content types is an error), OVERWRITE (when false, an existing file at
 * TO_PATH is taken as the download), AUTOPLAY and AUTOPLAY_INTENT (handed back with DOWNLOADED),
 * AUDIO_CACHE_FILENAME, TIMESTAMP. Action CANCEL with FROM_URI, TIMESTAMP and
 * AUDIO_CACHE_FILENAME cancels the queued or running downloads of FROM_URI started before
 * TIMESTAMP.
 *
 * Broadcasts DOWNLOADING (FROM_URI, TO_PATH), PROGRESS (FROM_URI, TO_PATH, PROGRESS_BYTES,
 * TOTAL_BYTES: 0 when unknown), DOWNLOADED (FROM_URI, TO_PATH, AUTOPLAY, AUTOPLAY_INTENT),
 * CANCELLED (FROM_URI, TO_PATH) and ERROR (FROM_URI, TO_PATH, ERROR_MESSAGE). Each carries
 * AUDIO_CACHE_FILENAME: the start's, or for CANCELLED the cancel's. The file is written to
 * TO_PATH.part and renamed when complete, so TO_PATH only ever holds a whole download.
 */
public class FileDownloader extends Service {

    private static final String TAG = "FileDownloader";
    private static final String EXTRA = "com.zallerel.gheayoubi.extra.";
    private static final String BROADCAST = "com.zallerel.gheayoubi.FileDownloader.broadcast.";

    private ExecutorService executor;
    private Handler mainHandler;
    private LocalBroadcastManager broadcastManager;
    /** Queued and running downloads (main thread only). */
    private final List<Download> downloads = new ArrayList<>();
    /**
     * stopSelf(lastStartId) has no effect if a newer start arrived, so a download queued meanwhile
     * keeps the service running.
     */
    private int lastStartId;

    private static final class Download {
        String fromUri;
        String toPath;
        String acceptHeader;
        ArrayList<String> unacceptableTypes;
        boolean overwrite;
        boolean autoplay;
        PendingIntent autoplayIntent;
        String filename;
        /**
         * Compared by cancel(): a cancel reaches only downloads stamped at or before its own
         * TIMESTAMP.
         */
        long timestamp;
        /** Set on the worker thread when the download begins; guarded by the download. */
        boolean started;
        /**
         * The copy loop reads this without the lock, so volatile makes a cancel from the main
         * thread visible at the next read.
         */
        volatile boolean cancelled;
        /**
         * The cancel's AUDIO_CACHE_FILENAME; when set, it is reported with CANCELLED instead of
         * the start's.
         */
        volatile String cancelFilename;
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
        lastStartId = startId;
        if (intent != null && "com.zallerel.gheayoubi.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            cancel(intent.getStringExtra(EXTRA + "FROM_URI"), intent.getLongExtra(EXTRA + "TIMESTAMP", 0),
                    intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));
        } else if (intent != null) {
            final Download download = new Download();
            download.fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
            download.toPath = intent.getStringExtra(EXTRA + "TO_PATH");
            download.acceptHeader = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            download.unacceptableTypes = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            download.overwrite = intent.getBooleanExtra(EXTRA + "OVERWRITE", false);
            download.autoplay = intent.getBooleanExtra(EXTRA + "AUTOPLAY", false);
            download.autoplayIntent = intent.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT");
            download.filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
            // A start without TIMESTAMP is stamped with the time it arrived.
            download.timestamp = intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis());
            downloads.add(download);
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    // Checking cancelled and setting started under one lock means either cancel()
                    // sees started and leaves the report to finish(), or the worker sees cancelled
                    // and returns without reporting anything.
                    synchronized (download) {
                        if (download.cancelled) {
                            return;
                        }
                        download.started = true;
                    }
                    String result;
                    try {
                        result = download(download);
                    } catch (Exception e) {
                        Log.w(TAG, "Download of " + download.fromUri + " failed", e);
                        result = "ERROR";
                    }
                    finish(download, result);
                }
            });
        }
        // A CANCEL that leaves no downloads stops the service at once. A start never does, because
        // its entry is already in the list.
        stopIfIdle();
        return START_NOT_STICKY;
    }

    /** Runs on the worker thread; returns DOWNLOADED or CANCELLED, or throws. */
    private String download(Download download) throws IOException {
        File target = new File(download.toPath);
        // An existing file counts as done: no request is made and no DOWNLOADING or PROGRESS is
        // sent.
        if (!download.overwrite && target.exists()) {
            return "DOWNLOADED";
        }
        broadcast("DOWNLOADING", download, download.filename);

        File part = new File(download.toPath + ".part");
        // A URL whose connection is not an HttpURLConnection fails the cast, and the caller's
        // catch turns that into ERROR.
        HttpURLConnection connection = (HttpURLConnection) new URL(download.fromUri).openConnection();
        try {
            connection.setConnectTimeout(15000);
            // Up to 15 s to connect and 30 s of silence between reads before a timeout
            // IOException.
            connection.setReadTimeout(30000);
            if (download.acceptHeader != null && download.acceptHeader.length() > 0) {
                connection.setRequestProperty("Accept", download.acceptHeader);
            }
            int code = connection.getResponseCode();
            // Only 2xx responses count; for example, a 404 throws "HTTP 404" and ends as ERROR.
            if (code < 200 || code > 299) {
                throw new IOException("HTTP " + code);
            }
            String type = connection.getContentType();
            if (type != null && download.unacceptableTypes != null) {
                // Parameters after ';' are dropped and case is ignored on both sides, so
                // "Text/HTML; charset=utf-8" matches "text/html".
                String mimeType = type.split(";")[0].trim().toLowerCase(Locale.ROOT);
                for (String unacceptable : download.unacceptableTypes) {
                    if (unacceptable != null && mimeType.equals(unacceptable.trim().toLowerCase(Locale.ROOT))) {
                        throw new IOException("Unacceptable content type " + type);
                    }
                }
            }
            long total = 0;
            try {
                String length = connection.getHeaderField("Content-Length");
                if (length != null) {
                    // A negative length becomes 0, and an unparsable one also gives 0, which
                    // PROGRESS receivers read as unknown.
                    total = Math.max(0, Long.parseLong(length.trim()));
                }
            } catch (NumberFormatException e) {
                total = 0;
            }

            File parent = target.getAbsoluteFile().getParentFile();
            if (parent != null) {
                // If the folders cannot be made, opening the .part file below throws and the
                // download ends as ERROR.
                parent.mkdirs();
            }
            long done = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                // A first PROGRESS of 0 bytes goes out as soon as the body is open.
                progress(download, 0, total);
                long lastProgress = SystemClock.uptimeMillis();
                byte[] buffer = new byte[16384];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // Checked after each read returns, so a cancel takes effect once the next
                    // block (up to 16 KiB) arrives or the read times out; the block just read is
                    // not written.
                    if (download.cancelled) {
                        break;
                    }
                    out.write(buffer, 0, count);
                    done += count;
                    long now = SystemClock.uptimeMillis();
                    // At most one PROGRESS per 500 ms of uptime; bytes read in between are only
                    // counted.
                    if (now - lastProgress >= 500) {
                        progress(download, done, total);
                        lastProgress = now;
                    }
                }
            }
            if (download.cancelled) {
                // The streams are already closed here, so the partial file is deleted whole.
                part.delete();
                return "CANCELLED";
            }
            // The last PROGRESS reports the real count; with no known length the total becomes the
            // bytes read, so 5000 bytes read with total 0 reports 5000 of 5000.
            progress(download, done, total > 0 ? total : done);
            // A failed rename is turned into an IOException, so the catch below deletes the part
            // file and the result is ERROR.
            if (!part.renameTo(target)) {
                throw new IOException("Unable to write " + download.toPath);
            }
            return "DOWNLOADED";
        } catch (IOException e) {
            // Any IO failure removes the partial file before the error goes up; TO_PATH is left as
            // it was.
            part.delete();
            throw e;
        } finally {
            connection.disconnect();
        }
    }

    private void progress(Download download, long done, long total) {
        Intent broadcast = newBroadcast("PROGRESS", download, download.filename);
        broadcast.putExtra(EXTRA + "PROGRESS_BYTES", done);
        broadcast.putExtra(EXTRA + "TOTAL_BYTES", total);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void finish(final Download download, final String result) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // A download that onDestroy already reported as cancelled is dropped.
                if (!downloads.remove(download)) {
                    return;
                }
                // Only a cancellation reports the cancel's filename; every other result reports
                // the start's.
                if ("CANCELLED".equals(result)) {
                    broadcast(result, download, cancelFilename(download));
                } else {
                    broadcast(result, download, download.filename);
                }
                stopIfIdle();
            }
        });
    }

    /** Main thread. Queued downloads are reported at once; a running one stops at its next read. */
    private void cancel(String fromUri, long timestamp, String filename) {
        if (fromUri == null) {
            return;
        }
        for (Download download : new ArrayList<>(downloads)) {
            // Timestamp 0, a cancel without TIMESTAMP, matches every download of the URL.
            // Otherwise a cancel at 2000 hits a download stamped 1500 but not one stamped 2500.
            if (fromUri.equals(download.fromUri) && (timestamp == 0 || download.timestamp <= timestamp)) {
                boolean started;
                synchronized (download) {
                    download.cancelFilename = filename;
                    download.cancelled = true;
                    started = download.started;
                }
                // A started download stays in the list; its worker reports the outcome through
                // finish(), CANCELLED once the copy loop sees the flag.
                if (!started) {
                    downloads.remove(download);
                    broadcast("CANCELLED", download, cancelFilename(download));
                }
            }
        }
    }

    private static String cancelFilename(Download download) {
        return download.cancelFilename != null ? download.cancelFilename : download.filename;
    }

    private Intent newBroadcast(String result, Download download, String filename) {
        Intent broadcast = new Intent(BROADCAST + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA + "FROM_URI", download.fromUri);
        broadcast.putExtra(EXTRA + "TO_PATH", download.toPath);
        broadcast.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", filename);
        return broadcast;
    }

    private void broadcast(String result, Download download, String filename) {
        Intent broadcast = newBroadcast(result, download, filename);
        // Only DOWNLOADED carries the autoplay extras, and only ERROR carries a message.
        if ("DOWNLOADED".equals(result)) {
            broadcast.putExtra(EXTRA + "AUTOPLAY", download.autoplay);
            if (download.autoplayIntent != null) {
                broadcast.putExtra(EXTRA + "AUTOPLAY_INTENT", download.autoplayIntent);
            }
        } else if ("ERROR".equals(result)) {
            broadcast.putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.unable_to_get_audio));
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    private void stopIfIdle() {
        if (downloads.isEmpty()) {
            // Called after each removal; see lastStartId for why a newer start keeps the service
            // alive.
            stopSelf(lastStartId);
        }
    }

    @Override
    public void onDestroy() {
        // Each remaining download is reported CANCELLED here and the list is emptied, so a
        // finish() that runs later finds nothing to remove and sends nothing.
        for (Download download : downloads) {
            synchronized (download) {
                download.cancelled = true;
            }
            broadcast("CANCELLED", download, cancelFilename(download));
        }
        downloads.clear();
        // shutdownNow interrupts the worker and drops queued Runnables; those never run, and they
        // were already reported above.
        executor.shutdownNow();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        return null;
    }
}
