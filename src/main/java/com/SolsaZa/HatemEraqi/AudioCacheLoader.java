/*
 * Handles one request at a time on the IntentService worker thread. It opens the named private
 * file, decodes it with AudioCacheMap.readFrom and broadcasts the outcome. The broadcast carries
 * the same file name, so AudioCacheService can match it to the load it is waiting for.
 */
package com.SolsaZa.HatemEraqi;

import android.app.IntentService;
import android.content.Intent;

import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the map in FILENAME from the app's storage and broadcasts LOADED with it, or ERROR. A
 * file that is not there yet loads as an empty map.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.SolsaZa.HatemEraqi.extra.FILENAME");
        Intent broadcast = new Intent("com.SolsaZa.HatemEraqi.AudioCacheLoader.broadcast.LOADED");
        AudioCacheMap map;
        try (DataInputStream in = new DataInputStream(openFileInput(filename))) {
            map = AudioCacheMap.readFrom(in);
        } catch (FileNotFoundException e) {
            // This is still a LOADED broadcast, carrying a fresh empty map.
            map = new AudioCacheMap();
        } catch (IOException | RuntimeException e) {
            // Unreadable data ends here, including an unknown status name rejected by valueOf; the
            // ERROR broadcast then carries a null map.
            map = null;
            broadcast.setAction("com.SolsaZa.HatemEraqi.AudioCacheLoader.broadcast.ERROR");
        }
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Only receivers in this app get the result.
        broadcast.setPackage(getPackageName());
        broadcast.putExtra("com.SolsaZa.HatemEraqi.extra.FILENAME", filename);
        broadcast.putExtra("com.SolsaZa.HatemEraqi.extra.AUDIO_CACHE", map);
        sendBroadcast(broadcast);
    }
}
