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

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification sound or alarm: copies it to the matching
 * folder of external storage, adds it to MediaStore, sets it with RingtoneManager, broadcasts
 * RINGTONE_SET or ERROR, and tells the user.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.SolsaZa.HatemEraqi.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent result = new Intent(PREFIX + "RINGTONE_SET");
        String message;
        try {
            File sound = copy(item, folder, Environment.getExternalStoragePublicDirectory(
                type == RingtoneManager.TYPE_RINGTONE ? Environment.DIRECTORY_RINGTONES
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : Environment.DIRECTORY_ALARMS));
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, sound.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, item.getTitle());
            values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*");
            values.put(MediaStore.MediaColumns.SIZE, sound.length());
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            Uri table = MediaStore.Audio.Media.getContentUriForPath(sound.getAbsolutePath());
            getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?",
                new String[] {sound.getAbsolutePath()});
            Uri uri = getContentResolver().insert(table, values);
            if (uri == null) {
                throw new IOException("MediaStore refused " + sound);
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            message = getString(R.string.sound_set, item.getTitle());
        } catch (IOException | RuntimeException e) {
            message = getString(R.string.unable_to_set_sound, item.getTitle());
            result = new Intent(PREFIX + "ERROR");
            result.putExtra("com.SolsaZa.HatemEraqi.extra.ERROR_MESSAGE", message);
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.setPackage(getPackageName());
        sendBroadcast(result);
        final String toast = message;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), toast, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Copies the track into dir under its own file name: an asset through the playlist's folder,
     * a URL by download, anything else as a local file.
     */
    private File copy(AudioItem item, String folder, File dir) throws IOException {
        String uri = item.getUri();
        InputStream in;
        if (item.isAsset()) {
            in = getAssets().open(folder == null || folder.length() == 0 ? uri : folder + "/" + uri);
        } else if (uri.startsWith("http://") || uri.startsWith("https://")) {
            in = new URL(uri).openStream();
        } else {
            in = new FileInputStream(uri);
        }
        dir.mkdirs();
        File sound = new File(dir, Uri.parse(uri).getLastPathSegment());
        try (InputStream source = in; OutputStream out = new FileOutputStream(sound)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = source.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
        }
        return sound;
    }
}
