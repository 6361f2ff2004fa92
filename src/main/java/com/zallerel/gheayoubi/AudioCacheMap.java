/*
 * Holds the entries of one cache file in memory, keyed by track URL, and turns them to and from
 * JSON files. Every read and write of the entries happens under the map's own monitor. Listener
 * and file callbacks are always invoked after that monitor is released, so a callback can call
 * back into the map. File writes from all maps are serialized on one static lock. merge copies the
 * other map before locking this one, so it never holds two map locks at once. Stored file names
 * are relative to getDirectory() unless absolute, and resolve turns them into full paths.
 */
package com.zallerel.gheayoubi;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The cache entries (CacheItem) of one cache file, keyed by track URL. CacheSyncTask calls it off
 * the main thread, so every access to the entries is synchronized on the map.
 *
 * The downloaded files live in getDirectory(), the "audio" folder of the app's cache directory.
 *
 * File format (read and write): UTF-8 JSON text,
 * {"items": {"URL": {"file": "NAME", "keep": true, "state": "DOWNLOADED", "progress": 0}, ...}}
 * where file is a name inside getDirectory() (or an absolute path), state a CacheState name and
 * progress a playback position in milliseconds.
 */
public class AudioCacheMap {

    public interface FileCallback {
        void onFileDeleted(String fromUri, String toPath, boolean result);
    }

    /**
     * A shared map with no file callback.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Static, so it orders writes across every map instance in the process, not only writes of one
     * map.
     */
    private static final Object WRITE_LOCK = new Object();

    /** Told the result of each file this map deletes (see merge). */
    volatile FileCallback fileCallback;
    /** Told of every change of an entry's state or downloaded flag. */
    volatile AudioCacheController.StatusListener statusListener;

    /**
     * Guarded by this map's monitor; only read() fills it without the lock, before the new map is
     * shared.
     */
    private final Map<String, CacheItem> items = new HashMap<>();

    public AudioCacheMap(FileCallback fileCallback) {
        this.fileCallback = fileCallback;
    }

    /**
     * True when the map holds an entry for the URL, whatever its state (queued, downloaded,
     * played...).
     */
    public synchronized boolean isDownloaded(String key) {
        return key != null && items.containsKey(key);
    }

    /** True when the entry's downloaded file is held (keep) and named. */
    public synchronized boolean isCached(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null && item.keep && item.file != null && item.file.length() > 0;
    }

    /** Sets the entry's keep flag, making the entry if needed. */
    public void setDownloaded(String key, boolean downloaded) {
        CacheItem.CacheState state;
        synchronized (this) {
            if (key == null) {
                return;
            }
            // An entry whose downloaded flag is being cleared is left in place; only its keep flag
            // changes.
            CacheItem item = items.get(key);
            if (item == null) {
                // Clearing a flag on an absent entry creates nothing and notifies no one.
                if (!downloaded) {
                    return;
                }
                item = new CacheItem();
                items.put(key, item);
            } else if (item.keep == downloaded) {
                // An unchanged flag returns early, so listeners only ever hear of real changes.
                return;
            }
            item.keep = downloaded;
            // The state is captured under the lock so the notification below reports a consistent
            // value.
            state = item.state;
        }
        // Called outside the lock, so a listener that calls back into the map cannot deadlock on
        // it.
        notifyStatus(key, state);
    }

    /** Sets the entry's state, making the entry if needed. */
    public void setStatus(String key, CacheItem.CacheState status) {
        synchronized (this) {
            if (key == null || status == null) {
                return;
            }
            CacheItem item = items.get(key);
            if (item == null) {
                // Setting NONE on an absent entry adds nothing, since getStatus already reports
                // NONE for a missing URL.
                if (status == CacheItem.CacheState.NONE) {
                    return;
                }
                item = new CacheItem();
                items.put(key, item);
            } else if (item.state == status) {
                return;
            }
            item.state = status;
        }
        notifyStatus(key, status);
    }

    public synchronized CacheItem.CacheState getStatus(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    /** A copy of the entry, or an empty item when there is none. */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        // A copy, so callers cannot change the map's entry without holding its lock.
        return item != null ? item.copy() : CacheItem.empty();
    }

