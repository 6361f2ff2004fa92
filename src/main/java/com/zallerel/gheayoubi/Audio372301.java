/*
 * Runs a playlist screen for audio. It builds or loads a track list, shows it in a RecyclerView,
 * and passes play, pause, stop, previous and next to a bound AudioService as start intents. An
 * expandable list is loaded or expanded by Audio372301_PlaylistManager, which returns it through
 * the static getCurrentPlaylist and a local broadcast; a fixed list is built directly in onCreate.
 * onStart binds the audio and cache services and registers three local receivers, and onStop
 * undoes each of these, so every binding-dependent field is meaningful only between the two calls.
 * The receivers and progressUpdater keep the seek bar, times, title and play/pause buttons in step
 * with the service. Context-menu actions set a track as a ringtone, notification or alarm sound
 * once permissions are granted, share it, manage its cached copy, or show its metadata in a dialog
 * filled by background lookup tasks.
 */
package com.zallerel.gheayoubi;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for the transport buttons and as the adapter's track-click and
 * context-menu listener. PlaylistAdapter callbacks therefore land in onTrackSelected and
 * onCreateTrackContextMenu, and menu picks come back through onContextItemSelected.
 */
public class Audio372301 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextMenuListener {

    /**
     * Namespace used to build the shared-preferences file name below, so its contents stay apart
     * from other files of the same app.
     */
    private static final String KEY_PREFIX = "com.zallerel.gheayoubi.";

    /**
     * Keys in the activity's own getPreferences file, written by savePlaybackState. refreshAdapter
     * reads the list index back to restore the scroll position when the adapter is filled.
     */
    private static final String KEY_SAVED_LIST_INDEX = "listIndex";
    private static final String KEY_SAVED_PLAYER_STATE = "playerState";
    private static final String KEY_SAVED_CURRENT_TRACK = "currentTrack";

    /**
     * Separate preferences file that holds the shuffle and repeat modes as enum names.
     * setShuffleMode and setRepeatMode write it, and getShuffleMode and getRepeatMode read it, so
     * the modes persist across launches independently of any playlist object.
     */
    private static final String PREFS_NAME = KEY_PREFIX + "AudioActivity";
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Bundle keys for the track-info dialog. onSaveInstanceState writes them and onCreate restores
     * them, so an open dialog, its scroll position or an unfinished lookup survives a
     * configuration change.
     */
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_LAST_FAILED_URL = "LastBad7Html";
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String KEY_STATUS_TEXT = "StatusText";

    /**
     * Bundle keys for the refresh-menu state and the expandable flag, saved and restored alongside
     * the dialog keys above.
     */
    private static final String KEY_START_PROGRESS_PENDING = "StartProgressWhenActionReady";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String KEY_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * PLAYLIST_FILENAME names the file the manager loads, saves and expands into. PLAYLIST_PATH is
     * set as the builder's playlistId in both onCreate and expandPlaylist, so a fixed list and an
     * expanded list get the same id.
     */
    private static final String PLAYLIST_FILENAME = "Audio372301_playlist.json";
    private static final String PLAYLIST_PATH = "Audio372301/playlist_840129_686881_372301";
    private static final String EXTRA_PLAYLIST_FILENAME = "com.zallerel.gheayoubi.PlaylistManager.extra.FILENAME";
    /**
     * Maximum age passed for an ordinary load: 24 × 60 × 60 × 1000 = 86,400,000 ms. onCreate
     * passes 0 instead while track info is showing or pending, and onRestart uses this value when
     * the manager reports SAVED.
     */
    private static final long ONE_DAY_MILLISECS = 86400000L;

    /**
     * Extras placed on intents sent to AudioService and AudioCacheService.
     */
    private static final String EXTRA_TRACK_INDEX = "com.zallerel.gheayoubi.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.zallerel.gheayoubi.extra.PLAYER_TYPE";
    private static final String EXTRA_FROM_URI = "com.zallerel.gheayoubi.extra.FROM_URI";
    private static final String EXTRA_AUTOPLAY = "com.zallerel.gheayoubi.extra.AUTOPLAY";

    /**
     * Actions AudioServiceReceiver handles once onStart registers it with the local broadcast
     * manager.
     */
    private static final String ACTION_STATE_CHANGED = "com.zallerel.gheayoubi.broadcast.STATE_CHANGED";
    private static final String ACTION_NOW_PLAYING_TEXT_CHANGED = "com.zallerel.gheayoubi.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String ACTION_POSITION_CHANGED = "com.zallerel.gheayoubi.broadcast.POSITION_CHANGED";
    private static final String ACTION_TRACK_CHANGED = "com.zallerel.gheayoubi.broadcast.TRACK_CHANGED";
    private static final String ACTION_ERROR = "com.zallerel.gheayoubi.broadcast.ERROR";

    /**
     * Actions from SetRingtoneService; SetRingtoneReceiver is registered for both of them.
     */
    private static final String ACTION_RINGTONE_SET = "com.zallerel.gheayoubi.SetRingtoneService.RINGTONE_SET";
    private static final String ACTION_RINGTONE_ERROR = "com.zallerel.gheayoubi.SetRingtoneService.ERROR";

    /**
     * Actions from the playlist manager, all handled by PlaylistManagerReceiver.
     */
    private static final String ACTION_PLAYLIST_LOADED =
            "com.zallerel.gheayoubi.Audio372301.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED =
            "com.zallerel.gheayoubi.Audio372301.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_SAVED =
            "com.zallerel.gheayoubi.Audio372301.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_EXPANDED =
            "com.zallerel.gheayoubi.Audio372301.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_ERROR =
            "com.zallerel.gheayoubi.Audio372301.PlaylistManager.broadcast.ERROR";

