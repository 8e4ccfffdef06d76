/*
 * Handles one request per intent on the IntentService worker. It picks the shared folder from the
 * type, opens the track, inserts a media-store row, copies the bytes into that row's URI, and then
 * makes it the default sound. Every path ends in exactly one local broadcast, and that broadcast
 * is ERROR unless every step finished.
 */
package com.mivorio.dev845013.app1028284;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the ringtone, notification or alarm sound (RINGTONE_TYPE 1, 2 or 4): enters it
 * in the media store under the matching shared folder, copies it there and makes it the default
 * sound of that type. Reports RINGTONE_SET or ERROR by local broadcast. The screens have already checked
 * storage, permissions and that the track is no live stream.
 */
public class SetRingtoneService extends IntentService {

    private static final String PREFIX = "com.mivorio.dev845013.app1028284.SetRingtoneService.";
    static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    static final String BROADCAST_ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Starts as the error result, so any early exit or caught exception still reports ERROR.
        String result = BROADCAST_ERROR;
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        // A missing type reads as 0, which matches no sound type and leaves directory null.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, 0);
        // For example, type 2 (TYPE_NOTIFICATION) gives DIRECTORY_NOTIFICATIONS; any value other
        // than 1, 2 or 4 gives null.
        String directory = type == RingtoneManager.TYPE_RINGTONE ? Environment.DIRECTORY_RINGTONES
            : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
            : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : null;
        try {
            if (item != null && directory != null) {
                InputStream in = open(item, intent.getStringExtra(EXTRA_AUDIO_FOLDER));
                // The display name is the URI's last segment, so "tones/bell.ogg" is entered as
                // "bell.ogg".
                String name = Uri.parse(item.uri).getLastPathSegment();
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.TITLE, item.title);
                values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
                values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
                values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
                if (Build.VERSION.SDK_INT >= 29) {
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                } else {
                    // Before Android 10 the media store takes the file's path in shared storage.
                    File dir = Environment.getExternalStoragePublicDirectory(directory);
                    // Creates the folder when it is absent, so the path given to the media store
                    // can be written.
                    dir.mkdirs();
                    values.put(MediaStore.MediaColumns.DATA, new File(dir, name).getAbsolutePath());
                }
                ContentResolver resolver = getContentResolver();
                // The row is inserted before any byte is copied; the file is then filled through
                // the URI that the insert returns.
                Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                OutputStream out = resolver.openOutputStream(uri);
                try {
                    byte[] buffer = new byte[8192];
                    // Copies in 8 KB chunks until read returns -1 at the end of the stream.
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                    }
                } finally {
                    // Both streams are closed whether or not the copy failed, and an exception
                    // still reaches the catch below.
                    in.close();
                    out.close();
                }
                // Reached only after a completed copy, so the default sound points at a file that
                // is fully written.
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                result = BROADCAST_RINGTONE_SET;
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        // Sent whatever happened and carries no extras; receivers learn the outcome from the
        // action alone.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(result));
    }

    /** An asset is "folder/uri" (the uri alone without a folder); other tracks are URLs or paths. */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // With folder "tones" and uri "bell.ogg" the asset path is "tones/bell.ogg"; a null or
            // empty folder uses the uri as it is.
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        }
        return item.uri.contains(":") ? new URL(item.uri).openStream() : new FileInputStream(item.uri);
    }
}
