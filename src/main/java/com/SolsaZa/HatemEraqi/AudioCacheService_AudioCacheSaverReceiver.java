/*
 * Runs on the main thread for AudioCacheSaver's SAVED, CANCELLED and ERROR broadcasts. Each
 * matching branch sends its own client broadcast, clears saving and savingFileName, and then hands
 * a non-empty pendingLoadFile to loadCache. It clears pendingLoadFile once that load has been
 * requested.
 */
package com.SolsaZa.HatemEraqi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Handles AudioCacheSaver results for savingFileName only. Saved, cancelled and error all end the
 * save the same way and then start any load held back by requestLoad, so a failed save does not
 * stop a switch to another file.
 */
public class AudioCacheService_AudioCacheSaverReceiver extends BroadcastReceiver {
    final AudioCacheService service;

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.SolsaZa.HatemEraqi.AudioCacheSaver.broadcast.SAVED".equals(action)) {
            String filename = intent.getStringExtra("com.SolsaZa.HatemEraqi.extra.FILENAME");
            // A broadcast with no file name, or one for a save other than the current one, is
            // ignored.
            if (filename != null && filename.equals(service.savingFileName)) {
                service.broadcastSaved(filename);
                // The save state is cleared before the held-back load starts.
                service.saving = false;
                service.savingFileName = "";
                // Null or empty means no load is waiting.
                if (service.pendingLoadFile != null && service.pendingLoadFile.length() > 0) {
                    // pendingLoadFile is passed to loadCache before it is cleared, and clearing it
                    // afterwards keeps a later result from loading the file twice.
                    service.loadCache(service.pendingLoadFile);
                    service.pendingLoadFile = "";
                }
            }
        } else if ("com.SolsaZa.HatemEraqi.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
            String filename = intent.getStringExtra("com.SolsaZa.HatemEraqi.extra.FILENAME");
            if (filename != null && filename.equals(service.savingFileName)) {
                // A cancelled save reports its file name to clients; the error branch below sends
                // the generic error without one.
                service.broadcastCancelled(filename);
                // As in the saved branch, saving is false before loadCache runs, so any check of
                // it inside loadCache finds no save in progress.
                service.saving = false;
                service.savingFileName = "";
                if (service.pendingLoadFile != null && service.pendingLoadFile.length() > 0) {
                    service.loadCache(service.pendingLoadFile);
                    service.pendingLoadFile = "";
                }
            }
        } else if ("com.SolsaZa.HatemEraqi.AudioCacheSaver.broadcast.ERROR".equals(action)) {
            String filename = intent.getStringExtra("com.SolsaZa.HatemEraqi.extra.FILENAME");
            if (filename != null && filename.equals(service.savingFileName)) {
                // The file may not hold the current map, yet the waiting load still runs next.
                service.broadcastError();
                service.saving = false;
                service.savingFileName = "";
                if (service.pendingLoadFile != null && service.pendingLoadFile.length() > 0) {
                    service.loadCache(service.pendingLoadFile);
                    service.pendingLoadFile = "";
                }
            }
        }
    }

    public AudioCacheService_AudioCacheSaverReceiver(AudioCacheService service) {
        super();
        this.service = service;
    }
}