    /**
     * These codes also identify the pending sound type. setRingtoneOrSound passes the type
     * straight to requestPermissions as the request code, so onRequestPermissionsResult can tell
     * ringtone, notification and alarm apart from the code alone.
     */
    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_SET_NOTIFICATION = 2;
    private static final int REQUEST_SET_ALARM = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches on it to resume
     * a pending sound request.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
    /**
     * Ids of the managed dialogs that onCreateDialog builds and onPrepareDialog fills each time
     * they are shown.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_PROGRESS = 3;

    private static boolean enabled = true;
    /**
     * Shared by all instances; isParentReachable uses it to test whether the current theme is
     * material.
     */
    private static AndromoActivity.ThemeHelper themeHelper = new AndromoActivity.ThemeHelper();

    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle. It is saved in the bundle and compared with
     * R.string.no_track in several places to decide whether a new title may replace what is shown.
     */
    private String statusText;
    /**
     * Assigned from the binder in onServiceConnected and cleared in onDestroy. Most callers
     * null-check it because it stays null until the first bind completes.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set from bindService's return value in onStart, so it can be true before cacheConnection has
     * assigned cacheService.
     */
    private boolean cacheServiceBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Started on every cache-service connect and cancelled in onStop, so at most one sync pass
     * belongs to a given start cycle.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Content view inflated for the track-info dialog. refreshTrackInfo writes the fields into it,
     * and onSaveInstanceState reads its scroll position from it.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog. It is restored through a posted scrollTo after
     * the description is set, and reset to 0 whenever new info arrives.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. A non-null value means a lookup is due or running; it is
     * parcelled into the bundle so a recreated activity can resume the lookup.
     */
    AudioItem pendingTrackItem;
    /**
     * The running metadata or info task, kept so the progress dialog's cancel listener and
     * onDestroy can cancel it.
     */
    InfoTask trackInfoTask;
    /**
     * Read by hasNotFailed. Being volatile, a write from any thread is visible to reads on the
     * main thread.
     */
    volatile String lastFailedUrl;
    /**
     * True when the resource arrays describe a list the manager must expand. It decides whether
     * onRestart reloads, onStop saves, and the refresh action appears.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once both the list and the service are ready. onCreate resets it,
     * and refreshAdapter or onServiceConnected consume it when they run with both present.
     */
    private boolean autoPlayPending;
    private boolean retainedInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh entry from the options menu. It stays null until onCreateOptionsMenu runs, or when
     * the menu is built without a refresh action.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner request made before the menu existed, so onCreateOptionsMenu can show
     * the spinner once the item is available.
     */
    private boolean startProgressPending;
    /**
     * Keeps the refresh action in the options menu; it is set for expandable playlists in
     * onCreate.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is up. refreshTrackInfo does nothing otherwise, and the
     * dialog's OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;
    /**
     * The list shown in the RecyclerView. It can be a different object from the service's list,
     * which is why isSameAs checks gate most service interactions.
     */
    private Playlist playlist;
    private AudioCacheController cacheController;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Play and pause buttons are looked up lazily, and updatePlayPauseButtons keeps exactly one of
     * them visible.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Stays -1 until onCreate resolves the app-name resource used in the fallback share text.
     */
    int appNameResId = -1;
    /**
     * The sound type and track waiting on a permission; -1 in both means nothing is pending. Every
     * path that completes or abandons a request resets both to -1.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionTrack = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One reused Toast, so quick successive mode changes replace the text instead of queueing
     * separate toasts.
     */
    private Toast toast = null;
    /**
     * Starts as white with alpha 0xdf until applyThemeColors replaces both colours from the
     * toolbar theme or swatch.
     */
    private int accentColor = 0xdfffffff;
    private int tintColor = 0xdfffffff;
    /**
     * serviceBinding keeps onStart from issuing a second bind while one is in flight; onStop
     * clears both flags after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These flags decide which context-menu entries onCreateTrackContextMenu adds and which ones
     * onContextItemSelected acts on.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    /**
     * Keeps the share action in the options menu as an always-visible icon; when false,
     * onCreateOptionsMenu removes it.
     */
    private boolean shareMenuShown = true;
    /**
     * Toggled by the blinker runnable: the next tick shows the time view if it was hidden, and
     * hides it if it was shown.
     */
    private boolean blinking = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted from task
     * callbacks run on the main thread and may touch views.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 when absent. refreshAdapter
     * or onServiceConnected consume it once and reset it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * On connect it takes the AudioService out of the binder, refreshes the controls, reconciles
     * the activity's list with the service's list, and then runs any auto-play that was waiting
     * for the binding.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // ServiceBinder holds the service through reference; the cast assumes the bound
            // service is an AudioService.
            audioService = (AudioService) ((ServiceBinder) binder).reference.get();
            serviceBound = true;

