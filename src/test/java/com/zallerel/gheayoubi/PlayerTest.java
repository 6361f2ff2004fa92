/*
 * Exercises AudioService through the two screens' controls and checks what the screens show of its
 * state. setUp boots Host and makes every media source report a 65,000 ms track, so MediaPlayer
 * prepares anything. Tests open screens and act by clicks, row taps, bare RoboMenuItems or local
 * broadcasts. elapse() advances the main looper's clock and then pumps, so playback, track ends
 * and the blinking pause label happen at test-chosen times. Assertions then read both the service
 * Host holds and the screen's views.
 */
package com.zallerel.gheayoubi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The player: AudioService driven from the screens' controls, and what the screens show of it. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    /**
     * Every source reports 65,000 ms, shown as 1:05. elapse(LENGTH) runs one whole track.
     */
    private static final int LENGTH = 65000;
    /**
     * URL the service must hold for the fixed list's third track.
     */
    private static final String REMOTE = "http://localhost:8642/audio/remote_song.wav";

    @Before
    public void setUp() {
        Host.boot();
        // Tests that need a failing source install their own provider after this one.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(LENGTH, 0));
    }

    private static AudioService service() {
        return Host.service(AudioService.class);
    }

    private static <T extends Activity> T open(ActivityController<T> controller) {
        T activity = controller.setup().get();
        // The adapter may be null until the list arrives, so it is checked before its count. On
        // the expandable screen the manager must also be done.
        Host.until(() -> list(activity).getAdapter() != null && list(activity).getAdapter().getItemCount() > 0
                && !Audio372301_PlaylistManager.isLoadingOrExpanding(activity));
        return activity;
    }

    private static <T extends Activity> T open(Class<T> type) {
        return open(Robolectric.buildActivity(type));
    }

    private static RecyclerView list(Activity activity) {
        return activity.findViewById(R.id.recycler);
    }

    private static View row(Activity activity, int position) {
        List<View> rows = new ArrayList<>();
        collect(list(activity), rows);
        return rows.get(position);
    }

    private static void collect(View view, List<View> rows) {
        // Rows are found as the parents of title views, in view-tree order. A position therefore
        // means the n-th laid-out row, not an adapter position.
        if (view.getId() == R.id.track_row_title) {
            rows.add((View) view.getParent());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), rows);
            }
        }
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        Host.pump();
    }

    private static void menu(Activity activity, int id) {
        // A bare RoboMenuItem carries only the id, so the screen's menu need not be inflated or
        // prepared.
        activity.onOptionsItemSelected(new RoboMenuItem(id));
        Host.pump();
    }

    private static void elapse(int millis) {
        // Advances the main looper's clock by millis and runs what falls due, then pumps so
        // services and other loopers catch up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        Host.pump();
    }

    private static boolean showsPause(Activity activity) {
        // Both views are checked because the play and pause buttons swap visibility.
        return activity.findViewById(R.id.pause).getVisibility() == View.VISIBLE
                && activity.findViewById(R.id.play).getVisibility() == View.GONE;
    }

    private static String title(int position) {
        return Host.app().getResources().getStringArray(R.array.Audio372241_track_titles)[position];
    }

    private static void tap(Activity activity, int position) {
        row(activity, position).performClick();
        Host.pump();
    }

    @Test
    public void playOrATappedRowPlaysAndTheControlsFollow() {
        Audio372241 activity = open(Audio372241.class);
        SeekBar bar = activity.findViewById(R.id.seekbar);
        // Before anything plays, the seek bar is disabled.
        assertFalse(bar.isEnabled());

        click(activity, R.id.play);
        assertEquals(AudioService.State.Playing, service().getState());
        assertEquals(title(0), text(activity, R.id.track_title));
        assertEquals("1:05", text(activity, R.id.time_total));
        assertTrue(showsPause(activity));
        assertTrue(row(activity, 0).isSelected());

        elapse(3500);
        assertTrue(bar.isEnabled());
        assertEquals(LENGTH, bar.getMax());
        // After 3,500 ms the bar may read anywhere from 3,000 to 3,500.
        assertEquals(3250, bar.getProgress(), 250);
        // The label is formatted from the bar's own value, so the two must agree exactly.
        assertEquals(TimeFormat.format(bar.getProgress()), text(activity, R.id.time_current));

        tap(activity, 1);
        assertEquals(title(1), service().getCurrentItem().title);
        assertEquals(title(1), text(activity, R.id.track_title));
        // A tapped track starts from zero.
        assertEquals("0:00", text(activity, R.id.time_current));
        assertTrue(row(activity, 1).isSelected());
        assertFalse(row(activity, 0).isSelected());
    }

    @Test
    public void pauseBlinksTheTimeAndPlayResumes() {
        Audio372241 activity = open(Audio372241.class);
        tap(activity, 0);
        elapse(2000);

        click(activity, R.id.pause);
        assertEquals(AudioService.State.Paused, service().getState());
        assertFalse(showsPause(activity));
        int paused = service().getPosition();
        assertEquals(2000, paused, 100);
        View time = activity.findViewById(R.id.time_current);
        // While paused the time label blinks: invisible after 500 ms, visible again after another
        // 500 ms. The position does not move.
        elapse(500);
        assertEquals(View.INVISIBLE, time.getVisibility());
        elapse(500);
        assertEquals(View.VISIBLE, time.getVisibility());
        assertEquals(paused, service().getPosition());

        click(activity, R.id.play);
        assertEquals(AudioService.State.Playing, service().getState());
        // Resuming keeps the paused position to within 100 ms.
        assertEquals(paused, service().getPosition(), 100);
        assertTrue(showsPause(activity));
        elapse(1500);
        // After 1,500 ms of playing the label is visible, so the blinking has stopped.
        assertEquals(View.VISIBLE, time.getVisibility());
    }

    @Test
    public void stopFromTheMenuStopsAndResetsTheControls() {
        Audio372241 activity = open(Audio372241.class);
        tap(activity, 1);
        elapse(2000);

        menu(activity, R.id.stop);
        assertEquals(AudioService.State.Stopped, service().getState());
        assertFalse(service().hasTrack());
        assertEquals("0:00", text(activity, R.id.time_current));
        assertEquals(0, ((SeekBar) activity.findViewById(R.id.seekbar)).getProgress());
        assertFalse(showsPause(activity));
        assertEquals("", text(activity, R.id.track_title));
    }

    @Test
    public void previousAndNextMoveTheServiceOnThisList() {
        Audio372241 activity = open(Audio372241.class);
        tap(activity, 1);

        // Next from row 1 moves to row 2, whose URL is the remote one.
        click(activity, R.id.next);
        assertEquals(REMOTE, service().getCurrentItem().url);
        assertEquals(AudioService.State.Playing, service().getState());
        assertEquals(title(2), text(activity, R.id.track_title));
        assertTrue(row(activity, 2).isSelected());

        // Two presses back from row 2 reach row 0.
        click(activity, R.id.prev);
        click(activity, R.id.prev);
        assertEquals(title(0), service().getCurrentItem().title);
        assertEquals(title(0), text(activity, R.id.track_title));
        assertTrue(row(activity, 0).isSelected());
    }

    @Test
    public void withTheServiceOnTheOtherScreensListPreviousAndNextOnlyMoveTheHighlight() {
        Audio372241 first = open(Audio372241.class);
        tap(first, 1);
        Audio372301 second = open(Audio372301.class);

        // Two nexts land on row 1 and one prev on row 0, while the service keeps playing the fixed
        // list's row 1 and the second screen never shows pause.
        click(second, R.id.next);
        click(second, R.id.next);
        assertTrue(row(second, 1).isSelected());
        click(second, R.id.prev);
        assertTrue(row(second, 0).isSelected());
        assertEquals(title(1), service().getCurrentItem().title);
        assertEquals(AudioService.State.Playing, service().getState());
        assertEquals(1, service().getPlaylist().getCurrentIndex());
        assertFalse(showsPause(second));
    }

    @Test
    public void draggingTheSeekBarSeeksTheService() {
        Audio372241 activity = open(Audio372241.class);
        tap(activity, 0);
        SeekBar bar = activity.findViewById(R.id.seekbar);

        long now = SystemClock.uptimeMillis();
        float y = bar.getHeight() / 2f;
        // Taps the middle of the track inside the padding, about 32,500 of 65,000, so the progress
        // must fall between 30,000 and 35,000.
        float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) / 2f;
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        Host.pump();

        int position = bar.getProgress();
        assertTrue(position > 30000 && position < 35000);
        // The service must hold exactly the position the bar shows.
        assertEquals(position, service().getPosition());
        assertEquals(TimeFormat.format(position), text(activity, R.id.time_current));
    }

    @Test
    public void anEndedTrackAdvancesByTheRepeatMode() {
        Audio372241 activity = open(Audio372241.class);
        tap(activity, 0);
        // A whole track's length ends row 0, and with repeat off play moves on to row 1.
        elapse(LENGTH);
        assertEquals(title(1), service().getCurrentItem().title);
        assertEquals(title(1), text(activity, R.id.track_title));

        menu(activity, R.id.repeat_mode_single);
        // With repeat one the ended track restarts: same title, still playing, position under
        // 1,000 ms.
        elapse(LENGTH);
        assertEquals(title(1), service().getCurrentItem().title);
        assertEquals(AudioService.State.Playing, service().getState());
        assertTrue(service().getPosition() < 1000);
    }

    @Test
    public void serviceBroadcastsReachTheScreen() {
        Audio372241 activity = open(Audio372241.class);
        tap(activity, 0);
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(activity);

        // Each broadcast carries the DEFAULT category and goes through the local manager the
        // screen listens on.
        Intent text = new Intent("com.zallerel.gheayoubi.broadcast.NOW_PLAYING_TEXT_CHANGED").addCategory(Intent.CATEGORY_DEFAULT);
        broadcasts.sendBroadcast(text.putExtra("com.zallerel.gheayoubi.extra.NOW_PLAYING_TEXT", "Station news"));
        Intent position = new Intent("com.zallerel.gheayoubi.broadcast.POSITION_CHANGED").addCategory(Intent.CATEGORY_DEFAULT);
        broadcasts.sendBroadcast(position.putExtra("com.zallerel.gheayoubi.extra.SEEK_POSITION", 61000));
        Host.pump();
        assertEquals("Station news", text(activity, R.id.track_title));
        assertEquals(61000, ((SeekBar) activity.findViewById(R.id.seekbar)).getProgress());
        // 61,000 ms shows as 1:01.
        assertEquals("1:01", text(activity, R.id.time_current));

        Intent error = new Intent("com.zallerel.gheayoubi.broadcast.ERROR").addCategory(Intent.CATEGORY_DEFAULT);
        broadcasts.sendBroadcast(error.putExtra("com.zallerel.gheayoubi.extra.ERROR_MESSAGE", "Lost the stream"));
        Host.pump();
        assertEquals("Lost the stream", text(activity, R.id.track_title));

        Intent state = new Intent("com.zallerel.gheayoubi.broadcast.STATE_CHANGED").addCategory(Intent.CATEGORY_DEFAULT);
        // Playing switches the buttons but leaves the error text as the title.
        broadcasts.sendBroadcast(state.putExtra("com.zallerel.gheayoubi.extra.STATE", "Playing"));
        Host.pump();
        assertTrue(showsPause(activity));
        assertEquals("Lost the stream", text(activity, R.id.track_title));
    }

    @Test
    public void autoPlayTrackPlaysOnceTheServiceIsBoundAndOnlyOnce() {
        // AutoPlayTrack 2 in the launch intent plays row 2 once the service is bound.
        Intent launch = new Intent(Host.app(), Audio372241.class).putExtra("AutoPlayTrack", 2);
        ActivityController<Audio372241> controller = Robolectric.buildActivity(Audio372241.class, launch);
        Audio372241 activity = open(controller);
        assertEquals(REMOTE, service().getCurrentItem().url);
        assertEquals(title(2), text(activity, R.id.track_title));

        menu(activity, R.id.stop);
        // Returning with the same launch intent after a stop must not play again.
        controller.pause().stop().restart().start().resume();
        Host.pump();
        assertEquals(AudioService.State.Stopped, service().getState());
    }

    @Test
    public void autoPlayTrackOnAnExpandedListPlaysOnceTheListArrives() {
        Intent launch = new Intent(Host.app(), Audio372301.class).putExtra("AutoPlayTrack", 1);
        ActivityController<Audio372301> controller = Robolectric.buildActivity(Audio372301.class, launch);
        Audio372301 activity = open(controller);
        // The expanded list arrives after the bind, so the test waits for a track before checking
        // it.
        Host.until(() -> service().hasTrack());
        assertEquals(service().getPlaylist().getItem(1), service().getCurrentItem());
        assertTrue(service().getCurrentItem().url.startsWith("http://localhost:8642/"));
        assertTrue(showsPause(activity));

        menu(activity, R.id.stop);
        controller.pause().stop().restart().start().resume();
        Host.until(() -> !Audio372301_PlaylistManager.isLoadingOrExpanding(activity));
        assertEquals(AudioService.State.Stopped, service().getState());
    }

    @Test
    public void shareSharesTheServicesTitleAndTheUrlOfAShareableTrack() {
        Audio372241 activity = open(Audio372241.class);
        tap(activity, 2);

        menu(activity, R.id.share);
        Intent sent = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        // A track with a shareable URL gets it after a space. Row 0 gets only the listening text.
        assertEquals(activity.getString(R.string.listening_to, title(2)) + " " + REMOTE, sent.getStringExtra(Intent.EXTRA_TEXT));

        tap(activity, 0);
        menu(activity, R.id.share);
        sent = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(activity.getString(R.string.listening_to, title(0)), sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void atTheEndsOfTheListRepeatOffStopsAndRepeatAllWraps() {
        Audio372241 activity = open(Audio372241.class);
        // Row 3 is last, so with repeat off its end stops the service and sets the index to -1.
        tap(activity, 3);
        elapse(LENGTH);
        assertEquals(AudioService.State.Stopped, service().getState());
        assertEquals(-1, service().getPlaylist().getCurrentIndex());
        assertFalse(showsPause(activity));

        tap(activity, 0);
        // With repeat off, prev at row 0 stays on row 0.
        click(activity, R.id.prev);
        assertEquals(title(0), service().getCurrentItem().title);

        menu(activity, R.id.repeat_mode_all);
        // With repeat all, prev from row 0 wraps to row 3 and next from row 3 wraps to row 0.
        click(activity, R.id.prev);
        assertEquals(title(3), service().getCurrentItem().title);
        click(activity, R.id.next);
        assertEquals(title(0), service().getCurrentItem().title);

        menu(activity, R.id.repeat_mode_single);
        // Repeat one does not hold next: a press still moves to row 1.
        click(activity, R.id.next);
        assertEquals(title(1), service().getCurrentItem().title);
    }

    @Test
    public void theServiceOnAnotherListLeavesThisScreenAlone() {
        Audio372241 first = open(Audio372241.class);
        tap(first, 0);
        Audio372301 second = open(Audio372301.class);

        // The first screen's controls still drive the service on its own list. The second screen
        // shows no track, a disabled bar and a steady time label.
        click(first, R.id.next);
        click(first, R.id.pause);
        elapse(500);
        assertEquals(View.INVISIBLE, first.findViewById(R.id.time_current).getVisibility());
        assertEquals(View.VISIBLE, second.findViewById(R.id.time_current).getVisibility());
        assertEquals(title(1), text(first, R.id.track_title));
        assertEquals(second.getString(R.string.no_track), text(second, R.id.track_title));
        assertFalse(((SeekBar) second.findViewById(R.id.seekbar)).isEnabled());
        assertEquals("Audio372241/playlist_840129_686881_372241", service().getPlaylist().id);
    }

    @Test
    public void aMediaPlayerErrorStopsAndShowsAsTheTitle() {
        ShadowMediaPlayer.MediaInfo failing = new ShadowMediaPlayer.MediaInfo(LENGTH, 0);
        // Only the remote track fails, 1,000 ms in. Both codes appear in the title.
        failing.scheduleErrorAtOffset(1000, 1, -1004);
        ShadowMediaPlayer.setMediaInfoProvider(ds -> ds.equals(DataSource.toDataSource(REMOTE)) ? failing : new ShadowMediaPlayer.MediaInfo(LENGTH, 0));
        // Setting this source throws, and the exception's message appears in parentheses.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost:8642/live"), new IOException("refused"));
        ActivityController<Audio372241> controller = Robolectric.buildActivity(Audio372241.class);
        Audio372241 activity = open(controller);
        tap(activity, 2);
        elapse(1000);
        assertEquals(AudioService.State.Stopped, service().getState());
        String unable = activity.getString(R.string.unable_to_load_track);
        assertEquals(unable + " (MediaPlayer error 1, -1004)", text(activity, R.id.track_title));

        tap(activity, 3);
        // Row 3 fails at once, before any time passes.
        assertEquals(AudioService.State.Stopped, service().getState());
        assertEquals(unable + " (refused)", text(activity, R.id.track_title));
        // The error title must survive leaving the screen and returning to it.
        controller.pause().stop().restart().start().resume();
        Host.pump();
        assertEquals(unable + " (refused)", text(activity, R.id.track_title));
    }
}
