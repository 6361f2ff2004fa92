/*
 * Each test builds a screen and makes it visible. It then waits until rows show and
 * Audio372301_PlaylistManager reports no loading or expansion. The decor view is drawn to a PNG,
 * and the test checks the action-bar title, the row titles in order and whether a play control
 * exists. rows is also used by the other test classes to read what a list shows. NATIVE graphics
 * mode lets draw produce real pixels, and the fixed qualifiers keep the screen 360 by 640 dp at
 * xhdpi, so snapshots keep the same size from run to run.
 */
package com.zallerel.gheayoubi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Opens each screen the way the launcher does and writes what it shows to target/screens/NAME.png
 * (this is also the README's start command).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ScreensTest {
    @Before
    public void setUp() {
        Host.boot();
    }

    private static <T extends Activity> T open(Class<T> type) {
        // visible() attaches and lays out the window. Without it the decor view is 0 by 0, and
        // createBitmap in snap would throw.
        T activity = Robolectric.buildActivity(type).setup().visible().get();
        // Also waits for the playlist manager, so a screen that expands a remote list is not read
        // or drawn halfway through.
        Host.until(() -> rows(activity).size() > 0 && !Audio372301_PlaylistManager.isLoadingOrExpanding(activity));
        return activity;
    }

    static List<String> rows(Activity activity) {
        // Only rows the RecyclerView has laid out are its children, so titles scrolled off screen
        // are not in the list.
        RecyclerView list = activity.findViewById(R.id.recycler);
        List<String> titles = new ArrayList<>();
        collect(list, titles);
        return titles;
    }

    private static void collect(View view, List<String> titles) {
        // A matching title view ends that branch; any other ViewGroup is walked depth-first,
        // keeping child order.
        if (view instanceof TextView && view.getId() == R.id.track_row_title) {
            titles.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), titles);
            }
        }
    }

    private static void snap(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        // The path is relative to the working directory. mkdirs returns false when the folder
        // already exists, and that result is ignored.
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void audio372241OpensWithItsFixedList() throws Exception {
        Audio372241 activity = open(Audio372241.class);
        snap(activity, "Audio372241");
        assertEquals(activity.getString(R.string.Audio372241_activity_title), activity.getActionBar().getTitle().toString());
        // Audio372241's rows are exactly its fixed title array, in order.
        assertEquals(List.of(activity.getResources().getStringArray(R.array.Audio372241_track_titles)), rows(activity));
        assertNotNull(activity.findViewById(R.id.play));
    }

    @Test
    public void audio372301OpensWithItsExpandedList() throws Exception {
        Audio372301 activity = open(Audio372301.class);
        snap(activity, "Audio372301");
        assertEquals(activity.getString(R.string.Audio372301_activity_title), activity.getActionBar().getTitle().toString());
        // The remote playlist's entries stand in its place, after the asset track.
        assertEquals(List.of("Tone A (880 Hz)", "List A - First Tone", "List A - Second Tone"), rows(activity));
        assertNotNull(activity.findViewById(R.id.play));
    }

    @Test
    public void audio372340OpensWithItsExpandedList() throws Exception {
        Audio372340 activity = open(Audio372340.class);
        snap(activity, "Audio372340");
        assertEquals(activity.getString(R.string.Audio372340_activity_title), activity.getActionBar().getTitle().toString());
        assertEquals(List.of("List B - First Tone", "List B - Second Tone", "Remote Song"), rows(activity));
        // Audio372340 has no play control.
        assertNull(activity.findViewById(R.id.play));
    }
}
