/*
 * Handles each request on the IntentService worker thread, one after another. onHandleIntent reads
 * the track, folder and type extras; store copies the audio and creates the media store entry;
 * only a non-null entry is set as the default. Every request ends in exactly one broadcast.
 */
package com.mivorio.dev58853.app253616;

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
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification or alarm sound. The track (an asset of the
 * playlist folder, a file, or a remote track read from its address) is copied to the shared
 * Ringtones, Notifications or Alarms folder, registered with the media store and set as the
 * default of the type it is given. Answers with the local broadcast RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {

    private static final String PREFIX = "com.mivorio.dev58853.app253616.SetRingtoneService.";
    private static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    private static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    private static final String BROADCAST_ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A request without a type sets the ringtone.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

        // Stays false unless every step succeeds, so a request without a track also ends in ERROR.
        boolean done = false;
        try {
            if (item != null) {
                Uri uri = store(item, folder, type);
                if (uri != null) {
                    RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                    done = true;
                }
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }

        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent(done ? BROADCAST_RINGTONE_SET : BROADCAST_ERROR));
    }

    /**
     * Copies the track into the shared folder of its type and registers it with the media store:
     * through the media store itself from Android 10 on (scoped storage), as a file before.
     */
    private Uri store(AudioItem item, String folder, int type) throws IOException {
        // Alarm and notification types get their own folders; any other type, including
        // TYPE_RINGTONE, goes to Ringtones.
        String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS :
                type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS :
                        Environment.DIRECTORY_RINGTONES;
        // The last segment of the track address names the copy, so two tracks with the same file
        // name end up in the same place.
        String name = Uri.parse(item.uri).getLastPathSegment();
        Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        ContentResolver resolver = getContentResolver();

        ContentValues values = new ContentValues();
        // A title that is empty or missing falls back to the file name.
        values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : name);
        // The MIME type comes from the name's extension and is null when the extension is unknown.
        values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                MimeTypeMap.getFileExtensionFromUrl(name)));
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        // Only the flag of the given type is true, so the sound is listed for that use and not as
        // music.
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        // Assets are read from the playlist folder when one is given, and remote tracks are
        // downloaded from their address. Anything else is a local path, and a file: address is
        // first turned into its path.
        InputStream in = item.isAsset()
                ? getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri)
                : item.isRemote() ? new URL(item.uri).openStream()
                : new FileInputStream(item.uri.startsWith("file:") ? Uri.parse(item.uri).getPath() : item.uri);
        try {
            // From Android 10 on, the entry is created first and the audio is then written into
            // it. A null insert returns null, and the request ends in ERROR.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                // RELATIVE_PATH places the entry in the shared folder of its type.
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
                Uri uri = resolver.insert(contentUri, values);
                if (uri != null) {
                    copy(in, resolver.openOutputStream(uri));
                }
                return uri;
            }

            File targetFolder = Environment.getExternalStoragePublicDirectory(directory);
            // Older versions write the file directly: mkdirs creates the folder if it is missing,
            // and an existing file of the same name is overwritten.
            targetFolder.mkdirs();
            File target = new File(targetFolder, name);
            copy(in, new FileOutputStream(target));
            // A file set before is registered anew.
            resolver.delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{target.getAbsolutePath()});
            // DATA and SIZE point the new entry at the file just written.
            values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
            values.put(MediaStore.MediaColumns.SIZE, target.length());
            return resolver.insert(contentUri, values);
        } finally {
            // The source stream is closed on every path; copy closes the target.
            in.close();
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int n;
            // Copies until the end of the input in 8 KB chunks, and closes the output even when a
            // read or write fails.
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } finally {
            out.close();
        }
    }
}
