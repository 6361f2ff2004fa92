/*
 * Robolectric tests that drive AudioCacheService through started intents and direct calls, then
 * check its local broadcasts, the files it writes and the state it keeps. The recorder logs every
 * listed broadcast into events and, at progress and completion broadcasts, samples the
 * notification and the foreground state. seen, last and statuses search that log, and Host.until
 * waits until a condition holds. Each test starts from a booted host with the static maps under
 * its file names cleared. tearDown unregisters the recorder and closes any screen a test opened.
 * Remote tracks come from a local server on port 8642.
 */
package com.zallerel.gheayoubi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The download cache: AudioCacheService with its downloader, loader, saver and updater, and the screens' cache joins. */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    /**
     * This prefix starts every action and extra name the service uses, and the helpers build full
     * names from it.
     */
    private static final String X = "com.zallerel.gheayoubi.";
    /**
     * URL2 is a second served file, used where two distinct entries are needed.
     */
    private static final String URL = "http://localhost:8642/audio/remote_song.wav";
    private static final String URL2 = "http://localhost:8642/audio/list_a1.wav";

    /**
     * Every recorded broadcast, in arrival order. Tests clear it so later checks see only what
     * follows a step.
     */
    private final List<Intent> events = new ArrayList<>();
    /**
     * One entry per PROGRESS broadcast, as "current/max", or null when no download notification
     * was up.
     */
    private final List<String> shownProgress = new ArrayList<>();
    /**
     * One entry per DOWNLOADED broadcast: whether the service was still in the foreground.
     */
    private final List<Boolean> foregroundAtDownloaded = new ArrayList<>();
    private AudioCacheService cache;
    private ActivityController<? extends Activity> screen;

    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Registered after the service's receivers, so this sees each broadcast after the service handled it.
            events.add(intent);
            // The notification is read at the moment of the broadcast, so each sample shows what
            // was displayed for that step.
            if (intent.getAction().endsWith("FileDownloader.broadcast.PROGRESS")) {
                Notification n = shadowOf(notifications()).getNotification(R.id.audio_download_notification);
                shownProgress.add(n == null ? null : n.extras.getInt(Notification.EXTRA_PROGRESS) + "/" + n.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
            }
            if (intent.getAction().endsWith("FileDownloader.broadcast.DOWNLOADED")) {
                foregroundAtDownloaded.add(!shadowOf(cache).isForegroundStopped());
            }
        }
    };

    @Before
    public void setUp() {
        Host.boot();
        cache = Host.service(AudioCacheService.class);
        // The registry of maps is static: drop what earlier tests left under the names used here.
        for (String name : Arrays.asList("audio_cache.dat", "Audio372241_cache.dat", "a.dat", "b.dat", "old.dat", "first.dat", "second.dat")) {
            AudioCacheService.putCache(name, null);
        }
        IntentFilter filter = new IntentFilter();
        for (String a : Arrays.asList("AudioCache.broadcast.DOWNLOADED", "AudioCache.broadcast.ALREADY_IN_CACHE", "AudioCache.broadcast.STATUS_CHANGE",
                "AudioCache.broadcast.DELETED", "AudioCache.broadcast.ERROR", "AudioCache.broadcast.LOADED", "AudioCache.broadcast.SAVED",
                "FileDownloader.broadcast.DOWNLOADING", "FileDownloader.broadcast.PROGRESS", "FileDownloader.broadcast.DOWNLOADED",
                "FileDownloader.broadcast.CANCELLED", "FileDownloader.broadcast.ERROR", "AudioCacheUpdater.broadcast.SAVED", "AudioCacheLoader.broadcast.FILE_NOT_FOUND")) {
            filter.addAction(X + a);
        }
        // A broadcast with CATEGORY_DEFAULT matches only if the filter lists it, because every
        // category of an intent must be in the filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(Host.app()).registerReceiver(recorder, filter);
        // Any data source reports 1000 ms with no preparation delay, so players in these tests can
        // prepare any URL.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(Host.app()).unregisterReceiver(recorder);
        if (screen != null) {
            // Takes the screen through the rest of its lifecycle so it does not outlive the test.
            screen.pause().stop().destroy();
        }
    }

    private static NotificationManager notifications() {
        return (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Starts AudioCacheService with one of its actions, as the screens do when it is not bound. */
    private static void start(String action, String... extras) {
        // Extras come in name-value pairs. start("DOWNLOAD", "FROM_URI", URL) sends action
        // X+"AudioCache.action.DOWNLOAD" with extra X+"extra.FROM_URI" set to URL. An odd count
        // throws on the last name.
        Intent intent = new Intent(X + "AudioCache.action." + action, null, Host.app(), AudioCacheService.class);
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(X + "extra." + extras[i], extras[i + 1]);
        }
        Host.app().startService(intent);
    }

    private boolean seen(String action) {
        return last(action) != null;
    }

    /** Waits until the cache file is there and whole (the saver writes it in place), and reads it. */
    private static AudioCacheMap readWhenWritten(String name) {
        AudioCacheMap[] map = new AudioCacheMap[1];
        // Each IOException, from a missing or partly written file, counts as not ready yet and is
        // retried.
        Host.until(() -> {
            try {
                map[0] = AudioCacheMap.read(Host.app().getFileStreamPath(name));
                return true;
            } catch (IOException e) {
                return false;
            }
        });
        return map[0];
    }

    private Intent last(String action) {
        // Scans from the end so the newest matching broadcast wins.
        for (int i = events.size() - 1; i >= 0; i--) {
            if (events.get(i).getAction().equals(X + action)) {
                return events.get(i);
            }
        }
        return null;
    }

    private List<String> statuses(String url) {
        List<String> list = new ArrayList<>();
        for (Intent e : events) {
            // Only status changes for this file count. They stay in the order sent, and repeats
            // are kept.
            if (e.getAction().endsWith("STATUS_CHANGE") && url.equals(e.getStringExtra(X + "extra.FILE"))) {
                list.add(e.getStringExtra(X + "extra.STATUS"));
            }
        }
        return list;
    }

    private void download(String url) {
        start("DOWNLOAD", "FROM_URI", url);
        // Ends at the first cache DOWNLOADED or ERROR in events, so a caller must clear events
        // when an earlier download left one behind.
        Host.until(() -> seen("AudioCache.broadcast.DOWNLOADED") || seen("AudioCache.broadcast.ERROR"));
    }

    private void select(String name) {
        cache.select(name);
        // A missing file is expected to end in ERROR and an existing one in LOADED. Clearing
        // events afterwards leaves only newer broadcasts.
        Host.until(() -> !Host.app().getFileStreamPath(name).exists() ? seen("AudioCache.broadcast.ERROR") : seen("AudioCache.broadcast.LOADED"));
        events.clear();
    }

    private Audio372241 open() {
        ActivityController<Audio372241> controller = Robolectric.buildActivity(Audio372241.class).setup();
        screen = controller;
        // Connected: the shared cache is selected, and the screen's old cache file (missing) was tried for a merge.
        Host.until(() -> ScreensTest.rows(screen.get()).size() > 0 && AudioCacheService.getCache("audio_cache.dat") != null
                && seen("AudioCacheLoader.broadcast.FILE_NOT_FOUND")
                && "Audio372241_cache.dat".equals(last("AudioCacheLoader.broadcast.FILE_NOT_FOUND").getStringExtra(X + "extra.FILENAME")));
        // Everything from opening and connecting is dropped, so each test sees only its own
        // actions.
        events.clear();
        return controller.get();
    }

    private static void context(Audio372241 activity, int group, int position) {
        // The item's id carries the row position and its group id the action. It goes straight to
        // onContextItemSelected, with no menu shown.
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
    }

    @Test
    public void downloadIsQueuedShownWithProgressSavedToTheCacheDirectoryAndRecorded() throws Exception {
        download(URL);
        // The LinkedHashSet drops repeats but keeps first-seen order. For example, QUEUED,
        // DOWNLOADING, DOWNLOADING, DOWNLOADED becomes the three asserted values.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), new ArrayList<>(new LinkedHashSet<>(statuses(URL))));
        byte[] served = Files.readAllBytes(new File("stubs/localserver/files/audio/remote_song.wav").toPath());
        // The final progress sample must read size/size for the served file.
        assertEquals(served.length + "/" + served.length, shownProgress.get(shownProgress.size() - 1));
        File file = new File(cache.getPath(URL));
        // Cached files go into an audio folder under the app's cache directory.
        assertEquals(new File(Host.app().getCacheDir(), "audio"), file.getParentFile());
        assertTrue(Arrays.equals(served, Files.readAllBytes(file.toPath())));
        assertTrue(cache.isCached(URL));
        assertEquals(file.getPath(), last("AudioCache.broadcast.DOWNLOADED").getStringExtra(X + "extra.TO_PATH"));
    }

    @Test
    public void aCachedTrackIsAnsweredWithoutADownload() {
        download(URL);
        events.clear();
        start("DOWNLOAD", "FROM_URI", URL);
        Host.until(() -> seen("AudioCache.broadcast.ALREADY_IN_CACHE"));
        assertEquals(cache.getPath(URL), last("AudioCache.broadcast.ALREADY_IN_CACHE").getStringExtra(X + "extra.TO_PATH"));
        // No downloader broadcast appeared, so the file came from the cache.
        assertFalse(seen("FileDownloader.broadcast.DOWNLOADING") || seen("FileDownloader.broadcast.DOWNLOADED"));
        assertEquals(CacheItem.CacheState.READY, cache.getItem(URL).state);
    }

    @Test
    public void cachingOffRefusesADownload() {
        // commit writes synchronously, so the setting is in place before the start.
        PreferenceManager.getDefaultSharedPreferences(Host.app()).edit().putBoolean("audio_cache_enabled", false).commit();
        start("DOWNLOAD", "FROM_URI", URL);
        Host.pump();
        assertFalse(cache.isDownloaded(URL));
        assertFalse(cache.download(URL));
        assertNull(shadowOf(Host.app()).peekNextStartedService());
    }

    @Test
    public void downloadAndPlayPlaysTheTrackOnceDownloaded() {
        Audio372241 activity = open();
        // Group 11 on row 2. The test then waits for playback and checks that this row's URL was
        // both cached and playing.
        context(activity, 11, 2);
        AudioService player = Host.service(AudioService.class);
        Host.until(() -> player.isPlaying());
        assertTrue(cache.isCached(URL));
        assertEquals(URL, player.getCurrentItem().url);
    }

    @Test
    public void contextGroupsActOnTheCacheAndThePlayer() {
        Audio372241 activity = open();
        AudioService player = Host.service(AudioService.class);
        // The screen's list is the service's: its remote track points at a file that never ends, so the cancel lands mid-download.
        AudioItem track = player.getPlaylist().getItem(2);
        track.url = "http://localhost:8642/live";
        // Group 12 and then group 13 on the same row. The CANCELLED broadcast and state show a
        // download started and was stopped.
        context(activity, 12, 2);
        context(activity, 13, 2);
        Host.until(() -> seen("FileDownloader.broadcast.CANCELLED"));
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getItem(track.url).state);
        // The row goes back to the finite file so the next download completes.
        track.url = URL;
        context(activity, 12, 2);
        Host.until(() -> cache.isCached(URL));
        cache.setProgress(URL, 500);
        // After group 18 the stored progress must be 0 again, not the 500 set just before.
        context(activity, 18, 2);
        assertEquals(0, cache.getItem(URL).progress);
        File file = new File(cache.getPath(URL));
        // Group 19 must remove the cached file. The wait covers an asynchronous delete.
        context(activity, 19, 2);
        Host.until(() -> !file.exists());
        // Groups 14 to 17 on row 0 are checked only through the player: playing, paused, playing,
        // then stopped.
        context(activity, 14, 0);
        Host.until(() -> player.isPlaying());
        context(activity, 16, 0);
        Host.until(() -> player.isPaused());
        context(activity, 15, 0);
        Host.until(() -> player.isPlaying());
        context(activity, 17, 0);
        Host.until(() -> player.getState() == AudioService.State.Stopped);
    }

    @Test
    public void deleteRemovesTheFileAndResetsTheEntry() {
        download(URL);
        File file = new File(cache.getPath(URL));
        start("DELETE", "FROM_URI", URL);
        Host.until(() -> seen("AudioCache.broadcast.DELETED"));
        assertFalse(file.exists());
        assertFalse(cache.isCached(URL));
        assertEquals(CacheItem.CacheState.READY, cache.getItem(URL).state);
    }

    @Test
    public void saveCacheAndLoadCacheWriteAndReadTheMap() throws Exception {
        cache.setProgress(URL, 1234);
        start("SAVE_CACHE", "FILENAME", "a.dat");
        Host.until(() -> seen("AudioCache.broadcast.SAVED"));
        assertEquals(1234, AudioCacheMap.read(Host.app().getFileStreamPath("a.dat")).getItem(URL).progress);
        // Changing the map and dropping the registry entry shows that LOAD_CACHE reads the file:
        // 1234 comes back, not 5.
        cache.setProgress(URL, 5);
        AudioCacheService.putCache("a.dat", null);
        start("LOAD_CACHE", "FILENAME", "a.dat");
        Host.until(() -> AudioCacheService.getCache("a.dat") != null);
        assertEquals(1234, AudioCacheService.getCache("a.dat").getItem(URL).progress);
    }

    @Test
    public void selectSwitchesFilesAndMergeAndDeleteFoldsAnOldFileIn() throws Exception {
        // Maps written straight to disk: b.dat holds a STOPPED entry for URL2, and old.dat a
        // progress of 77 for another URL.
        AudioCacheMap onDisk = new AudioCacheMap(null);
        onDisk.setStatus(URL2, CacheItem.CacheState.STOPPED);
        onDisk.write(Host.app().getFileStreamPath("b.dat"));
        AudioCacheMap old = new AudioCacheMap(null);
        old.setProgress("http://old/track.wav", 77);
        old.write(Host.app().getFileStreamPath("old.dat"));
        select("a.dat");
        // Set while a.dat is current. After switching to b.dat the entry must be in the saved
        // a.dat and not in the current map.
        cache.setStatus(URL, CacheItem.CacheState.STOPPED);
        select("b.dat");
        assertEquals(CacheItem.CacheState.STOPPED, cache.getItem(URL2).state);
        assertFalse(cache.isDownloaded(URL));
        assertTrue(readWhenWritten("a.dat").isDownloaded(URL));
        // Folding old.dat in must add its entry, keep b.dat's, delete the file and leave no
        // registry entry under its name.
        cache.mergeAndDelete("old.dat");
        Host.until(() -> seen("AudioCache.broadcast.LOADED") && !Host.app().getFileStreamPath("old.dat").exists());
        assertEquals(77, cache.getItem("http://old/track.wav").progress);
        assertEquals(CacheItem.CacheState.STOPPED, cache.getItem(URL2).state);
        assertNull(AudioCacheService.getCache("old.dat"));
    }

    @Test
    public void aDownloadFinishedForAnotherCacheIsRecordedThereByTheUpdater() throws Exception {
        select("first.dat");
        // The download starts while first.dat is current and finishes after second.dat is
        // selected. The updater must record it in first.dat, both in memory and on disk.
        cache.download(URL);
        cache.select("second.dat");
        Host.until(() -> seen("AudioCacheUpdater.broadcast.SAVED"));
        assertFalse(cache.isDownloaded(URL));
        assertTrue(AudioCacheService.getCache("first.dat").isCached(URL));
        AudioCacheMap first = AudioCacheMap.read(Host.app().getFileStreamPath("first.dat"));
        assertTrue(first.isCached(URL));
        assertTrue(new File(first.getPath(URL)).exists());
    }

    @Test
    public void cacheSyncClearsGoneFilesAndMarksThePlayingItem() {
        Audio372241 activity = open();
        // The first asset of the screen's track list. Playing it lets the test check the PLAYING
        // mark.
        String asset = activity.getResources().getStringArray(R.array.Audio372241_track_files)[0];
        download(URL);
        activity.onTrackSelected(0);
        Host.until(() -> Host.service(AudioService.class).isPlaying());
        // The cached file is deleted without telling the service, and the screen's return must
        // drop the entry.
        assertTrue(new File(cache.getPath(URL)).delete());
        screen.pause().stop().restart().resume();
        Host.until(() -> !cache.isCached(URL) && cache.getItem(asset).state == CacheItem.CacheState.PLAYING);
    }

    @Test
    public void audio372301BindsTheCacheAndSyncsItsListOnceConnected() {
        screen = Robolectric.buildActivity(Audio372301.class).setup();
        Audio372301 activity = (Audio372301) screen.get();
        Host.until(() -> ScreensTest.rows(activity).size() > 0 && !Audio372301_PlaylistManager.isLoadingOrExpanding(activity)
                && AudioCacheService.getCache("audio_cache.dat") != null);
        // URL2 is marked downloaded with no file behind it. The wait after the restart expects the
        // sync to clear its keep flag.
        cache.setDownloaded(URL2, true);
        screen.pause().stop().restart().resume();
        Host.until(() -> !cache.getItem(URL2).keep);
    }

    @Test
    public void theForegroundEndsWithTheLastPendingDownloadAndOnlyADownloadStartsIt() throws Exception {
        select("a.dat");
        cache.download(URL);
        cache.download(URL2);
        // Two queued downloads. The first DOWNLOADED finds the service in the foreground, and the
        // last pending one finds it stopped.
        Host.until(() -> foregroundAtDownloaded.size() == 2);
        assertEquals(Arrays.asList(true, false), foregroundAtDownloaded);
        AudioCacheMap saved = readWhenWritten("a.dat");
        assertTrue(saved.isCached(URL) && saved.isCached(URL2));
        // Asking again for a cached URL returns true without entering the foreground or showing
        // the notification.
        assertTrue(cache.download(URL));
        assertTrue(shadowOf(cache).isForegroundStopped());
        assertNull(shadowOf(notifications()).getNotification(R.id.audio_download_notification));
    }

    @Test
    public void mergeKeepsTheOtherMapsEntryButAFileOnlyThisMapHoldsAndDeletesAReplacedFile() throws Exception {
        // mine has two downloaded entries. other marks URL paused, points URL2 at another file and
        // adds a third URL.
        AudioCacheMap mine = new AudioCacheMap(null);
        File replaced = new File(mine.getDirectory(), "replaced.wav");
        replaced.getParentFile().mkdirs();
        assertTrue(replaced.createNewFile());
        mine.setPath(URL, "kept.wav");
        mine.setDownloaded(URL, true);
        mine.setPath(URL2, "replaced.wav");
        mine.setDownloaded(URL2, true);
        AudioCacheMap other = new AudioCacheMap(null);
        other.setStatus(URL, CacheItem.CacheState.PAUSED);
        other.setPath(URL2, "theirs.wav");
        other.setDownloaded(URL2, true);
        other.setProgress("http://other/x.wav", 9);
        mine.merge(other);
        assertTrue(mine.isCached(URL));
        // URL keeps its file from mine but takes other's status.
        assertEquals(CacheItem.CacheState.PAUSED, mine.getStatus(URL));
        // For URL2 other's file wins. The file it replaced must be deleted, which the wait below
        // allows to happen asynchronously.
        assertEquals("theirs.wav", mine.getItem(URL2).file);
        assertEquals(9, mine.getItem("http://other/x.wav").progress);
        Host.until(() -> !replaced.exists());
    }

    @Test
    public void aFailedOrUnacceptableDownloadEndsInErrorWithNoFile() {
        // A path the server lacks and the server's 7.html page. Each must end in ERROR.
        for (String url : Arrays.asList("http://localhost:8642/audio/missing.wav", "http://localhost:8642/7.html")) {
            events.clear();
            download(url);
            assertEquals(CacheItem.CacheState.ERROR, cache.getItem(url).state);
            assertNotNull(last("AudioCache.broadcast.ERROR"));
            // Neither the final file nor a .part file may remain.
            assertFalse(new File(cache.getPath(url)).exists() || new File(cache.getPath(url) + ".part").exists());
            assertTrue(shadowOf(cache).isForegroundStopped());
        }
    }

    @Test
    public void aMissingCacheFileIsAnErrorForSelectAndIsRememberedByMergeAndDelete() {
        // a.dat does not exist at this point, so select is expected to report ERROR.
        cache.select("a.dat");
        Host.until(() -> seen("AudioCache.broadcast.ERROR"));
        events.clear();
        cache.mergeAndDelete("old.dat");
        Host.until(() -> seen("AudioCacheLoader.broadcast.FILE_NOT_FOUND"));
        assertFalse(seen("AudioCache.broadcast.LOADED") || seen("AudioCache.broadcast.ERROR"));
        // A second mergeAndDelete of the same missing file must start no service, because the
        // first miss is remembered.
        cache.mergeAndDelete("old.dat");
        assertNull(shadowOf(Host.app()).peekNextStartedService());
    }
}
