/*
 * Checks the playlist screens' shuffle, repeat, refresh and go-to-current-track controls, and what
 * comes back after a recreate. Each check runs against the screen (menu checks, indicator tints
 * and drawables, toasts, rows), the stored mode names, and the AudioService instance Host keeps.
 * Every test boots Host afresh and opens screens through open(), which waits until rows show and
 * the list manager is neither saving, loading nor expanding. Actions are clicks or menu
 * selections, followed by Host.pump() or Host.until(). tearDown closes every screen opened.
 */
package com.zallerel.gheayoubi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PorterDuffColorFilter;
import android.media.MediaMetadataRetriever;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The list controls of Audio372241 (fixed list) and Audio372301 (expandable list): shuffle, repeat,
 * refresh, go to current track, and what a rotation brings back.
 */
@RunWith(RobolectricTestRunner.class)
public class ListControlsTest {
    /**
     * File in the app's files directory that mark() rewrites to age and alter the saved expanded
     * list.
     */
    private static final String FILE_301 = "Audio372301_playlist.json";

    // Screens opened by a test are closed after it, so none of them hears the next test's broadcasts.
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void setUp() {
        Host.boot();
    }

    @After
    public void tearDown() {
        // Pause, stop and destroy, in that order, walk each screen down its lifecycle.
        for (ActivityController<?> controller : opened) {
            controller.pause().stop().destroy();
        }
    }

    private <T extends Activity> ActivityController<T> open(Class<T> type) {
        ActivityController<T> controller = Robolectric.buildActivity(type).setup();
        opened.add(controller);
        T activity = controller.get();
        // All three conditions must hold together, so no test starts while the expandable screen's
        // list is still being saved, loaded or expanded.
        Host.until(() -> ScreensTest.rows(activity).size() > 0 && !Audio372301_PlaylistManager.isSavingOrExpanding(activity)
                && !Audio372301_PlaylistManager.isLoadingOrExpanding(activity));
        return controller;
    }

    private static SharedPreferences modes() {
        // The screens keep PLAYLIST_MODE and REPEAT_MODE in this file. Tests read the stored names
        // here and preset them before opening a screen.
        return Host.app().getSharedPreferences("com.zallerel.gheayoubi.AudioActivity", Context.MODE_PRIVATE);
    }

