/*
 * Drives three playlist manager services under Robolectric by starting them with the LOAD, EXPAND,
 * SAVE and CANCEL intents a screen would send, then asserting on the local broadcasts they return.
 * Each Manager record holds a service class, its name and file, its four resource arrays, the
 * titles expansion should give, and lambdas over that manager's static current-playlist and status
 * accessors, so every test runs the same checks over MANAGERS. The send helper empties heard,
 * starts the service, pumps through Host and returns a copy, so each assertion sees only that
 * request's broadcasts. setUp registers the receiver before any send, and tearDown removes it.
 */
package com.zallerel.gheayoubi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The three playlist managers, each started with the intents its screen sends, and the
 * Playlist loader and expander they run through (those shared rules are tested once).
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagersTest {
    /**
     * Extra keys carry no manager name, so one prefix serves all three, while action strings embed
     * the name; the receiver also reads STATUS under this prefix.
     */
    private static final String EXTRA = "com.zallerel.gheayoubi.PlaylistManager.extra.";
    /**
     * Used as the load age limit; tests age files by this plus 3600000 ms, one hour, to land just
     * past it.
     */
    private static final long ONE_DAY = 86400000L;

    /** One manager: its class, its screen's name (action prefix and file), its arrays, and what expanding them gives. */
    private static final class Manager {
        final Class<? extends Service> type;
        final String name;
        final int[] arrays;
        final List<String> expandedTitles;
        /**
         * These wrap static methods, so tests reach each manager's shared current list and status
         * without holding a service instance.
         */
        final Supplier<Playlist> current;
        final Consumer<Playlist> setCurrent;
        final Function<ContextWrapper, PlaylistStatus> status;

        Manager(Class<? extends Service> type, String name, int[] arrays, List<String> expandedTitles,
                Supplier<Playlist> current, Consumer<Playlist> setCurrent, Function<ContextWrapper, PlaylistStatus> status) {
            this.type = type;
            this.name = name;
            this.arrays = arrays;
            this.expandedTitles = expandedTitles;
            this.current = current;
            this.setCurrent = setCurrent;
            this.status = status;
        }

        /**
         * The same name is the FILENAME extra and the path under getFilesDir that age, delete and
         * exists checks touch.
         */
        String file() {
            return name + "_playlist.json";
        }

        /**
         * The explicit component makes startService reach the manager class whatever the action
         * says; tests needing another class replace it with setClass.
         */
        Intent intent(String action) {
            return new Intent("com.zallerel.gheayoubi." + name + ".PlaylistManager.action." + action, null, Host.app(), type);
        }
    }

    /**
     * The fourth expected title is the entry the first test checks for a LIVE source.
     */
    private static final Manager AUDIO372241 = new Manager(Audio372241_PlaylistManager.class, "Audio372241",
            new int[] {R.array.Audio372241_track_files, R.array.Audio372241_track_titles,
                R.array.Audio372241_track_descriptions, R.array.Audio372241_track_types},
            List.of("Tone A (440 Hz)", "Tone E (660 Hz)", "Remote Song", "Live Station"),
            Audio372241_PlaylistManager::getCurrentPlaylist, Audio372241_PlaylistManager::setCurrentPlaylist,
            Audio372241_PlaylistManager::getStatus);
    /**
     * Expansion here yields one asset tone followed by two entries fetched from a remote list,
     * whose sources the first test checks.
     */
    private static final Manager AUDIO372301 = new Manager(Audio372301_PlaylistManager.class, "Audio372301",
            new int[] {R.array.Audio372301_track_files, R.array.Audio372301_track_titles,
                R.array.Audio372301_track_descriptions, R.array.Audio372301_track_types},
            List.of("Tone A (880 Hz)", "List A - First Tone", "List A - Second Tone"),
            Audio372301_PlaylistManager::getCurrentPlaylist, Audio372301_PlaylistManager::setCurrentPlaylist,
            Audio372301_PlaylistManager::getStatus);
    private static final Manager AUDIO372340 = new Manager(Audio372340_PlaylistManager.class, "Audio372340",
            new int[] {R.array.Audio372340_track_files, R.array.Audio372340_track_titles,
                R.array.Audio372340_track_descriptions, R.array.Audio372340_track_types},
            List.of("List B - First Tone", "List B - Second Tone", "Remote Song"),
            Audio372340_PlaylistManager::getCurrentPlaylist, Audio372340_PlaylistManager::setCurrentPlaylist,
            Audio372340_PlaylistManager::getStatus);
    private static final Manager[] MANAGERS = {AUDIO372241, AUDIO372301, AUDIO372340};

    /** Audio372340's manager reading its track arrays (ids 0 to 3) from ARRAYS instead of the app's resources. */
    public static class ArraysManager extends Audio372340_PlaylistManager {
        /**
         * Static because the framework, not the test, constructs the service; each test sets it
         * before starting, and resource ids 0 to 3 index it directly.
         */
        static String[][] arrays;

        @Override
        public Resources getResources() {
            // Built from the real assets, metrics and configuration so only getStringArray differs
            // from the app's resources.
            Resources real = super.getResources();
            return new Resources(real.getAssets(), real.getDisplayMetrics(), real.getConfiguration()) {
                @Override
                public String[] getStringArray(int id) {
                    // An id outside the array's bounds throws rather than falling back to the real
                    // resources.
                    return arrays[id];
                }
            };
        }
    }

    /**
     * Entries are the broadcast action's suffix, plus ":" and the STATUS extra when one is
     * present.
     */
    private final List<String> heard = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String status = intent.getStringExtra(EXTRA + "STATUS");
            // The greedy pattern drops everything through ".broadcast.", so an ERROR action with
            // STATUS ERROR_LOADING is recorded as "ERROR:ERROR_LOADING".
            heard.add(intent.getAction().replaceAll(".*\\.broadcast\\.", "") + (status == null ? "" : ":" + status));
        }
    };

    @Before
    public void setUp() {
        Host.boot();
        IntentFilter filter = new IntentFilter();
        // One filter takes all fifteen actions, so a broadcast from an unexpected manager is also
        // heard and breaks the exact-list assertions.
        for (String name : new String[] {"Audio372241", "Audio372301", "Audio372340"}) {
            for (String action : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
                filter.addAction("com.zallerel.gheayoubi." + name + ".PlaylistManager.broadcast." + action);
            }
        }
        // An intent matches a filter only if the filter holds all of the intent's categories, so
        // broadcasts carrying the default category are still delivered.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(Host.app()).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(Host.app()).unregisterReceiver(receiver);
    }

    /**
     * The copy matters because heard is cleared and refilled by the next send.
     */
    private List<String> send(Intent intent) {
        heard.clear();
        Host.app().startService(intent);
        // Pumping lets the service's broadcasts reach the receiver before the list is read.
        Host.pump();
        return new ArrayList<>(heard);
    }

    /** The screen's LOAD intent. */
    private Intent load(Manager m, long maxAge) {
        // The tests show a max age of 0 means no limit, loading a file of any age.
        return m.intent("LOAD").putExtra(EXTRA + "FILENAME", m.file()).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    /** The screen's EXPAND intent (after it set an empty list as the current one). */
    private Intent expand(Manager m, int[] arrays) {
        // Array ids go in the order files, titles, descriptions, types, matching Manager.arrays;
        // SAVE_AFTER_EXPANDING is why PLAYLIST_SAVED follows PLAYLIST_EXPANDED.
        return m.intent("EXPAND").putExtra(EXTRA + "FILES_RES_ID", arrays[0]).putExtra(EXTRA + "TITLES_RES_ID", arrays[1])
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", arrays[2]).putExtra(EXTRA + "TRACK_TYPES_RES_ID", arrays[3])
                .putExtra(EXTRA + "FILENAME", m.file()).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    /**
     * With from null this is an id-only empty list, the state a screen sets before EXPAND;
     * otherwise it is filled, unexpanded, from that manager's arrays.
     */
    private static Playlist list(String id, Manager from) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(Host.app());
        builder.playlistId = id;
        if (from != null) {
            builder.fromResources(Host.app(), from.arrays[0], from.arrays[1], from.arrays[2], from.arrays[3]);
        }
        return builder.build();
    }

    private static List<String> titles(Playlist playlist) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < playlist.size(); i++) {
            titles.add(playlist.getItem(i).title);
        }
        return titles;
    }

    /** Moves the saved file's save time by the given amount. */
    private static void age(Manager m, long byMillis) throws Exception {
        // A positive amount makes the file older; a negative one moves the save time forward, past
        // now if large enough.
        File file = new File(Host.app().getFilesDir(), m.file());
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        json.put("savedAtMillis", json.getLong("savedAtMillis") - byMillis);
        Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void expandFillsTheListInPlaceSavesItAndALaterLoadReadsItBack() {
        for (Manager m : MANAGERS) {
            // An empty list under a known id, so the titles checked afterwards come only from
            // expansion.
            m.setCurrent.accept(list(m.name + "/list", null));
            assertEquals(m.name, List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), send(expand(m, m.arrays)));
            Playlist expanded = m.current.get();
            assertEquals(m.name, m.expandedTitles, titles(expanded));
            assertEquals(m.name, PlaylistStatus.SAVED, m.status.apply(Host.app()));

            // Clearing the current list makes the following load the only thing that can restore
            // it.
            m.setCurrent.accept(null);
            assertEquals(m.name, List.of("PLAYLIST_LOADED"), send(load(m, ONE_DAY)));
            Playlist loaded = m.current.get();
            // The id set before expansion survives the save and the load.
            assertEquals(m.name, m.name + "/list", loaded.id);
            assertEquals(m.name, m.expandedTitles, titles(loaded));
            assertEquals(m.name, PlaylistStatus.FRESH, m.status.apply(Host.app()));
        }
        // Entries that are not playlists pass through as they stand; the remote M3U's entries take its place.
        Playlist expanded = AUDIO372301.current.get();
        assertEquals("tone_a880.wav", expanded.getUrl(0));
        assertEquals(AudioItem.Source.ASSET, expanded.getItem(0).source);
        assertEquals("http://localhost:8642/audio/list_a1.wav", expanded.getUrl(1));
        assertEquals(AudioItem.Source.REMOTE, expanded.getItem(1).source);
        assertEquals(AudioItem.Source.LIVE, AUDIO372241.current.get().getItem(3).source);
    }

    @Test
    public void saveWritesTheCurrentListAndLoadJudgesItsAge() throws Exception {
        for (Manager m : MANAGERS) {
            // Every manager saves AUDIO372241's arrays; content is irrelevant here, only the
            // file's age is tested.
            Playlist saved = list(m.name + "/saved", AUDIO372241);
            m.setCurrent.accept(saved);
            assertEquals(m.name, List.of("PLAYLIST_SAVED"), send(m.intent("SAVE").putExtra(EXTRA + "FILENAME", m.file())));

            // A day and an hour old against a one-day limit.
            age(m, ONE_DAY + 3600000L);
            assertEquals(m.name, List.of("PLAYLIST_NOT_LOADED:STALE"), send(load(m, ONE_DAY)));
            // A stale load leaves the same object current rather than replacing or clearing it.
            assertSame(m.name, saved, m.current.get());
            // A limit of 0 takes the file however old it is.
            assertEquals(m.name, List.of("PLAYLIST_LOADED"), send(load(m, 0L)));
            assertEquals(m.name, titles(saved), titles(m.current.get()));
            // A save time in the future counts as stale.
            age(m, -2 * (ONE_DAY + 3600000L));
            assertEquals(m.name, List.of("PLAYLIST_NOT_LOADED:STALE"), send(load(m, ONE_DAY)));
            assertEquals(m.name, PlaylistStatus.STALE, m.status.apply(Host.app()));

            // With the file gone the load reports NOT_FOUND, not STALE.
            assertTrue(new File(Host.app().getFilesDir(), m.file()).delete());
            assertEquals(m.name, List.of("PLAYLIST_NOT_LOADED:NOT_FOUND"), send(load(m, ONE_DAY)));
            // A file that holds no list is an error, not a load that never ends.
            Files.write(new File(Host.app().getFilesDir(), m.file()).toPath(), "not a list".getBytes(StandardCharsets.UTF_8));
            assertEquals(m.name, List.of("PLAYLIST_NOT_LOADED:ERROR_LOADING"), send(load(m, 0L)));
            assertEquals(m.name, PlaylistStatus.ERROR_LOADING, m.status.apply(Host.app()));
        }
    }

    @Test
    public void requestsWithoutAFileNameOrAListFailWithAnErrorBroadcast() {
        for (Manager m : MANAGERS) {
            // A list is set so that only the missing FILENAME can make LOAD and SAVE fail.
            m.setCurrent.accept(list(m.name + "/list", AUDIO372241));
            assertEquals(m.name, List.of("ERROR:ERROR_LOADING"), send(m.intent("LOAD")));
            assertEquals(m.name, List.of("ERROR:ERROR_SAVING"), send(m.intent("SAVE")));
            assertEquals(m.name, PlaylistStatus.ERROR_SAVING, m.status.apply(Host.app()));

            // With no current list, EXPAND has nothing to fill and SAVE nothing to write, even
            // with a file name given.
            m.setCurrent.accept(null);
            assertEquals(m.name, List.of("ERROR:ERROR_EXPANDING"), send(expand(m, m.arrays)));
            assertEquals(m.name, List.of("ERROR:ERROR_SAVING"), send(m.intent("SAVE").putExtra(EXTRA + "FILENAME", m.file())));
            assertFalse(m.name, new File(Host.app().getFilesDir(), m.file()).exists());
        }
    }

    @Test
    public void afterCancelTheNextLoadAndExpandCountAsCancelled() {
        for (Manager m : MANAGERS) {
            Playlist kept = list(m.name + "/kept", AUDIO372241);
            m.setCurrent.accept(kept);
            send(m.intent("SAVE").putExtra(EXTRA + "FILENAME", m.file()));
            // CANCEL on its own sends no broadcast.
            assertEquals(m.name, List.of(), send(m.intent("CANCEL")));

            // The cancel is still in effect for the next LOAD and the next EXPAND, and both leave
            // the current list untouched.
            assertEquals(m.name, List.of("ERROR:CANCELLED_LOADING"), send(load(m, 0L)));
            assertSame(m.name, kept, m.current.get());
            assertEquals(m.name, List.of("ERROR:CANCELLED_EXPANDING"), send(expand(m, m.arrays)));
            // Status reflects the last cancelled operation, the expand.
            assertEquals(m.name, PlaylistStatus.CANCELLED_EXPANDING, m.status.apply(Host.app()));
            assertSame(m.name, kept, m.current.get());
        }
    }

    @Test
    public void aPlayWaitingForItsListGetsTheListExpandedAfterTheLoad() throws Exception {
        // Every data source reports a 100 ms duration with no preparation delay, so AudioService's
        // player can prepare here.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(100, 0));
        for (Manager m : MANAGERS) {
            // The file saved here holds the empty, unexpanded list the PLAY will load.
            m.setCurrent.accept(list(m.name + "/list", null));
            send(m.intent("SAVE").putExtra(EXTRA + "FILENAME", m.file()));
            // The PLAY that a download-and-play leaves: it loads the saved, unexpanded list.
            AudioService service = Host.service(AudioService.class);
            // The PendingIntent wraps a LOAD with no age limit; the service it starts is taken
            // from the started-service queue below.
            service.onStartCommand(new Intent("com.zallerel.gheayoubi.audio.action.PLAY", null, Host.app(), AudioService.class)
                    .putExtra("com.zallerel.gheayoubi.extra.TRACK_INDEX", 1)
                    .putExtra("com.zallerel.gheayoubi.extra.PLAYLIST_ID", m.name + "/list")
                    .putExtra("com.zallerel.gheayoubi.extra.PLAYLIST_MANAGER_PREFIX", "com.zallerel.gheayoubi." + m.name + ".PlaylistManager.")
                    .putExtra("com.zallerel.gheayoubi.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(Host.app(), 1, load(m, 0L), 0)), 0, 1);
            // The screen's refresh expands the list before the main thread hears PLAYLIST_LOADED.
            ServiceController<? extends Service> manager = Robolectric.buildService(m.type).create();
            manager.withIntent(shadowOf(Host.app()).getNextStartedService()).startCommand(0, 1);
            manager.withIntent(expand(m, m.arrays)).startCommand(0, 2);
            // Work finishes off the main thread, so the test polls for SAVED, which follows
            // expansion and saving, for at most ten seconds.
            long end = System.currentTimeMillis() + 10000;
            while (m.status.apply(Host.app()) != PlaylistStatus.SAVED && System.currentTimeMillis() < end) {
                Thread.sleep(20);
            }
            // Only this pump delivers the queued PLAYLIST_LOADED to AudioService, after the list
            // was already expanded.
            Host.pump();
            assertEquals(m.name, m.expandedTitles, titles(service.getPlaylist()));
            // TRACK_INDEX 1 selects the second expanded title.
            assertEquals(m.name, m.expandedTitles.get(1), service.getCurrentItem().title);
            manager.destroy();
        }
    }

    @Test
    public void aPlaylistEntryThatCannotBeFetchedFailsTheExpansion() {
        // The second entry has type playlist, so expansion tries to fetch it; descriptions are
        // empty.
        ArraysManager.arrays = new String[][] {
            {"tone_a880.wav", "http://localhost:8642/playlists/missing.m3u"}, {"Tone", "Missing"}, {"", ""}, {"asset", "playlist"}};
        Playlist source = list("Audio372340/list", null);
        Audio372340_PlaylistManager.setCurrentPlaylist(source);
        // setClass sends Audio372340's EXPAND action and file name to ArraysManager, whose ids 0
        // to 3 index the static arrays.
        Intent intent = expand(AUDIO372340, new int[] {0, 1, 2, 3}).setClass(Host.app(), ArraysManager.class);

        assertEquals(List.of("ERROR:ERROR_EXPANDING"), send(intent));
        // The failed expansion keeps the source list current and saves nothing despite
        // SAVE_AFTER_EXPANDING.
        assertSame(source, Audio372340_PlaylistManager.getCurrentPlaylist());
        assertFalse(new File(Host.app().getFilesDir(), AUDIO372340.file()).exists());
    }

    @Test
    public void cancelStopsAnExpansionThatIsFetching() throws Exception {
        // A "playlist" that never ends: the stand-in server's live stream.
        ArraysManager.arrays = new String[][] {{"http://localhost:8642/live"}, {"Live"}, {""}, {"playlist"}};
        Playlist source = list("Audio372340/list", null);
        Audio372340_PlaylistManager.setCurrentPlaylist(source);
        // Holding the controller lets CANCEL reach the same instance that is running the
        // expansion.
        ServiceController<ArraysManager> controller = Robolectric.buildService(ArraysManager.class).create();

        controller.withIntent(expand(AUDIO372340, new int[] {0, 1, 2, 3})).startCommand(0, 1);
        // One ten-second deadline bounds both waiting loops.
        long end = System.currentTimeMillis() + 10000;
        while (Audio372340_PlaylistManager.getStatus(Host.app()) != PlaylistStatus.EXPANDING && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        // Waiting past the status change gives the fetch time to start before the cancel arrives.
        Thread.sleep(500);
        controller.withIntent(AUDIO372340.intent("CANCEL")).startCommand(0, 2);
        while (heard.isEmpty() && System.currentTimeMillis() < end) {
            // Idling the main looper delivers broadcasts that the worker posted to it.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // Exactly one broadcast: no PLAYLIST_EXPANDED or PLAYLIST_SAVED follows the cancel.
        assertEquals(List.of("ERROR:CANCELLED_EXPANDING"), heard);
        assertSame(source, Audio372340_PlaylistManager.getCurrentPlaylist());
        controller.destroy();
    }
}
