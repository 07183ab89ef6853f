/*
 * Handles each intent on the IntentService worker thread, one at a time. It reads the extras,
 * builds the MediaStore columns, inserts a row, copies the audio into it and sets it as the
 * default. Any IOException or RuntimeException along the way turns the result into the ERROR
 * broadcast with the message attached. Either way the broadcast goes only to this package, and a
 * toast follows on the main looper.
 */
package com.SolsaZa.HatemEraqi;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.Toast;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the default ringtone, notification sound or alarm: adds it to MediaStore in the
 * matching folder of external storage, copies it there, sets it with RingtoneManager, broadcasts
 * RINGTONE_SET or ERROR, and tells the user.
 */
public class SetRingtoneService extends IntentService {
    /**
     * The extra keys and both broadcast actions all share this prefix.
     */
    private static final String PREFIX = "com.SolsaZa.HatemEraqi.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // Falls back to TYPE_RINGTONE when the extra is absent.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent result = new Intent(PREFIX + "RINGTONE_SET");
        String message;
        try {
            String uri = item.getUri();
            // Example: a URI ending in "sounds/bell.mp3" gives the name "bell.mp3".
            String name = Uri.parse(uri).getLastPathSegment();
            // The type is guessed from the file extension; when no guess comes back, audio/mpeg is
            // used.
            String mimeType = URLConnection.guessContentTypeFromName(name);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.TITLE, item.getTitle());
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
            // Every type other than ringtone or notification goes to the Alarms folder.
            values.put(MediaStore.MediaColumns.RELATIVE_PATH,
                type == RingtoneManager.TYPE_RINGTONE ? Environment.DIRECTORY_RINGTONES
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : Environment.DIRECTORY_ALARMS);
            // Exactly one of these flags is true for the three known types.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            // A null result is turned into an IOException so it takes the same error path as a
            // failed copy.
            Uri sound = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (sound == null) {
                throw new IOException("MediaStore refused " + name);
            }
            // The track is copied into the new file on external storage: an asset through the
            // playlist's folder, a URL by download, anything else as a local file.
            try (InputStream in = item.isAsset()
                    ? getAssets().open(folder == null || folder.length() == 0 ? uri : folder + "/" + uri)
                    : uri.startsWith("http://") || uri.startsWith("https://")
                    ? new URL(uri).openStream() : new FileInputStream(uri);
                 OutputStream out = getContentResolver().openOutputStream(sound)) {
                byte[] buffer = new byte[8192];
                // Copies in 8 KiB chunks until end of stream; both streams close when the try
                // ends.
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
            }
            // A SecurityException here, for example without permission to change system settings,
            // is a RuntimeException and so ends in the ERROR broadcast.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
            message = getString(R.string.sound_set, item.getTitle());
        } catch (IOException | RuntimeException e) {
            message = getString(R.string.unable_to_set_sound, item.getTitle());
            result = new Intent(PREFIX + "ERROR");
            result.putExtra("com.SolsaZa.HatemEraqi.extra.ERROR_MESSAGE", message);
        }
        // The default category plus setPackage keep the broadcast to this app's receivers.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.setPackage(getPackageName());
        sendBroadcast(result);
        // Copied into a final local so the anonymous Runnable can read it.
        final String toast = message;
        // The toast is posted to the main looper because this worker thread has no looper of its
        // own.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), toast, Toast.LENGTH_LONG).show();
            }
        });
    }
}
