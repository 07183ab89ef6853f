/*
 * Runs on the main thread for AudioCacheLoader's LOADED, CANCELLED and ERROR broadcasts. Each
 * matching branch reports to the service's clients and then clears loading and loadingFileName.
 * After that, a repeated broadcast for the same file no longer matches.
 */
package com.SolsaZa.HatemEraqi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Handles AudioCacheLoader results. Only the file named in loadingFileName is acted on; results
 * for an earlier, replaced load are dropped.
 */
public class AudioCacheService_AudioCacheLoaderReceiver extends BroadcastReceiver {
    final AudioCacheService service;

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.SolsaZa.HatemEraqi.AudioCacheLoader.broadcast.LOADED".equals(action)) {
            String filename = intent.getStringExtra("com.SolsaZa.HatemEraqi.extra.FILENAME");
            // A broadcast with no file name is ignored.
            if (filename != null && filename.equals(service.loadingFileName)) {
                // The loaded file becomes the one the map is saved back to before the next load
                // and in onDestroy.
                service.pendingSaveFile = filename;
                // The whole map is replaced by the one carried in the broadcast, dropping the
                // previous map and its listener.
                service.cacheMap = (AudioCacheMap) intent.getParcelableExtra("com.SolsaZa.HatemEraqi.extra.AUDIO_CACHE");
                // Clearing pendingLoadFile when it names this file stops the saver receiver from
                // starting the same load again after a save.
                if (filename.equals(service.pendingLoadFile)) {
                    service.pendingLoadFile = "";
                }
                // The listener has to be set again on the new map.
                service.cacheMap.setCacheListener(new CacheMapListener(service));
                // Clients are told before the loading fields are cleared.
                service.broadcastLoaded(filename);
                service.loading = false;
                service.loadingFileName = "";
            }
        } else if ("com.SolsaZa.HatemEraqi.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
            String filename = intent.getStringExtra("com.SolsaZa.HatemEraqi.extra.FILENAME");
            if (filename != null && filename.equals(service.loadingFileName)) {
                // A cancelled load leaves cacheMap and pendingSaveFile as they were.
                service.broadcastCancelled(filename);
                service.loading = false;
                service.loadingFileName = "";
            }
        } else if ("com.SolsaZa.HatemEraqi.AudioCacheLoader.broadcast.ERROR".equals(action)) {
            String filename = intent.getStringExtra("com.SolsaZa.HatemEraqi.extra.FILENAME");
            if (filename != null && filename.equals(service.loadingFileName)) {
                // On error the old map stays in use, and pendingSaveFile still names the file that
                // map came from.
                service.broadcastError();
                service.loading = false;
                service.loadingFileName = "";
            }
        }
    }

    public AudioCacheService_AudioCacheLoaderReceiver(AudioCacheService service) {
        super();
        this.service = service;
    }
}