    /** Sets the entry's playback position (ms), making the entry if needed. */
    public synchronized void setProgress(String key, int progress) {
        if (key == null) {
            return;
        }
        CacheItem item = items.get(key);
        if (item == null) {
            // Unlike the state setters, this sends no notification; a zero position on an absent
            // entry creates nothing.
            if (progress == 0) {
                return;
            }
            item = new CacheItem();
            items.put(key, item);
        }
        item.progress = progress;
    }

    /**
     * The full path of the URL's file. A key that is not a URL of the map is taken as a file name
     * (CacheItem.file) and resolved against getDirectory(). "" when there is no file.
     */
    public synchronized String getPath(String key) {
        if (key == null || key.length() == 0) {
            return "";
        }
        CacheItem item = items.get(key);
        // Example: an entry with file "abc.mp3" yields getDirectory()+"/abc.mp3"; an entry with an
        // empty file yields ""; a key absent from the map, such as "x.mp3", is itself resolved as
        // a file name.
        return resolve(item != null ? item.file : key);
    }

    /**
     * Records the URL's file, making the entry if needed. A path inside getDirectory() is kept as
     * its name.
     */
    public void setPath(String key, String path) {
        if (key == null) {
            return;
        }
        // A null path is stored as "", which isCached and resolve both treat as no file.
        String file = path != null ? path : "";
        File parent = new File(file).getParentFile();
        // getDirectory() is computed outside the lock. Example: getDirectory()+"/abc.mp3" is
        // stored as "abc.mp3", while a path in any other folder is stored in full.
        if (parent != null && parent.getPath().equals(getDirectory())) {
            file = new File(file).getName();
        }
        synchronized (this) {
            CacheItem item = items.get(key);
            if (item == null) {
                item = new CacheItem();
                items.put(key, item);
            }
            item.file = file;
        }
    }

    /**
     * The path a download of the URL is written to: getDirectory() plus the MD5 of the URL in
     * hex and the extension of the URL's last path segment, so a URL always gets the same file.
     */
    public String createPath(String url) {
        String name = url != null ? url : "";
        String segment = name.substring(name.lastIndexOf('/') + 1);
        int dot = segment.lastIndexOf('.');
        String extension = dot >= 0 ? segment.substring(dot) : "";
        // A null URL is hashed as the empty string, so all null URLs share one path.
        return new File(getDirectory(), md5(name) + extension).getPath();
    }

    /** The folder of the downloaded files: "audio" in the app's cache directory. */
    public String getDirectory() {
        Context context = CacheSettings.getContext();
        if (context == null) {
            return "";
        }
        return new File(context.getCacheDir(), "audio").getPath();
    }