            // Refreshes the controls first; isServicePlayingPlaylist decides whether they show the
            // service's track or the idle state.
            refreshPlaybackUi();
            // A service paused on this list restarts the blinking time display when the activity
            // reconnects.
            if (audioService != null && isServicePlayingPlaylist()
                    && audioService.getState() == AudioService.State.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                // If the service already holds a non-empty list that isSameAs ours, the activity
                // adopts the service's object so both share one current index and state. If the
                // service has no list or an empty one, it receives the activity's list instead.
                Playlist service = audioService.getPlaylist();
                if (service != null && service.size() != 0) {
                    if (playlist.isSameAs(service)) {
                        playlist = service;
                        // Clears any start offset and deferred start left on the service, so the
                        // next play begins fresh.
                        audioService.startPosition = 0;
                        audioService.setPendingStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(service);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setPendingStart(false);
                }

                // Auto-play waits for the binding because playTrackAt needs audioService. A
                // specific track from the launching intent wins over the generic "start at 0"
                // request. As in refreshAdapter, it never interrupts something already playing.
                // Both flags are cleared so a rebind does not start playback again.
                boolean autoPlayNow = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                if (autoPlayTrack >= 0) {
                    if (autoPlayNow) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (autoPlayNow) {
                        playTrackAt(0);
                    }
                    autoPlayPending = false;
                }
            }

            // The indicators read the persisted preferences, so after connecting they show the
            // saved modes rather than whatever the service's list holds.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared. audioService keeps its last reference, so null checks
            // elsewhere still pass until onDestroy clears it.
            serviceBound = false;
        }
    };

    /**
     * On connect it selects audio_cache.dat, folds the entries from Audio372301_cache.dat into it
     * with mergeAndDelete, and then starts a sync pass that reconciles cache entries with the
     * playlist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            cacheService = (AudioCacheService) ((ServiceBinder) iBinder).reference.get();
            cacheServiceBound = true;
            cacheService.select("audio_cache.dat");
            cacheService.mergeAndDelete("Audio372301_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            // A fresh task is created on each connect because an AsyncTask instance can execute
            // only once.
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheServiceBound = false;
            cacheController = null;
        }
    };

    /**
     * The runnable flips the current-time view between visible and invisible on each tick;
     * BlinkController sets the tick rate. stopBlinking stops it and leaves the view visible.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinking ? View.VISIBLE : View.INVISIBLE);
                blinking = !blinking;
            }
        }
    });

    /**
     * Copies the service position into the seek bar and time label, then reschedules itself one
     * second later only while the service is playing, so it stops on its own after a pause or
     * stop.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                // A position of -1 means the service has none yet, so the label falls back to
                // 0:00.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000);
                }
            }
        }
    };

    /**
     * Builds "title (artist, album, year)", leaving out empty parts. For example, title "Song",
     * artist "A" and year "1999" give "Song (A, 1999)". Shareable items get their URL appended after
     * a space. With no title the URL alone is used. The result is always wrapped in
     * R.string.listening_to.
     */
    private String buildNowPlayingText(AudioItem currentAudio) {
        String result = "";

        if (currentAudio != null) {
            String title = currentAudio.title;
            if (title != null && title.length() > 0) {
                String artist = currentAudio.artist;
                String album = currentAudio.album;
                String year = currentAudio.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                // A second example: with no artist, album "B" and year "2001", title "Song"
                // becomes "Song (B, 2001)"; with year alone it becomes "Song (2001)".
                if (haveArtist || haveAlbum || haveYear) {
                    title = title + " (";
                    if (haveArtist) {
                        title = title + artist;
                        if (haveAlbum) {
                            title = title + ", " + album;
                        }
                        if (haveYear) {
                            title = title + ", " + year;
                        }
                    } else if (haveAlbum) {
                        title = title + album;
                        if (haveYear) {
                            title = title + ", " + year;
                        }
                    } else if (haveYear) {
                        title = title + year;
                    }
                    title = title + ")";
                }

                if (currentAudio.isShareable()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    title = title + currentAudio.url;
                }

                result = title;
            } else {
                String uri = currentAudio.url;
                if (uri != null && uri.length() > 0) {
                    result = currentAudio.url;
                }
            }
        }

        return getString(R.string.listening_to, result);
    }

    /**
     * Records the type and track as pending, then either asks for storage permission or, if it is
     * already granted, maps the request code to a RingtoneManager type and sets the sound at once.
     * The permission prompt uses the type as its request code, so onRequestPermissionsResult can
     * finish the same job.
     */
    private void setRingtoneOrSound(int type, int position) {
        pendingPermissionRequest = type;
        pendingPermissionTrack = position;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale is due, an explanation is shown first and the
            // request is made only after OK. Cancel or back clears the pending type and track.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio372301.this,
                                                new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingPermissionRequest);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingPermissionTrack = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingPermissionTrack = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
            }
        } else {
            switch (type) {
                case REQUEST_SET_RINGTONE:
                    setRingtoneFromItem(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_SET_ALARM:
                    setRingtoneFromItem(position, RingtoneManager.TYPE_ALARM);
                    break;
                case REQUEST_SET_NOTIFICATION:
                    setRingtoneFromItem(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
            }

            // Cleared right after the dispatch, because the direct path does not wait for any
            // result.
            pendingPermissionRequest = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved file. The result arrives as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the second one triggers an expansion. maxAge
     * travels in the MAX_AGE_MILLISECS extra.
     */
    private void loadPlaylistWithMaxAge(long maxAge) {
        Intent intent = new Intent("com.zallerel.gheayoubi.Audio372301.PlaylistManager.action.LOAD",
                null, this, Audio372301_PlaylistManager.class);
        intent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILENAME);
        intent.putExtra("com.zallerel.gheayoubi.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Ends a finished lookup: no task is running and no item is waiting for its info.
     */
    void clearTrackInfo() {
        trackInfoTask = null;
        pendingTrackItem = null;
    }

    /**
     * Called once the track-info fields are set: a new dialog always opens at the top.
     */
    void applyTrackInfo() {
        trackInfoScrollY = 0;
    }

    /**
     * Refreshes the inflated track-info view from the track-info fields while the track-info
     * dialog is showing; otherwise it does nothing. onPrepareDialog and the lookup results call it.
     */
    void refreshTrackInfo() {
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // An empty title shows a placeholder string instead of hiding the row, so the
                    // dialog always has a title line.
                    titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                            ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                // Each optional field (artist, album, year, stream stats, description) hides its
                // heading, divider and text together when empty and shows all three otherwise, so
                // no heading appears without its value.
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (!(trackInfoArtist != null && trackInfoArtist.length() > 0)) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (!(trackInfoAlbum != null && trackInfoAlbum.length() > 0)) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (!(trackInfoYear != null && trackInfoYear.length() > 0)) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (!(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (!(trackInfoDescription != null && trackInfoDescription.length() > 0)) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);
                        // The scroll is posted because the new text has not been laid out yet, and
                        // a scroll applied before layout can be clamped to the old content height.
                        // The saved offset is restored only when a description is present.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        }
    }

    /**
     * Takes a lookup result, clears the task state at once, and does the dialog work in a runnable
     * posted to handler, so views are touched on the main thread whichever thread the caller runs
     * on.
     */
    void showTrackInfo(final AudioItem item, final TrackData trackData) {
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Closes the progress dialog before opening the info dialog. removeDialog also
                    // discards it, so onCreateDialog builds it again the next time it is needed.
                    removeDialog(DIALOG_PROGRESS);

                    // TrackData.empty() is compared by reference, so only that shared instance
                    // counts as no data. Example: item title "Radio" with stream title "Live set"
                    // gives "Radio", two line separators, then "Live set".
                    if (trackData != null && trackData != TrackData.empty()) {
                        String newLine = System.getProperty("line.separator");
                        String title = trackData.getTitle();
                        if (title.length() > 0) {
                            trackInfoTitle = item.title + newLine + newLine + trackData.getTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Builds the stream-statistics block with one line each for online status,
                        // current and unique listeners, peak listeners, maximum listeners and
                        // bitrate.
                        trackInfoShoutcast = getString(trackData.online != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline) + newLine +
                                getString(R.string.metadata_current_listeners,
                                        trackData.currentListeners, trackData.uniqueListeners) + newLine +
                                getString(R.string.metadata_peak_listeners, trackData.peakListeners) + newLine +
                                getString(R.string.metadata_max_listeners, trackData.maxListeners) + newLine +
                                getString(R.string.metadata_bitrate, trackData.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are blanked on this path, so refreshTrackInfo hides
                    // those three rows and shows only title, stream stats and the item's
                    // description.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    hasNotFailed(item.url);
                }
            });
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with the accent colour. Any other mode
     * resets the shuffle drawable and uses the duller tint colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Applies the mode to the activity's list and to the service's list, persists it by name, and
     * shows the confirmation toast when text is given. Menu callers pass null to skip the toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String confirmationText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist service = audioService != null ? audioService.getPlaylist() : null;
        if (service != null) {
            service.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is not shuffled when hasSameOrder reports it already matches
                // ours, so a list the activity just shuffled keeps that order in the service.
                if (playlist == null || !service.hasSameOrder(playlist)) {
                    service.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, mode.name());
                // The stored name is what getShuffleMode passes to valueOf later, so it must
                // remain the name of a ShuffleMode constant.
                editor.commit();
            }
        }
        if (confirmationText != null && confirmationText.length() > 0) {
            showToast(confirmationText);
        }
    }

    /**
     * ONE_TRACK shows the repeat-one icon with the accent colour, ALL_TRACKS the repeat icon with
     * the accent, and OFF or anything else the repeat icon with the duller tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (mode) {
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * The service receives the mode through setRepeatMode, while the activity's list gets the
     * field directly. The mode is then persisted and confirmed in the same way as the shuffle
     * mode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String confirmationText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if (confirmationText != null && confirmationText.length() > 0) {
            showToast(confirmationText);
        }
    }

    /**
     * One click listener serves both buttons and tells them apart by its which argument.
     * Dismissing with back goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * A playing service counts only if it plays this activity's list, so playback of another list
     * leaves the play button showing. Exactly one of the two buttons is visible afterwards.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = playing && isServicePlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False for a null URL, and for the URL most recently recorded as returning no stream
     * metadata.
     */
    private boolean hasNotFailed(String url) {
        return url != null && !url.equals(lastFailedUrl);
    }

    /**
     * On OK it opens the system screen for this package's write-settings grant. onActivityResult
     * then rechecks canWriteSettings and retries setRingtoneOrSound with the pending type and
     * track.
     */
    private void requestWriteSettingsPermission(int type, final int position) {
        pendingPermissionRequest = type;
        pendingPermissionTrack = position;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.zallerel.gheayoubi"));
                                startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                            } break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack = -1;
                    }
                });
    }

    // Hands the loaded playlist to the service, keeping the service's current track where it is found again
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // Every caller passes the field playlist itself, so matches compares the service
        // playlist against the same object being handed over. A service playlist with a different
        // id is left in place and nothing is handed over.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's own index is trusted only if it still points at the item the
                    // service is actually playing. Otherwise the item is looked up in the new
                    // list, first as the same item and then by URL. Example: a track re-listed
                    // after expansion with a new object but the same URL is still found.
                    int servicePlaylistCurrentTrack = servicePlaylist.getCurrentIndex();
                    if (servicePlaylistCurrentTrack == -1
                            || !AudioItem.isSameTrack(servicePlaylist.getItem(servicePlaylistCurrentTrack),
                            audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            servicePlaylistCurrentTrack = newPlaylist.indexOf(audioItem);
                            if (servicePlaylistCurrentTrack == -1) {
                                servicePlaylistCurrentTrack = newPlaylist.indexOfUrl(audioItem.url);
                            }
                        } else {
                            servicePlaylistCurrentTrack = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(servicePlaylistCurrentTrack)) {
                        newPlaylist.setCurrentIndex(servicePlaylistCurrentTrack);
                    }
                }
                // The list handed over carries the service's current playback state, so the
                // service sees its own state on the new object.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Null or empty text shows nothing, and the one Toast instance is created on first use.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Only the write-settings return is handled. The grant is rechecked with canWriteSettings
     * rather than read from resultCode.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    // The retry goes through setRingtoneOrSound, so the storage-permission step
                    // still runs, and a sound is set only once both grants are present.
                    if (pendingPermissionRequest != -1 && pendingPermissionTrack != -1) {
                        setRingtoneOrSound(pendingPermissionRequest, pendingPermissionTrack);
                    }
                } else {
                    pendingPermissionRequest = -1;
                    pendingPermissionTrack = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    // -1 takes the text colour from the toolbar theme
    private void applyThemeColors(int textColor) {
        if (textColor == -1) {
            int toolbarThemeAttr = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarThemeAttr != 0) {
                accentColor = ThemeUtils.getToolbarTextColor(ThemeUtils.createThemedContext(this, toolbarThemeAttr));
            }
        } else {
            accentColor = textColor;
        }

        // The tint for the shuffle and repeat indicators starts as the accent colour. When the
        // toolbar theme resolves, it is blended from the accent and used for the inactive state.
        tintColor = accentColor;
        int toolbarColorAttr = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (toolbarColorAttr != 0) {
            tintColor = ThemeUtils.blendColors(ThemeUtils.createThemedContext(this, toolbarColorAttr), accentColor);
        }

        // Transport buttons and time texts use the accent colour. The mode indicators get the tint
        // until updateShuffleIndicator and updateRepeatIndicator recolour them.
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(accentColor);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(accentColor);
        }

        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(accentColor);
        }
    }

    /**
     * Checks, in this order, that external storage is mounted, a playlist exists, the index is
     * valid, the item is not a live stream and, for ringtones, that the device has a phone. Each
     * failure shows its own toast. An item that passes is sent with its folder and type to
     * SetRingtoneService.
     */
    private void setRingtoneFromItem(int position, int type) {
        String state = Environment.getExternalStorageState();
        boolean mounted = Environment.MEDIA_MOUNTED.equals(state);
        if (mounted) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(position)
                        ? playlist.getItem(position) : null;
                if (audioItem != null) {
                    if (audioItem.source.isLive()) {
                        Toast.makeText(Audio372301.this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(Audio372301.this,
                                R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.zallerel.gheayoubi.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.zallerel.gheayoubi.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.zallerel.gheayoubi.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(Audio372301.this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio372301.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio372301.this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTime(final String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * Sets the current index, looks up the item through the adapter, and when both the item and
     * the service exist, hands the list to the service and sends a play intent with the index. If
     * not yet bound it binds with the same intent, and onServiceConnected then refreshes the UI.
     */
    private void playTrackAt(int which) {
        AudioItem audioItem = null;
        if (playlist != null) {
            playlist.setCurrentIndex(which);
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
            audioItem = ((PlaylistAdapter) adapter).getItem(which);
        }
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setPendingStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra(EXTRA_TRACK_INDEX, which);
            startService(intent);

            // Clearing the cached title view lets refreshPlaybackUi set the title from the service
            // again. It replaces the title only when the view is uncached, the text is null or it
            // shows the no-track placeholder.
            trackTitleView = null;
            if (serviceBound) {
                refreshPlaybackUi();
            } else {
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    private void setCurrentTime(final String timeString) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name. Any other value throws
     * IllegalArgumentException, so callers pass only the three types used in this activity.
     */
    private String getRingtoneTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);

        }
    }

    /**
     * statusText is updated even when no view is found, so the bundle and the other title checks
     * see the latest text.
     */
    private void setTrackTitle(final String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * The playlist manager reads the builder through the static setCurrentPlaylist, so it must be set
     * before the service starts. SAVE_AFTER_EXPANDING writes the result to PLAYLIST_FILENAME.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.zallerel.gheayoubi.Audio372301.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio372301_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.playlistId = PLAYLIST_PATH;
        builder.saveMode = Playlist.PlaylistSaveMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerName = getClass().getName();
        Audio372301_PlaylistManager.setCurrentPlaylist(builder.build());

        // The four arrays are passed by resource id, so the manager reads them itself. They are
        // the same four arrays onCreate uses to build a fixed list.
        intent.putExtra("com.zallerel.gheayoubi.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio372301_track_files);
        intent.putExtra("com.zallerel.gheayoubi.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio372301_track_titles);
        intent.putExtra("com.zallerel.gheayoubi.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio372301_track_descriptions);
        intent.putExtra("com.zallerel.gheayoubi.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio372301_track_types);
        intent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILENAME);
        intent.putExtra("com.zallerel.gheayoubi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Shows the refresh spinner now, or defers it until onCreateOptionsMenu creates the menu.
        updateRefreshMenu();
    }

    /**
     * Creates the adapter on first use and otherwise swaps in the current list. It then restores
     * the saved scroll position and runs any pending auto-play. Without a RecyclerView nothing
     * happens.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this, this, playlist, R.layout.audio_list_row_audio372301));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        SharedPreferences activityPrefs = getPreferences(Context.MODE_PRIVATE);
        if (activityPrefs != null) {
            int listIndex = activityPrefs.getInt(KEY_SAVED_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // Auto-play starts only if the service reports isStopped(), or is paused on another
        // playlist. It never interrupts something already playing. With no service yet, the flags
        // stay set for onServiceConnected.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playlistInService = playlist.isSameAs(audioService.getPlaylist());
                boolean autoPlayNow = audioService.isStopped()
                        || (audioService.isPaused() && !playlistInService);
                if (autoPlayNow) {
                    playTrackAt(autoPlayTrack);
                }
                // autoPlayTrack is cleared even when playback did not start, so a track that was
                // already playing keeps priority over the launch request.
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean playlistInService = playlist.isSameAs(audioService.getPlaylist());
                boolean autoPlayNow = audioService.isStopped()
                        || (audioService.isPaused() && !playlistInService);
                if (autoPlayNow) {
                    playTrackAt(0);
                }
            } else {
                return;
            }
            autoPlayPending = false;
        }
    }

    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Reads the saved name with OFF as the default. Enum.valueOf throws IllegalArgumentException
     * for a name that is not a constant and does not return null, so the fallbacks below are
     * reached only if getPrefs yields null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(
                    prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatModeSetting();
            }
            repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * The same lookup as getRepeatMode, with SEQUENTIAL as the default and the same fallback
     * order: playlist, then service, then the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(PREF_PLAYLIST_MODE,
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleModeSetting();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible, together with the list's
     * player state and current index, into the activity's own preferences. Nothing is saved before
     * layoutManager exists.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences activityPrefs = getPreferences(Context.MODE_PRIVATE);
            if (activityPrefs != null) {
                SharedPreferences.Editor editor = activityPrefs.edit();
                if (editor != null) {
                    editor.putInt(KEY_SAVED_LIST_INDEX, listIndex);
                    if (playlist != null) {
                        editor.putString(KEY_SAVED_PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(KEY_SAVED_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service holds a list that isSameAs ours. Most UI updates and receiver
     * callbacks are gated on it, so playback of another list does not drive this screen.
     */
    private boolean isServicePlayingPlaylist() {
        return audioService != null && playlist != null
                && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Settings.System.canWrite exists from API 23. On earlier versions write access is treated as
     * granted.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Only a TelephonyManager that reports PHONE_TYPE_NONE counts as phoneless. A missing manager
     * is treated as having a phone.
     */
    private boolean hasPhone() {
        boolean result = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            result = false;
        }
        return result;
    }

    /**
     * Replaces the refresh icon with an indeterminate ProgressBar, or records the request so
     * onCreateOptionsMenu can apply it later.
     */
    private void updateRefreshMenu() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(new ProgressBar(this));
            startProgressPending = false;
        } else {
            startProgressPending = true;
        }
    }

    /**
     * Restores the plain refresh icon and drops any deferred spinner request. onStop calls it too,
     * so a spinner does not carry over into the next start.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        startProgressPending = false;
    }

    /**
     * Re-reads the seek bar each time because onStop drops the reference. The seek bar's max is
     * the track duration, in the same unit as getPosition.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isServicePlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);

                    // The title comes from the service only when nothing better is shown: no
                    // cached view, no status text, or the no-track placeholder. A caption or error
                    // message set by a broadcast therefore stays.
                    if (trackTitleView == null
                            || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTitle());
                    }

                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormat.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }

                    // The updater is scheduled only while the service plays; after that it
                    // reschedules itself once a second.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is replaced on every refresh. A user drag seeks the service only
                // when it plays this list, but the time label follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                if (fromUser && audioService != null) {
                                    if (isServicePlayingPlaylist()) {
                                        audioService.seekTo(progress);
                                    }
                                    setCurrentTime(TimeFormat.format(progress));
                                }
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {

                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {

                            }
                        });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                // A status text restored in onCreate stays until the service is bound.
                if (audioService != null) {
                    setTrackTitle(getString(R.string.no_track));
                }

                stopBlinking();

                // notifyDataSetChanged makes every row rebind against the idle state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Like expandPlaylist, it hands the list to the manager through setCurrentPlaylist before
     * starting the service with a SAVE action for PLAYLIST_FILENAME.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.zallerel.gheayoubi.Audio372301.PlaylistManager.action.SAVE",
                null, this, Audio372301_PlaylistManager.class);
        intent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILENAME);
        Audio372301_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stops the blinker and forces the time view visible, because the last tick may have left it
     * hidden.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onTrackSelected(int position) {
        // Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
        if (position >= 0) {
            playTrackAt(position);
            // the analytics event name and title are resolved but not reported
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * The group id carries the action and the item id carries the track position, matching
     * onContextItemSelected. Track info is offered only when the item exists, and the ringtone
     * entry also requires a phone.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneAllowed) {
                    if (hasPhone()) {
                        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                    }
                }
                if (notificationAllowed) {
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmAllowed) {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareAllowed) {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio372301_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Up navigation to the parent is offered only when the material theme is active.
        return themeHelper.isTheme(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches by view id. Play hands the activity's list to the service and starts it at the
     * list's current index, or 0 without a list. Prev and next go to the service only when it
     * plays this list; otherwise they move the local current index and redraw the rows.
     */
    @Override
    public void onClick(View v) {
        if (v == null) return;

        int id = v.getId();

        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
                intent.putExtra(EXTRA_PLAYER_TYPE, 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            if (isServicePlayingPlaylist()) {
                Intent intent = new Intent(audioService.getPrevAction(),
                        null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.moveToPrevious();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isServicePlayingPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE, starting from the persisted mode
            // rather than from the list.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step confirmed
            // with a toast.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The context menu stores the track position as the item id and the action as the group
        // id. Group ids must stay in step with onCreateTrackContextMenu: 1 ringtone, 2 notification, 3
        // alarm, 4 share, 6 track info.
        final int trackIndex = item.getItemId();
        // An item id of -1 carries no track position, so the base class handles the item.
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case 1:
                if (ringtoneAllowed) {
                    // Without write-settings access the system grant screen comes first, and
                    // onActivityResult later resumes the same request with the same track.
                    if (canWriteSettings()) {
                        setRingtoneOrSound(REQUEST_SET_RINGTONE, trackIndex);
                    } else {
                        requestWriteSettingsPermission(REQUEST_SET_RINGTONE, trackIndex);
                    }
                }
                break;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneOrSound(REQUEST_SET_NOTIFICATION, trackIndex);
                    } else {
                        requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION, trackIndex);
                    }
                }
                break;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneOrSound(REQUEST_SET_ALARM, trackIndex);
                    } else {
                        requestWriteSettingsPermission(REQUEST_SET_ALARM, trackIndex);
                    }
                }
                break;
            case 4:
                if (shareAllowed) {
                    Intent i = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String subject = buildNowPlayingText(audioItem);
                            if (subject.length() == 0) {
                                subject = getString(R.string.listening_to,
                                        ResourceUtils.getAppName(this, appNameResId));
                            }

                            i = new Intent(Intent.ACTION_SEND);
                            i.setType("text/plain");
                            i.putExtra(Intent.EXTRA_TEXT, subject);
                        } else {
                            Toast.makeText(Audio372301.this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(Audio372301.this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (i != null) {
                        startActivity(i);
                    }
                }
                break;
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        audioItem.source.isLive();
                        // pendingTrackItem must be set before showDialog, because onPrepareDialog
                        // reads it to choose which lookup to start.
                        pendingTrackItem = audioItem;
                        showDialog(DIALOG_PROGRESS);
                    }
                }
                break;
            // Downloads a remote, non-live item and plays it afterwards. A PendingIntent to
            // AudioService carries the track index, playlist id, manager prefix, title and a
            // PendingIntent for reloading the list; it goes to the bound cache service, or to a
            // DOWNLOAD start intent when the service is not bound.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (audioItem.isRemote()
                                && !audioItem.source.isLive()) {
                            // Separate request codes from RequestCodes.next keep two
                            // PendingIntents that differ only in extras from being matched to one
                            // another by the system.
                            int autoPlayCode = RequestCodes.next();
                            String name = audioItem.title;
                            Intent intent = new Intent(
                                    "com.zallerel.gheayoubi.audio.action.PLAY",
                                    null, this, AudioService.class);
                            intent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
                            intent.putExtra(EXTRA_PLAYER_TYPE, 0);
                            if (playlist != null) {
                                intent.putExtra("com.zallerel.gheayoubi.extra.PLAYLIST_ID",
                                        playlist.id);
                            }
                            intent.putExtra("com.zallerel.gheayoubi.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio372301_PlaylistManager.getActionPrefix());
                            if (name != null && !name.isEmpty()) {
                                intent.putExtra("com.zallerel.gheayoubi.extra.TITLE", name);
                            }
                            Intent loadIntent = Audio372301_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                            intent.putExtra("com.zallerel.gheayoubi.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent autoPlayIntent = PendingIntent.getService(this, autoPlayCode, intent, 0);
                            if (autoPlayIntent != null) {
                                if (cacheService != null) {
                                    cacheService.enqueueDownload(audioItem.url, false, true, autoPlayIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.zallerel.gheayoubi.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(),
                                            AudioCacheService.class);
                                    downloadIntent.putExtra(EXTRA_FROM_URI, audioItem.url);
                                    downloadIntent.putExtra(EXTRA_AUTOPLAY, true);
                                    downloadIntent.putExtra("com.zallerel.gheayoubi.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                    startService(downloadIntent);
                                }
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                // This break leaves the switch early, which skips the analytics
                                // calls; the method still returns true.
                                break;
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                }
                break;
            // Plain download of a remote, non-live item without auto-play, through the bound cache
            // service when present, otherwise through a DOWNLOAD start intent.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (audioItem.isRemote()
                                && !audioItem.source.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.url);
                            } else {
                                Intent intent = new Intent("com.zallerel.gheayoubi.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra(EXTRA_FROM_URI, audioItem.url);
                                intent.putExtra(EXTRA_AUTOPLAY, false);
                                startService(intent);
                            }
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; without it nothing happens.
            case 13:
                if (playlist != null) {
                    if (cacheService != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.url);
                        }
                    }
                }
                break;
            case 14:
            case 15:
                playTrackAt(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause from the menu applies only to the track the service is currently playing from
            // this list.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(trackIndex)) {
                    audioService.startPosition = 0;
                    audioService.setPendingStart(false);
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            // Stop from the menu has the same guard as pause: this list, and the current track
            // only.
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(trackIndex)) {
                    audioService.startPosition = 0;
                    audioService.setPendingStart(false);
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            // Resets a track's saved progress to zero. For the track playing from this list it
            // also seeks the service to 0; other tracks need the cache service. The rows redraw
            // only when something was reset.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean progressReset = false;
                    if (playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startPosition = 0;
                        audioService.setPendingStart(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUrl(trackIndex), 0);
                        }
                        progressReset = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUrl(trackIndex), 0);
                        progressReset = true;
                    }
                    if (progressReset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached copy directly through the bound cache service, or through a
            // DELETE start intent otherwise.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.delete(audioItem.url);
                        } else {
                            Intent intent = new Intent("com.zallerel.gheayoubi.AudioCache.action.DELETE",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra(EXTRA_FROM_URI, audioItem.url);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Inflates the control stub, wires the click listeners and RecyclerView, restores dialog and
     * menu state, and reads the auto-play extra. It then either starts a manager load or builds
     * the fixed list. Theme colours are applied last because they look up the views prepared
     * above.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio372301_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID makes the inflated view keep the id from its own layout instead of taking one
            // from the stub.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }
        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // A fixed size lets RecyclerView skip remeasuring itself when the adapter's contents
        // change.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = ResourceUtils.getAppNameResId(this);
        }
        // Marks that a dialog was open or a lookup was unfinished before recreation. It forces a
        // maximum age of 0 on the playlist load below.
        boolean trackInfoPending = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            trackInfoPending = showingTrackInfo;

            lastFailedUrl = savedInstanceState.getString(KEY_LAST_FAILED_URL);

            pendingTrackItem = savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            if (pendingTrackItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            if (statusText != null) {
                // The restored title is shown at once. refreshPlaybackUi keeps it until a service
                // is bound.
                setTrackTitle(statusText);
            }
            startProgressPending = savedInstanceState.getBoolean(KEY_START_PROGRESS_PENDING);
            needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_EXPANDABLE);
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        // Unless the manager is loading or expanding, an expandable list is loaded asynchronously and arrives
        // through PlaylistManagerReceiver. A fixed one is built here from the four resource
        // arrays, which must have matching lengths per track.
        if (!Audio372301_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio372301_track_types, R.array.Audio372301_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAge = (!showingTrackInfo && !trackInfoPending)
                        ? ONE_DAY_MILLISECS
                        : 0;
                loadPlaylistWithMaxAge(maxAge);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.playlistId = PLAYLIST_PATH;
                builder = builder.fromResources(this, R.array.Audio372301_track_files, R.array.Audio372301_track_titles,
                        R.array.Audio372301_track_descriptions, R.array.Audio372301_track_types);
                builder.saveMode = Playlist.PlaylistSaveMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerName = getClass().getName();
                playlist = builder.build();
                refreshAdapter();
            }
        } else {
            // While the manager is already busy, a fresh launch still works out the expandable
            // flag for the menu; a recreated activity already got both flags from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio372301_track_types, R.array.Audio372301_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expansion in progress restores the refresh spinner; a load in progress does not.
            if (Audio372301_PlaylistManager.isExpanding(this)) {
                updateRefreshMenu();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadInto(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        applyThemeColors(-1);
    }

    /**
     * Track info is built from a freshly inflated view stored in trackInfoView, and OK or back
     * clears showingTrackInfo. The progress dialog cancels a running lookup on back and removes
     * itself, so it is rebuilt the next time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;
            case DIALOG_PROGRESS:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    pendingTrackItem = null;
                                    removeDialog(DIALOG_PROGRESS);
                                }
                            }
                        });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Keeps the refresh item only when a refresh action is wanted and reapplies a deferred spinner
     * request; otherwise the item is removed and refreshMenuItem is cleared.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuShown) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressPending) {
                updateRefreshMenu();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Loads the ad into the same content layout again once the delayed ad load fires.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadInto(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running info lookup and drops the service reference. Unbinding already happened
     * in onStop.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The scroll position is saved first because refreshAdapter restores it from
            // preferences once the expanded list arrives.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            // The share text prefers what the service is playing: its title wrapped in
            // listening_to, plus the URL for a shareable item. Without a service track it
            // describes this list's current item, and as a last resort it names the app.
            case R.id.share:
                Intent i = null;
                String subject = "";

                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getTitle();
                    if (title != null
                            && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        subject = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (audioItem.isShareable()) {
                            if (subject.length() > 0) {
                                subject += " ";
                            }
                            subject += audioItem.url;
                        }
                    }
                } else if (playlist != null
                        && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrent();
                    subject = buildNowPlayingText(audioItem);
                }
                if (subject.length() == 0) {
                    subject = getString(R.string.listening_to, ResourceUtils.getAppName(this, appNameResId));
                }
                i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_TEXT, subject);
                startActivity(i);

                handled = true;
                break;
            // handled stays false for both shuffle items, so they also reach
            // super.onOptionsItemSelected after the mode is set.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Persists the scroll position and playback state every time the activity leaves the
     * foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();

        retainedInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            refreshTrackInfo();
        } else if (id == DIALOG_PROGRESS) {
            // Live streams get server metadata through MetadataFetchTask, unless that URI already
            // returned nothing. Local assets are read through a file descriptor, and everything
            // else goes through RemoteInfoTask.
            final AudioItem audioItem = pendingTrackItem;
            if (audioItem != null) {
                if (audioItem.source.isLive()) {
                    if (hasNotFailed(audioItem.url)) {
                        // pendingTrackItem stays set while the fetch runs, so the bundle can carry
                        // it across a rotation.
                        pendingTrackItem = audioItem;
                        MetadataFetchTask metadataTask = new MetadataFetchTask(new Audio372301_MetadataCallback(this, audioItem));
                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{audioItem.url});
                        return;
                    }
                    // A live URI that already failed gets no network fetch; the item is handed to
                    // Audio372301_ShowItemInfo through the handler instead.
                    handler.post(new Audio372301_ShowItemInfo(this, audioItem));
                    return;
                }
                pendingTrackItem = audioItem;
                TrackInfoListener infoListener = new Audio372301_TrackInfoCallback(this, audioItem);

                if (audioItem.isLocal()) {
                    LocalInfoTask localTask = new LocalInfoTask(infoListener);
                    trackInfoTask = localTask;
                    try {
                        String fileName = audioItem.url;
                        // Assets sit under the playlist folder when one is set: folder "tracks"
                        // and file "a.mp3" open "tracks/a.mp3", while an empty folder opens
                        // "a.mp3".
                        String folder = playlist.folder;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        // openFd opens only assets stored uncompressed. An IOException falls back
                        // to showing the item without metadata.
                        localTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(audioItem, null);
                                }
                            });
                        }
                        return;
                    }
                }
                RemoteInfoTask remoteTask = new RemoteInfoTask(infoListener);
                trackInfoTask = remoteTask;
                remoteTask.execute(new String[]{audioItem.url});
                return;
            }
            // With nothing to look up, the progress dialog is removed through a post rather than
            // during its own preparation.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_PROGRESS);
                    }
                });
            }
        }
    }

    /**
     * Each time the menu opens, it checks the submenu entries that match the persisted shuffle and
     * repeat modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int id = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem shuffleModeMenuItem = shuffleMenu.findItem(id);
                if (shuffleModeMenuItem != null) {
                    shuffleModeMenuItem.setChecked(true);
                }
            }
        }
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatMenu = repeatMenuItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id;
                switch (repeatMode) {
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case OFF:
                    default:
                        id = R.id.repeat_mode_off;
                }
                MenuItem repeatModeMenuItem = repeatMenu.findItem(id);
                if (repeatModeMenuItem != null) {
                    repeatModeMenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the sound type set by setRingtoneOrSound. A grant sets the pending
     * track's sound; a denial or an empty result, as when the request is interrupted, does
     * nothing. Any result clears the pending values.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_SET_RINGTONE:
            {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
            } break;
            case REQUEST_SET_NOTIFICATION:
            {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
            } break;
            case REQUEST_SET_ALARM:
            {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
            } break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingPermissionRequest = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * For an expandable list, returning to the activity repeats what the manager last finished: an
     * EXPANDED status expands again, and a SAVED status reloads with a one-day maximum age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio372301_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistWithMaxAge(ONE_DAY_MILLISECS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves everything onCreate reads back. The dialog's live scroll position is captured only
     * while the dialog is up; otherwise the key is absent and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable(KEY_GETTING_TRACK_INFO, pendingTrackItem);
        }
        outState.putString(KEY_LAST_FAILED_URL, lastFailedUrl);
        outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(KEY_START_PROGRESS_PENDING, startProgressPending);
        outState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(KEY_PLAYLIST_EXPANDABLE, playlistExpandable);
        outState.putString(KEY_STATUS_TEXT, statusText);
    }

    /**
     * Binds the audio service once per start cycle, binds the cache service, and registers the
     * three local receivers if they are not registered yet, then refreshes the controls. onStop
     * undoes each of these, and the null and flag checks keep a repeated onStart from binding or
     * registering twice.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound) {
            if (!serviceBinding) {
                serviceBinding = true;
                Intent audioServiceIntent = new Intent("com.zallerel.gheayoubi.audio.action.START",
                        null, this, AudioService.class);
                audioServiceIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
                // BIND_AUTO_CREATE creates the service if needed; onServiceConnected finishes the
                // setup once the binder arrives.
                bindService(audioServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        }
        if (!cacheServiceBound) {
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter audioServiceFilter = new IntentFilter(ACTION_STATE_CHANGED);
            audioServiceFilter.addAction(ACTION_NOW_PLAYING_TEXT_CHANGED);
            audioServiceFilter.addAction(ACTION_POSITION_CHANGED);
            audioServiceFilter.addAction(ACTION_TRACK_CHANGED);
            audioServiceFilter.addAction(ACTION_ERROR);
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver,
                        audioServiceFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter setRingtoneFilter = new IntentFilter(ACTION_RINGTONE_SET);
            setRingtoneFilter.addAction(ACTION_RINGTONE_ERROR);
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver,
                        setRingtoneFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter playlistManagerFilter = new IntentFilter(ACTION_PLAYLIST_LOADED);
            playlistManagerFilter.addAction(ACTION_PLAYLIST_NOT_LOADED);
            playlistManagerFilter.addAction(ACTION_PLAYLIST_SAVED);
            playlistManagerFilter.addAction(ACTION_PLAYLIST_EXPANDED);
            playlistManagerFilter.addAction(ACTION_PLAYLIST_ERROR);
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver,
                        playlistManagerFilter);
            }
        }
        refreshPlaybackUi();
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding, stops the cache
     * sync, unbinds both services, unregisters the receivers and drops cached views. Clearing
     * serviceBinding lets the next onStart bind again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio372301_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropping the cached views makes the next start look them up again; refreshPlaybackUi
        // re-reads the seek bar in any case.
        trackTitleView = null;
        seekBar = null;

        stopRefreshSpinner();
    }

    /**
     * Colours the controls bar with the swatch background when one is given, -1 meaning none. It
     * then re-themes the controls with the body text colour, where -1 falls back to the toolbar
     * theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int bodyTextColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(bodyTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Walks the playlist in the background. Each downloaded item's cache entry is reconciled with
     * the cache settings and with whether its file still exists, and when this list is in the
     * service the playing item is marked PLAYING, STREAMING or PAUSED. It returns whether anything
     * changed, and onPostExecute redraws the rows only then.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;
            if (playlist != null
                    && cacheService != null) {
                boolean autoCache = CacheSettings.isCacheEnabled();
                boolean queueDownloads = CacheSettings.isQueueEnabled();
                // With no bound service, only the downloaded and keep flags are reconciled.
                // Playback states are left alone because nothing is known about what is playing.
                if (audioService != null) {
                    boolean playlistInService = playlist.isSameAs(audioService.getPlaylist());
                    // When another list is in the service, each track is compared against
                    // AudioItem.empty().
                    AudioItem currentItem = playlistInService
                            ? audioService.getCurrentItem()
                            : AudioItem.empty();
                    int numTracks = playlist.size();
                    // isCancelled is checked for each track, so the cancel in onStop ends the walk
                    // early.
                    for (int i = 0; i < numTracks
                            && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.url;
                            boolean itemIsPlaying = item.isSameAs(currentItem);

                            if (cacheService.isDownloaded(uri)) {
                                CacheItem cacheItem;
                                CacheItem.CacheState status;

                                cacheItem = cacheService.getItem(uri);
                                // A kept entry stays kept only while caching is enabled
                                // and its file still exists under the cache path. Otherwise it is
                                // marked not downloaded.
                                if (cacheItem.keep) {
                                    // Kept entries are re-marked as not downloaded when caching is
                                    // off, the file name is empty, or the file is missing under
                                    // the cache path.
                                    if (!autoCache || cacheService == null || cacheItem.file == null
                                            || cacheItem.file.length() <= 0
                                            || !new File(cacheService.getPath(cacheItem.file)).exists()) {
                                        cacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (autoCache && cacheService != null && cacheItem.file != null
                                            && cacheItem.file.length() > 0
                                            && new File(cacheService.getPath(cacheItem.file)).exists()) {
                                        cacheService.setDownloaded(uri, true);
                                    } else {
                                        cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                // status is read from cacheItem as fetched above. A QUEUED remote,
                                // non-live item resumes downloading when queueing is enabled, and
                                // a PLAYING or STREAMING entry that is not the service's current
                                // item becomes STOPPED.
                                status = cacheItem.state;
                                if (queueDownloads &&
                                        status == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote()
                                            && !item.source.isLive()) {
                                        cacheService.download(item.url);
                                    }
                                } else if (status == CacheItem.CacheState.PLAYING
                                        || status == CacheItem.CacheState.STREAMING) {
                                    if (!playlistInService || !itemIsPlaying) {
                                        cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The playing item's entry follows the service: STREAMING or PLAYING
                            // while it plays, PAUSED while paused, and unchanged otherwise.
                            if (playlistInService) {
                                if (itemIsPlaying) {
                                    if (audioService.isPlaying()) {
                                        if (audioService.isStreaming()) {
                                            cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        } else {
                                            cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        }
                                        changed = true;
                                    } else if (audioService.isPaused()) {
                                        cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound service, playback states are left untouched and only the
                    // kept and DOWNLOADED checks run.
                    int numTracks = playlist.size();
                    for (int i = 0; i < numTracks
                            && !isCancelled(); i++) {
                        AudioItem track = playlist.getItem(i);
                        if (track != null) {
                            String uri = track.url;
                            if (cacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = cacheService.getItem(uri);
                                // Here a kept entry whose file is still valid, and any entry
                                // in a state other than kept or DOWNLOADED, skips the changed
                                // flag through continue.
                                if (cacheItem.keep) {
                                    if (!autoCache || cacheService == null || cacheItem.file == null
                                            || cacheItem.file.length() <= 0
                                            || !new File(cacheService.getPath(cacheItem.file)).exists()) {
                                        cacheService.setDownloaded(uri, false);
                                    } else {
                                        continue;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (autoCache && cacheService != null && cacheItem.file != null
                                            && cacheItem.file.length() > 0
                                            && new File(cacheService.getPath(cacheItem.file)).exists()) {
                                        cacheService.setDownloaded(uri, true);
                                    } else {
                                        cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    continue;
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // The Boolean carries the changed flag to onPostExecute.
            return new Boolean(changed);
        }

        @Override
        protected void onPostExecute(Object result) {
            boolean changed = ((Boolean) result).booleanValue();
            // A task cancelled before its result arrives leaves the views alone.
            if (!isCancelled()) {
                if (changed && recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_RINGTONE_SET.equals(action)) {
                return;
            }
            if (ACTION_RINGTONE_ERROR.equals(action)) {
                return;
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Ignores every broadcast unless the service plays this activity's list. Otherwise it maps
     * state changes, position ticks, now-playing text and errors onto the controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isServicePlayingPlaylist()) {
                return;
            }
            if (ACTION_STATE_CHANGED.equals(action)) {
                String state = intent.getStringExtra("com.zallerel.gheayoubi.extra.STATE");
                intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
                switch (AudioService.State.valueOf(state)) {
                    // Stopped resets the bar and time and hides the pause button. A real title is
                    // blanked, while the no-track text stays.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);

                        stopBlinking();

                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Preparing shows the service's title and the pause button before any position
                    // exists, so the time reads 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTitle());
                        }
                        updatePlayPauseButtons(true);

                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);

                        stopBlinking();
                        break;
                    // Paused starts the blinker, so the frozen time flashes until play, stop or a
                    // refresh stops it.
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                }
                // The rows redraw after every state change so the adapter can show the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if (ACTION_POSITION_CHANGED.equals(action)) {
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.zallerel.gheayoubi.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormat.format(pos));
                }
            } else if (ACTION_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
                String caption = intent.getStringExtra("com.zallerel.gheayoubi.extra.NOW_PLAYING_TEXT");
                // An empty caption becomes the no-track text. A caption that arrives while the
                // service is stopped and a real title is shown is blanked instead.
                if (caption == null
                        || caption.length() == 0) {
                    caption = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getState() == AudioService.State.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                    caption = "";
                }
                setTrackTitle(caption);
            } else if (ACTION_TRACK_CHANGED.equals(action)) {
            } else if (ACTION_ERROR.equals(action)) {
                String message = intent.getStringExtra("com.zallerel.gheayoubi.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Takes a loaded or expanded list from the manager's static getCurrentPlaylist, applies the
     * persisted modes, reconciles it with the service and shows it. A NOT_LOADED result falls back
     * to expanding, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_PLAYLIST_LOADED.equals(action)) {
                // Computed before the list is replaced. The service counts as playing our list
                // when it has no list, or when its list isSameAs the old one, and in that case it
                // receives the new object too.
                boolean playingPlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio372301_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // A freshly loaded list is saved straight back. An expanded list is not saved
                    // here, because expandPlaylist asks the manager to save after expanding.
                    savePlaylist();
                    if (playingPlaylist) {
                        audioService.setPlaylist(playlist);

                        audioService.startPosition = 0;
                    }
                    refreshPlaybackUi();
                    // A service paused on this list restarts the blinking time, as
                    // onServiceConnected does.
                    if (audioService != null && isServicePlayingPlaylist()
                            && audioService.getState() == AudioService.State.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if (ACTION_PLAYLIST_NOT_LOADED.equals(action)) {
                expandPlaylist();
            } else if (ACTION_PLAYLIST_EXPANDED.equals(action)) {
                boolean playingPlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio372301_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (playingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshSpinner();
            } else if (ACTION_PLAYLIST_SAVED.equals(action)) {
            } else if (ACTION_PLAYLIST_ERROR.equals(action)) {
                String statusName = intent.getStringExtra("com.zallerel.gheayoubi.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                    }
                }
            }
        }
    }
}
