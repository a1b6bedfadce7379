/*
 * onHandleIntent handles one request at a time on the IntentService worker thread. It fetches the
 * track into a file, inserts a MediaStore row for it and makes that row's URI the default for the
 * chosen type. Any IOException or RuntimeException along the way switches the broadcast to ERROR,
 * and the broadcast is sent whether or not a step failed.
 */
package com.mivorio.dev781143.app1017844;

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
import java.util.Collections;

/**
 * Makes a track the default ringtone, notification sound or alarm sound: copies it to the shared
 * folder for that type, adds it to MediaStore and broadcasts RINGTONE_SET, or ERROR when a step
 * fails. The extras are those Audio577143.setAsRingtoneType sends; both broadcasts carry them back.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.mivorio.dev781143.app1017844.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent ends here with no broadcast.
        if (intent == null) return;
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing type means ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String result = PREFIX + "RINGTONE_SET";
        try {
            // Any type besides notification and alarm, TYPE_ALL included, uses the ringtones
            // folder.
            String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
            // The file takes the URI's last path segment, so "sounds/bell.mp3" gives "bell.mp3". A
            // null item throws here and is reported as ERROR.
            String name = Uri.parse(item.uri).getLastPathSegment();
            if (name == null) name = item.title;
            // From Android 10 on, MediaStore writes shared files itself, so the track is fetched
            // into the cache folder first and copied into the entry it adds.
            boolean scoped = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
            File dir = scoped ? getCacheDir() : Environment.getExternalStoragePublicDirectory(directory);
            dir.mkdirs();
            File file = new File(dir, name);
            if (item.isWebLink()) {
                DownloadHelper.download(item.uri, file, "audio/*", Collections.singletonList("text/html"), null);
            } else {
                // An asset track lives under assets/<playlist folder>/<uri>.
                copy(getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri),
                        new FileOutputStream(file));
            }
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                    MimeTypeMap.getFileExtensionFromUrl(name));
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
            // A type other than the three known ones sets none of these flags.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            // From Android 10 on, MediaStore places the entry by display name and relative path.
            // Earlier, DATA points it at the file already written.
            if (scoped) {
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            } else {
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            }
            ContentResolver resolver = getContentResolver();
            Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            // A null insert is turned into an IOException so that it is reported as ERROR.
            if (uri == null) throw new IOException("MediaStore did not add " + name);
            if (scoped) {
                copy(new FileInputStream(file), resolver.openOutputStream(uri));
                file.delete();
            }
            // Without permission to write settings this raises a SecurityException, which is
            // reported as ERROR.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            result = PREFIX + "ERROR";
        }
        // Both results carry every extra of the request, so receivers can match them to their
        // track and type.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(result).putExtras(intent));
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            // Stops at the first read that returns no bytes. The finally block closes the output
            // and then the input, even when a step throws.
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        } finally {
            out.close();
            in.close();
        }
    }
}
