/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, one queued
 * intent at a time, and reports each outcome through local broadcasts. Each step records a
 * PlaylistStatus both in a field and in SharedPreferences, so the static query methods can read
 * progress without a service instance. The playlist produced by a successful load or expansion is
 * kept in a static field, which later EXPAND and SAVE intents read. A CANCEL intent is handled in
 * onStartCommand instead: it flags the in-flight loader or expander so the worker's checks see it
 * and report a cancelled status.
 */
package com.zallerel.gheayoubi;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio372241_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives the service instance; it is replaced after a successful load or
     * expansion and read by EXPAND, SAVE and getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Written on the main thread in onStartCommand and read on the worker thread, hence volatile;
     * it is only ever set to true, so every later LOAD or EXPAND in this instance reports a
     * cancelled status.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Kept in fields so onStartCommand and onDestroy can reach the object the worker is currently
     * using and cancel it.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Mirrors the last value passed to setStatus; broadcasts read this field, not the persisted
     * copy.
     */
    private volatile PlaylistStatus status;

    public Audio372241_PlaylistManager() {
        super("Audio372241_PlaylistManager");
        this.status = PlaylistStatus.UNKNOWN;
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.zallerel.gheayoubi.Audio372241.PlaylistManager.action.LOAD", null, context, Audio372241_PlaylistManager.class);
        intent.putExtra("com.zallerel.gheayoubi.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 turns off the staleness test in loadPlaylist, so a load started from this
        // intent never ends as STALE.
        intent.putExtra("com.zallerel.gheayoubi.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null in every case except a fresh, successful read; the caller tells the cases apart
     * through the status left behind.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader == null) {
            return null;
        }
        try {
            // Taken before the read, so staleness is measured from when reading began and does not
            // include the read time.
            long now = System.currentTimeMillis();
            this.loader.read(this, filename);
            // A cancelled read returns null without touching the status, leaving whatever the
            // caller set; a failed read is ERROR_LOADING.
            if (this.loader.isCancelled()) {
                return null;
            }
            if (this.loader.isFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                return null;
            }
            // Example: with maxAgeMillis 86400000, a file saved 1000 ms before the read is fresh,
            // while one saved 90000000 ms before is STALE.
            long staleness = now - this.loader.savedAtMillis;
            // A saved time in the future also counts as stale
            if (maxAgeMillis > 0 && (staleness < 0 || staleness > maxAgeMillis)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            Playlist result = this.loader.createPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(result);
            return result;
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
            return null;
        }
    }

    /**
     * Reads the persisted status, so other components can query it through any ContextWrapper. A
     * missing key gives UNKNOWN; the stored string always comes from name() in setStatus, so
     * valueOf maps it back.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = contextWrapper.getSharedPreferences("com.zallerel.gheayoubi.Audio372241.PlaylistManager", MODE_PRIVATE);
        return (settings == null || !settings.contains("STATUS")) ? status : PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }

    public static String getActionPrefix() {
        // Incoming and broadcast actions start with this prefix; extras use the shorter
        // "com.zallerel.gheayoubi.PlaylistManager.extra." prefix.
        return "com.zallerel.gheayoubi.Audio372241.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null or empty filename or playlist ends as ERROR_SAVING with an error broadcast; a
     * successful write broadcasts PLAYLIST_SAVED carrying the filename.
     */
    private void savePlaylist(Playlist playlistToSave, String saveFilename) {
        if (playlistToSave == null || saveFilename == null || "".equals(saveFilename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(saveFilename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replaces any earlier loader, so a CANCEL arriving now targets this write.
        this.loader = new Playlist.PlaylistLoader(playlistToSave);
        if (this.loader == null) {
            return;
        }
        try {
            this.loader.write(this, saveFilename);
            setStatus(PlaylistStatus.SAVED);
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
            broadcastIntent.addCategory("android.intent.category.DEFAULT");
            broadcastIntent.putExtra("com.zallerel.gheayoubi.PlaylistManager.extra.FILENAME", saveFilename);
            this.broadcastManager.sendBroadcast(broadcastIntent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(saveFilename, null);
        }
    }

    /**
     * commit writes synchronously, so the new value is visible to getStatus once this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        SharedPreferences settings = getSharedPreferences("com.zallerel.gheayoubi.Audio372241.PlaylistManager", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Carries the current status name, so callers set the status first; the filename and id extras
     * are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(getActionPrefix() + "broadcast.ERROR");
        broadcastIntent.addCategory("android.intent.category.DEFAULT");
        broadcastIntent.putExtra("com.zallerel.gheayoubi.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            broadcastIntent.putExtra("com.zallerel.gheayoubi.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra("com.zallerel.gheayoubi.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers go by the persisted status, so they reflect the last step recorded even if no
     * intent is being handled.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled; every broadcast in this class goes through it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is not cancelled while the status is SAVING, so a write under way is left to
        // run.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isReading() || this.loader.isWriting())) {
            this.loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
        }
        if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.zallerel.gheayoubi.Audio372241.PlaylistManager.action.LOAD".equals(action)) {
                // Persisted before the read so isLoadingOrExpanding reports true for its whole
                // duration.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.zallerel.gheayoubi.PlaylistManager.extra.FILENAME");
                // This default applies only when the extra is absent; createLoadIntent always
                // supplies 0.
                long maxAgeMillis = intent.getLongExtra("com.zallerel.gheayoubi.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // A result is broadcast only if neither the service flag, the loader nor the
                // expander field (which may remain from an earlier EXPAND in this instance)
                // reports a cancel; otherwise the outcome becomes CANCELLED_LOADING.
                if (!this.cancelled && (this.loader == null || !this.loader.isCancelled())
                        && (this.expander == null || !this.expander.isCancelled())) {
                    if (playlist != null) {
                        Intent successIntent = new Intent();
                        successIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                        successIntent.addCategory("android.intent.category.DEFAULT");
                        if (playlist != null) {
                            // The loaded playlist becomes the source for later EXPAND and SAVE
                            // intents only after the cancel checks have passed.
                            currentPlaylist = playlist;
                            successIntent.putExtra("com.zallerel.gheayoubi.PlaylistManager.extra.FILENAME", filename);
                            successIntent.putExtra("com.zallerel.gheayoubi.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            this.broadcastManager.sendBroadcast(successIntent);
                            return;
                        }
                        return;
                    }
                    // The status here is whatever loadPlaylist left: STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    Intent failureIntent = new Intent();
                    failureIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                    failureIntent.addCategory("android.intent.category.DEFAULT");
                    failureIntent.putExtra("com.zallerel.gheayoubi.PlaylistManager.extra.STATUS", this.status.name());
                    failureIntent.putExtra("com.zallerel.gheayoubi.PlaylistManager.extra.FILENAME", filename);
                    this.broadcastManager.sendBroadcast(failureIntent);
                    return;
                }
                // Overwrites whatever status loadPlaylist left, including FRESH.
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            } else if ("com.zallerel.gheayoubi.Audio372241.PlaylistManager.action.EXPAND".equals(action)) {
                // Expansion needs a playlist already set by a load, an earlier expansion or
                // setCurrentPlaylist.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist != null) {
                    String sourceId = sourcePlaylist.id;
                    Playlist expandedPlaylist;
                    // All four resource ids must be supplied; the default 0 is not a valid id for
                    // getStringArray.
                    int filesResourceId = intent.getIntExtra("com.zallerel.gheayoubi.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResourceId = intent.getIntExtra("com.zallerel.gheayoubi.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResourceId = intent.getIntExtra("com.zallerel.gheayoubi.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResourceId = intent.getIntExtra("com.zallerel.gheayoubi.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String saveFilename = intent.getStringExtra("com.zallerel.gheayoubi.PlaylistManager.extra.FILENAME");
                    // Saving needs the flag set and a non-empty filename; a missing filename still
                    // passes this test, and savePlaylist then reports ERROR_SAVING.
                    boolean savePlaylistToFile = !"".equals(saveFilename) && intent.getBooleanExtra("com.zallerel.gheayoubi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    } else if (sourcePlaylist == null) {
                        expandedPlaylist = null;
                    } else {
                        Resources resources = getResources();
                        if (resources == null) {
                            expandedPlaylist = null;
                        } else {
                            // The expander takes the source's id and title up front; the other
                            // metadata is copied onto it just before expanding.
                            this.expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
                            if (this.expander == null) {
                                expandedPlaylist = null;
                            } else {
                                String[] fileArray = resources.getStringArray(filesResourceId);
                                String[] titlesArray = resources.getStringArray(titlesResourceId);
                                String[] descriptionsArray = resources.getStringArray(descriptionsResourceId);
                                String[] trackTypesArray = resources.getStringArray(trackTypesResourceId);
                                this.expander.description = sourcePlaylist.description;
                                this.expander.album = sourcePlaylist.album;
                                this.expander.artist = sourcePlaylist.artist;
                                this.expander.artworkUrl = sourcePlaylist.artworkUrl;
                                // The four arrays are passed in the order files, titles,
                                // descriptions, track types.
                                expandedPlaylist = this.expander.expand(fileArray, titlesArray, descriptionsArray, trackTypesArray).build();
                            }
                        }
                    }
                    // An expander cancelled during expansion turns the result into
                    // CANCELLED_EXPANDING even if a playlist was built.
                    if (this.expander == null || !this.expander.isCancelled()) {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService is told before the broadcast and before currentPlaylist
                            // changes.
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            if (expandedPlaylist != null) {
                                Intent expandedIntent = new Intent();
                                expandedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                                expandedIntent.addCategory("android.intent.category.DEFAULT");
                                if (expandedPlaylist != null) {
                                    // Replacing the current playlist here means a later SAVE
                                    // writes the expanded version.
                                    currentPlaylist = expandedPlaylist;
                                    expandedIntent.putExtra("com.zallerel.gheayoubi.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                                    this.broadcastManager.sendBroadcast(expandedIntent);
                                }
                            }
                            if (savePlaylistToFile) {
                                // savePlaylist sets SAVING and then SAVED or ERROR_SAVING, so the
                                // EXPANDED status does not last past this call.
                                savePlaylist(expandedPlaylist, saveFilename);
                                return;
                            }
                            return;
                        }
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, sourceId);
                        return;
                    }
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourceId);
                    return;
                }
                // With no current playlist, the error broadcast carries neither a filename nor a
                // playlist id.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            } else if ("com.zallerel.gheayoubi.Audio372241.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist sets SAVING again or replaces it with ERROR_SAVING if the playlist
                // or filename is missing.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("com.zallerel.gheayoubi.PlaylistManager.extra.FILENAME"));
            } else {
                "com.zallerel.gheayoubi.Audio372241.PlaylistManager.action.CANCEL".equals(action);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "com.zallerel.gheayoubi.Audio372241.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
