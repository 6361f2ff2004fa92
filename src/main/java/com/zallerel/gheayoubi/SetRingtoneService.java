/*
 * Each intent is handled on the IntentService worker thread, one at a time. onHandleIntent reads
 * the extras, calls setSound and turns the outcome into one local broadcast. setSound picks the
 * public folder from the sound type, builds media store columns from the URL's last path segment
 * and opens the source stream. It then copies the bytes either through the media store (Android 10
 * on) or into a file that it registers afterwards. Only a non-null media store URI becomes the
 * default. copy closes the output stream, and setSound closes the input and the connection.
 */
package com.zallerel.gheayoubi;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Sets a track as the default ringtone, notification sound or alarm. It copies the track (an
 * asset of the list's folder, or a remote file) into the public folder of that sound type,
 * registers the copy with the media store and makes it the default, then broadcasts RINGTONE_SET,
 * or ERROR when any step fails. Live streams cannot be set; the screens refuse them before.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.zallerel.gheayoubi.SetRingtoneService.";
    private static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    private static final String ACTION_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    private static final String ACTION_ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A missing item extra makes item.url throw NullPointerException in setSound, which the
        // RuntimeException catch reports as ERROR.
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type defaults to the ringtone.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        String action;
        try {
            setSound(item, folder, type);
            action = ACTION_RINGTONE_SET;
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            action = ACTION_ERROR;
        }
        // The broadcast has no extras, so receivers learn only success or failure.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action));
    }

    private void setSound(AudioItem item, String folder, int type) throws IOException {
        String directory;
        // An unrecognised type still goes to the ringtones folder, but none of the three flags
        // below is set for it, and it is passed on unchanged to setActualDefaultRingtoneUri.
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                break;
            default:
                directory = Environment.DIRECTORY_RINGTONES;
                break;
        }
        String name = Uri.parse(item.url).getLastPathSegment();
        int dot = name.lastIndexOf('.');
        String mimeType = dot < 0 ? null
                : MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase(Locale.US));
        ContentValues values = new ContentValues();
        // Only a null title falls back to the file name; an empty title is stored as it is.
        values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : name);
        // Without a known type the media store takes it from the file name.
        if (mimeType != null) {
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        }
        // For each of the three known types exactly one of these flags is true.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        InputStream in;
        HttpURLConnection connection = null;
        if (item.isLocal()) {
            // Asset paths are relative to the list folder; no folder means the file name as is.
            in = getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.url : item.url);
        } else {
            // The cast limits sources to http and https. Any other scheme throws
            // ClassCastException, which is reported as ERROR.
            connection = (HttpURLConnection) new URL(item.url).openConnection();
            // getResponseCode sends the request and waits for the status. Anything but 200 is
            // refused, including 204 or 206.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                connection.disconnect();
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + item.url);
            }
            in = connection.getInputStream();
        }
        // uri stays null when the media store refuses the insert. The check after the finally
        // block turns that into an IOException.
        Uri uri;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // From Android 10 on, the media store writes the public folders; the app hands it
                // the bytes.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                // When insert returns null no bytes are written, and the entry is left for the
                // null check below.
                if (uri != null) {
                    copy(in, getContentResolver().openOutputStream(uri));
                }
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                // If the folder is missing and cannot be created, nothing is copied and ERROR
                // follows.
                if (!dir.isDirectory() && !dir.mkdirs()) {
                    throw new IOException("Cannot create " + dir);
                }
                File file = new File(dir, name);
                // FileOutputStream overwrites an existing file of the same name in that folder.
                copy(in, new FileOutputStream(file));
                // DATA is set only after the bytes are on disk, so the registered path points at a
                // complete file.
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                // getContentUriForPath picks the internal or external audio table that matches the
                // file's location.
                uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            }
        } finally {
            // The input and the connection are closed whether the copy succeeded or threw. copy
            // has already closed the output by then.
            in.close();
            if (connection != null) {
                connection.disconnect();
            }
        }
        if (uri == null) {
            throw new IOException("The media store did not take " + name);
        }
        // The type is passed unchanged, so the default that changes is the one whose folder and
        // flag were chosen above.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
    }

    /**
     * Copies in to out and closes out.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            // Only count bytes are written on each pass. For example, a 10000-byte source is
            // written as 8192 bytes and then 1808.
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            out.close();
        }
    }
}