    /**
     * Takes in the other map's entries; where both maps hold a URL, the other map's entry wins,
     * except that a file held only by this map is kept (with the other entry's state and
     * position). When both hold different files for a URL, this map's file is deleted and the
     * result reported to fileCallback.
     */
    public void merge(AudioCacheMap other) {
        if (other == null || other == this) {
            return;
        }
        Map<String, CacheItem> theirs = new HashMap<>();
        // Copied under the other map's lock and released before this map is locked, so two maps
        // merging into each other cannot deadlock.
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                theirs.put(entry.getKey(), entry.getValue().copy());
            }
        }
        List<String[]> dropped = new ArrayList<>();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : theirs.entrySet()) {
                String key = entry.getKey();
                CacheItem their = entry.getValue();
                CacheItem mine = items.get(key);
                // Example: this map keeps "a.mp3" for a URL that the other map lists without keep;
                // the file and keep flag stay, and only state and progress are taken.
                if (mine != null && mine.keep && !their.keep) {
                    mine.state = their.state;
                    mine.progress = their.progress;
                } else {
                    if (mine != null && mine.keep) {
                        String minePath = resolve(mine.file);
                        // Paths are compared after resolve, so "abc.mp3" and
                        // getDirectory()+"/abc.mp3" count as the same file and nothing is deleted.
                        if (minePath.length() > 0 && !minePath.equals(resolve(their.file))) {
                            dropped.add(new String[]{key, minePath});
                        }
                    }
                    // Entries held only by this map are untouched, and no status listener is
                    // notified for replaced entries.
                    items.put(key, their);
                }
            }
        }
        // Deletions start after the lock is released; deleteFile skips paths that no longer exist,
        // and no callback is made for them.
        for (String[] file : dropped) {
            deleteFile(file[0], file[1]);
        }
    }

    /** Reads a map written by write. FileNotFoundException when there is no such file. */
    static AudioCacheMap read(File file) throws IOException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            int count;
            // read() returns -1 at end of stream and never 0 with a non-empty buffer, so the loop
            // ends only at end of file.
            while ((count = in.read(buffer)) > 0) {
                data.write(buffer, 0, count);
            }
        }
        AudioCacheMap map = new AudioCacheMap(null);
        try {
            JSONObject entries = new JSONObject(data.toString("UTF-8")).getJSONObject("items");
            Iterator<String> keys = entries.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                JSONObject json = entries.getJSONObject(key);
                CacheItem item = new CacheItem();
                item.file = json.optString("file", "");
                item.keep = json.optBoolean("keep", false);
                item.progress = json.optInt("progress", 0);
                // An unknown state name makes valueOf throw IllegalArgumentException, which is not
                // wrapped as IOException and reaches the caller as is.
                item.state = CacheItem.CacheState.valueOf(json.optString("state", "NONE"));
                map.items.put(key, item);
            }
        } catch (JSONException e) {
            throw new IOException("Bad cache file " + file, e);
        }
        return map;
    }

    /**
     * Writes the map to the file. One write at a time in the process: AudioCacheSaver and
     * AudioCacheUpdater may write the same map to the same file at once, and the one that writes
     * last must also have read the map last.
     */
    void write(File file) throws IOException {
        synchronized (WRITE_LOCK) {
            writeNow(file);
        }
    }

    private void writeNow(File file) throws IOException {
        byte[] data;
        try {
            JSONObject entries = new JSONObject();
            // Only building the JSON holds the map lock; the disk write below runs without it, so
            // other threads can still update entries meanwhile.
            synchronized (this) {
                for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    CacheItem item = entry.getValue();
                    JSONObject json = new JSONObject();
                    json.put("file", item.file != null ? item.file : "");
                    json.put("keep", item.keep);
                    json.put("state", item.state.name());
                    json.put("progress", item.progress);
                    entries.put(entry.getKey(), json);
                }
            }
            data = new JSONObject().put("items", entries).toString().getBytes("UTF-8");
        } catch (JSONException e) {
            throw new IOException("Unable to write cache file " + file, e);
        }
        // Creates the parent folders if they are missing; FileOutputStream then replaces any
        // existing content.
        file.getAbsoluteFile().getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
    }

    private String resolve(String file) {
        if (file == null || file.length() == 0) {
            return "";
        }
        // Absolute paths, as kept by setPath for files outside getDirectory(), are returned
        // unchanged.
        if (new File(file).isAbsolute()) {
            return file;
        }
        return new File(getDirectory(), file).getPath();
    }

    private void notifyStatus(String key, CacheItem.CacheState state) {
        // The volatile field is read once, so a listener cleared concurrently cannot become null
        // between the check and the call.
        AudioCacheController.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, state);
        }
    }

    private void deleteFile(final String key, final String path) {
        // The callback reports the result of the delete task to whichever fileCallback is set when
        // the task finishes.
        if (new File(path).exists()) {
            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                @Override
                public void onDeleted(boolean deleted) {
                    FileCallback callback = fileCallback;
                    if (callback != null) {
                        callback.onFileDeleted(key, path, deleted);
                    }
                }
            }).execute(path);
        }
    }

    private static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // Two hex digits per byte of the 16-byte digest, giving 32 characters.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException | IOException e) {
            // The fallback name is much shorter and not collision resistant, but still depends
            // only on the text.
            return Integer.toHexString(text.hashCode());
        }
    }
}
