/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * records each step's status both in a field and in private shared preferences, and reports each
 * outcome as a local broadcast. Static helpers let other components build a load intent and read
 * the stored status without the service running. A load reads a file through a loader, checks its
 * age and makes the result the static current playlist; an expand builds a new playlist from four
 * resource string arrays seeded from that current playlist and can save it afterwards; a save
 * writes the current playlist. A cancel intent is caught in onStartCommand on the main thread, so
 * it can flag work that is already running.
 */
package com.zallerel.gheayoubi;

import static com.zallerel.gheayoubi.PlaylistStatus.*;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio372301_PlaylistManager extends IntentService {
    /**
     * Volatile because onStartCommand and onDestroy read it on the main thread while
     * onHandleIntent replaces it on the worker thread for each load and save; the last one created
     * stays here for cancellation.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Static, so the playlist outlives a single service instance; it is the input to both expand
     * and save, and is replaced by a successful load or expand or by setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Mirrors the value setStatus writes to preferences; broadcastError reads it to fill the
     * status extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcaster;
    /**
     * Set to true only by a cancel intent, then checked by the load and expand paths in
     * onHandleIntent.
     */
    private volatile boolean cancelled;
    
    /**
     * Returns the playlist only when it loaded and is fresh enough, otherwise null. Status ends as
     * STALE, FRESH, NOT_FOUND or ERROR_LOADING. If the loader reports cancelled, the status is left
     * as the caller set it.
     */
    private Playlist loadPlaylistFile(String filePath, long maxAgeMilliSecs) {
        Playlist playlist = null;
        // Stored in the field before reading so a cancel arriving on the main thread can reach
        // this loader while read is still running.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // Taken before the read, so the time spent reading does not count towards the
                // file's age.
                long now = System.currentTimeMillis();
                playlistLoader.read(this, filePath);
                if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
                    long loadTimestamp = playlistLoader.savedAtMillis;
                    // With MAX_AGE_1DAY (86,400,000 ms), a file saved 90,000,000 ms before now
                    // gives an age above the limit and is STALE; with MAX_AGE_NONE the limit is 0,
                    // so the check is skipped and any save time is accepted.
                    long ageMilliSecs = now - loadTimestamp;
                    // a file older than the allowed age, or dated in the future, is stale
                    if (maxAgeMilliSecs > 0 && (ageMilliSecs < 0 || ageMilliSecs > maxAgeMilliSecs)) {
                        setStatus(STALE);
                        playlist = null;
                    }
                    else {
                        playlist = playlistLoader.createPlaylist(this);
                        setStatus(FRESH);
                        // AudioService is told here, before the PLAYLIST_LOADED broadcast that
                        // onHandleIntent sends after this returns.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
                else if (playlistLoader.isFailed()) {
                    setStatus(ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e) {
                playlist = null;
                setStatus(NOT_FOUND);
            }
            catch (IOException e) {
                playlist = null;
                e.printStackTrace();
                setStatus(ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the preferences instead of the field, so any context can ask even when no service
     * instance exists; with nothing stored the result is UNKNOWN, and valueOf needs the stored
     * text to match a constant name exactly.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = UNKNOWN;
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains(PREF_STATUS)) {
            String statusFound = sharedPreferences.getString(PREF_STATUS, UNKNOWN.name());
            result = PlaylistStatus.valueOf(statusFound);
        }
        return result;
    }

    /**
     * Sets the max age to MAX_AGE_NONE so the file is loaded whatever its age; an intent without
     * this extra would default to one day in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filePath) {
        return new Intent(ACTION_LOAD,
                        null,
                        context,
                        Audio372301_PlaylistManager.class)
                        .putExtra(EXTRA_FILENAME, filePath)
                        .putExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_NONE);
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
    
    /**
     * Ends with a dot so the action names below can be appended directly; PREFS_NAME is derived by
     * dropping that dot.
     */
    public static final String ACTION_PREFIX = "com.zallerel.gheayoubi.Audio372301.PlaylistManager.";
    
    public static final String EXTRA_PREFIX = "com.zallerel.gheayoubi.PlaylistManager.";
    
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    
    /**
     * All result broadcasts share this prefix: saved, loaded, not loaded, expanded and error.
     */
    public static final String ACTION_PREFIX_BROADCAST = ACTION_PREFIX + "broadcast.";
    
    public static final String PLAYLIST_SAVED = ACTION_PREFIX_BROADCAST + "PLAYLIST_SAVED";
    
    public static final String PLAYLIST_LOADED = ACTION_PREFIX_BROADCAST + "PLAYLIST_LOADED";
    
    public static final String PLAYLIST_NOT_LOADED = ACTION_PREFIX_BROADCAST + "PLAYLIST_NOT_LOADED";
    
    public static final String PLAYLIST_EXPANDED = ACTION_PREFIX_BROADCAST + "PLAYLIST_EXPANDED";
    
    public static final String ERROR = ACTION_PREFIX_BROADCAST + "ERROR";
    
    /**
     * The action prefix without its trailing dot:
     * "com.zallerel.gheayoubi.Audio372301.PlaylistManager".
     */
    public static final String PREFS_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
    
    public static final String PREF_STATUS = "STATUS";
    
    /**
     * Zero turns off the age check, because loadPlaylistFile compares ages only when the limit is
     * above 0.
     */
    public static final long MAX_AGE_NONE = 0L;
    
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, the default age limit for load intents that carry no
     * max-age extra.
     */
    public static final long MAX_AGE_1DAY = 24L * 60 * 60 * 1000;
    
    public Audio372301_PlaylistManager() {
        // The name passed to super names the worker thread that runs onHandleIntent.
        super("Audio372301_PlaylistManager");
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    /**
     * Reads the stored status, so these checks reflect the last step the service recorded rather
     * than any live object.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context); 
        return status == SAVING || status == EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context); 
        return status == LOADING || status == EXPANDING;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // Created here so it exists before any intent reaches onHandleIntent, which uses it for
        // every broadcast.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // A loader is not cancelled while the status is SAVING, so a write in progress is left to
        // finish; a read or write in any other state is flagged CANCELLED.
        if (status != SAVING && playlistLoader != null) {
            if (playlistLoader.isReading() || playlistLoader.isWriting()) {
                playlistLoader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
            }
        }
        if (playlistExpander != null) {
            if (playlistExpander.isPending() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Handled here because onStartCommand runs on the main thread as soon as the intent
            // arrives, whereas onHandleIntent would only see it after the current request
            // finishes; the intent is still queued by super and reaches onHandleIntent, where it
            // does nothing.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
    
    /**
     * Null playlist, null path or empty path all end as ERROR_SAVING with an error broadcast; on
     * success the status is SAVED and PLAYLIST_SAVED carries the path.
     */
    private void savePlaylist(Playlist playlist, String path) {
        boolean errorOccurred = false;
        if (playlist == null || path == null || "".equals(path)) {
            errorOccurred = true;
        } else {
            setStatus(SAVING);
            // Replaces any loader left from a load, so onDestroy and cancel now act on this
            // writer.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            } else {
                try {
                    playlistLoader.write(this, path);
                    setStatus(SAVED);
                    Intent intent = new Intent();
                    intent.setAction(PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, path);
                    broadcaster.sendBroadcast(intent);
                    // Returning here keeps the error block below for the failure paths only.
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                    errorOccurred = true;
                }
            }
        }
        if (errorOccurred) {
            setStatus(ERROR_SAVING);
            broadcastError(path, null);
        }
    }
    
    /**
     * Updates the field and the preferences together. commit() writes synchronously, so a
     * getStatus right after sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                // Stored by enum name, which getStatus turns back into the constant with valueOf.
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }
    
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status as it stands now, so every caller sets the error or cancel status
        // before calling this.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }
    
    /**
     * @param intent Used to construct the service call.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Only the expand branch sets this, from the intent, when an output path is given.
        boolean savePlaylist = false;
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set before the file name is checked, so a missing name moves straight from
                // LOADING to ERROR_LOADING.
                setStatus(LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_1DAY);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylistFile(filename, maxAgeMilliSecs);
                    // Any of three cancel signals wins, even over a playlist that loaded: the
                    // service flag, the loader's own flag, or a cancelled expander left from an
                    // earlier expand in this instance.
                    if (!cancelled && (playlistLoader == null || !playlistLoader.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled())) {
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The current playlist is replaced only when a load succeeds and was
                            // not cancelled.
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(broadcast);
                        } else {
                            Intent broadcast = new Intent();
                            broadcast.setAction(PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status here is STALE, NOT_FOUND or ERROR_LOADING.
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcaster.sendBroadcast(broadcast);
                        }
                    } else {
                        setStatus(CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(EXPANDING);
                // Expansion starts from the static current playlist, not from anything in the
                // intent, so a load or setCurrentPlaylist has to come first; with none the result
                // is ERROR_EXPANDING with no file name or id.
                Playlist playlistToExpand = currentPlaylist;
                String playlistId = null;
                Playlist expandedPlaylist = null;
                if (playlistToExpand != null) {
                    playlistId = playlistToExpand.id;
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String outputPath = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty output path leaves the save-after-expanding flag false even when
                    // the intent asks for a save.
                    if (!"".equals(outputPath)) {
                        savePlaylist = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    // Checked before the expander is built, so a cancel that arrived earlier skips
                    // the expansion and returns without reaching the outcome checks below.
                    if (cancelled) {
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        return;
                    } else {
                        if (playlistToExpand != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // The expander gets the source id and title here, then the author,
                                // category, description and language fields are copied over before
                                // the four arrays are expanded.
                                playlistExpander = new Playlist.PlaylistExpander(playlistToExpand.id,
                                                        playlistToExpand.title);
                                if (playlistExpander != null) {
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    playlistExpander.author = playlistToExpand.author;
                                    playlistExpander.category = playlistToExpand.category;
                                    playlistExpander.description = playlistToExpand.description;
                                    playlistExpander.language = playlistToExpand.language;
                                    expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                }
                // Outcome is chosen in this order: no source playlist, an expander that reports
                // cancelled, a built playlist, and otherwise an error carrying the source id.
                if (playlistToExpand == null) {
                    setStatus(ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                else if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }
                else if (expandedPlaylist != null) {
                    setStatus(EXPANDED);
                    // AudioService hears of the expanded playlist before the broadcast, and the
                    // playlist becomes current so a later save or expand uses it.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcaster.sendBroadcast(broadcast);
                    }
                    // The save runs after the EXPANDED broadcast, so the stored status moves on
                    // from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                    if (savePlaylist) {
                        String outputPath = intent.getStringExtra(EXTRA_FILENAME);
                        savePlaylist(expandedPlaylist, outputPath);
                    }
                }
                else {
                    setStatus(ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again only when it has a playlist and a path; otherwise
                // the status goes from SAVING to ERROR_SAVING.
                setStatus(SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                //handled in onStartCommand
            }
        }
    }
}
