/*
 * Handles one request at a time on the IntentService worker thread. It encodes the map with
 * AudioCacheMap.writeTo and echoes the file name in the result broadcast, so AudioCacheService can
 * match it to the save it is waiting for.
 */
package com.SolsaZa.HatemEraqi;

import android.app.IntentService;
import android.content.Intent;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the AUDIO_CACHE map to FILENAME in the app's storage, and broadcasts SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.SolsaZa.HatemEraqi.extra.FILENAME");
        AudioCacheMap map = intent.getParcelableExtra("com.SolsaZa.HatemEraqi.extra.AUDIO_CACHE");
        String result = "SAVED";
        // MODE_PRIVATE replaces any earlier contents of the file.
        try (DataOutputStream out = new DataOutputStream(openFileOutput(filename, MODE_PRIVATE))) {
            // A missing map extra fails here with a NullPointerException, which is caught below as
            // ERROR.
            map.writeTo(out);
        } catch (IOException | RuntimeException e) {
            result = "ERROR";
        }
        // The result word completes the action, giving SAVED or ERROR.
        Intent broadcast = new Intent("com.SolsaZa.HatemEraqi.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.setPackage(getPackageName());
        broadcast.putExtra("com.SolsaZa.HatemEraqi.extra.FILENAME", filename);
        sendBroadcast(broadcast);
    }
}
