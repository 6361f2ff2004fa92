/*
 * Tests track info on the three screens, and MetadataFetchTask on its own. Screen tests pick group
 * 6 on a row through ask, which requires a showing ProgressDialog. They then wait in info for a
 * dialog holding title_text, or in failureToast for the failure toast. Tags reach the app through
 * ShadowMediaMetadataRetriever, keyed by the item's URL or, for assets, by "asset" through the
 * descriptor transform set in setUp. Live lookups and the fetch tests talk to an HttpServer
 * started for each test; page, code and gate set its answer, while asks and askedPath record what
 * was requested.
 */
package com.zallerel.gheayoubi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * Track info from the context menu (group 6) on the three screens, and the status-page rules of
 * MetadataFetchTask.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Data-source key for the remote row's tags; it has to equal that item's URL for the retriever
     * shadow to find them.
     */
    private static final String REMOTE = "http://localhost:8642/audio/remote_song.wav";

    /** A host of the test's own that answers every path with page/code, counts the asks and holds each answer until gate opens. */
    private HttpServer host;
    /**
     * volatile because the test thread writes these fields and the server's handler threads read
     * them.
     */
    private volatile String page = "";
    private volatile int code = 200;
    private volatile String askedPath;
    /**
     * A count of 0 lets answers go out at once; a test that sets a count of 1 holds every answer
     * until it counts down.
     */
    private volatile CountDownLatch gate = new CountDownLatch(0);
    private final AtomicInteger asks = new AtomicInteger();

    @Before
    public void setUp() throws Exception {
        Host.boot();
        // Port 0 takes any free port, which hostUrl reads back; 10 is the connection backlog.
        host = HttpServer.create(new InetSocketAddress("localhost", 0), 10);
        // Context "/" matches every path, so whatever page the task asks for is answered, and
        // askedPath records which one.
        host.createContext("/", exchange -> {
            askedPath = exchange.getRequestURI().getPath();
            asks.incrementAndGet();
            try {
                gate.await();
            } catch (InterruptedException e) {
                // Restores the interrupt flag; the answer is still sent afterwards.
                Thread.currentThread().interrupt();
            }
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            // The declared length is the byte count of the UTF-8 body.
            exchange.sendResponseHeaders(code, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        host.start();
        // Each openFd gives a new descriptor; the tags of an asset are filed under "asset".
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
    }

    @After
    public void tearDown() {
        // Opens the gate first so a handler still holding an answer can return; stop(0) does not
        // wait for it.
        gate.countDown();
        host.stop(0);
    }

    private String hostUrl() {
        // The items point at /live; the task asks this host for /7.html instead, as
        // statusPageIsReadFieldByFieldFromTheStreamsHost asserts.
        return "http://localhost:" + host.getAddress().getPort() + "/live";
    }

    private static <T extends Activity> T open(Class<T> type, String row) {
        // visible() gives menus and dialogs a window. The wait is on the given row's title, which
        // on the expanding screens appears only after expansion.
        T activity = Robolectric.buildActivity(type).setup().visible().get();
        Host.until(() -> ScreensTest.rows(activity).contains(row));
        return activity;
    }

    private static AudioItem item(Activity activity, String row) {
        // Uses the row's index among the shown titles, which assumes the shown rows follow
        // playlist order from index 0.
        Playlist playlist = ReflectionHelpers.getField(activity, "playlist");
        return playlist.getItem(ScreensTest.rows(activity).indexOf(row));
    }

    /** Picks "track info" from the row's context menu; returns the progress dialog it opens. */
    private static Dialog ask(Activity activity, String row) {
        // The item id is the row's index among the shown titles.
        RoboMenuItem menuItem = new RoboMenuItem(ScreensTest.rows(activity).indexOf(row));
        menuItem.setGroupId(6);
        activity.onContextItemSelected(menuItem);
        Dialog progress = ShadowDialog.getLatestDialog();
        // The progress dialog must be up right after the pick, before any lookup result arrives.
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        return progress;
    }

    /** Waits for the track-info dialog and returns its view. */
    private static View info() {
        // The progress dialog has no title_text, so this waits past it to the info dialog.
        Host.until(() -> ShadowDialog.getLatestDialog().isShowing() && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        return ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
    }

    private static String text(View info, int id) {
        TextView view = info.findViewById(id);
        // A hidden field reads as null, so assertNull here means hidden rather than empty.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /** Waits for the failure toast; the progress dialog is gone by then. */
    private static void failureToast(Activity activity) {
        Host.until(() -> activity.getString(R.string.unable_to_get_track_info).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(activity).getDialogById(3));
    }

    @Test
    public void assetTrackShowsItsTagsAndHidesAnEmptyField() {
        // Both tags are filed under "asset", the key every asset descriptor maps to.
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Sine Waves");
        Audio372241 activity = open(Audio372241.class, "Tone A (440 Hz)");
        ask(activity, "Tone A (440 Hz)");
        View info = info();
        // The progress dialog is gone once the info shows.
        assertNull(shadowOf(activity).getDialogById(3));
        assertEquals("Tone A (440 Hz)", text(info, R.id.title_text));
        assertEquals("Tone Maker", text(info, R.id.artist_text));
        assertEquals("Sine Waves", text(info, R.id.album_text));
        assertEquals("A half-second sine tone bundled with the app.", text(info, R.id.description_text));
        // No year tag and no station: heading, rule and text are all hidden.
        for (int id : new int[] {R.id.year_heading, R.id.year_line, R.id.year_text, R.id.shoutcast_heading, R.id.shoutcast_text}) {
            assertEquals(View.GONE, info.findViewById(id).getVisibility());
        }
    }

    @Test
    public void remoteTrackShowsItsTags() {
        // REMOTE gets an artist and a year but no album, so the album field must be hidden.
        ShadowMediaMetadataRetriever.addMetadata(REMOTE, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Far Away");
        ShadowMediaMetadataRetriever.addMetadata(REMOTE, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        Audio372241 activity = open(Audio372241.class, "Remote Song");
        ask(activity, "Remote Song");
        View info = info();
        assertEquals("Far Away", text(info, R.id.artist_text));
        assertEquals("2024", text(info, R.id.year_text));
        assertNull(text(info, R.id.album_text));
    }

    @Test
    public void liveStreamShowsTheStationStatusFromTheServer() {
        // The item keeps its own station URL here. Listener counts are matched by pattern only,
        // while max listeners 32 and bitrate 64 must be exact.
        Audio372241 activity = open(Audio372241.class, "Live Station");
        ask(activity, "Live Station");
        View info = info();
        // Both texts are split on the platform line separator, and the station text must give
        // exactly five lines.
        String nl = System.getProperty("line.separator");
        assertTrue(text(info, R.id.title_text).startsWith("Live Station" + nl + nl + "Local Tones - "));
        String[] lines = text(info, R.id.shoutcast_text).split(nl);
        assertEquals(5, lines.length);
        assertEquals(activity.getString(R.string.metadata_status_online), lines[0]);
        assertTrue(lines[1], lines[1].matches("Listeners: \\d+ \\(\\d+ unique\\)"));
        assertTrue(lines[2], lines[2].matches("Peak listeners: \\d+"));
        assertEquals(activity.getString(R.string.metadata_max_listeners, 32), lines[3]);
        assertEquals(activity.getString(R.string.metadata_bitrate, 64), lines[4]);
    }

    @Test
    public void failedLiveLookupShowsTheToastAndIsNotAskedAgain() {
        // A page with no status fields, so the lookup fails.
        page = "<html><body>It works!</body></html>";
        Audio372241 activity = open(Audio372241.class, "Live Station");
        // Points the live item at this test's server.
        item(activity, "Live Station").url = hostUrl();
        ask(activity, "Live Station");
        failureToast(activity);
        // A failed lookup clears both the task and the pending item.
        assertNull(activity.trackInfoTask);
        assertNull(activity.gettingTrackInfoItem);

        // The second ask shows the item's own info without fetching the page again.
        ask(activity, "Live Station");
        View info = info();
        assertEquals("Live Station", text(info, R.id.title_text));
        // No station text, since no status was fetched.
        assertNull(text(info, R.id.shoutcast_text));
        assertEquals(1, asks.get());
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheLookup() {
        // Holds the server's answer so the task is still waiting when the dialog is cancelled.
        gate = new CountDownLatch(1);
        // A valid status page: had the task carried on after the cancel it would have shown info,
        // so the last checks prove it did not.
        page = "<html><body>1,1,1,32,1,64,Song</body></html>";
        Audio372241 activity = open(Audio372241.class, "Live Station");
        item(activity, "Live Station").url = hostUrl();
        Dialog progress = ask(activity, "Live Station");
        // Waits for the request to reach the server before cancelling.
        Host.until(() -> asks.get() == 1);
        // Kept before the cancel so its state can be checked afterwards.
        InfoTask<?, ?> task = activity.trackInfoTask;
        progress.cancel();
        Host.pump();
        assertTrue(task.isCancelled());
        assertFalse(progress.isShowing());
        assertNull(shadowOf(activity).getDialogById(3));
        assertNull(activity.gettingTrackInfoItem);

        // Releases the held answer; the task must then finish without showing anything.
        gate.countDown();
        Host.until(() -> task.getStatus() == AsyncTask.Status.FINISHED);
        // No dialog after the progress one and no toast: the cancelled result is dropped.
        assertSame(progress, ShadowDialog.getLatestDialog());
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void audio372301LookupsEndInItsOwnListeners() {
        // The same "asset" key, now for Audio372301's asset row.
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
        Audio372301 activity = open(Audio372301.class, "List A - First Tone");
        ask(activity, "Tone A (880 Hz)");
        assertEquals("Tone Maker", text(info(), R.id.artist_text));

        AudioItem live = item(activity, "List A - First Tone");
        // Made a live item on port 1, where nothing answers, so the lookup fails and the screen's
        // own failure path shows the toast.
        live.source = AudioItem.Source.LIVE;
        live.url = "http://localhost:1/live";
        ask(activity, "List A - First Tone");
        failureToast(activity);
    }

    @Test
    public void audio372340LookupsEndInItsOwnListeners() {
        // The album tag for REMOTE, which this screen lists as Remote Song.
        ShadowMediaMetadataRetriever.addMetadata(REMOTE, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Far Away");
        Audio372340 activity = open(Audio372340.class, "List B - First Tone");
        ask(activity, "Remote Song");
        assertEquals("Far Away", text(info(), R.id.album_text));

        AudioItem live = item(activity, "List B - First Tone");
        // As above: a live item on port 1 makes the lookup fail.
        live.source = AudioItem.Source.LIVE;
        live.url = "http://localhost:1/live";
        ask(activity, "List B - First Tone");
        failureToast(activity);
    }

    /** Runs a MetadataFetchTask; returns {TrackData} or {stream URL, error code}. */
    private static Object[] fetch(String url) {
        // got[0] holds the TrackData or the URL, got[1] the error code; the wait ends once either
        // callback has set got[0].
        Object[] got = new Object[2];
        new MetadataFetchTask(new MetadataFetchTask.Callback() {
            @Override
            public void onTrackDataFetched(TrackData data) {
                got[0] = data;
            }

            @Override
            public void onFetchError(String url, int code) {
                got[0] = url;
                got[1] = code;
            }
        }).execute(url);
        Host.until(() -> got[0] != null);
        return got;
    }

    @Test
    public void statusPageIsReadFieldByFieldFromTheStreamsHost() {
        // Worked example: the text inside the body tags is split on commas into current 3, online
        // 1, peak 7, max 32, unique 2 and bitrate 128. Everything after the sixth comma is the
        // title, with its commas kept and &amp; decoded, and the space before 3 is ignored. The
        // tags are upper case to show that case does not matter.
        page = "<HTML><BODY> 3, 1,7,32,2,128,Song, with &amp; commas</BODY></HTML>";
        TrackData data = (TrackData) fetch(hostUrl())[0];
        // The task asks the stream's host for /7.html, not the stream path /live.
        assertEquals("/7.html", askedPath);
        assertEquals(3, data.currentListeners);
        assertEquals(1, data.online);
        assertEquals(7, data.peakListeners);
        assertEquals(32, data.maxListeners);
        assertEquals(2, data.uniqueListeners);
        assertEquals(128, data.bitrate);
        assertEquals("Song, with & commas", data.getTitle());
    }

    @Test
    public void aPageThatIsNotAStatusPageIsErrorMinusOne() {
        // Each case is a failure: a non-200 status, only six fields, a non-numeric field, and no
        // body tags.
        String[][] pages = {
            {"404", "<html><body>1,1,1,32,1,64,Song</body></html>"},
            {"200", "<html><body>1,1,1,32,1,64</body></html>"},
            {"200", "<html><body>1,1,many,32,1,64,Song</body></html>"},
            {"200", "1,1,1,32,1,64,Song"},
        };
        for (String[] answer : pages) {
            code = Integer.parseInt(answer[0]);
            page = answer[1];
            Object[] got = fetch(hostUrl());
            // The page text is the assertion message, so a failure names its case; the callback
            // returns the URL that was asked.
            assertEquals(answer[1], hostUrl(), got[0]);
            assertEquals(answer[1], -1, got[1]);
        }
    }

    @Test
    public void anUnreachableHostIsMinusThreeAndAUrlWithNoHttpHostMinusTwo() {
        // Port 1 on localhost has nothing listening, so the connection fails and the code is -3.
        Object[] got = fetch("http://localhost:1/live");
        assertEquals("http://localhost:1/live", got[0]);
        assertEquals(-3, got[1]);
        // An rtsp URL has no HTTP host to ask, so the code is -2.
        assertEquals(-2, fetch("rtsp://localhost/live")[1]);
    }
}
