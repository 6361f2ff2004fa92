/*
 * Drives the track context menu of Audio372241 and Audio372301, and SetRingtoneService, end to
 * end. setUp marks external storage mounted and sends any output for the media row COPY into the
 * in-memory stream copied. A successful set therefore shows up twice: as a default sound URI equal
 * to COPY, and as the bytes in copied. pick feeds a synthetic menu item whose group chooses the
 * action (1 ringtone, 2 notification, 3 alarm, 4 share) and whose id chooses the row. click,
 * answer and the shadow's activity results then play the user and the system, each followed by
 * Host.pump before anything is asserted.
 */
package com.zallerel.gheayoubi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Ringtone, notification sound and alarm from the track context menu (SetRingtoneService really
 * run), their permission paths and refusals, and sharing a track.
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneShareTest {
    /**
     * The only permission the screens ask for here; answer fails any request that names something
     * else.
     */
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    /**
     * Row "1" of the external audio table. Every successful set is expected to leave this URI as
     * the default for its sound type.
     */
    private static final Uri COPY = Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "1");
    /**
     * Receives the bytes written to COPY. It is recreated in each setUp, so a comparison sees only
     * the current test's copy.
     */
    private ByteArrayOutputStream copied;

    @Before
    public void setUp() {
        Host.boot();
        // Mounted by default; noExternalStorageIsRefused unmounts it to reach the refusal path.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        copied = new ByteArrayOutputStream();
        // openOutputStream on COPY now returns copied, so the copy stays in memory where the tests
        // can read it back.
        shadowOf(Host.app().getContentResolver()).registerOutputStream(COPY, copied);
    }

    private static <T extends Activity> T open(Class<T> type) {
        // setup() runs the screen through create, start and resume. The wait then holds until more
        // than one row title is on screen, so the list is filled before a position is picked.
        T activity = Robolectric.buildActivity(type).setup().get();
        Host.until(() -> ScreensTest.rows(activity).size() > 1);
        return activity;
    }

    private static void pick(Activity activity, int group, int position) {
        // Skips the real menu: the item id carries the row position and the group carries the
        // action, which is what the screens' onContextItemSelected reads. menuGroups is the check
        // on what the menu actually offers.
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
        // Lets work posted by the pick (dialogs, the service, its broadcasts) run before the
        // caller asserts.
        Host.pump();
    }

    private static void canWriteSettings(boolean can) {
        // Sets the write_settings app op for this app's uid and package. MODE_ALLOWED lets a sound
        // be set directly; MODE_ERRORED sends the screens through the Write Settings explanation
        // first.
        AppOpsManager appOps = Host.app().getSystemService(AppOpsManager.class);
        shadowOf(appOps).setMode("android:write_settings", Process.myUid(), Host.app().getPackageName(),
                can ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private static void click(int button) {
        // Acts only on the newest AlertDialog, so the dialog meant must be the last one shown.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // 0 means cancel, as Back would. The DialogInterface BUTTON_ constants are -1, -2 and -3,
        // so 0 never names a button.
        if (button == 0) {
            dialog.cancel();
        } else {
            dialog.getButton(button).performClick();
        }
        Host.pump();
    }

    /** The host answers the permission request the screen made last. */
    private static void answer(Activity activity, boolean grant) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Fails the test if the screen asked for anything but the storage permission.
        assertArrayEquals(new String[] {STORAGE}, request.requestedPermissions);
        if (grant) {
            // Granted in the shadow app before the callback, so a permission check the screen
            // makes while handling the callback already sees the grant.
            shadowOf(Host.app()).grantPermissions(STORAGE);
        }
        // Returns the same request code and permissions, with a single result that matches grant.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        Host.pump();
    }

    /** The service's answers, as the screens' receiver gets them. */
    private static List<String> listen() {
        // The list is live and fills as broadcasts arrive, so call listen before the pick or
        // service start whose answers it should catch.
        List<String> heard = new ArrayList<>();
        IntentFilter filter = new IntentFilter("com.zallerel.gheayoubi.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.zallerel.gheayoubi.SetRingtoneService.ERROR");
        // Both actions share one receiver and arrive in order, so a list of exactly one entry
        // proves no other answer came.
        LocalBroadcastManager.getInstance(Host.app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent.getAction());
            }
        }, filter);
        return heard;
    }

    private static byte[] asset(String name) throws Exception {
        // Reads from assets/audio, so a test can require the copy to match byte for byte.
        try (InputStream in = Host.app().getAssets().open("audio/" + name)) {
            return in.readAllBytes();
        }
    }

    private static Uri sound(int type) {
        // Null while no default of that type has been set in this test; the refusal tests rely on
        // that.
        return RingtoneManager.getActualDefaultRingtoneUri(Host.app(), type);
    }

    private static Playlist playlist(Activity activity) throws Exception {
        // getDeclaredField looks only at the screen's own class, not its superclasses, so this
        // works only where the screen declares playlist itself.
        Field field = activity.getClass().getDeclaredField("playlist");
        field.setAccessible(true);
        return (Playlist) field.get(activity);
    }

    private static String shared(Activity activity, int position) {
        // Group 4 is share.
        pick(activity, 4, position);
        // getNextStartedActivity takes the intent off the queue, so each call checks only the
        // share it just made.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals("text/plain", intent.getType());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    private static List<Integer> menuGroups(Activity activity, String rowTitle) {
        // Unlike pick, this builds the row's real context menu, so entries the screen hides show
        // up as missing group ids.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        // row returns null for an unknown title, so the title must be one shown on screen.
        row(activity.getWindow().getDecorView(), rowTitle).createContextMenu(menu);
        List<Integer> groups = new ArrayList<>();
        // Keeps menu order, so the assertions also pin the order of the entries.
        for (int i = 0; i < menu.size(); i++) {
            groups.add(menu.getItem(i).getGroupId());
        }
        return groups;
    }

    private static View row(View view, String title) {
        // Matches the title TextView by id and text; its parent is taken as the row view that
        // builds the context menu.
        if (view instanceof TextView && view.getId() == R.id.track_row_title && title.equals(((TextView) view).getText().toString())) {
            return (View) view.getParent();
        }
        // Depth-first, and the first match wins, so of two rows with the same title the first in
        // child order is returned.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = row(((ViewGroup) view).getChildAt(i), title);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void ringtoneGoesThroughTheWriteSettingsScreenAndTheStoragePrompt() throws Exception {
        // Write-settings access is refused, so the ringtone pick starts with the explanation
        // dialog.
        canWriteSettings(false);
        Audio372241 activity = open(Audio372241.class);
        // Row 0 as ringtone; its asset is tone_a440.wav, as the final check shows.
        pick(activity, 1, 0);
        assertEquals(activity.getString(R.string.write_settings_permission_request),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        click(DialogInterface.BUTTON_POSITIVE);
        // Positive opens the system Write Settings screen for this package with request code 50;
        // other tests send results for that same code.
        ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", screen.intent.getAction());
        assertEquals(Uri.parse("package:com.zallerel.gheayoubi"), screen.intent.getData());
        assertEquals(50, screen.requestCode);
        // Access is granted while the screen is away, so the RESULT_OK return resumes the pending
        // ringtone and moves on to the storage prompt.
        canWriteSettings(true);
        shadowOf(activity).receiveResult(screen.intent, Activity.RESULT_OK, null);
        // Granting storage completes the pick: row 0's asset is copied to COPY and becomes the
        // ringtone.
        answer(activity, true);
        assertEquals(COPY, sound(RingtoneManager.TYPE_RINGTONE));
        assertArrayEquals(asset("tone_a440.wav"), copied.toByteArray());
    }

    @Test
    public void notificationSoundGoesThroughTheRationaleDialog() throws Exception {
        Audio372241 activity = open(Audio372241.class);
        // With a rationale due, the notification pick explains first instead of asking at once.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        pick(activity, 2, 1);
        assertEquals(activity.getString(R.string.file_save_permission_request),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        click(DialogInterface.BUTTON_POSITIVE);
        // Only after Positive is the real request made, which answer checks and grants.
        answer(activity, true);
        assertEquals(COPY, sound(RingtoneManager.TYPE_NOTIFICATION));
        assertArrayEquals(asset("tone_e660.wav"), copied.toByteArray());
        // Only the chosen type changes; the ringtone default stays unset.
        assertNull(sound(RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void alarmWithPermissionsHeldCopiesTheRemoteFile() {
        // Storage is held beforehand, so nothing is asked and the service runs straight away.
        shadowOf(Host.app()).grantPermissions(STORAGE);
        Audio372241 activity = open(Audio372241.class);
        // Registered before the pick so the service's answer is caught.
        List<String> heard = listen();
        pick(activity, 3, 2);
        assertNull(shadowOf(activity).getLastRequestedPermission());
        // Exactly one answer, and it is success, not ERROR.
        assertEquals(List.of("com.zallerel.gheayoubi.SetRingtoneService.RINGTONE_SET"), heard);
        assertEquals(COPY, sound(RingtoneManager.TYPE_ALARM));
        // Row 2 is a remote file, so only the RIFF header of the WAV is checked rather than exact
        // bytes.
        assertEquals("RIFF", new String(copied.toByteArray(), 0, 4));
    }

    @Test
    public void writeSettingsRefusalsDropThePendingRequest() {
        canWriteSettings(false);
        Audio372241 activity = open(Audio372241.class);
        // The dialog cancelled: a later return from the screen resumes nothing.
        pick(activity, 1, 0);
        // click(0) cancels instead of pressing a button. The later RESULT_OK, even with access now
        // granted, must not resume anything.
        click(0);
        canWriteSettings(true);
        shadowOf(activity).callOnActivityResult(50, Activity.RESULT_OK, null);
        // The screen left without the access: the same.
        canWriteSettings(false);
        // Access is refused again. This time the Write Settings screen is opened and left with
        // RESULT_CANCELED, which must also drop the pending notification pick.
        pick(activity, 2, 0);
        click(DialogInterface.BUTTON_POSITIVE);
        shadowOf(activity).callOnActivityResult(50, Activity.RESULT_CANCELED, null);
        canWriteSettings(true);
        // A late RESULT_OK with access now allowed still finds nothing pending, so no storage
        // prompt is made at any point in this test.
        shadowOf(activity).callOnActivityResult(50, Activity.RESULT_OK, null);
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void storageRefusalsDropThePendingRequest() {
        Audio372241 activity = open(Audio372241.class);
        // Storage is not held and no rationale is due, so the alarm pick asks at once.
        pick(activity, 3, 0);
        answer(activity, false);
        // Kept to show later that no newer request replaced it.
        ShadowActivity.PermissionsRequest refused = shadowOf(activity).getLastRequestedPermission();
        // A stray request-50 result must not revive the refused pick.
        shadowOf(activity).callOnActivityResult(50, Activity.RESULT_OK, null);
        // The rationale dialog cancelled by its button asks nothing either.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        pick(activity, 3, 1);
        // The rationale's negative button: no system prompt follows.
        click(DialogInterface.BUTTON_NEGATIVE);
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, false);
        // Rationale is off again, so a revived pick would ask directly. None does, because the
        // request seen last is still the refused one.
        shadowOf(activity).callOnActivityResult(50, Activity.RESULT_OK, null);
        assertSame(refused, shadowOf(activity).getLastRequestedPermission());
        // Both refusals leave the alarm unset.
        assertNull(sound(RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void liveStreamIsRefused() {
        shadowOf(Host.app()).grantPermissions(STORAGE);
        Audio372241 activity = open(Audio372241.class);
        // Row 3 is a live stream; it is refused with a toast whose text names the sound type.
        pick(activity, 3, 3);
        assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        assertNull(sound(RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void withoutAPhoneTheRingtoneEntryIsHiddenAndRefused() {
        shadowOf(Host.app()).grantPermissions(STORAGE);
        Audio372241 activity = open(Audio372241.class);
        // With a phone every entry shows: group 6 (track info) first, then ringtone, notification,
        // alarm and share.
        assertEquals(List.of(6, 1, 2, 3, 4), menuGroups(activity, "Tone A (440 Hz)"));
        // PHONE_TYPE_NONE drops group 1 from the menu.
        shadowOf(activity.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertEquals(List.of(6, 2, 3, 4), menuGroups(activity, "Tone A (440 Hz)"));
        // pick bypasses the menu, so the ringtone action is still reached and must refuse on its
        // own with the toast.
        pick(activity, 1, 0);
        assertEquals(activity.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
        assertNull(sound(RingtoneManager.TYPE_RINGTONE));
        // Other sound types still work without a phone.
        pick(activity, 2, 0);
        assertEquals(COPY, sound(RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void noExternalStorageIsRefused() {
        shadowOf(Host.app()).grantPermissions(STORAGE);
        Audio372241 activity = open(Audio372241.class);
        // Unmounted after open, so the storage check happens when the sound is picked, not when
        // the screen starts.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        pick(activity, 2, 0);
        assertEquals(activity.getString(R.string.unable_to_set_no_external_storage, activity.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());
        assertNull(sound(RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void shareSendsTitleTagsAndTheUrlOfShareableItems() throws Exception {
        Audio372241 activity = open(Audio372241.class);
        // Tags are set directly on the playlist's items; the share text is built from them when
        // share is picked.
        Playlist playlist = playlist(activity);
        AudioItem remote = playlist.getItem(2);
        remote.album = "Live";
        remote.artist = "Band";
        remote.year = "1999";
        // Album, artist and year, when present, go in parentheses in that order; the remote item's
        // URL follows.
        assertEquals("Listening to Remote Song (Live, Band, 1999) http://localhost:8642/audio/remote_song.wav",
                shared(activity, 2));
        AudioItem asset = playlist.getItem(0);
        asset.artist = "Band";
        asset.year = "1999";
        // Row 0 is an asset. With no album the parentheses hold only artist and year, and no URL
        // is added.
        assertEquals("Listening to Tone A (440 Hz) (Band, 1999)", shared(activity, 0));
        remote.title = null;
        // With the title null, the tags are dropped as well and only the URL follows.
        assertEquals("Listening to http://localhost:8642/audio/remote_song.wav", shared(activity, 2));
    }

    @Test
    public void audio372301SharesArtistBeforeAlbum() throws Exception {
        Audio372301 activity = open(Audio372301.class);
        // open waits only for more than one row, but Audio372301's remote playlist replaces rows
        // as it expands. This waits until its first entry shows and the manager has finished.
        Host.until(() -> ScreensTest.rows(activity).contains("List A - First Tone")
                && !Audio372301_PlaylistManager.isLoadingOrExpanding(activity));
        AudioItem item = playlist(activity).getItem(1);
        item.album = "Live";
        item.artist = "Band";
        item.year = "1999";
        // Same tags as on the other screen, but this screen puts artist before album.
        assertEquals("Listening to List A - First Tone (Band, Live, 1999) http://localhost:8642/audio/list_a1.wav",
                shared(activity, 1));
    }

    @Test
    public void serviceReportsAFileItCannotFetch() {
        List<String> heard = listen();
        // A remote item whose file cannot be fetched; no screen is involved.
        AudioItem item = new AudioItem();
        item.url = "http://localhost:8642/audio/missing.wav";
        item.source = AudioItem.Source.REMOTE;
        // The service is started directly, with the item, the folder and the sound type as extras.
        Intent intent = new Intent(Host.app(), SetRingtoneService.class);
        intent.putExtra("com.zallerel.gheayoubi.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.zallerel.gheayoubi.SetRingtoneService.AUDIO_FOLDER", "audio");
        intent.putExtra("com.zallerel.gheayoubi.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_ALARM);
        Host.app().startService(intent);
        Host.pump();
        // Failure is reported only as ERROR, with no RINGTONE_SET, and the alarm stays unset.
        assertEquals(List.of("com.zallerel.gheayoubi.SetRingtoneService.ERROR"), heard);
        assertNull(sound(RingtoneManager.TYPE_ALARM));
    }
}
