/*
 * Handles one request at a time on the IntentService worker thread. onHandleIntent maps the
 * requested type to a public folder and to a label for messages, then refuses live streams and
 * missing external storage. It then opens the source, writes the copy, registers it with
 * MediaStore and sets the default. From Android 10 on, the MediaStore entry is created first and
 * the bytes are written through its uri; before that, the file is written first and its path is
 * handed to MediaStore. copy always closes both streams, and every failure ends in broadcastError
 * instead of an exception.
 */
package com.zennerel.lagunatalpilihan;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

/**
 * Sets a track as the default ringtone, notification sound or alarm sound: copies it (a bundled
 * asset from the playlist's folder, or a remote file) into the matching public folder of the
 * external storage, registers the copy with MediaStore and makes it RingtoneManager's default for
 * that type. Broadcasts RINGTONE_SET, or ERROR with a message.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Request extras: the AudioItem to use, the assets folder its uri is relative to (read only
     * for asset tracks), a RingtoneManager TYPE_* value that defaults to TYPE_RINGTONE when
     * absent, and the error text that ACTION_ERROR carries.
     */
    public static final String EXTRA_AUDIO_ITEM = "com.zennerel.lagunatalpilihan.SetRingtoneService.AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = "com.zennerel.lagunatalpilihan.SetRingtoneService.AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = "com.zennerel.lagunatalpilihan.SetRingtoneService.RINGTONE_TYPE";
    public static final String EXTRA_MESSAGE = "com.zennerel.lagunatalpilihan.SetRingtoneService.MESSAGE";

    /**
     * Result broadcasts, both sent with CATEGORY_DEFAULT; only ACTION_ERROR carries EXTRA_MESSAGE.
     */
    public static final String ACTION_RINGTONE_SET = "com.zennerel.lagunatalpilihan.SetRingtoneService.RINGTONE_SET";
    public static final String ACTION_ERROR = "com.zennerel.lagunatalpilihan.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The caller must supply EXTRA_AUDIO_ITEM: item is used below without a null check.
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

        String directory;
        String typeName;
        // Any value other than the three RingtoneManager types ends the request with an "Invalid
        // type" error before anything is opened; typeName fills the user-facing messages.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                directory = Environment.DIRECTORY_RINGTONES;
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                broadcastError("Invalid type: " + type);
                return;
        }

        // A live stream has no end, so there is nothing to copy.
        if (item.trackType.isLiveStream()) {
            broadcastError(getString(R.string.unable_to_set_live_stream, typeName));
            return;
        }
        // Checked before any stream is opened, so a refusal leaves nothing to close.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            broadcastError(getString(R.string.unable_to_set_no_external_storage, typeName));
            return;
        }

        // The last segment of the track uri names the copy and gives the MIME guess its extension,
        // e.g. "sounds/bell.mp3" gives "bell.mp3".
        String name = Uri.parse(item.uri).getLastPathSegment();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
        // Exactly one of the three role flags is true: the one that matches type.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        ContentResolver resolver = getContentResolver();
        Uri uri;
        try {
            // Asset tracks are read from folder + "/" + uri, so their uris are relative to the
            // playlist's assets folder; every other track type is fetched through NetworkUtils.
            InputStream in = item.isAsset()
                    ? getAssets().open(folder + "/" + item.uri)
                    : NetworkUtils.openConnection(item.uri, null, null, 30000, 60000).getInputStream();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // From Android 10 on, MediaStore places the file in the public folder itself and
                // the copy is written through the new entry.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                // When MediaStore refuses the entry, copy never runs, so the input is closed here;
                // the null uri is reported after the try.
                if (uri != null) {
                    copy(in, resolver.openOutputStream(uri));
                } else {
                    in.close();
                }
            } else {
                // mkdirs creates the public folder when it is missing; its result is not checked,
                // and a file of the same name there is overwritten.
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                dir.mkdirs();
                File file = new File(dir, name);
                copy(in, new FileOutputStream(file));
                // Before Android 10, MediaStore takes the entry from this DATA path, so the file
                // must be fully written before insert.
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            }
        } catch (IOException e) {
            // Any open, read or write failure ends the request with the exception text, and no
            // default is changed.
            e.printStackTrace();
            broadcastError(e.toString());
            return;
        }
        // uri is null here only when an insert returned null, on either branch.
        if (uri == null) {
            broadcastError("MediaStore did not take " + name);
            return;
        }
        // Reached only with a registered entry; type selects which default (ringtone, notification
        // or alarm) now points at it.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);

        // A receiver's filter must list every category an intent carries, so listeners have to
        // declare CATEGORY_DEFAULT along with the action.
        Intent done = new Intent(ACTION_RINGTONE_SET);
        done.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(done);
    }

    /**
     * Streams the whole input into out in 8192-byte chunks, then closes out and in, in that order.
     * The nested finally closes in even when out.close throws, and an exception from the loop
     * still propagates after both are closed.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            try {
                out.close();
            } finally {
                in.close();
            }
        }
    }

    /**
     * Shared by every refusal and failure in onHandleIntent; the message is either a localised
     * string or raw exception or diagnostic text.
     */
    private void broadcastError(String message) {
        Intent intent = new Intent(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_MESSAGE, message);
        sendBroadcast(intent);
    }
}