    /** The options menu as the framework shows it: prepared before it opens. */
    private static Menu menu(Activity activity) {
        Menu menu = shadowOf(activity).getOptionsMenu();
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    private static void select(Activity activity, int id) {
        // Uses the item from the screen's inflated menu, so the screen acts on the same item whose
        // check state checked() reads.
        activity.onOptionsItemSelected(shadowOf(activity).getOptionsMenu().findItem(id));
    }

    private static boolean checked(Activity activity, int id) {
        return menu(activity).findItem(id).isChecked();
    }

    private static int tint(Activity activity, int id) {
        // Reads the colour of the view's PorterDuff colour filter. A view with no filter ends in a
        // NullPointerException here.
        return ((PorterDuffColorFilter) ((ImageView) activity.findViewById(id)).getColorFilter()).getColor();
    }

    private static int drawable(Activity activity, int id) {
        // Identifies a drawable by the resource id Robolectric's shadow recorded when the drawable
        // was created.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        Host.pump();
    }

    private static Playlist sequential(Activity activity) {
        // Builds a fresh sequential list from the fixed list's four resource arrays, as the order
        // to compare play order against.
        return new Playlist.PlaylistBuilder(activity).fromResources(activity, R.array.Audio372241_track_files, R.array.Audio372241_track_titles,
                R.array.Audio372241_track_descriptions, R.array.Audio372241_track_types).build();
    }

    private static View refreshSpinner(Activity activity) {
        // The refresh item has an action view only while a refresh runs, so null means no spinner.
        return shadowOf(activity).getOptionsMenu().findItem(R.id.refresh).getActionView();
    }

    @Test
    public void shuffleIndicatorTogglesShuffle() {
        Audio372241 activity = open(Audio372241.class).get();
        // The play button's tint is the active colour and the untouched indicator's tint is the
        // inactive one. They must differ for the later tint checks to mean anything.
        int active = tint(activity, R.id.play);
        int inactive = tint(activity, R.id.indicator_shuffle);
        assertNotEquals(active, inactive);

        // click() pumps, so the service has the new mode before the asserts read it.
        click(activity, R.id.indicator_shuffle);
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(active, tint(activity, R.id.indicator_shuffle));
        assertEquals(R.drawable.ic_shuffle_black_24dp, drawable(activity, R.id.indicator_shuffle));
        assertEquals("SHUFFLE", modes().getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, Host.service(AudioService.class).getShuffleModeSetting());

        click(activity, R.id.indicator_shuffle);
        assertEquals(activity.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        assertEquals(inactive, tint(activity, R.id.indicator_shuffle));
        assertEquals("SEQUENTIAL", modes().getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, Host.service(AudioService.class).getShuffleModeSetting());
    }

    @Test
    public void repeatIndicatorCyclesOffOneAll() {
        Audio372241 activity = open(Audio372241.class).get();
        int active = tint(activity, R.id.play);
        int inactive = tint(activity, R.id.indicator_repeat);
        // Clicks step through ONE_TRACK, ALL_TRACKS and back to OFF. Row i holds the stored name
        // and toast expected after click i+1, and that name must also be the service's RepeatMode
        // constant.
        String[][] steps = {
            {"ONE_TRACK", activity.getString(R.string.repeating_current_song)},
            {"ALL_TRACKS", activity.getString(R.string.repeating_all_songs)},
            {"OFF", activity.getString(R.string.repeat_is_off)}};
        // ALL_TRACKS and OFF share a drawable, so only the tint tells them apart.
        int[] drawables = {R.drawable.ic_repeat_one_black_24dp, R.drawable.ic_repeat_black_24dp, R.drawable.ic_repeat_black_24dp};
        int[] tints = {active, active, inactive};

        for (int i = 0; i < steps.length; i++) {
            click(activity, R.id.indicator_repeat);
            assertEquals(steps[i][1], ShadowToast.getTextOfLatestToast());
            assertEquals(drawables[i], drawable(activity, R.id.indicator_repeat));
            assertEquals(tints[i], tint(activity, R.id.indicator_repeat));
            assertEquals(steps[i][0], modes().getString("REPEAT_MODE", null));
            assertEquals(steps[i][0], Host.service(AudioService.class).getRepeatModeSetting().name());
        }
    }

    @Test
    public void menuSetsTheModesShowsThemCheckedAndTheyHoldAfterRecreate() {
        ActivityController<Audio372241> controller = open(Audio372241.class);
        Audio372241 activity = controller.get();
        // Robolectric starts each test with empty preferences, so both modes start off.
        assertTrue(checked(activity, R.id.shuffle_mode_off));
        assertTrue(checked(activity, R.id.repeat_mode_off));
        // The fixed list has nothing to refresh.
        assertNull(menu(activity).findItem(R.id.refresh));

        select(activity, R.id.shuffle_mode_on);
        select(activity, R.id.repeat_mode_single);
        assertTrue(checked(activity, R.id.shuffle_mode_on));
        assertTrue(checked(activity, R.id.repeat_mode_single));
        assertEquals(tint(activity, R.id.play), tint(activity, R.id.indicator_shuffle));
        assertEquals(R.drawable.ic_repeat_one_black_24dp, drawable(activity, R.id.indicator_repeat));

        // The recreated activity starts with new fields. Its checks and indicators must come from
        // stored or service state.
        Audio372241 again = controller.recreate().get();
        Host.until(() -> ScreensTest.rows(again).size() > 0);
        assertTrue(checked(again, R.id.shuffle_mode_on));
        assertTrue(checked(again, R.id.repeat_mode_single));
        assertEquals(tint(again, R.id.play), tint(again, R.id.indicator_shuffle));
        assertEquals(R.drawable.ic_repeat_one_black_24dp, drawable(again, R.id.indicator_repeat));
        // Host keeps the same service instance across the recreate, so these asserts show the
        // recreate did not reset its modes.
        assertEquals(Playlist.ShuffleMode.SHUFFLE, Host.service(AudioService.class).getShuffleModeSetting());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, Host.service(AudioService.class).getRepeatModeSetting());

        // Switching back on the new instance proves its menu handling works, not only its restored
        // display.
        select(again, R.id.shuffle_mode_off);
        select(again, R.id.repeat_mode_all);
        assertTrue(checked(again, R.id.shuffle_mode_off));
        assertTrue(checked(again, R.id.repeat_mode_all));
        assertEquals(R.drawable.ic_repeat_black_24dp, drawable(again, R.id.indicator_repeat));
        assertEquals(tint(again, R.id.play), tint(again, R.id.indicator_repeat));
    }

    @Test
    public void shuffleReordersTheListTheServicePlays() {
        Audio372241 activity = open(Audio372241.class).get();
        Playlist listed = sequential(activity);
        AudioService service = Host.service(AudioService.class);
        Playlist playing = service.getPlaylist();
        assertTrue(playing.hasSameOrder(listed));

        boolean reordered = false;
        // Shuffling is random and may leave the order unchanged, so up to 20 on/off rounds are
        // tried. Every round must keep the same Playlist object and restore sequential order when
        // shuffle goes off.
        for (int i = 0; i < 20 && !reordered; i++) {
            click(activity, R.id.indicator_shuffle);
            assertSame(playing, service.getPlaylist());
            reordered = !playing.hasSameOrder(listed);
            click(activity, R.id.indicator_shuffle);
            assertTrue(playing.hasSameOrder(listed));
        }
        assertTrue(reordered);
        // The rows keep the list order; only the play order changes.
        assertEquals(List.of(activity.getResources().getStringArray(R.array.Audio372241_track_titles)), ScreensTest.rows(activity));
    }

    @Test
    public void refreshExpandsTheListAgainWithTheSpinner() {
        Audio372301 activity = open(Audio372301.class).get();
        AudioService service = Host.service(AudioService.class);
        // Kept to prove that the refresh replaces the service's Playlist with a new object.
        Playlist before = service.getPlaylist();
        List<String> rows = ScreensTest.rows(activity);
        assertNull(refreshSpinner(activity));

        select(activity, R.id.refresh);
        // The spinner shows at once. peekNextStartedService leaves the EXPAND intent queued, so
        // Host.until() still delivers it.
        assertTrue(refreshSpinner(activity) instanceof ProgressBar);
        assertEquals("com.zallerel.gheayoubi.Audio372301.PlaylistManager.action.EXPAND",
                shadowOf(Host.app()).peekNextStartedService().getAction());

        Host.until(() -> refreshSpinner(activity) == null);
        assertNotSame(before, service.getPlaylist());
        // The new list must be the manager's current one and the service's, and the rows must
        // equal those from before the refresh.
        assertSame(Audio372301_PlaylistManager.getCurrentPlaylist(), service.getPlaylist());
        assertEquals(rows, ScreensTest.rows(activity));
    }

    @Test
    public void anExpandingErrorStopsTheSpinner() {
        Audio372301 activity = open(Audio372301.class).get();
        select(activity, R.id.refresh);
        // The manager expands the list it was given; without one it reports ERROR_EXPANDING.
        Audio372301_PlaylistManager.setCurrentPlaylist(null);
        Host.until(() -> Audio372301_PlaylistManager.getStatus(activity) == PlaylistStatus.ERROR_EXPANDING);
        assertNull(refreshSpinner(activity));
        // The rows shown before the failure stay on screen.
        assertTrue(ScreensTest.rows(activity).size() > 1);
    }

    @Test
    public void returningToTheScreenKeepsAFreshListAndExpandsAStaleOne() throws Exception {
        ActivityController<Audio372301> controller = open(Audio372301.class);
        Audio372301 activity = controller.get();
        List<String> expanded = ScreensTest.rows(activity);

        // Fresh (an hour old): the saved list comes back as it was saved.
        away(controller, 3600000L, null);
        // The changed first title proves the rows came from the saved file rather than from a new
        // expand.
        Host.until(() -> ScreensTest.rows(activity).contains("Saved earlier"));

        // Stale (25 hours old): the list is expanded again from its source.
        away(controller, 25 * 3600000L, null);
        // Rows equal to the first expanded ones show the altered saved title was replaced by a new
        // expand.
        Host.until(() -> ScreensTest.rows(activity).equals(expanded));

        // Left expanded but not saved: the list is expanded again, with the spinner.
        away(controller, 3600000L, "EXPANDED");
        // The spinner is up straight after resume and before any pump, so the expand starts during
        // the return itself.
        assertTrue(refreshSpinner(activity) instanceof ProgressBar);
        Host.until(() -> refreshSpinner(activity) == null);
        assertEquals(expanded, ScreensTest.rows(activity));
    }

    /** Leaves the screen, dates its saved list and marks its first title, then returns to it. */
    private static void away(ActivityController<Audio372301> controller, long age, String status) throws Exception {
        // Stopping leads the manager to save. Waiting for SAVED makes sure the file exists before
        // mark() rewrites it.
        Audio372301 activity = controller.get();
        controller.pause().stop();
        Host.until(() -> Audio372301_PlaylistManager.getStatus(activity) == PlaylistStatus.SAVED);
        mark(activity, age);
        // Overwrites the STATUS the manager stored after saving, so the return sees, for example,
        // EXPANDED for a list that was saved.
        if (status != null) {
            Host.app().getSharedPreferences("com.zallerel.gheayoubi.Audio372301.PlaylistManager", Context.MODE_PRIVATE)
                    .edit().putString("STATUS", status).commit();
        }
        // Brings the same activity back through onRestart, onStart and onResume without recreating
        // it.
        controller.restart().resume();
    }

    private static void mark(Context context, long age) throws Exception {
        File file = new File(context.getFilesDir(), FILE_301);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // Backdates savedAtMillis by age: 3,600,000 ms makes the list one hour old, and 25 ×
        // 3,600,000 = 90,000,000 ms makes it 25 hours old.
        json.put("savedAtMillis", System.currentTimeMillis() - age);
        // Renaming the first item leaves a visible mark of whether the rows came from this file.
        json.getJSONObject("playlist").getJSONArray("items").getJSONObject(0).put("title", "Saved earlier");
        Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void gotoCurrentTrackShowsItsToast() {
        Audio372241 activity = open(Audio372241.class).get();
        select(activity, R.id.goto_current_track);
        // Nothing has played since boot, so the screen reports that there is no current track.
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    @Config(qualifiers = "w360dp-h320dp")
    public void rotationBringsBackTheStatusTextAndListPosition() {
        ActivityController<Audio372241> controller = open(Audio372241.class);
        Audio372241 activity = controller.get();

        // A track the player cannot open leaves its error as the status text.
        activity.onTrackSelected(0);
        Host.pump();
        String status = ((TextView) activity.findViewById(R.id.track_title)).getText().toString();
        assertTrue(status, status.startsWith(activity.getString(R.string.unable_to_load_track)));

        // The list scrolled down by two rows.
        ScrollView list = (ScrollView) ((ViewGroup) activity.findViewById(R.id.recycler)).getChildAt(0);
        // The recycler's first child is a ScrollView. Scrolling to the top of its content's third
        // child puts row 2 first on screen.
        list.scrollTo(0, ((ViewGroup) list.getChildAt(0)).getChildAt(2).getTop());
        // The screen's layoutManager must report the same position the scroll produced.
        assertEquals(2, activity.layoutManager.findFirstCompletelyVisibleItemPosition());

        Audio372241 again = controller.recreate().get();
        Host.until(() -> ScreensTest.rows(again).size() > 0);
        // The error text, not a track title, must come back after the recreate.
        assertEquals(status, ((TextView) again.findViewById(R.id.track_title)).getText().toString());
        assertEquals(2, again.layoutManager.findFirstCompletelyVisibleItemPosition());
    }

    @Test
    @Config(qualifiers = "w360dp-h320dp")
    public void rotationBringsBackTheOpenTrackInfoDialog() {
        ActivityController<Audio372241> controller = open(Audio372241.class);
        Audio372241 activity = controller.get();

        // Track info of the first (asset) track, from the context menu.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        // Every file-descriptor source was just mapped to the key "asset", so this artist answers
        // the retriever for the asset-backed first track.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
        RoboMenuItem trackInfo = new RoboMenuItem(0);
        trackInfo.setGroupId(6);
        activity.onContextItemSelected(trackInfo);
        // The dialog fills in after it appears, so the test waits for the artist view and not only
        // for the dialog.
        Host.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.artist_text) != null);
        Dialog info = ShadowDialog.getLatestDialog();
        ScrollView scroll = info.findViewById(R.id.scrollview);
        scroll.scrollTo(0, 40);
        // The offset is read back because the dialog's content may limit how far it scrolls.
        int scrollY = scroll.getScrollY();
        assertTrue(scrollY > 0);

        Audio372241 again = controller.recreate().get();
        Host.until(() -> ScreensTest.rows(again).size() > 0);
        // The framework creates, prepares and shows again a managed dialog that was showing;
        // Robolectric's activity keeps its dialogs to itself, so the test does it here.
        assertTrue(again.showingTrackInfo);
        again.showDialog(2);
        Host.pump();
        Dialog restored = ShadowDialog.getLatestDialog();
        // The dialog must be a new object, refilled with the same title, artist, description and
        // scroll offset.
        assertNotSame(info, restored);
        assertTrue(restored.isShowing());
        assertEquals("Tone A (440 Hz)", ((TextView) restored.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Tone Maker", ((TextView) restored.findViewById(R.id.artist_text)).getText().toString());
        // Only an artist was given, so the album line is hidden.
        assertEquals(View.GONE, restored.findViewById(R.id.album_text).getVisibility());
        assertEquals(again.getResources().getStringArray(R.array.Audio372241_track_descriptions)[0],
                ((TextView) restored.findViewById(R.id.description_text)).getText().toString());
        assertEquals(scrollY, ((ScrollView) restored.findViewById(R.id.scrollview)).getScrollY());
    }

    @Test
    public void storedModesOverrideWhatAnExpandedListCarriesAndAnUnknownNameIsRefused() {
        // Preset before opening, so the screen reads these names when it starts.
        modes().edit().putString("PLAYLIST_MODE", "SHUFFLE").putString("REPEAT_MODE", "ALL_TRACKS").commit();
        Audio372301 activity = open(Audio372301.class).get();
        // The expander builds the list sequential, with repeat off; the stored modes are put on it.
        Playlist shown = Audio372301_PlaylistManager.getCurrentPlaylist();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, shown.shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, shown.repeatMode);
        assertTrue(checked(activity, R.id.shuffle_mode_on));
        assertTrue(checked(activity, R.id.repeat_mode_all));

        // A stored name must be a constant: the screens read it with valueOf.
        modes().edit().putString("REPEAT_MODE", "REPEAT_FOREVER").commit();
        // A name that is no constant makes valueOf throw during setup, and the exception reaches
        // the test. This screen is built outside open(), so it is never added to opened.
        assertThrows(IllegalArgumentException.class, () -> Robolectric.buildActivity(Audio372241.class).setup());
    }
}
